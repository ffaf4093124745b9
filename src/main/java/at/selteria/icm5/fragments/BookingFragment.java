package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.GenericsForBookingsAdapter;
import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.GenericForBooking;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.AttachmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.GenericsData;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.dialogs.AttachmentsDialog;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.functions.BitmapHelper;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;

import com.hypertrack.hyperlog.HyperLog;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingFragment extends F5Fragment implements View.OnClickListener {
    public static final String PHOTOPATH = "photopath";
    private static final String TAG = "BookingFragment";
    private static final String tmpPhotoPath = Environment.getExternalStorageDirectory().toString() + "/tmp.jpg";
    /**
     * Key under which the booking is registered in Parameter; it is the only state written to the
     * saved instance bundle, and bookingData is fetched again from it after recreation.
     */
    String parameterId = "";
    CoordinatorLayout mainLayout;
    LinearLayout layoutAssignment;
    CardView cardAssignment;
    EditText textAssignmentTitle;
    TextView textUsers;
    EditText textDate;
    EditText textBegin;
    EditText textEnd;
    EditText textDuration;
    FloatingActionButton fab;
    /**
     * The booking being edited; pickers, the timer handler, setPause and Save all change this
     * object directly, and most edits reach storage only through Save or the photo handlers, which
     * call bookingData.Save.
     */
    BookingData bookingData;
    /**
     * Starts from Defaults.BOOKINGS_EDIT and is overwritten in onCreateView by the
     * MOBP_BOOKINGS_EDIT profile key, where only the value "-1" leaves date, begin, end and
     * duration editable.
     */
    boolean editable = Defaults.BOOKINGS_EDIT;
    CardView cardGenerics = null;
    /**
     * Generic task picked in the list, or null when none is picked; Save refuses a null value when
     * GENERICS_MUST is "-1" and the assignment has generics.
     */
    Long chosenGenericsId;
    ListView listGenerics;
    /**
     * True only when the last loadGenerics call found at least one generic for the booking's
     * assignment; refreshInterface uses it to show or hide the generics card.
     */
    private boolean genericsAvailable = false;
    /**
     * Exists only for new bookings that qualify for the live end time; each picker callback shuts
     * it down and sets it to null, so the end stops following the clock once the user has chosen a
     * time.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Created in onCreateView on the main thread, so handleMessage runs there and may touch the
     * views; the executor thread only posts empty messages to it.
     */
    private Handler uiTimeCallback;
    /**
     * SavePhoto copies either the external (camera) path or the internal (picked image) path into
     * this field before it reads the file.
     */
    private String currentPhotoPath = "";
    private String currentPhotoPathInternal = "";
    private String currentPhotoPathExternal = "";
    /**
     * End of the booking as it was in onCreate; the timer moves the end to the current time only
     * after now has passed this value.
     */
    private Calendar initialEnd;
    LinearLayout layoutPhotos;
    LinearLayout layoutTakePicture;
    LinearLayout layoutAddPicture;
    ImageView imagePhoto;
    CardView cardPhotos;
    Context context;
    EditText textComment;
    LinearLayout layoutPictureButtons;
    LinearLayout layoutBlockCutting;
    Switch switchBlockCutting;
    /**
     * Value of the BOOKING_NFCMODE profile key, or an empty string when the key or its value is
     * missing.
     */
    public String bookingNfcMode = "";
    /**
     * Result of BookingData.GetOpened, read again at the start of each Save; checkForSignature
     * later ends or moves this booking relative to the one just saved.
     */
    BookingData openBooking;
    /**
     * Assignment, type, balance, generics, tag and title stored by setPause(true) so that
     * setPause(false) can put them back; null when no pause was switched on in this fragment.
     */
    private BookingData bookingBeforePause;
    /**
     * Snapshot made by createClone on each Load; existUnsavedChanges compares bookingData and the
     * comment and block-cutting views against it.
     */
    BookingData clone;


    /**
     * Stores only the parameter key in the arguments; the booking itself must already be
     * registered in Parameter, because onCreate reads it from there and calls getEnd on it without
     * a null check.
     */
    public static BookingFragment newInstance(String parameterId) {
        BookingFragment instance = new BookingFragment();
        Bundle args = new Bundle();
        args.putString("parameterId", parameterId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment not built through newInstance has no arguments, and this line then fails.
        this.parameterId = getArguments().getString("parameterId");
        bookingData = (BookingData) Parameter.GetParameter(parameterId);
        // Kept once so the 5-second timer can tell whether the planned end has already passed.
        this.initialEnd = bookingData.getEnd();
        context = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key is saved; after recreation onViewStateRestored fetches the booking again
        // from Parameter under it.
        outState.putString("parameterId", parameterId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Null on first creation, when onCreate has already loaded the booking from the arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("parameterId") != null) {
                parameterId = savedInstanceState.getString("parameterId");
                this.bookingData = (BookingData) Parameter.GetParameter(parameterId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking, container, false);
        // Keeps the keyboard hidden when the screen opens and pans the window instead of resizing
        // it when the keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Bookings edit
        ProfileKeyData bookingsEditKey = ProfileKeyData.Get(context, Globals.getProfileId(), "MOBP_BOOKINGS_EDIT");
        // Worked case: with Defaults.BOOKINGS_EDIT true the fallback passed is "-1", and only a
        // resolved value of "-1" leaves editable true, so a stored key value of "0" makes the time
        // fields read only.
        String bookingsEditValue = bookingsEditKey.getValue("0", editable ? "-1" : "0");
        editable = bookingsEditValue.equals("-1");

        mainLayout = (CoordinatorLayout) view.findViewById(R.id.mainLayout);

        layoutAssignment = (LinearLayout) view.findViewById(R.id.layoutAssignment);
        cardAssignment = (CardView) view.findViewById(R.id.cardAssignment);
        textAssignmentTitle = (EditText) view.findViewById(R.id.text_assignment);
        textUsers = (TextView) view.findViewById(R.id.text_users);
        textDate = (EditText) view.findViewById(R.id.text_date);
        textBegin = (EditText) view.findViewById(R.id.text_begin);
        textEnd = (EditText) view.findViewById(R.id.text_end);
        textDuration = (EditText) view.findViewById(R.id.text_duration);
        textComment = (EditText) view.findViewById(R.id.text_comment);

        fab = (FloatingActionButton) view.findViewById(R.id.fabbutton);
        // Hidden until Load finds a begin time; Load then makes it visible and shows it again.
        fab.hide(true);

        // Generics
        listGenerics = (ListView) view.findViewById(R.id.listGenerics);
        cardGenerics = (CardView) view.findViewById(R.id.card_generics);

        // Photos
        layoutPictureButtons = (LinearLayout) view.findViewById(R.id.layout_pictureButtons);
        // The camera and gallery buttons appear only when the BOOKING_PHOTO profile key is set;
        // setPause hides them and shows them again later.
        if (ProfileKeyData.IsKeySet(context, "BOOKING_PHOTO")) {
            layoutPictureButtons.setVisibility(View.VISIBLE);
        } else {
            layoutPictureButtons.setVisibility(View.GONE);
        }
        layoutTakePicture = (LinearLayout) view.findViewById(R.id.layout_take_picture);
        layoutTakePicture.setOnClickListener(this);
        layoutAddPicture = (LinearLayout) view.findViewById(R.id.layout_add_picture);
        layoutAddPicture.setOnClickListener(this);

        layoutPhotos = (LinearLayout) view.findViewById(R.id.layout_photos);
        imagePhoto = (ImageView) view.findViewById(R.id.image_photo);
        cardPhotos = (CardView) view.findViewById(R.id.card_photos);

        // Block Cutting
        layoutBlockCutting = (LinearLayout) view.findViewById(R.id.layout_blockCutting);
        // The block-cutting row is only made visible here, so its hidden state comes from the
        // layout; the switch value is written into the booking only by Save.
        if (ProfileKeyData.IsKeySet(context, "ZE_UNCUTTABLE_BOOKING_ALLOWED")) {
            layoutBlockCutting.setVisibility(View.VISIBLE);
        }
        switchBlockCutting = (Switch) view.findViewById(R.id.switch_blockCutting);

        fab.setOnClickListener(this);
        fab.setVisibility(View.GONE);
        layoutAssignment.setOnClickListener(this);
        textAssignmentTitle.setOnClickListener(this);

        // Without a booking nothing is loaded and no time field gets a click listener.
        if (this.bookingData != null) {
            Load(this.bookingData);
            if (editable) {
                textDate.setOnClickListener(this);
                textBegin.setOnClickListener(this);
                textEnd.setOnClickListener(this);
                textDuration.setOnClickListener(this);
            } else {
                textDate.setClickable(false);
                textBegin.setClickable(false);
                textBegin.setTextColor(getResources().getColor(R.color.line_darkgray));
                textDuration.setClickable(false);

                // Read-only mode still lets the user close a booking left open on another day: end
                // is clickable only when begin is set, end is null and the booking date is not
                // today. Example: a booking from yesterday with begin 08:00 and no end can still
                // get an end, while today's open booking cannot.
                if (this.bookingData.getEnd() == null && this.bookingData.getBegin() != null &&
                        DF.CompareCalendarDate(this.bookingData.getDate(), Calendar.getInstance()) != 0) {
                    textEnd.setOnClickListener(this);
                } else {
                    textEnd.setTextColor(getResources().getColor(R.color.line_darkgray));
                    textEnd.setClickable(false);
                }
            }
            // A pause booking is reported to the host through SendResult with BOOKING_IS_PAUSE
            // right after it is loaded.
            if (this.bookingData.getBookingType() == BookingData.BookingType.PAUSE) {
                SendResult(Codes.BOOKING_IS_PAUSE);
            }
        }

        ProfileKeyData bnm = ProfileKeyData.Get(context, Globals.getProfileId(), "BOOKING_NFCMODE");
        // An empty string stands for no NFC mode, so later code never sees null here.
        bookingNfcMode = bnm != null && bnm.getValue() != null ? bnm.getValue() : "";

        uiTimeCallback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // On each tick, once now is after the initial end and the end field shows a
                    // time, the end becomes now, CorrectEndDate(true) cuts the seconds and fixes a
                    // day wrap, and hours and both fields are refreshed. Example: initial end
                    // 10:00 and a tick at 10:07:32 give end 10:07 and a duration from begin to
                    // 10:07. Any exception in a tick is swallowed, leaving the fields as they
                    // were.
                    if (Calendar.getInstance().after(BookingFragment.this.initialEnd)) {
                        if (textEnd != null && BookingFragment.this.bookingData != null) {
                            if (!textEnd.getText().toString().equals("")) {
                                BookingFragment.this.bookingData.setEnd(DF.Now());
                                CorrectEndDate(true);
                                BookingFragment.this.bookingData.setHours(DF.GetHours(BookingFragment.this.bookingData.getBegin(), BookingFragment.this.bookingData.getEnd()));
                                textEnd.setText(DF.CalendarToString(DF.Now(), "HH:mm"));
                                textDuration.setText(BookingFragment.this.bookingData.getHoursAsTime());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // TimeTracker: thread for new bookings
        if (bookingData != null && bookingData.getId() < 0 && bookingData.getLocal() == 0 &&
                bookingData.getBegin() != null && bookingData.getEnd() != null) {
            // Created only for a new booking (negative id) with local flag 0 and both begin and
            // end set; onResume schedules the task on it.
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // This schedules a runnable task every 5 seconds
            if (scheduleTaskExecutor != null) {
                // Posts one empty message at once and then every 5 seconds; the message, not the
                // runnable, changes the views, because the handler runs on the main thread.
                scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        try {
                            BookingFragment.this.uiTimeCallback.sendEmptyMessage(0);
                        } catch (Exception e) {
                        }
                    }
                }, 0, 5, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // onPause calls shutdownNow, so on the next onResume scheduleAtFixedRate is rejected
            // with an exception; this branch replaces the stopped executor with a new pool and
            // schedules the same task again. A null executor, as left by a picker, is not
            // restarted.
            try {
                scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
                scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        try {
                            BookingFragment.this.uiTimeCallback.sendEmptyMessage(0);
                        } catch (Exception e) {
                        }
                    }
                }, 0, 5, TimeUnit.SECONDS);
            } catch (Exception ex) {
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the fragment is paused; the field keeps the stopped executor, and
        // the rejection this causes in onResume leads to a fresh one.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }
    }

    @Override
    public void SendAction(Integer action, Object... extra) {
        // BOOKING_DOSAVE saves without cutting seconds, since CorrectEndDate(false) only fixes the
        // day of the end, and runs the full save with closing and overlap checks.
        if (action == Codes.BOOKING_DOSAVE) {
            CorrectEndDate(false);
            Save(true, true);
        } else if (action == (Integer) Codes.ASSIGNMENT_MARKED) {
            // extra[0] must be a boxed Long holding the chosen assignment id; any exception in
            // this branch is swallowed.
            long assignmentId = (long) extra[0];
            try {
                AssignmentData assengment = AssignmentData.Get(context, assignmentId);
                // Fields are copied only when the loaded assignment really has the requested id.
                if (assengment.getId() == assignmentId) {
                    textAssignmentTitle.setText(assengment.getTitle());
                    bookingData.setAssignmentId(assignmentId);
                    bookingData.setAssignmentNr(assengment.getNr());
                    bookingData.setAssignmentTitle(assengment.getTitle());
                    bookingData.setTitle(assengment.getTitle());
                    bookingData.setColor(assengment.getColor());
                    // The generic task is cleared because generics are listed per assignment;
                    // loadGenerics then rebuilds the list for the new assignment.
                    bookingData.setGenericsId(null);
                    // A missing or empty color gives a transparent background; a color string
                    // Color.parseColor cannot read throws, and the outer catch ends the branch.
                    if (bookingData.getColor() != null && !bookingData.getColor().isEmpty()) {
                        layoutAssignment.setBackgroundColor(Color.parseColor(bookingData.getColor()));
                    } else {
                        layoutAssignment.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // Generics
                    loadGenerics();
                    refreshInterface();
                }
            } catch (Exception r) {
            }
        } else if (action == Codes.FM_CAMERA) {
            refreshFoto((CameraHelper) extra[0]);
        } else if (action == Codes.CLOSE) {
            // Closing with unsaved changes asks whether to save. Yes runs the full Save, which
            // closes the screen only from its own later steps; no finishes the activity without
            // saving.
            if (existUnsavedChanges()) {
                Interface.OpenPrompt(getContext(), getContext().getResources().getString(R.string.question_save_changes), true, new IOnPromptCallback() {
                    @Override
                    public void onPromptCallback(boolean answer) {
                        if (answer) {
                            Save(true, true);
                        } else {
                            ((Activity) BookingFragment.this.context).finish();
                        }
                    }
                });
            } else{
                ((Activity)context).finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == textDate) {
            // The comment is copied into bookingData before each picker because the callback calls
            // Load, which clears the fields and refills the comment from bookingData; without this
            // step a typed but unsaved comment would be lost.
            bookingData.setComment(textComment.getText().toString());
            // The date picker starts at the booking's end, not at its date.
            Interface.OpenDatepicker(context, bookingData.getEnd(), new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar date) {
                    // Any manual time change stops the live end-time timer for good, because
                    // onResume does nothing once the field is null.
                    if (BookingFragment.this.scheduleTaskExecutor != null) {
                        BookingFragment.this.scheduleTaskExecutor.shutdownNow();
                        BookingFragment.this.scheduleTaskExecutor = null;
                    }
                    // The picked day is truncated to midnight for the date, and begin and end keep
                    // their clock times on the new day. Example: begin 08:00 and end 16:30 moved
                    // to the 3rd become 08:00 and 16:30 on the 3rd.
                    BookingFragment.this.bookingData.setDate(DF.Trunc(date, DF.TruncMode.DAY));
                    if (BookingFragment.this.bookingData.getBegin() != null) {
                        BookingFragment.this.bookingData.setBegin(DF.MergeDateAndTime(date, BookingFragment.this.bookingData.getBegin()));
                    }
                    if (BookingFragment.this.bookingData.getEnd() != null) {
                        BookingFragment.this.bookingData.setEnd(DF.MergeDateAndTime(date, BookingFragment.this.bookingData.getEnd()));
                    }
                    // CorrectEndDate(true) then cuts the seconds and moves an end that now lies
                    // before begin to the next day.
                    CorrectEndDate(true);
                    BookingFragment.this.Load(BookingFragment.this.bookingData);
                }
            });
        }

        if (v == textBegin) {
            bookingData.setComment(textComment.getText().toString());
            Calendar oldValue = null;
            final Calendar tmp;

            // The picker starts at begin, or at end when begin is still empty.
            if (bookingData.getBegin() == null) {
                oldValue = bookingData.getEnd();
            } else {
                oldValue = bookingData.getBegin();
            }

            // A copy of end's time is taken before the dialog opens and written back in the
            // callback, so a change to end made while the dialog is open, such as a timer tick, is
            // undone.
            if (bookingData.getEnd() != null) {
                tmp = Calendar.getInstance();
                tmp.setTimeInMillis(bookingData.getEnd().getTimeInMillis());
            } else {
                tmp = null;
            }

            Interface.OpenTimepicker(context, oldValue, new TimePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar date) {
                    if (BookingFragment.this.scheduleTaskExecutor != null) {
                        BookingFragment.this.scheduleTaskExecutor.shutdownNow();
                        BookingFragment.this.scheduleTaskExecutor = null;
                    }
                    BookingFragment.this.bookingData.setBegin(date);
                    if (tmp != null) {
                        BookingFragment.this.bookingData.setEnd(tmp);
                    }
                    // Hours are recomputed only when there is an end; a booking with a begin only
                    // gets no duration.
                    if (BookingFragment.this.bookingData.getEnd() != null) {
                        CorrectEndDate(true);
                        if (BookingFragment.this.bookingData.getBegin() != null && BookingFragment.this.bookingData.getEnd() != null) {
                            BookingFragment.this.bookingData.setHours(DF.GetHours(BookingFragment.this.bookingData.getBegin(), BookingFragment.this.bookingData.getEnd()));
                        }
                    }
                    BookingFragment.this.Load(BookingFragment.this.bookingData);
                }
            });
        } else if (v == textEnd) {
            bookingData.setComment(textComment.getText().toString());
            // Defaults to the current time when the booking has no end yet.
            Calendar now = DF.Now();

            // Preselect the current end time if set
            if (bookingData.getEnd() != null) {
                now = bookingData.getEnd();
            }

            Interface.OpenTimepicker(context, now, new TimePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar date) {
                    if (BookingFragment.this.scheduleTaskExecutor != null) {
                        BookingFragment.this.scheduleTaskExecutor.shutdownNow();
                        BookingFragment.this.scheduleTaskExecutor = null;
                    }
                    // Example: begin 22:00 and a picked end of 02:00 on the same date;
                    // CorrectEndDate moves the end to 02:00 on the next day, and GetHours then
                    // covers the 4 hours across midnight.
                    BookingFragment.this.bookingData.setEnd(date);
                    CorrectEndDate(true);
                    if (BookingFragment.this.bookingData.getBegin() != null && BookingFragment.this.bookingData.getEnd() != null) {
                        BookingFragment.this.bookingData.setHours(DF.GetHours(BookingFragment.this.bookingData.getBegin(), BookingFragment.this.bookingData.getEnd()));
                    }
                    BookingFragment.this.Load(BookingFragment.this.bookingData);
                }
            });
        } else if (v == fab) {
            // The floating button runs the same full save as BOOKING_DOSAVE, but without calling
            // CorrectEndDate first.
            Save(true, true);
        } else if (v == layoutAssignment || v == textAssignmentTitle) {
            // Starts the assignment popup; SendAction's ASSIGNMENT_MARKED branch is where this
            // fragment applies an assignment id to the booking.
            ChooseAssignment();
        } else if (v == layoutTakePicture) {
            TakePhoto();
        } else if (v == layoutAddPicture) {
            AddPhoto();
        }
    }

    /**
     * BOOKING_TAKE_PHOTO is the same code onActivityResult handles as a camera capture.
     */
    private void TakePhoto() {
        SendResult(Codes.BOOKING_TAKE_PHOTO);
    }

    /**
     * BOOKING_ADD_PHOTO is the same code onActivityResult handles as a picked image.
     */
    private void AddPhoto() {
        SendResult(Codes.BOOKING_ADD_PHOTO);
    }

    /**
     * Called first in Load so that a field the new booking leaves empty does not keep the previous
     * value, because date and begin are only set when present.
     */
    private void ClearFields() {
        textAssignmentTitle.setText("");
        textComment.setText("");
        textUsers.setText("");
        textDate.setText("");
        textBegin.setText("");
        textEnd.setText("");
        textDuration.setText("");
    }

    /**
     * Handles a photo taken through a CameraHelper. The file name without .jpg is appended to the
     * comma-separated attachment ids and the booking is saved at once, even if the rest of the
     * form is unsaved. Example: ids "17" and file "abc.jpg" give "17,abc"; ids "17," give
     * "17,abc,".
     */
    private void refreshFoto(CameraHelper fm) {
        cardPhotos.setVisibility(View.VISIBLE);
        File imgFile = new File(fm.getCurrentPhotoPath());
        if (imgFile.exists()) {
            // Save object id
            String file = imgFile.getName().replace(".jpg", "");
            String ids = bookingData.getAttachmentIds();
            if (ids != null && !ids.isEmpty()) {
                if (ids.endsWith(",")) {
                    ids = ids + file + ",";
                } else {
                    ids = ids + "," + file;
                }
            } else {
                ids = file;
            }

            bookingData.setAttachmentIds(ids);
            bookingData.Save(context);

            ImageView image = new ImageView(context);
            // The photo is compressed first; when that yields nothing the raw file is decoded, and
            // if that also fails no preview is added, but the id stays stored.
            Bitmap bitmap = BitmapHelper.CompressFoto(fm.getCurrentPhotoPath());
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            }
            if (bitmap != null) {
                // Scaled to 800 before display; the preview is appended under the existing ones,
                // and imagePhoto is made fully opaque.
                image.setImageBitmap(BitmapHelper.Scale(bitmap, 800));
                LinearLayout.LayoutParams fragmentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                image.setLayoutParams(fragmentLayoutParams);
                layoutPhotos.addView(image);
                layoutPhotos.setVisibility(View.VISIBLE);
                imagePhoto.setImageAlpha(255);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled for the two photo codes, so a cancelled camera or
        // gallery request adds nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Codes.BOOKING_TAKE_PHOTO) {
                try {
                    // Move external storage to internal storage
                    String externalPath = this.currentPhotoPathExternal.replace(Environment.getExternalStorageDirectory().toString(), BaseApplication.getAppContext().getFilesDir().toString());
                    File fExt = new File(externalPath);
                    String dirPath = fExt.getParentFile().getAbsolutePath();
                    File pDir = new File(dirPath);
                    pDir.mkdirs();
                    fExt.createNewFile();
                    File fTmp = new File(this.currentPhotoPathExternal);
                    Functions.copyFileUsingFileChannels(fTmp, fExt);

                    fTmp.delete();
                    // From here on the external path points to the internal copy, which
                    // SavePhoto(true) reads.
                    this.currentPhotoPathExternal = externalPath;
                } catch (Exception e) {
                    // A failed move is only logged; SavePhoto still runs and adds nothing if the
                    // file does not exist.
                    LogData.e(context, "BookingFragment", e.getMessage());
                }

                SavePhoto(true);
                cardPhotos.setVisibility(View.VISIBLE);
            } else if (requestCode == Codes.BOOKING_ADD_PHOTO) {
                // Copies the picked content into a new file of the booking's photo folder, the
                // one the Booking screen's CameraHelper uses, in 1 KB chunks. Only the bytes
                // actually read are written, and the loop ends when read returns 0 or -1.
                int lenghtsOfBytes = 1024;
                byte[] bytes = new byte[lenghtsOfBytes];
                // The destination is a newly generated image path in the booking's own folder,
                // ICM5/Attachments/Bookings followed by the booking id.
                this.currentPhotoPathInternal = Functions.GenerateImagePath(CameraHelper.getDirectory(context, "ICM5/Attachments/Bookings/" + bookingData.getId()));
                File f = new File(this.currentPhotoPathInternal);
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    f.createNewFile();
                    // data.getData() is the picked content URI; a null intent or URI ends up in
                    // the catch and is only logged.
                    inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    outputStream = new FileOutputStream(f);
                    int read = 0;
                    while ((read = inputStream.read(bytes)) > 0) {
                        outputStream.write(Arrays.copyOfRange(bytes, 0, Math.max(0, read)));
                    }
                } catch (Exception e) {
                    LogData.e(getContext(), "BookingFragment", e);
                } finally {
                    // Both streams are closed even when the copy fails; SavePhoto(false) then
                    // checks whether the file exists.
                    CameraHelper.closeQuietly(inputStream);
                    CameraHelper.closeQuietly(outputStream);
                }
                SavePhoto(false);
                cardPhotos.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == (int) Codes.BOOKING_SIGNATURE) {
            if (resultCode == Activity.RESULT_OK) {
                ((Activity) context).setResult(Codes.TM_BOOKED);
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Adds one photo file to the booking: external selects the camera path, otherwise the
     * picked-image path is used. The id list is extended the same way as in refreshFoto, the
     * booking is saved, and the file is copied to ICM5/Images under the files directory as the id
     * plus .jpg, the folder Load scans when it shows attachments.
     */
    private void SavePhoto(boolean external) {
        try {
            if (external) {
                currentPhotoPath = this.currentPhotoPathExternal;
            } else {
                currentPhotoPath = this.currentPhotoPathInternal;
            }
            File imgFile = new File(currentPhotoPath);
            if (imgFile.exists()) {
                // Save object id
                String file = imgFile.getName().replace(".jpg", "");
                String ids = bookingData.getAttachmentIds();
                if (ids != null && !ids.isEmpty()) {
                    if (ids.endsWith(",")) {
                        ids = ids + file + ",";
                    } else {
                        ids = ids + "," + file;
                    }
                } else {
                    ids = file;
                }

                bookingData.setAttachmentIds(ids);
                bookingData.Save(context);

                // Copy the photo into the internal image folder
                String internalFolder = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
                File internalDir = new File(internalFolder);
                // mkdirs creates the whole folder chain on first use.
                if (!internalDir.exists()) {
                    internalDir.mkdirs();
                }
                String internalPath = internalFolder + "/" + file.toString() + ".jpg";
                File fInt = new File(internalPath);
                fInt.createNewFile();
                Functions.copyFileUsingFileChannels(imgFile, fInt);

                // Compress image
                Bitmap bitmap = BitmapHelper.CompressFoto(currentPhotoPath);
                ImageView image = new ImageView(context);
                bitmap = BitmapHelper.Scale(bitmap, 800);
                image.setImageBitmap(bitmap);
                LinearLayout.LayoutParams fragmentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                image.setLayoutParams(fragmentLayoutParams);
                layoutPhotos.addView(image);
                layoutPhotos.setVisibility(View.VISIBLE);
                imagePhoto.setImageAlpha(255);
            }

        } catch (Exception e) {
            Log.e("ICM5", "NewMember/BitmapCompress", e);
        }
    }

    /**
     * Shows a booking in the form and makes it the current one. It clears the fields, takes a
     * snapshot for change tracking, fills the views, sets up the save button and generics, removes
     * old photo previews and reloads them in a background task. Any exception is logged, and the
     * form stays as far as it got.
     */
    public void Load(Object _Object) {
        try {
            ClearFields();
            this.bookingData = (BookingData) _Object;

            // Clone values for backup
            createClone();

            // The color counts as absent when null, empty or the literal text "null"; a string
            // Color.parseColor cannot read falls back to transparent instead of failing the load.
            if (bookingData.getColor() != null && !bookingData.getColor().isEmpty() && !bookingData.getColor().equals("null")) {
                try {
                    layoutAssignment.setBackgroundColor(Color.parseColor(bookingData.getColor()));
                } catch (Exception ce) {
                    layoutAssignment.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                layoutAssignment.setBackgroundColor(Color.TRANSPARENT);
            }
            textAssignmentTitle.setText(bookingData.getAssignmentTitle());
            textComment.setText(bookingData.getComment());
            // The users field shows the user name from shared preferences, not data from the
            // booking.
            textUsers.setText(Functions.getSharedString(context, "Username"));
            if (bookingData.getDate() != null) {
                textDate.setText(DF.CalendarToString(bookingData.getDate(), "dd.MM.yyyy"));
            }
            if (bookingData.getBegin() != null) {
                textBegin.setText(DF.CalendarToString(bookingData.getBegin(), "HH:mm"));
            }
            if (bookingData.getEnd() != null) {
                textEnd.setText(DF.CalendarToString(bookingData.getEnd(), "HH:mm"));
            } else {
                textEnd.setText("");
            }
            // A begin time is what shows the save button; without one the button stays hidden. For
            // assignments that require signing, the button shows a pencil icon.
            if (bookingData.getBegin() != null) {
                fab.setColorNormal(getResources().getColor(R.color.button_ok_bg));
                fab.setColorPressed(getResources().getColor(R.color.button_ok_highlight_bg));
                fab.setVisibility(View.VISIBLE);
                AssignmentData assignmentData = AssignmentData.Get(context, bookingData.getAssignmentId());
                if (assignmentData != null && assignmentData.isSignBooking()) {
                    fab.setImageResource(R.drawable.ic_pencil);
                }
                fab.show(true);
            } else {
                fab.setColorNormal(getResources().getColor(R.color.button_ok_bg));
                fab.setColorPressed(getResources().getColor(R.color.button_ok_highlight_bg));
                fab.hide(false);
            }
            if (bookingData.getBegin() != null && bookingData.getEnd() != null) {
                textDuration.setText(bookingData.getHoursAsTime());
            } else {
                textDuration.setText("");
            }

            // Block Cutting
            switchBlockCutting.setChecked(bookingData.isBlockCutting());

            // Load only hides the assignment card for pauses; refreshInterface at the end sets
            // both cards again from the booking type.
            if (bookingData.getBookingType() == BookingData.BookingType.PAUSE) {
                cardAssignment.setVisibility(View.GONE);
            }

            // Generics
            if (bookingData.getAssignmentId() > 0) {
                // Generics are listed only for a positive assignment id; otherwise
                // genericsAvailable keeps its previous value.
                loadGenerics();
            }

            // Removes the previews added by earlier loads or photo actions, walking backwards so
            // that removing a child does not shift the ones still to visit; imagePhoto itself
            // stays.
            for (int c = layoutPhotos.getChildCount() - 1; c >= 0; c--) {
                View child = layoutPhotos.getChildAt(c);
                if (child instanceof ImageView && child != imagePhoto) {
                    layoutPhotos.removeViewAt(c);
                }
            }

            // Builds previews from the stored ids: each id names an .jpg file in ICM5/Images under
            // the files directory, missing files are skipped, and existing ones are decoded to at
            // most 800x800 and scaled. View changes go through runOnUiThread and are dropped once
            // the fragment has no activity.
            F5SimpleTask task = new F5SimpleTask(context, new IOnTaskFinishedListener() {
                @Override
                public void onTaskFinished(String result) {
                    if (bookingData.getAttachmentIds() != null && !bookingData.getAttachmentIds().isEmpty()) {
                        String[] attIds = bookingData.getAttachmentIds().split(",");
                        boolean found = false;
                        for (String id : attIds) {
                            String internalFolder = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
                            String internalPath = internalFolder + "/" + id.toString() + ".jpg";
                            File f = new File(internalPath);
                            if (f.exists()) {
                                Bitmap bit = BitmapHelper.GetBitmap(f.getAbsolutePath(), 800, 800);
                                if (bit != null) {
                                    final Bitmap bitmap = BitmapHelper.Scale(bit, 800);
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImageView image = new ImageView(context);
                                                image.setImageBitmap(bitmap);
                                                LinearLayout.LayoutParams fragmentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                image.setLayoutParams(fragmentLayoutParams);
                                                layoutPhotos.addView(image);
                                            }
                                        });
                                    }
                                    found = true;
                                }
                            }
                        }
                        // The card is shown and the icon made opaque only when at least one file
                        // could be decoded.
                        if (found && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imagePhoto.setImageAlpha(255);
                                    if (cardPhotos.getVisibility() != View.VISIBLE) {
                                        cardPhotos.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            });

            task.execute();

            // refreshInterface runs after loadGenerics, so the generics card follows the freshly
            // computed genericsAvailable.
            refreshInterface();

            HyperLog.i(TAG, new LH.Builder(this, "Load - Done")
                    .add("bookingId", bookingData.getId())
                    .add("textBegin", textBegin.getText())
                    .add("textEnd", textEnd.getText())
                    .build());
        } catch (Exception e) {
            LogData.e(context, "BookingFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the generics list for the booking's assignment and marks the entry whose id equals
     * the booking's genericsId. chosenGenericsId is reset from the booking on each rebuild, so the
     * list and the booking agree afterwards.
     */
    private void loadGenerics() {
        int i = 0;
        Vector<GenericsData> alList = GenericsData.GetForBooking(context, bookingData.getAssignmentId());
        Vector<GenericForBooking> coms = new Vector<>();
        long selected = -1;

        if (bookingData.getGenericsId() != null) {
            selected = bookingData.getGenericsId();
            chosenGenericsId = bookingData.getGenericsId();
        } else {
            chosenGenericsId = null;
        }

        for (i = 0; i < alList.size(); i++) {
            coms.add(new GenericForBooking(alList.get(i), selected == alList.get(i).getId() ? true : false));
        }

        // A non-empty list shows the card; an empty one does not hide it here, because
        // refreshInterface does that from genericsAvailable.
        if (coms.size() > 0) {
            cardGenerics.setVisibility(View.VISIBLE);
            genericsAvailable = true;
        } else {
            genericsAvailable = false;
        }

        GenericsForBookingsAdapter adapter = new GenericsForBookingsAdapter(context, coms);
        listGenerics.setAdapter(adapter);
        listGenerics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping the generic that is already assigned clears it, tapping another assigns
                // it, and the list is then rebuilt to move the check mark. Example: with 12
                // assigned, tapping 12 gives null and tapping 15 gives 15.
                chosenGenericsId = (((GenericForBooking) (parent.getItemAtPosition(position))).getGenericsData().getId());
                long assignedGenericsId = bookingData.getGenericsId() == null ? -1 : bookingData.getGenericsId();
                if (assignedGenericsId == chosenGenericsId) {
                    chosenGenericsId = null;
                    bookingData.setGenericsId(null);
                } else {
                    bookingData.setGenericsId(chosenGenericsId);
                }
                loadGenerics();
            }
        });
        // Sized after each rebuild so that all rows show at once.
        setListViewHeightBasedOnChildren(listGenerics);
    }


    /**
     * Runs the checks in a fixed order, and a failing check shows a prompt and prevents the store:
     * required generic, earliest and latest allowed date, overlaps, assignment or profile comment
     * rule, then the type-specific comment rule. Only then is the booking stored and
     * checkForChecklists started. withChecks false skips just the overlap test; withClose is
     * passed on to checkForSignature.
     */
    private void Save(boolean withClose, boolean withChecks) {
        HyperLog.i(TAG, new LH.Builder(this, "Save")
                .add("bookingId", bookingData.getId())
                .add("textBegin", textBegin.getText())
                .add("textEnd", textEnd.getText())
                .build());

        boolean saveOk = true;
        ProfileKeyData genericsMust = null;

        try {
            genericsMust = ProfileKeyData.Get(context, Globals.getProfileId(), "GENERICS_MUST");
        } catch (Exception e) {
        }

        // GENERICS_MUST "-1" blocks the save only when the assignment has generics, none is chosen
        // and the booking is not a pause.
        if (genericsMust != null && genericsMust.getValue() != null && genericsMust.getValue().equals("-1")) {
            if (genericsAvailable && chosenGenericsId == null && bookingData.getBookingType() != BookingData.BookingType.PAUSE) {
                HyperLog.i(TAG, new LH.Builder(this, "Save - block1")
                        .add("bookingId", bookingData.getId())
                        .build());

                Interface.OpenPrompt(context, context.getString(R.string.hint), context.getString(R.string.booking_choose_task), false, null);
                return;
            }
        }

        // Begin and end are read before any prompt, so the overlap test uses the times as they are
        // at this moment.
        final Calendar bookingBegin = bookingData.getBegin();
        final Calendar bookingEnd = bookingData.getEnd();

        // The open booking is read fresh on each save; the overlap test runs only when there is
        // none, and checkForSignature uses it later.
        openBooking = BookingData.GetOpened(context);

        // Test if booking date is before allowed date
        int daysPast = ProfileKeyData.GetIntValue(this.context, "BOOKINGS_MAX_DAYS_PAST", -1);

        Calendar earliestDate = null;
        if (daysPast != -1) {
            earliestDate = Calendar.getInstance();
            earliestDate.add(Calendar.DATE, -daysPast);
        }

        // Test if booking date is after allowed date
        int daysFuture = ProfileKeyData.GetIntValue(this.context, "BOOKINGS_MAX_DAYS_FUTURE", -1);
        Calendar latestDate = null;
        if (daysFuture != -1) {
            latestDate = Calendar.getInstance();
            // Example: 3 with today the 10th allows dates up to the 13th.
            latestDate.add(Calendar.DATE, +daysFuture);
        }

        // CurrentMonthAllowed
        int daysFollow = ProfileKeyData.GetIntValue(this.context, "BOOKINGS_MAX_DAYS_FOLLOW", -1);
        // When set, this replaces the BOOKINGS_MAX_DAYS_PAST limit: up to and including day
        // daysFollow of a month the previous month stays open, and after that only the current
        // month. Example: value 5 with today the 3rd gives the 1st of last month; with today the
        // 12th it gives the 1st of this month.
        if (daysFollow != -1) {
            earliestDate = Calendar.getInstance();
            int todayOfMonth = earliestDate.get(Calendar.DAY_OF_MONTH);
            if (todayOfMonth > daysFollow) {
                earliestDate.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                earliestDate.set(Calendar.DAY_OF_MONTH, 1);
                earliestDate.add(Calendar.MONTH, -1);
            }
        }

        if (earliestDate != null) {
            earliestDate = DF.Trunc(earliestDate, DF.TruncMode.DAY);
            // Compares the stored booking date with the day boundary; bookingData.getDate() must
            // not be null here.
            if (bookingData.getDate().compareTo(earliestDate) < 0) {
                HyperLog.i(TAG, new LH.Builder(this, "Save - too early")
                        .add("bookingId", bookingData.getId())
                        .add("textBegin", textBegin.getText())
                        .add("textEnd", textEnd.getText())
                        .build());
                Interface.OpenPrompt(context, getResources().getString(R.string.booking_date_too_early, DF.CalendarToString(earliestDate)), false, null);
                saveOk = false;
            }
        }

        if (latestDate != null) {
            latestDate = DF.Trunc(latestDate, DF.TruncMode.DAY);
            if (bookingData.getDate().compareTo(latestDate) > 0) {
                HyperLog.i(TAG, new LH.Builder(this, "Save - too late")
                        .add("bookingId", bookingData.getId())
                        .add("textBegin", textBegin.getText())
                        .add("textEnd", textEnd.getText())
                        .build());
                Interface.OpenPrompt(context, getResources().getString(R.string.booking_date_too_late, DF.CalendarToString(latestDate)), false, null);
                saveOk = false;
            }
        }

        if (saveOk) {
            if (openBooking == null) {
                HyperLog.i(TAG, new LH.Builder(this, "Save - ok1 - no booking opened")
                        .add("bookingId", bookingData.getId())
                        .add("textBegin", textBegin.getText())
                        .add("textEnd", textEnd.getText())
                        .build());

                // Overlap test: other bookings on the same date that have both times are checked
                // with DF.Crossing against this booking's begin and end, and the booking itself is
                // skipped by id.
                if (bookingData.getEnd() != null && withChecks) {
                    Vector<BookingData> bookings = BookingData.Get(context, bookingData.getDate(), bookingData.getDate());
                    Vector<BookingData> overbookings = new Vector<>();
                    for (BookingData ab : bookings) {
                        if (ab.getId() != bookingData.getId() && ab.getBegin() != null && ab.getEnd() != null) {
                            if (DF.Crossing(bookingBegin, bookingEnd, ab.getBegin(), ab.getEnd())) {
                                overbookings.add(ab);
                            }
                        }
                    }
                    if (overbookings.size() > 0) {
                        String message = getString(R.string.booking_overlap);
                        HyperLog.i(TAG, new LH.Builder(this, "Save - Overlaps found")
                                .add("bookingId", bookingData.getId())
                                .add("textBegin", textBegin.getText())
                                .add("textEnd", textEnd.getText())
                                .build());

                        // Each overlapping range is listed as HH:mm - HH:mm on its own line and
                        // inserted into the booking_overlap text through String.format. Example:
                        // one overlap from 09:00 to 10:00 gives a newline, 09:00 - 10:00 and
                        // another newline.
                        String times = "\n";
                        for (BookingData ab : overbookings) {
                            times += DF.CalendarToString(ab.getBegin(), "HH:mm") + " - " + DF.CalendarToString(ab.getEnd(), "HH:mm") + "\n";
                        }
                        message = String.format(message, times);

                        Interface.OpenPrompt(context, message, true, new IOnPromptCallback() {
                            @Override
                            public void onPromptCallback(boolean answerIsYes) {
                                if (answerIsYes) {
                                    HyperLog.i(TAG, new LH.Builder(this, "Save - Save with overlaps")
                                            .add("bookingId", bookingData.getId())
                                            .add("textBegin", textBegin.getText())
                                            .add("textEnd", textEnd.getText())
                                            .build());
                                    // Confirming calls Save again with withChecks false, so every
                                    // other rule runs again but the overlap test is skipped.
                                    BookingFragment.this.Save(withClose, false);
                                }
                            }
                        });
                        // The save stops here and goes on only through the prompt callback.
                        saveOk = false;
                    }
                }
            }
        }

        if (saveOk) {
            if (bookingData.getAssignmentId() > 0) {
                AssignmentData assignmentData = AssignmentData.Get(context, bookingData.getAssignmentId());
                if (assignmentData != null) {
                    // Check if comment is mandatory
                    if (assignmentData.isBookingCommentMust() || ProfileKeyData.IsKeySet(context, "BOOKING_COMMENT_MUST")) {
                        if (textComment.getText().toString().trim().equals("")) {
                            String message = getString(R.string.booking_comment_must);
                            HyperLog.i(TAG, new LH.Builder(this, "Save - Comment mandatory")
                                    .add("bookingId", bookingData.getId())
                                    .add("textBegin", textBegin.getText())
                                    .add("textEnd", textEnd.getText())
                                    .build());

                            Interface.OpenPrompt(context, message, false, new IOnPromptCallback() {
                                @Override
                                public void onPromptCallback(boolean answerIsYes) {
                                    textComment.requestFocus();
                                }
                            });
                            saveOk = false;
                        }
                    }
                }
            }
        }

        // Booking comment check
        if (saveOk) {
            switch (bookingData.getBookingType()) {
                case PAUSE: // PAUSE
                    // Pauses need a comment only when both BOOKING_COMMENT_MUST and
                    // BOOKING_COMMENT_MUST_PAUSE are set.
                    if (ProfileKeyData.IsKeySet(context, "BOOKING_COMMENT_MUST") && ProfileKeyData.IsKeySet(context, "BOOKING_COMMENT_MUST_PAUSE")) {
                        if (textComment.getText().toString().trim().equals("")) {
                            HyperLog.i(TAG, new LH.Builder(this, "Save - Comment mandatory.3")
                                    .add("bookingId", bookingData.getId())
                                    .add("textBegin", textBegin.getText())
                                    .add("textEnd", textEnd.getText())
                                    .build());

                            // Comment must
                            String message = getString(R.string.booking_comment_must);
                            Interface.OpenPrompt(context, message, false, new IOnPromptCallback() {
                                @Override
                                public void onPromptCallback(boolean answerIsYes) {
                                    textComment.requestFocus();
                                }
                            });
                            saveOk = false;
                        }
                    }
                    break;
                case BOOKING: // BOOKING
                    // For ordinary bookings the profile key alone decides, which also covers
                    // bookings without an assignment that skipped the check above.
                    if (ProfileKeyData.IsKeySet(context, "BOOKING_COMMENT_MUST")) {
                        if (textComment.getText().toString().trim().equals("")) {
                            HyperLog.i(TAG, new LH.Builder(this, "Save - Comment mandatory.2")
                                    .add("bookingId", bookingData.getId())
                                    .add("textBegin", textBegin.getText())
                                    .add("textEnd", textEnd.getText())
                                    .build());

                            // Comment must
                            String message = getString(R.string.booking_comment_must);
                            Interface.OpenPrompt(context, message, false, new IOnPromptCallback() {
                                @Override
                                public void onPromptCallback(boolean answerIsYes) {
                                    textComment.requestFocus();
                                }
                            });
                            saveOk = false;
                        }
                    }
                    break;
                // Other booking types have no comment rule.
                default:
                    break;
            }
        }

        if (saveOk) {
            // Seconds since the epoch; a booking with a negative id gets a created time, and any
            // other gets a modified time.
            long now = (Calendar.getInstance().getTimeInMillis() / 1000);
            if (bookingData.getId() < 0) {
                bookingData.setCreatedTime(now);
            } else {
                bookingData.setModifiedTime(now);
            }
            // Local is set to -1 before the save, as the other save paths in this class also do.
            bookingData.setLocal(-1);
            if (bookingData.getBegin() != null && bookingData.getEnd() != null) {
                bookingData.setHours(DF.GetHours(bookingData.getBegin(), bookingData.getEnd()));
            }

            // The comment and the block-cutting switch exist only in the views until this point.
            bookingData.setComment(textComment.getText().toString());

            // Block Cutting
            bookingData.setBlockCutting(switchBlockCutting.isChecked());

            bookingData.Save(context);

            HyperLog.i(TAG, new LH.Builder(this, "Save - Booking saved")
                    .add("bookingId", bookingData.getId())
                    .add("textBegin", textBegin.getText())
                    .add("textEnd", textEnd.getText())
                    .build());

            // Only a booking that passed every check reaches the checklist and signature steps.
            checkForChecklists(withClose);
        }
    }

    /**
     * With BOOKING_CHECKLIST set to "-1", reads the Checklists data store for entries whose
     * ASSIGNMENT_ID matches the booking's. Several matches open a chooser and one match is used
     * directly; no match, an error or a profile without the key goes straight to
     * checkForSignature.
     */
    private void checkForChecklists(boolean withClose) {
        boolean requestChecklist = false;

        // Check if checklist is allowed
        ProfileKeyData checklistProfileKey = ProfileKeyData.Get(context, Globals.getProfileId(), "BOOKING_CHECKLIST");
        if (checklistProfileKey != null && checklistProfileKey.getValue() != null && checklistProfileKey.getValue().equals("-1")) {
            requestChecklist = true;
        }

        if (requestChecklist) {
            HyperLog.i(TAG, new LH.Builder(this, "checkForChecklists")
                    .add("bookingId", bookingData.getId())
                    .add("textBegin", textBegin.getText())
                    .add("textEnd", textEnd.getText())
                    .build());

            final long assignmentId = bookingData.getAssignmentId();

            // Load checklists
            DataStore checklistDS = new DataStore(getContext(), "Checklists");
            checklistDS.load();

            JSONArray chkls = checklistDS.get(new DataStore.IFilterGet() {
                @Override
                public boolean filterOk(JSONObject item) {
                    return item.optLong("ASSIGNMENT_ID") == assignmentId;
                }
            });

            if (chkls.length() > 1) {
                Vector<CharSequence> titles = new Vector<>();
                Vector<Long> ids = new Vector<>();
                try {
                    for (int i = 0; i < chkls.length(); i++) {
                        JSONObject item = (JSONObject) chkls.get(i);
                        titles.add(item.optString("TITEL"));
                        ids.add(item.optLong("CHECKLIST_ID"));
                    }
                    // The position chosen in the spinner indexes ids, which was filled in the same
                    // order as titles.
                    CharSequence[] seq = (CharSequence[]) titles.toArray(new CharSequence[titles.size()]);
                    Interface.OpenSpinner(getContext(), "", seq, new IOnCallback() {
                        @Override
                        public void onCallback(Object... results) {
                            int choosen = ((int) results[0]);
                            long clId = ids.get(choosen);
                            chooseChecklistEntries(clId, withClose);
                        }
                    });

                } catch (Exception e) {
                    checkForSignature(withClose);
                }
            } else if (chkls.length() == 1) {
                try {
                    JSONObject item = (JSONObject) chkls.get(0);
                    long clId = item.optLong("CHECKLIST_ID");
                    chooseChecklistEntries(clId, withClose);
                } catch (Exception e) {
                    checkForSignature(withClose);
                }
            } else {
                checkForSignature(withClose);
            }
        } else {
            checkForSignature(withClose);
        }
    }

    /**
     * Stores the checklist id on the booking at once, then offers the entries of that checklist
     * from ChecklistEntries as a multiple choice; with no entries or on an error it moves on to
     * checkForSignature.
     */
    private void chooseChecklistEntries(long clId, boolean withClose) {
        final long checklistId = clId;
        bookingData.setChecklistId(clId);
        bookingData.setLocal(-1);
        bookingData.Save(getContext());

        DataStore entriesDS = new DataStore(getContext(), "ChecklistEntries");
        entriesDS.load();

        JSONArray entries = entriesDS.get(new DataStore.IFilterGet() {
            @Override
            public boolean filterOk(JSONObject item) {
                return item.optLong("CHECKLIST_ID") == checklistId;
            }
        });

        if (entries.length() > 0) {
            Vector<CharSequence> entryTitles = new Vector<>();
            Vector<Long> entryIds = new Vector<>();
            try {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = (JSONObject) entries.get(i);
                    entryTitles.add(entry.optString("TITLE"));
                    entryIds.add(entry.optLong("ID"));
                }
                CharSequence[] titles = entryTitles.toArray(new CharSequence[entryTitles.size()]);
                // Collects ids while the dialog is open: an Integer first result with a Boolean
                // second one toggles the entry at that position, and a Boolean first result
                // confirms, which writes the ids and continues.
                Vector<Long> selectedEntries = new Vector<>();
                Interface.OpenMultipleChoiceSpinner(getContext(), "", titles, new IOnCallback() {
                    @Override
                    public void onCallback(Object... results) {
                        if (results != null) {
                            if (results[0] instanceof Boolean) {
                                // Example: with entries 4 and 9 checked this builds "4,9,", which
                                // becomes "4,9" once the trailing comma is cut; with none checked
                                // an empty string is stored.
                                String cel = "";
                                for (Long id : selectedEntries) {
                                    cel += String.valueOf(id) + ",";
                                }
                                // Strip the trailing comma
                                if (!cel.isEmpty()) {
                                    cel = cel.substring(0, cel.length() - 1);
                                }
                                bookingData.setChecklistEntryIds(cel);
                                bookingData.setLocal(-1);
                                bookingData.Save(context);
                                checkForSignature(withClose);
                            } else if (results[0] instanceof Integer) {
                                int position = (Integer) results[0];
                                boolean selected = (Boolean) results[1];
                                long seId = entryIds.get(position);
                                if (selected) {
                                    selectedEntries.add(seId);
                                } else {
                                    selectedEntries.remove(seId);
                                }
                            }
                        }
                    }
                });

            } catch (Exception e) {
                checkForSignature(withClose);
            }
        } else {
            checkForSignature(withClose);
        }
    }

    /**
     * Last step of a save. A booking whose assignment must be signed gets an end of now if it had
     * none and is handed to the signature screen with request code BOOKING_SIGNATURE. Otherwise,
     * when withClose is true, the booking is fitted against the open booking and the activity
     * finishes with TM_BOOKED; with withClose false nothing more happens.
     */
    private void checkForSignature(boolean withClose) {
        AssignmentData assignmentData = AssignmentData.Get(context, bookingData.getAssignmentId());
        if (assignmentData != null && assignmentData.isSignBooking()) {
            HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - booking must be signed")
                    .add("bookingId", bookingData.getId())
                    .add("textBegin", textBegin.getText())
                    .add("textEnd", textEnd.getText())
                    .build());

            // The signature screen receives only the booking id, so the end and hours must be
            // stored before it starts.
            if (bookingData.getEnd() == null) {
                bookingData.setEnd(DF.Now());
                CorrectEndDate(true);
                bookingData.setHours(DF.GetHours(bookingData.getBegin(), bookingData.getEnd()));
                bookingData.Save(getContext());
            }

            String parameter = Parameter.SetParameter(bookingData.getId());
            Interface.StartIntent("bookingsignature", getContext(), false, parameter, Codes.BOOKING_SIGNATURE);
        } else if (withClose) {
            // Test if this is an opener booking
            HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - booking must NOT be signed")
                    .add("bookingId", bookingData.getId())
                    .add("textBegin", textBegin.getText())
                    .add("textEnd", textEnd.getText())
                    .build());

            // The last booking started today other than this one; if there is none, or it already
            // has an end, there is no running booking to adjust.
            BookingData lastStartedBookingOfToday = BookingData.GetLastStartedBookingOfToday(context, bookingData.getId());

            if (lastStartedBookingOfToday != null) {
                HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - found lastStartedBookingOfToday")
                        .add("lastStartedBookingOfToday", lastStartedBookingOfToday.getId())
                        .build());
            }

            if (lastStartedBookingOfToday == null || lastStartedBookingOfToday.getEnd() != null) {
                HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - x3")
                        .build());

                ((Activity) context).setResult(Codes.TM_BOOKED);
                ((Activity) context).finish();
                return;
            }
            // Without an open booking from Save, or without a begin time, there is nothing to
            // compare, so the screen closes.
            if (openBooking == null || bookingData == null || bookingData.getBegin() == null) {
                HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - x2")
                        .build());

                ((Activity) context).setResult(Codes.TM_BOOKED);
                ((Activity) context).finish();
                return;
            }
            // This booking begins at or after the running one, so the user is asked whether to
            // continue the running booking afterwards.
            if (!bookingData.getBegin().before(openBooking.getBegin())) {
                HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - prompt running booking")
                        .build());
                Interface.OpenPrompt(context, "Es wurde die laufende Buchung \"" + openBooking.getTitle() + "\", begonnen um " + DF.CalendarToString(openBooking.getBegin(), "HH:mm") + " Uhr gefunden, wollen Sie diese nach dem Abspeichern dieser Buchung fortsetzen?", true, new IOnPromptCallback() {
                    @Override
                    public void onPromptCallback(boolean answerIsYes) {
                        // Whatever the answer, the running booking is ended at this booking's
                        // begin, cut to the minute, and saved. Example: running since 08:00, with
                        // this booking from 10:00 to 11:00, the running one becomes 08:00 to
                        // 10:00, 2 hours.
                        BookingFragment.this.openBooking.setEnd(DF.Trunc(BookingFragment.this.bookingData.getBegin(), DF.TruncMode.MINUTE));
                        BookingFragment.this.openBooking.setHours(DF.GetHours(BookingFragment.this.openBooking.getBegin(), DF.Trunc(BookingFragment.this.openBooking.getEnd(), DF.TruncMode.MINUTE)));
                        BookingFragment.this.openBooking.setLocal(-1);
                        BookingFragment.this.openBooking.Save(context);
                        HyperLog.i(TAG, new LH.Builder(this, "set opened booking to end")
                                .add("openBooking.Id", BookingFragment.this.openBooking.getId())
                                .build());

                        // On yes, a copy of the running booking starts at this booking's end,
                        // 11:00 in the example, with its type, balance flag, assignment,
                        // checklist, users, title, facility, generics and tag.
                        if (answerIsYes) {
                            BookingData newOpenBooking = BookingData.generateBooking(BookingFragment.this.context, BookingFragment.this.openBooking.getDate(), BookingFragment.this.openBooking.getAssignmentId(), BookingFragment.this.openBooking.getAssignmentTitle(), BookingFragment.this.openBooking.getAssignmentNr(), BookingFragment.this.openBooking.getColor(), true);
                            newOpenBooking.setBegin(DF.Trunc(bookingData.getEnd(), DF.TruncMode.MINUTE));
                            newOpenBooking.setBookingType(BookingFragment.this.openBooking.getBookingType());
                            newOpenBooking.setBalance_hour(BookingFragment.this.openBooking.isBalance_hour());
                            newOpenBooking.setChecklistId(BookingFragment.this.openBooking.getChecklistId());
                            newOpenBooking.setOtherUserIds(BookingFragment.this.openBooking.getOtherUserIds());
                            newOpenBooking.setTitle(BookingFragment.this.openBooking.getTitle());
                            newOpenBooking.setUserId(BookingFragment.this.openBooking.getUserId());
                            newOpenBooking.setUsername(BookingFragment.this.openBooking.getUsername());
                            newOpenBooking.setFacilityId(BookingFragment.this.openBooking.getFacilityId());
                            newOpenBooking.setGenericsId(BookingFragment.this.openBooking.getGenericsId());
                            newOpenBooking.setTagId(BookingFragment.this.openBooking.getTagId());
                            newOpenBooking.setLocal(-1);
                            newOpenBooking.Save(BookingFragment.this.context);

                            HyperLog.i(TAG, new LH.Builder(this, "created new opened booking")
                                    .add("newOpenBooking.Id", newOpenBooking.getId())
                                    .add("newOpenBooking.Begin", DF.CalendarToString(newOpenBooking.getBegin()))
                                    .build());
                        }

                        ((Activity) BookingFragment.this.context).setResult(Codes.TM_BOOKED);
                        ((Activity) BookingFragment.this.context).finish();
                    }
                });
            } else {
                // Here this booking begins before the running one. If it ends after the running
                // one began, the running booking's begin is moved to this end. Example: running
                // since 09:00, with this booking from 08:00 to 09:30, the running begin moves to
                // 09:30.
                if (bookingData.getEnd().after(openBooking.getBegin())) {
                    HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - new booking overlaps with opened, move opened begin to " + DF.CalendarToString(bookingData.getEnd()))
                            .build());
                    openBooking.setBegin(bookingData.getEnd());
                    openBooking.setLocal(-1);
                    openBooking.Save(getContext());
                }
                HyperLog.i(TAG, new LH.Builder(this, "checkForSignature - x1")
                        .build());
                ((Activity) context).setResult(Codes.TM_BOOKED);
                ((Activity) context).finish();
            }
        }
    }

    private void ChooseAssignment() {
        Interface.StartIntent("assignmentspopup", this, Parameter.SetParameter(true));

    }

    /**
     * Normalizes begin and end. withMinutes true cuts seconds and milliseconds from both. An end
     * before begin is then moved one day forward, a span over 24 hours is pulled back to begin's
     * date with end's clock time, plus a day if that lies before begin, and a span of exactly 24
     * hours is set to begin's date with end's time. Examples: 22:00 to 06:00 on one day becomes
     * 06:00 next day; Mon 08:00 to Wed 10:00 becomes Mon 10:00.
     */
    private void CorrectEndDate(boolean withMinutes) {
        if (bookingData.getBegin() != null && withMinutes) {
            bookingData.setBegin(DF.Trunc(bookingData.getBegin(), DF.TruncMode.MINUTE));
        }
        if (bookingData.getEnd() != null && withMinutes) {
            bookingData.setEnd(DF.Trunc(bookingData.getEnd(), DF.TruncMode.MINUTE));
        }
        if (bookingData.getBegin() != null && bookingData.getEnd() != null) {
            if (bookingData.getEnd().getTimeInMillis() < bookingData.getBegin().getTimeInMillis()) {
                Calendar ce = bookingData.getEnd();
                // The Calendar returned by getEnd is changed in place before it is set again.
                ce.add(Calendar.DATE, 1);
                bookingData.setEnd(ce);
            } else if ((bookingData.getEnd().getTimeInMillis() - bookingData.getBegin().getTimeInMillis()) > 24 * 60 * 60 * 1000) {
                Calendar ce = DF.MergeDateAndTime(bookingData.getBegin(), bookingData.getEnd());
                if (ce.before(bookingData.getBegin())) {
                    ce.add(Calendar.DATE, 1);
                }
                bookingData.setEnd(ce);
            } else if (bookingData.getBegin().getTimeInMillis() + 24 * 60 * 60 * 1000 == bookingData.getEnd().getTimeInMillis()) {
                Calendar ce = DF.MergeDateAndTime(bookingData.getBegin(), bookingData.getEnd());
                bookingData.setEnd(ce);
            }
        }
        HyperLog.i(TAG, new LH.Builder(this, "After CorrectEndDate")
                .add("bookingId", bookingData.getId())
                .add("textBegin", textBegin.getText())
                .add("textEnd", textEnd.getText())
                .add("manual", withMinutes)
                .build());
    }

    private void Close() {
        SendResult(Codes.TM_BOOKED);
    }

    /**
     * Sets the list height so every row shows without scrolling inside the list: each row view
     * from the adapter is measured with unlimited height, the heights are added, and one divider
     * per row is added on top. Example: 3 rows of 48 px with 1 px dividers give 147 px. Does
     * nothing when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so the adapter may reuse
            // one view for every measurement.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                // Only the first row gets layout params; a reused view keeps them for later rows.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Pauses hide both the assignment and generics cards; other types show the assignment card and
     * show generics only when loadGenerics found some.
     */
    public void refreshInterface() {
        if (bookingData.getBookingType() == BookingData.BookingType.PAUSE) {
            cardAssignment.setVisibility(View.GONE);
            cardGenerics.setVisibility(View.GONE);
        } else {
            cardAssignment.setVisibility(View.VISIBLE);
            if (genericsAvailable) {
                cardGenerics.setVisibility(View.VISIBLE);
            } else {
                cardGenerics.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches the booking into or out of a pause. Switching on stores the assignment-related
     * fields in bookingBeforePause, blanks them, sets the pause title and hides the photo buttons.
     * Switching off restores those fields, or, with no stored copy, makes a balance-counting
     * booking for the employee's default assignment if there is one. The booking then gets local
     * -1 and a modified time and is reloaded, which also takes a new snapshot for
     * existUnsavedChanges.
     */
    public void setPause(boolean isPause) {
        HyperLog.i(TAG, new LH.Builder(this, "setPause")
                .add("bookingId", bookingData.getId())
                .add("textBegin", textBegin.getText())
                .add("textEnd", textEnd.getText())
                .add("isPause", isPause)
                .build());

        if (isPause) {
            bookingBeforePause = new BookingData();
            bookingBeforePause.setBookingType(bookingData.getBookingType());
            bookingBeforePause.setAssignmentId(bookingData.getAssignmentId());
            bookingBeforePause.setAssignmentNr(bookingData.getAssignmentNr());
            bookingBeforePause.setAssignmentTitle(bookingData.getAssignmentTitle());
            bookingBeforePause.setBalance_hour(bookingData.isBalance_hour());
            bookingBeforePause.setGenericsId(bookingData.getGenericsId());
            bookingBeforePause.setTagId(bookingData.getTagId());
            bookingBeforePause.setTitle(bookingData.getTitle());

            bookingData.setBookingType(BookingData.BookingType.PAUSE);
            bookingData.setAssignmentId(0L);
            bookingData.setAssignmentNr("");
            bookingData.setAssignmentTitle("");
            bookingData.setBalance_hour(false);
            bookingData.setGenericsId(0L);
            bookingData.setTagId("");
            // The pause title comes from the nfc_pause string; genericsId is set to 0 here, not
            // null.
            bookingData.setTitle(getResources().getString(R.string.nfc_pause));

            layoutPictureButtons.setVisibility(View.GONE);
        } else {
            if (bookingBeforePause != null) {
                bookingData.setBookingType(bookingBeforePause.getBookingType());
                bookingData.setAssignmentId(bookingBeforePause.getAssignmentId());
                bookingData.setAssignmentNr(bookingBeforePause.getAssignmentNr());
                bookingData.setAssignmentTitle(bookingBeforePause.getAssignmentTitle());
                bookingData.setBalance_hour(bookingBeforePause.isBalance_hour());
                bookingData.setGenericsId(bookingBeforePause.getGenericsId());
                bookingData.setTagId(bookingBeforePause.getTagId());
                bookingData.setTitle(bookingBeforePause.getTitle());
            } else {
                bookingData.setBookingType(BookingData.BookingType.BOOKING);
                bookingData.setBalance_hour(true);

                // EmployeeData.Get must return a record for the current user; a failed color
                // lookup leaves the color empty.
                EmployeeData empData = EmployeeData.Get(context, Globals.getUserId(context));
                String color = "";
                if (empData.getAssignmentId() > 0) {
                    try {
                        AssignmentData assignmentData = AssignmentData.Get(context, empData.getAssignmentId());
                        color = assignmentData.getColor();
                    } catch (Exception e) {
                    }

                    // generateBooking is used only to derive assignment number, title and booking
                    // title; the new object itself is not saved here.
                    BookingData newBooking = BookingData.generateBooking(context, DF.Now(), empData.getAssignmentId(), empData.getAssignmentTitle(), "", color, false);
                    bookingData.setAssignmentId(newBooking.getAssignmentId());
                    bookingData.setAssignmentNr(newBooking.getAssignmentNr());
                    bookingData.setAssignmentTitle(newBooking.getAssignmentTitle());
                    bookingData.setTitle(newBooking.getTitle());
                } else {
                    bookingData.setTitle("");
                }
            }

            layoutPictureButtons.setVisibility(View.VISIBLE);
        }

        bookingData.setLocal(-1);
        bookingData.setModifiedTime(DF.ToLong(DF.Now()));
        refreshInterface();
        Load(bookingData);
    }

    /**
     * Opens the attachments dialog for this booking, passing the booking reference type and the
     * booking id.
     */
    public void openAttachmentsDialog() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("ATTACHMENTS_REF", AttachmentData.REFS.BOOKING);
        arguments.putLong("REF_ID", bookingData.getId());
        AttachmentsDialog fragment = new AttachmentsDialog();
        fragment.setArguments(arguments);
        fragment.show(getFragmentManager(), "ATTACHMENTSDIALOG");
    }

    /**
     * Copies the fields that existUnsavedChanges checks; it is called from Load, so the snapshot
     * matches the last loaded state, which Save does not refresh.
     */
    private void createClone(){
        clone = new BookingData();
        clone.setGenericsTitle(bookingData.getGenericsTitle());
        clone.setGenericsId(bookingData.getGenericsId());
        clone.setAbsenceRefId(bookingData.getAbsenceRefId());
        clone.setAssignmentId(bookingData.getAssignmentId());
        clone.setAssignmentNr(bookingData.getAssignmentNr());
        clone.setAssignmentTitle(bookingData.getAssignmentTitle());
        clone.setAttachmentcount(bookingData.getAttachmentCount());
        clone.setAttachmentIds(bookingData.getAttachmentIds());
        clone.setBegin(bookingData.getBegin());
        clone.setBookingType(bookingData.getBookingType());
        clone.setComment(bookingData.getComment());
        clone.setEnd(bookingData.getEnd());
        clone.setOtherUserIds(bookingData.getOtherUserIds());
        clone.setHours(bookingData.getHours());
        clone.setLocationId(bookingData.getLocationId());
        clone.setBlockCutting(bookingData.isBlockCutting());
    }

    /**
     * Returns true when there is no booking or no snapshot. Otherwise it compares each snapshot
     * field with the booking's using !=, then the comment field text and the block-cutting switch,
     * and returns true at the first difference.
     */
    public boolean existUnsavedChanges(){
        if (bookingData == null || clone == null) {
            return true;
        }

        BookingData record = bookingData;
        BookingData copy = clone;

        if (record.getGenericsTitle() != copy.getGenericsTitle()) {
            return true;
        }

        if (record.getGenericsId() != copy.getGenericsId()) {
            return true;
        }

        if (record.getAbsenceRefId() != copy.getAbsenceRefId()) {
            return true;
        }

        if (record.getAssignmentId() != copy.getAssignmentId()) {
            return true;
        }

        if (record.getAssignmentNr() != copy.getAssignmentNr()) {
            return true;
        }

        if (record.getAssignmentTitle() != copy.getAssignmentTitle()) {
            return true;
        }

        if (record.getAttachmentCount() != copy.getAttachmentCount()) {
            return true;
        }

        if (record.getAttachmentIds() != copy.getAttachmentIds()) {
            return true;
        }

        if (record.getBegin() != copy.getBegin()) {
            return true;
        }

        if (record.getBookingType() != copy.getBookingType()) {
            return true;
        }

        if (record.getComment() != copy.getComment()) {
            return true;
        }

        if (record.getEnd() != copy.getEnd()) {
            return true;
        }

        if (record.getOtherUserIds() != copy.getOtherUserIds()) {
            return true;
        }

        if (record.getHours() != copy.getHours()) {
            return true;
        }

        if (record.getLocationId() != copy.getLocationId()) {
            return true;
        }

        // The comment text and the switch are compared separately because Save is what writes them
        // into bookingData; a null stored comment counts as empty.
        String storedComment = copy.getComment() == null ? "" : copy.getComment();
        if (!textComment.getText().toString().equals(storedComment)) {
            return true;
        }

        if (switchBlockCutting.isChecked() != copy.isBlockCutting()) {
            return true;
        }

        return false;
    }
}
