/*
 * Shows one checkpoint and its latest control record, and lets the user rate it, comment on it,
 * set a to-do date, flag a defect, take a photo or archive it. The checkpoint id comes from the
 * ARG_CHECKPOINT_ID argument. onCreate loads both records, onCreateView binds views and listeners
 * and then calls LoadData, and LoadData fills labels, builds one image per rating option and
 * restores stored values. Each edit writes straight into the control record, marks it with
 * setLocal(-1) and saves it at once. Navigation, photo and archive events go to the host through
 * Callbacks.
 */
package at.selteria.icm5.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.data.CheckpointControlData;
import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.CheckpointOptionData;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnPromptCallback;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class CheckpointFragment extends Fragment implements View.OnClickListener {
    public static final String ARG_CHECKPOINT_ID = "checkpoint_id";
    /**
     * Because this is true, a photo tap only calls callbacks.onTakePhoto; the permission check and
     * CameraPreview branch in onClick run only when it is false.
     */
    public static final Boolean USE_CAMERAHELPER = true;
    // TextView
    private TextView lblFacility, lblCheckpoint;
    // EditText
    private EditText txtTodo, txtComment;
    // Images
    private ImageView imgDefect;
    /**
     * These show the attachment images of the checkpoint's priority and target quality, and are
     * cleared when the matching id is not above zero.
     */
    private ImageView imgPriority, imgQualityLevel;
    // Layouts
    private LinearLayout layoutNext, layoutNonExistent, layoutPhoto, layoutImages, layoutTodo, layoutDefect;
    // Data
    private CheckpointData checkpointData;
    /**
     * Latest control record for the checkpoint. It stays null when the checkpoint is not found or
     * has id 0.
     */
    private CheckpointControlData checkpointControlData;
    /**
     * Comma-separated chain of facility titles built by Recursive_FacilityPath; masterFacility
     * ends up holding the topmost title so LoadData can cut it off the front.
     */
    private String facilityPath = "";
    private String masterFacility = "";
    // Vars
    // --- Mapping ImageViews to Nr ---
    private Hashtable<Long, ImageView> mapImages = new Hashtable<Long, ImageView>();
    /**
     * Both tables are keyed by option id: mapImages gives the option's ImageView and mapNr its Nr,
     * which orders the ratings for highlighting.
     */
    private Hashtable<Long, Integer> mapNr = new Hashtable<Long, Integer>();
    // --- Img Alpha Vars ---
    private final int IMGALPHA = 50;
    // Context
    private Context context;
    // Interface
    private Callbacks callbacks;
    // Filepath
    private String filePath;
    // Vars
    private boolean inActivity = false;

    /**
     * Until this is called, quality, next and archive events are not passed on to the host.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setInActivity() {
        this.inActivity = true;
    }

    public CheckpointFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is cached as the context used for every data load and save in this
        // fragment.
        context = getActivity();

        if (getArguments() != null && getArguments().containsKey(ARG_CHECKPOINT_ID)) {
            long checkpointId = getArguments().getLong(ARG_CHECKPOINT_ID);
            checkpointData = CheckpointData.Get(getActivity(), checkpointId);
            // The control record is only looked up for a checkpoint that exists and has a non-zero
            // id.
            if (checkpointData != null && checkpointData.getId() != 0) {
                checkpointControlData = CheckpointControlData.GetLast(context, checkpointId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_checkpoint, container, false);
        // TextView
        lblCheckpoint = rootView.findViewById(R.id.lblCheckpoint);
        lblFacility = rootView.findViewById(R.id.lblFacility);
        // Img
        imgQualityLevel = rootView.findViewById(R.id.imgQualityLevel);
        imgPriority = rootView.findViewById(R.id.imgPriority);
        // Layouts
        layoutImages = rootView.findViewById(R.id.layoutImages);
        layoutPhoto = rootView.findViewById(R.id.layoutPhoto);
        layoutNext = rootView.findViewById(R.id.layoutNext);
        layoutNonExistent = rootView.findViewById(R.id.layoutNonExistent);
        layoutTodo = rootView.findViewById(R.id.layoutTodo);
        txtTodo = rootView.findViewById(R.id.txtTodo);
        txtComment = rootView.findViewById(R.id.txtComment);
        layoutDefect = rootView.findViewById(R.id.layoutDefect);
        imgDefect = (ImageView) rootView.findViewById(R.id.imgDefect);

        // Set Listener
        layoutPhoto.setOnClickListener(this);
        layoutNext.setOnClickListener(this);
        layoutNonExistent.setOnClickListener(this);
        layoutDefect.setOnClickListener(this);
        // The comment is saved when the field loses focus, not on each keystroke, and only if it
        // differs from the stored one.
        txtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String comment = txtComment.getText().toString();
                    if (checkpointControlData != null && !comment.equals(checkpointControlData.getComment())) {
                        // A created time is only generated while no quality has been chosen yet,
                        // which treats this as the first edit of the record; onClick uses the same
                        // rule.
                        if(checkpointControlData.getQualityId() == null || checkpointControlData.getQualityId() == 0){
                            checkpointControlData.generateCreatedTime();
                        }
                        checkpointControlData.setComment(comment);
                        checkpointControlData.setLocal(-1);
                        checkpointControlData.Save(context);
                    }
                }
            }
        });

        // ShowTodoDate
        ProfileKeyData showTodoDate = ProfileKeyData.Get(context, Globals.getProfileId(), "CHECKPOINT_SHOW_TODO_DATE");
        // The profile key enables the to-do date only when its value is "-1"; an unset key falls
        // back to "0" and hides the row.
        if (showTodoDate.getValue("0").equals("-1")) {
            layoutTodo.setVisibility(View.VISIBLE);

            // The soft keyboard is kept from opening so that focusing the field opens the date
            // picker instead; before Lollipop setTextIsSelectable is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                txtTodo.setShowSoftInputOnFocus(false);
            } else {
                txtTodo.setTextIsSelectable(true);
            }
            txtTodo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // The picker opens when the field gains focus, starting at the field's
                    // dd.MM.yyyy date, or at now when the field is empty.
                    if(b) {
                        Calendar today = DF.Now();
                        String currentDate = txtTodo.getText().toString();
                        if (!currentDate.isEmpty()) {
                            today = DF.StringToCalendar(currentDate, "dd.MM.yyyy");
                        }
                        Interface.OpenDatepicker(getContext(), today, new DatePickerFragment.OnCallback() {
                            @Override
                            public void onCallback(Calendar date) {
                                // The chosen date goes into the field as text and into the control
                                // record as a long.
                                txtTodo.setText(DF.CalendarToString(date));
                                checkpointControlData.setDateTodo(DF.ToLong(date));
                                checkpointControlData.setLocal(-1);
                                checkpointControlData.Save(context);
                            }
                        });
                    }
                }
            });
        } else {
            layoutTodo.setVisibility(View.GONE);
        }

        // Without a checkpoint the view stays unfilled.
        if (checkpointData != null) {
            LoadData();
        }

        return rootView;
    }

    public void LoadData() {
        // Load Checkpoint Data - title
        // Count Controls
        int controls = checkpointData.getControlCountAll(context);
        // The "non-existent" archive option is hidden once the checkpoint has 3 or more controls;
        // with 2 controls it is still shown.
        if (controls >= 3) {
            layoutNonExistent.setVisibility(View.GONE);
        } else {
            layoutNonExistent.setVisibility(View.VISIBLE);
        }
        lblCheckpoint.setText(checkpointData.getTitle());
        // Facility
        FacilityData facility = checkpointData.getFacility(context);
        facilityPath = "";
        if (facility != null) {
            masterFacility = "";
            facilityPath = facility.getTitle();
            Recursive_FacilityPath(facility);
            // Example: Room under Floor under Building builds "Building, Floor, Room" with
            // masterFacility "Building", and cutting 8 + 2 characters leaves "Floor, Room".
            // Without a master, masterFacility stays empty and the full title is kept.
            facilityPath = facilityPath.substring(masterFacility.isEmpty() ? 0 : masterFacility.length() + 2);
        }
        lblFacility.setText(facilityPath);
        // Priority & Quality
        // Priority
        if (checkpointData.getPriorityId() > 0) {
            Drawable imgPriorityUrl = Functions.LoadImageAttachment(checkpointData.getPriority(context).getAttachmentId().longValue());
            if (imgPriorityUrl != null) {
                imgPriority.setImageDrawable(imgPriorityUrl);
            }
        } else {
            imgPriority.setImageDrawable(null);
        }
        // Quality
        if (checkpointData.getQualityId() > 0) {
            Drawable imgQualityUrl = Functions.LoadImageAttachment(checkpointData.getQuality(context).getAttachmentId().longValue());
            if (imgQualityUrl != null) {
                imgQualityLevel.setImageDrawable(imgQualityUrl);
            }
        } else {
            imgQualityLevel.setImageDrawable(null);
        }
        // Clear Images Layout
        if (layoutImages.getChildCount() > 0) {
            layoutImages.removeAllViews();
        }
        // New tables are made so ids from an earlier load do not stay mapped to removed views.
        mapImages = new Hashtable<>();
        mapNr = new Hashtable<>();
        // Load CheckpointOptions
        List<CheckpointOptionData> options = CheckpointOptionData.Get(context, 0);
        if (options != null && options.size() > 0) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // 100 dp is converted to pixels by screen density, so at density 2 each option image
            // is 200 by 200 px.
            param.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            param.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            for (CheckpointOptionData option : options) {
                Drawable imgUrl = Functions.LoadImageAttachment(option.getAttachmentId().longValue());
                // An option whose attachment gives no drawable gets no image and no map entry, so
                // it cannot be selected.
                if (imgUrl != null) {
                    ImageView img = new ImageView(context);
                    img.setImageDrawable(imgUrl);
                    img.setScaleType(ImageView.ScaleType.FIT_END);
                    img.setAlpha(IMGALPHA);
                    // The option id is stored as the tag and read back in onClick as the new
                    // quality id.
                    img.setTag(option.getId());
                    img.setOnClickListener(this);
                    layoutImages.addView(img, param);
                    mapImages.put(option.getId(), img);
                    mapNr.put(option.getId(), option.getNr());
                }
            }
        }
        if (checkpointControlData != null && checkpointControlData.getId() != 0) {
            Long quality = checkpointControlData.getQualityId();
            // The stored quality is only highlighted when it is one of the displayed options,
            // since setRealQualityImage needs it in mapNr.
            if (quality != null && quality != 0 && mapNr.containsKey(quality)) {
                setRealQualityImage(quality);
            }
            txtComment.setText(checkpointControlData.getComment());
            // Has any TodoDate?
            if (checkpointControlData.getDateTodo() > 0) {
                Calendar calDate = DF.FromLong(checkpointControlData.getDateTodo());
                txtTodo.setText(DF.CalendarToString(calDate));
            }
        }
        RefreshDefectImg();
    }

    /**
     * Returns true when the recorded quality's Nr is below the checkpoint's target quality Nr. For
     * example, target Nr 3 and recorded Nr 2 gives true, while Nr 3 or 4 gives false.
     */
    private boolean isNegative() {
        if (checkpointControlData != null && checkpointControlData.getQualityId() != null && checkpointControlData.getQualityId() > 0) {
            int nr = checkpointData.getQuality(context).getNr();
            int nr2 = checkpointControlData.getQuality(context).getNr();
            if (nr2 < nr) {
                return true;
            }
        }
        return false;
    }

    private void RefreshDefectImg() {
        // INVISIBLE rather than GONE keeps the defect button's space in the layout while it is
        // hidden.
        layoutDefect.setVisibility(View.INVISIBLE);
        if (isNegative()) {
            layoutDefect.setVisibility(View.VISIBLE);
        } else {
            // Defect already set but checkpoint marked as no real defect
            if (checkpointControlData != null && checkpointControlData.getIsDefect() == -1) {
                checkpointControlData.setIsDefect(0);
                checkpointControlData.setLocal(-1);
                checkpointControlData.Save(context);
            }
        }
        // The icon is grey when there is no record or the flag is 0, and red for any other flag
        // value.
        if (checkpointControlData == null || checkpointControlData.getIsDefect() == 0) {
            imgDefect.setColorFilter(Color.argb(255, 175, 175, 175));
        } else {
            imgDefect.setColorFilter(Color.argb(255, 255, 0, 0));
        }
    }

    /**
     * Options with an Nr at or below the chosen option's Nr are drawn fully opaque and the rest at
     * IMGALPHA. For example, with Nr 1 to 4 and option 2 chosen, 1 and 2 are opaque and 3 and 4
     * are dimmed.
     */
    private void setRealQualityImage(long id) {
        int nr = mapNr.get(id);
        for (Long k : mapImages.keySet()) {
            ImageView img = mapImages.get(k);
            if (mapNr.get(k) <= nr) {
                img.setAlpha(255);
            } else {
                img.setAlpha(IMGALPHA);
            }
        }
    }

    /**
     * Walks up the master chain, prepending each master's title to facilityPath, and stops at a
     * facility whose master id is not above zero; masterFacility is left holding the topmost
     * title.
     */
    public void Recursive_FacilityPath(FacilityData facility) {
        // Top-Facility?
        if (facility.getMasterId() > 0) {
            FacilityData masterFacility2 = facility.getMasterFacility(context);
            masterFacility = masterFacility2.getTitle();
            facilityPath = masterFacility + ", " + facilityPath;
            Recursive_FacilityPath(masterFacility2);
        }
    }

    /**
     * Nothing is written here and super is not called; on recreation onCreate loads the data again
     * from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onClick(View view) {
        // Only the option images are ImageViews with this listener; the other click targets are
        // layouts. So this branch means a rating tap.
        if (view instanceof ImageView) {
            // Set New Qulity
            long newQuality = (long) view.getTag();
            setRealQualityImage(newQuality);
            // Set Control-Option
            if(checkpointControlData.getQualityId() == null || checkpointControlData.getQualityId() == 0) {
                checkpointControlData.generateCreatedTime();
            }
            checkpointControlData.setQualityId(newQuality);
            checkpointControlData.setLocal(-1);
            checkpointControlData.generateModifiedTime();
            checkpointControlData.Save(context);
            RefreshDefectImg();
            // Forward
            if (callbacks != null) {
                // The host receives the checkpoint id, the checkpoint's own quality id and the
                // newly chosen option id.
                callbacks.onQualitySelected(checkpointData.getId(), checkpointData.getQualityId(), newQuality);
            }
        } else if (view == layoutNext) {
            if (callbacks != null) {
                callbacks.onNextItem(checkpointData.getId());
            }
        } else if (view == layoutPhoto) {
            if (USE_CAMERAHELPER) {
                this.callbacks.onTakePhoto(checkpointControlData.getId());
            } else {
                // When the camera permission is missing, it is only requested and the camera does
                // not open; the user has to tap again after granting it.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA},
                            153);
                } else {
                    // The image path is built under the app's files directory from the control
                    // record's id and handed to CameraPreview through Parameter.
                    String directory = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images/Checkpoints";
                    filePath = String.valueOf(checkpointControlData.getId());
                    filePath = Functions.GenerateImagePath(directory + "/" + filePath);
                    if(checkpointControlData.getQualityId() == null || checkpointControlData.getQualityId() == 0) {
                        checkpointControlData.generateCreatedTime();
                    }
                    checkpointControlData.generateModifiedTime();
                    checkpointControlData.Save(context);
                    Intent intent = new Intent(context, CameraPreview.class);
                    intent.putExtra("parameterId", Parameter.SetParameter(filePath));
                    startActivity(intent);
                }
            }
        } else if (view == layoutNonExistent) {
            // After the user confirms, the checkpoint is saved with status 2, and the host is told
            // to archive it and then move to the next item.
            Interface.OpenPrompt(context, getResources().getString(R.string.delete_checkpoint), true, new IOnPromptCallback() {
                @Override
                public void onPromptCallback(boolean result) {
                    if (result) {
                        checkpointData.setLocal(-1);
                        checkpointData.generateModifiedTime();
                        checkpointData.setStatusId(2);
                        checkpointData.Save(context);
                        if (callbacks != null) {
                            callbacks.onCheckpointArchive(checkpointData.getId());
                            callbacks.onNextItem(checkpointData.getId());
                        }
                    }
                }
            });
        } else if (view == layoutDefect) {
            // Toggles the flag: -1 becomes 0, and any other value becomes -1.
            checkpointControlData.setIsDefect(checkpointControlData.getIsDefect() == -1 ? 0 : -1);
            checkpointControlData.setLocal(-1);
            checkpointControlData.generateModifiedTime();
            checkpointControlData.Save(context);
            RefreshDefectImg();
        }
    }

    public interface Callbacks {
        void onNextItem(long id);

        void onQualitySelected(long id, long oldId, long newId);

        void onTakePhoto(long id);

        void onCheckpointArchive(long id);
    }
}
