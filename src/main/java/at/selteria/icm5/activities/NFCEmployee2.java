/*
 * Shows the day's time bookings for the employee behind a scanned NFC tag and records clock-ins,
 * pauses and stops, either from the scan itself or from an action dialog. Each resume runs init,
 * which checks profile keys and validates the tag passed in the intent. It then loads the employee
 * and bookings, applies the scan to the last booking unless the same tag was handled within the
 * last minute, starts an auto-close timer and redraws the list. Tapping a row opens a dialog whose
 * choice actionFromDialog applies and then reloads; the timer, the FAB, the back key and a
 * different tag all end in syncAndClose, which may sync and then finishes. Shared state is the
 * last booking, the booking list and openTime, the moment of resume that stamps every booking made
 * here.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.GenericsEventsAdapter2;
import at.selteria.icm5.adapters.ImageTextAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.SimpleDividerItemDecoration;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.GenericsData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class NFCEmployee2 extends F5BaseActivity implements View.OnClickListener{

    /**
     * Negative refs for the fixed start, pause and stop items; actionFromDialog compares each
     * chosen item's ref against these, against -1 for delete and -2 for a no-op, and treats any
     * other value as a generics id.
     */
    private static final long CHECKIN_ID = -12L;
    private static final long PAUSE_ID = -10L;
    private static final long WORKEND_ID = -11L;

    private Handler handler;

    /**
     * Static, so a value read from MOBP_NFC_WAKELOCKTIMEOUT in init stays in effect for later
     * instances too, until it is read again.
     */
    private static int TIMEOUT = Defaults.NFC_WAKELOCK_TIMEOUT; //in seconds
    /**
     * Cleared after a tap on a row or the FAB or back key, so a close timer firing meanwhile
     * neither syncs nor finishes; set again when the dialog is dismissed.
     */
    private boolean autoClose = true;

    /**
     * Delay before the close runnable fires; overwritten from MOBP_NFC_CLOSETIMEOUT in init when
     * that value parses as an integer.
     */
    private static int CLOSING_ACTIVITY_AFTER_SECONDS = Defaults.NFC_CLOSE_TIMEOUT; //in seconds

    /**
     * Set from MOBP_TERMINAL in init before initParameters reads it to reject CHECKIN tags on a
     * terminal.
     */
    private static boolean isTerminal = false;

    private TagsData tagsData = null;
    private EmployeeData employeeData = null;
    private List<GenericsData> actionsList = null;
    /**
     * Booking that scans and dialog choices act on: the first open booking in bookingDataVector,
     * else its last element, and null only when no bookings were loaded.
     */
    private BookingData lastBookingData = null;
    /**
     * Bookings from today's midnight, or yesterday's with closeYesterdaysBookings, up to
     * tomorrow's midnight, as filtered by loadBookings.
     */
    private Vector<BookingData> bookingDataVector;

    /**
     * Recomputed by getAvailableActions on each dialog; showComingFrom also decides in
     * actionFromDialog whether an action id back-dates a booking or retitles the current one.
     */
    boolean showCheckin = true;
    boolean showPause = false;
    boolean showStop = false;
    boolean showComingFrom = false;
    boolean showEvents = false;
    boolean nfcAlreadyScanned = false;

    /**
     * Profile switches read in init; the first two choose how actionFromTag handles a scan after a
     * closed booking, the third makes loadBookings look back one day.
     */
    boolean leaveGapAndContinue = false;
    boolean fillGapWithPauseAndContinue = false;
    boolean closeYesterdaysBookings = false;

    private GenericsEventsAdapter2 adapter;

    private IntentFilter[] intentFiltersArray;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private String[][] techListsArray;

    private FloatingActionButton fab;
    private TextView text_username, text_balance, text_balance_date, text_isoffline;
    private LinearLayout layout_balance;
    private ImageView image_lgn;
    private RecyclerView recyclerView;
    private Button btn_new_absence;
    private Vector<GenericsEventsAdapter2.Item> itemsVector;

    private PowerManager.WakeLock wakelock;

    private SimpleDividerItemDecoration dividerDecoration;

    /**
     * Moment of the current resume; every begin or end written by a scan or a dialog choice uses
     * this, truncated to the minute, not the time of the tap.
     */
    private Calendar openTime = DF.Now();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turns off the entry animation.
        overridePendingTransition(0, 0);
        Log.d("ICM5", "NFCEmployee/onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfcemployee2);

        // Only prepares the dispatch objects; dispatch is enabled in onResume, and all loading
        // happens in init, called from onResume.
        setUpForegroundDispatchSystem();

        openTime = DF.Now();
    }

    @Override
    public void showLoading(){
        Log.d("ICM5", "NFCEmployee/showLoading");
        super.showLoading();
        // The FAB and balance panel stay hidden while syncAndClose works; hideLoading shows both
        // again.
        fab.hide();
        layout_balance.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading(){
        Log.d("ICM5", "NFCEmployee/hideLoading");
        super.hideLoading();
        layout_balance.setVisibility(View.VISIBLE);
        fab.show();
    }

    protected void init(){
        Log.d("ICM5", "NFCEmployee/init");

        // Each switch is read afresh on every resume, so a changed profile applies at the next
        // scan.
        leaveGapAndContinue = ProfileKeyData.IsKeySet(getContext(), "BOOKING_TERMINAL_LEAVE_GAP_AND_CONTINUE");
        fillGapWithPauseAndContinue = ProfileKeyData.IsKeySet(getContext(), "BOOKING_TERMINAL_FILL_GAP_WITH_PAUSE_AND_CONTINUE");
        closeYesterdaysBookings = ProfileKeyData.IsKeySet(getContext(), "TERMINAL_CLOSE_YESTERDAY_BOOKINGS");

        boolean ok = false;

        ProfileKeyData profileKeyData = ProfileKeyData.Get(getContext(), Globals.getProfileId(), "MOBP_NFC_CLOSETIMEOUT");
        try{
            // A missing or non-numeric value throws and is ignored, leaving the previous timeout
            // in place.
            CLOSING_ACTIVITY_AFTER_SECONDS = Integer.parseInt(profileKeyData.getValue());
        } catch(Exception ex){
            //do nothing
        }

        profileKeyData = ProfileKeyData.Get(getContext(), Globals.getProfileId(), "MOBP_NFC_WAKELOCKTIMEOUT");
        try{
            TIMEOUT = Integer.parseInt(profileKeyData.getValue());
        } catch(Exception ex){
            //do nothing
        }

        profileKeyData = ProfileKeyData.Get(getContext(), Globals.getProfileId(), "MOBP_NFC");
        // Only the value "-1" enables NFC bookings; anything else, null included, finishes the
        // activity and skips all further setup.
        if(profileKeyData.getValue() != null && profileKeyData.getValue().equals("-1")){
            ok = true;
        } else {
            Log.d("ICM5", "NFCEmployee / NFC-Scans are not allowed (MOBP_NFC is not set)");
            finish();
        }

        if(ok) {
            profileKeyData = ProfileKeyData.Get(getContext(), Globals.getProfileId(), "MOBP_TERMINAL");
            // Must be set before initParameters, which rejects CHECKIN tags only on a terminal.
            isTerminal = (profileKeyData.getValue() != null && profileKeyData.getValue().equals("-1"));

            if (isTerminal) {
                //keep the screen on while used as terminal
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "icm5");
                // Seconds to milliseconds; the lock is acquired with a timeout, so it lapses after
                // TIMEOUT seconds without an explicit release.
                wakelock.acquire(TIMEOUT * 1000);
            }

            ok = initParameters() && !nfcAlreadyScanned;
            if (ok) {
                initInterface();
                loadData();

                drawEmployee();

                // A repeat scan of the same tag within one minute only shows the screen; otherwise
                // the scan changes the bookings and its time is stored. Example: scans at 08:00:10
                // and 08:00:50 are 0.67 minutes apart, so the second changes nothing.
                if (!lastTagTimestampInMinutes(1.0)) {
                    actionFromTag();
                    setTagTimestamp();
                }

                // Schedules the auto close; reload then reads the bookings again so the list shows
                // what actionFromTag just saved.
                restartHandler();

                reload();
            }
        }

        // Reached for a rejected or missing tag or a disabled profile; finish may already have
        // been called above.
        if (!ok)
            finish();
    }

    /**
     * Returns true only for a TagsData parameter from the intent extras whose ref table is USERS,
     * or CHECKIN on a non-terminal device; other tags finish here, and a missing or different
     * parameter returns false so init finishes.
     */
    protected boolean initParameters() {
        Log.d("ICM5", "NFCEmployee/initParameters");

        Object ret = Parameter.GetParameter(getIntent().getExtras());
        if(ret != null && ret instanceof TagsData){
            tagsData = (TagsData)ret;
            if(!tagsData.getRefTable().equals("USERS") && !tagsData.getRefTable().equals("CHECKIN")){
                Log.d("ICM5", "NFCEmployee/onCreate: Scanned TAG is no USER nor CHECKIN-TAG!");
                finish();
                return false;
            }

            if(tagsData.getRefTable().equals("CHECKIN") && isTerminal){
                Log.d("ICM5", "NFCEmployee/onCreate: CheckIn-Tag scanned on Terminal! - ignored!");
                finish();
                return false;
            }
            return true;
        }

        return false;
    }

    protected void initInterface(){
        Log.d("ICM5", "NFCEmployee/initInterface");

        text_isoffline = (TextView)findViewById(R.id.text_isOffline);
        text_username = (TextView)findViewById(R.id.text_username);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        text_balance = (TextView)findViewById(R.id.balance);
        text_balance_date = (TextView)findViewById(R.id.balance_date);
        layout_balance = (LinearLayout)findViewById(R.id.layout_balance);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The offline label reflects connectivity at this resume only.
        text_isoffline.setVisibility((Functions.isOnline(getContext()) ? View.GONE : View.VISIBLE));

        Interface.setOnClickListener(this, fab);

        image_lgn = (ImageView)findViewById(R.id.image_lgn);
        // Tapping the logo redraws from the current itemsVector without reading the bookings
        // again.
        image_lgn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawList();
            }
        });


        btn_new_absence = (Button)findViewById(R.id.btn_new_absence);
        // Without TERMINAL_ENABLE_ABSENCES the button keeps its layout visibility and gets no
        // listener.
        if(ProfileKeyData.IsKeySet(this, "TERMINAL_ENABLE_ABSENCES")){
            btn_new_absence.setVisibility(View.VISIBLE);
            btn_new_absence.setOnClickListener(this);
        }
    }

    protected void loadData(){
        Log.d("ICM5", "NFCEmployee/loadData");

        // A USERS tag names the employee through its ref id; a CHECKIN tag stands for the
        // signed-in user, whose id is used instead.
        if(tagsData.getRefTable().equals("USERS")){
            employeeData = EmployeeData.Get(getContext(), Long.valueOf(tagsData.getRefId()).longValue());
        } else {
            employeeData = EmployeeData.Get(getContext(), Globals.getUserId(getApplicationContext()).longValue());
        }
        loadBookings();

        // Action entries listed in the dialog by getAvailableActions.
        actionsList = GenericsData.Get(getContext(), "action");
    }

    protected void loadBookings(){
        Log.d("ICM5", "NFCEmployee/loadBookings");

        // Example: at 14:00 on day D, beginning is D 00:00 (D-1 00:00 with
        // closeYesterdaysBookings) and ending is D+1 00:00.
        Calendar beginning = DF.Trunc(DF.Now());
        if(closeYesterdaysBookings)
            beginning.add(Calendar.DATE, -1);

        Calendar ending = DF.Now();
        ending.add(Calendar.DATE, 1);
        ending = DF.Trunc(ending);
        bookingDataVector = BookingData.Get(getContext(), beginning, ending, employeeData.getId(), true);
        // Of yesterday's bookings, only those that both begin and end on that day are dropped, so
        // one still open or running past midnight stays in the list and can be closed today.
        if(closeYesterdaysBookings) {
            //drop bookings of the first day that already begin and end on that day
            Vector<BookingData> datesToRemove = new Vector<>();
            for (BookingData b : bookingDataVector) {
                if (DF.Trunc(b.getDate()).compareTo(beginning) == 0) {
                    datesToRemove.add(b);
                }
            }
            for (BookingData t : datesToRemove) {
                if (t.getEnd() != null
                        && DF.Trunc(t.getBegin()).getTimeInMillis() == (beginning.getTimeInMillis())
                        && DF.Trunc(t.getEnd()).getTimeInMillis() == (beginning.getTimeInMillis())
                ) {
                    bookingDataVector.remove(t);
                }
            }
        }

        // Reset first so a stale booking from the previous load is never kept.
        lastBookingData = null;
        for (BookingData b : bookingDataVector){
            if(b.isOpened()){
                lastBookingData = b;
                break;
            }
        }
        if(lastBookingData == null && bookingDataVector.size() > 0){
            lastBookingData = bookingDataVector.lastElement();
        }
    }

    protected void drawEmployee(){
        Log.d("ICM5", "NFCEmployee/drawEmployee");

        // Nothing is drawn before loadData has set both.
        if(tagsData == null || employeeData == null)
            return;

        text_username.setText(employeeData.getName());

        String dstr = String.format(getResources().getString(R.string.monthly_balance2_date), employeeData.getGenerated_atText());
        text_balance_date.setText(dstr);
        text_balance.setText(String.valueOf(employeeData.getBalance_asText()));
        double bal = employeeData.getBalance();

        // Colour follows the sign: text_ok2 above zero, text_alert below, text_locked at exactly
        // zero.
        if (bal > 0)
            text_balance.setTextColor(getResources().getColor(R.color.text_ok2));
        else if(bal < 0)
            text_balance.setTextColor(getResources().getColor(R.color.text_alert));
        else
            text_balance.setTextColor(getResources().getColor(R.color.text_locked));
    }

    protected void actionFromTag(){
        Log.d("ICM5", "NFCEmployee/actionFromTag");

        if(tagsData == null)
            return;

        // No booking in range: the scan starts an open booking at openTime.
        if(lastBookingData == null){
            generateBooking();
        } else {
            // Example: a booking open since 08:00 and a scan at 12:30:40 gets end 12:30 and 4.5
            // hours.
            if(lastBookingData.isOpened()){
                lastBookingData.setEnd(DF.Trunc(openTime, DF.TruncMode.MINUTE));
                lastBookingData.calcHours();
                lastBookingData.setLocal(-1);
                lastBookingData.Save(getContext());

                // Closing a pause or a booking tied to a generics entry also starts a new open
                // booking at openTime; closing any other booking only ends it.
                if(lastBookingData.getGenericsId() != 0 || lastBookingData.getBookingType().equals(BookingData.BookingType.PAUSE)) {
                    generateBooking();
                }
                // A booking under one minute, for example begun and ended at 08:00, is deleted
                // after saving; a follow-up booking from above is already saved by then.
                if(lastBookingData.getHours()*60 < 1){
                    lastBookingData.Delete(getContext());
                }
            } else {
                // After a closed booking the switches decide: leave the gap and start a new
                // booking now, or fill it with a pause first; both use the current clock, not
                // openTime.
                if(leaveGapAndContinue){
                    generateBooking(DF.Trunc(Calendar.getInstance(), DF.TruncMode.MINUTE), null);
                } else if(fillGapWithPauseAndContinue){
                    Calendar now = DF.Trunc(Calendar.getInstance(), DF.TruncMode.MINUTE);
                    generatePause(lastBookingData.getEnd(), now);
                    generateBooking(now, null);
                } else if(DF.GetHours(lastBookingData.getEnd(), openTime, false, DF.TruncMode.MINUTE)*60 >= 1){
                    // Without either switch a gap of at least one minute becomes a closed booking
                    // spanning it. Example: last end 12:00, openTime 12:05:30 gives a booking
                    // 12:00 to 12:05; a shorter gap adds nothing.
                    generateBooking(DF.Trunc(lastBookingData.getEnd(), DF.TruncMode.MINUTE), DF.Trunc(openTime, DF.TruncMode.MINUTE));
                }
            }
        }
    }

    private void restartHandler(){
        Log.d("ICM5", "NFCEmployee/restartHandler");

        // On a debuggable build no close timer is set, so the screen stays until it is closed by
        // hand.
        if(Functions.isDebuggable(this))
            return;
        // Removes the pending close from the previous handler so only one timer runs; each call
        // restarts the full delay.
        try {
            if (handler != null)
                handler.removeCallbacks(close);
        } catch(Exception ex){
            //do nothing
        }
        handler = new Handler();
        Log.d("ICM5", "NFCEmployee/restartHandler, " + CLOSING_ACTIVITY_AFTER_SECONDS);
        // Seconds to milliseconds.
        handler.postDelayed(close, CLOSING_ACTIVITY_AFTER_SECONDS*1000);
    }

    /**
     * Starts an open booking at openTime.
     */
    protected BookingData generateBooking(){
        Log.d("ICM5", "NFCEmployee/generateBooking1");
        return generateBooking(DF.Trunc(openTime, DF.TruncMode.MINUTE), null);
    }

    protected BookingData generateBooking(Calendar from){
        Log.d("ICM5", "NFCEmployee/generateBooking2");
        return  generateBooking(DF.Trunc(from, DF.TruncMode.MINUTE), null);
    }

    /**
     * Builds a booking for the employee's current assignment and generics entry, dated to the day
     * of from; with to null it stays open, otherwise end and hours are set. It is saved with local
     * -1 and returned so callers can change it further.
     */
    protected BookingData generateBooking(Calendar from, Calendar to){
        Log.d("ICM5", "NFCEmployee/generateBooking3");
        BookingData data = new BookingData();
        data.setCreatedTime(DF.ToLong(DF.Now()));
        data.setTitle(employeeData.getAssignmentTitle());
        data.setDate(DF.Trunc(from));
        data.setBegin(DF.Trunc(from, DF.TruncMode.MINUTE));
        if(to != null){
            data.setEnd(DF.Trunc(to, DF.TruncMode.MINUTE));
            data.calcHours();
        }
        data.setAssignmentId(employeeData.getAssignmentId());
        data.setGenericsId(employeeData.getGenericsId());
        data.setGenericsTitle(employeeData.getGenericsTitle());
        data.setAssignmentTitle(employeeData.getAssignmentTitle());
        data.setUserId(employeeData.getId());
        data.setLocal(-1);
        data.Save(getContext());
        return data;
    }

    /**
     * Same shape as generateBooking but typed PAUSE, with assignment, generics and comment cleared
     * and the pause title; actionFromTag uses it to cover the gap between the last end and now.
     */
    protected void generatePause(Calendar from, Calendar to){
        Log.d("ICM5", "NFCEmployee/generatePause");
        BookingData data = new BookingData();
        data.setCreatedTime(DF.ToLong(DF.Now()));
        data.setDate(DF.Trunc(from));
        data.setBegin(DF.Trunc(from, DF.TruncMode.MINUTE));
        if(to != null){
            data.setEnd(DF.Trunc(to, DF.TruncMode.MINUTE));
            data.calcHours();
        }
        data.setAssignmentId(null);
        data.setAssignmentNr("");
        data.setAssignmentTitle("");
        data.setGenericsId(null);
        data.setGenericsTitle("");
        data.setComment("");
        data.setTitle(getResources().getString(R.string.nfc_pause));
        data.setBookingType(BookingData.BookingType.PAUSE);
        data.setLocal(-1);
        data.setUserId(employeeData.getId());
        data.Save(getContext());
    }

    /**
     * Turns lastBookingData in place into an open pause; callers must ensure it exists, and
     * actionFromDialog first opens a booking when the last one is closed.
     */
    protected void updateToPause(){
        Log.d("ICM5", "NFCEmployee/updateToPause");
        lastBookingData.setEnd(null);
        lastBookingData.setHours(0);
        lastBookingData.setAssignmentId(null);
        lastBookingData.setAssignmentNr("");
        lastBookingData.setAssignmentTitle("");
        lastBookingData.setGenericsId(null);
        lastBookingData.setGenericsTitle("");
        lastBookingData.setComment("");
        lastBookingData.setTitle(getResources().getString(R.string.nfc_pause));
        lastBookingData.setBookingType(BookingData.BookingType.PAUSE);
        lastBookingData.setLocal(-1);
        lastBookingData.Save(getContext());
    }

    protected void updateToGeneric(long refId){
        Log.d("ICM5", "NFCEmployee/updateToGeneric1");
        updateToGeneric(refId, lastBookingData);
    }

    /**
     * Reopens data under the chosen generics entry, clearing end and hours.
     */
    protected void updateToGeneric(long refId, BookingData data){
        Log.d("ICM5", "NFCEmployee/updateToGeneric2");

        GenericsData genericsData = GenericsData.Get(getContext(), refId);

        // The assignment is replaced only when the entry has one; otherwise the booking keeps its
        // own.
        if(genericsData.getAssignmentId() != 0) {
            data.setAssignmentId(genericsData.getAssignmentId());
            data.setAssignmentNr("");
            data.setAssignmentTitle(genericsData.getAssignmentTitle());
        }
        data.setGenericsId(refId);
        data.setTitle(genericsData.getTitle());
        data.setEnd(null);
        data.setHours(0);
        // A nonzero absence type makes it an ABSENCE, any other entry a plain BOOKING.
        if(genericsData.getAbsenceTypeId() != 0){
            data.setBookingType(BookingData.BookingType.ABSENCE);
        } else {
            data.setBookingType(BookingData.BookingType.BOOKING);
        }
        data.setLocal(-1);
        data.Save(getContext());
    }

    /**
     * One row per loaded booking with begin as HH:mm, and end and duration only when closed; only
     * the row of lastBookingData is editable and highlighted.
     */
    protected void loadList(){
        Log.d("ICM5", "NFCEmployee/loadList");
        itemsVector = new Vector<>();

        double totalWorkedHours = 0;
        for(BookingData b: bookingDataVector){
            GenericsEventsAdapter2 eventsAdapter = new GenericsEventsAdapter2();
            String timeEnd = ((b.getEnd() != null) ? b.getHoursAsTime() : "");
            GenericsEventsAdapter2.Item item =
                    eventsAdapter.new Item()
                    .setIsBooking(true)
                    .setId(b.getId())
                    .setTimeBegin(DF.CalendarToString(b.getBegin(), "HH:mm"))
                    .setDuration(timeEnd)
                    .setTitle(b.getTitle())
                    .setEditable(lastBookingData.getId() == b.getId())
                    .setIsLastOrActive(lastBookingData.getId() == b.getId())
                    .setBaseItem(b);
            if(b.getEnd() != null){
                item.setTimeEnd(DF.CalendarToString(b.getEnd(), "HH:mm"));
            }
            itemsVector.add(item);

            // Only bookings flagged as balance hours count toward the day total.
            if(b.isBalance_hour())
                totalWorkedHours += b.getHours();
        }
        // The summary row, id -99, is added only for a positive total. Example: 4.5 and 3.25
        // balance hours give 7.75, shown through DF.HoursToTime.
        if(totalWorkedHours > 0){
            GenericsEventsAdapter2 eventsAdapter = new GenericsEventsAdapter2();
            GenericsEventsAdapter2.Item item =
                    eventsAdapter.new Item()
                    .setIsBooking(false)
                    .setId(-99L)
                    .setTitle(getResources().getString(R.string.nfc_day_workedhours))
                    .setDuration(DF.HoursToTime(totalWorkedHours))
                    .setEditable(false)
                    .setIsLastOrActive(false)
                    .setBaseItem(null);
            itemsVector.add(item);
        }
    }

    protected void drawList(){
        Log.d("ICM5", "NFCEmployee/drawList");
        // Tapping any row, whichever it is, stops auto close and opens the same action dialog.
        adapter = new GenericsEventsAdapter2(itemsVector, new GenericsEventsAdapter2.IOnClick() {
            @Override
            public void onItemClicked(GenericsEventsAdapter2.Item item, int pos) {
                autoClose = false;
                openDialog();
            }
        });
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // The previous divider is removed first; otherwise each redraw would stack another one.
        if (dividerDecoration != null)
            recyclerView.removeItemDecoration(dividerDecoration);
        dividerDecoration = new SimpleDividerItemDecoration(getContext());
        recyclerView.addItemDecoration(dividerDecoration);

        // Scrolls to the last row, which is the summary row when one was added.
        if(itemsVector.size() > 1)
            recyclerView.smoothScrollToPosition(itemsVector.size()-1);
    }

    protected List<ImageTextAdapter.Item> getAvailableActions(){
        Log.d("ICM5", "NFCEmployee/getAvailableActions");
        List<ImageTextAdapter.Item> list = new Vector<>();

        // All flags are cleared so each dialog reflects only the current last booking.
        showPause = false;
        showCheckin = false;
        showStop = false;
        showComingFrom = false;
        showEvents = false;

        // Dereferences lastBookingData; the dialog opens only from a row, and rows exist only when
        // bookings were loaded, so it is set. With one booking still open, only delete and
        // coming-from entries appear, the latter only when today's working-time begin lies before
        // now.
        if(lastBookingData.isOpened() && bookingDataVector.size() == 1){
            //first booking shows COMING FROM TEXT
            if(DF.CompareCalendarDateTime(employeeData.getWtmBegin(DF.Now()), DF.Now()) < 0) {
                showComingFrom = true;
            }
        } else {
            // Otherwise pause and actions are always offered, plus stop for an open last booking
            // or start for a closed one.
            if(lastBookingData.isOpened()){
                showPause = true;
                showEvents = true;
                showStop = true;
            } else {
                if(!lastBookingData.isOpened()){
                    showPause = true;
                    showEvents = true;
                    showCheckin = true;
                }
            }
        }

        if(showCheckin) {
            ImageTextAdapter.Item item = new ImageTextAdapter(getContext()).new Item(getContext(), R.drawable.ic_play_white, R.string.nfc_start, Long.valueOf(CHECKIN_ID));
            item.setColor(getResources().getColor(R.color.text_additional));
            list.add(item);
        }
        if(showPause) {
            ImageTextAdapter.Item item = new ImageTextAdapter(getContext()).new Item(getContext(), R.drawable.ic_pause_circle, R.string.nfc_pause, Long.valueOf(PAUSE_ID));
            item.setColor(getResources().getColor(R.color.text_additional));
            list.add(item);
        }
        if(showStop) {
            ImageTextAdapter.Item item = new ImageTextAdapter(getContext()).new Item(getContext(), R.drawable.ic_stop_white, R.string.nfc_stop, Long.valueOf(WORKEND_ID));
            item.setColor(getResources().getColor(R.color.text_additional));
            list.add(item);
        }

        // Delete is always listed with ref -1; its Integer ref is read through toString like the
        // Long refs.
        ImageTextAdapter.Item item = new ImageTextAdapter(getContext()).new Item(getContext(), R.drawable.abc_ic_clear_mtrl_alpha, R.string.delete, Integer.valueOf(-1));
        item.setShowTopDivider(true);
        item.setColor(getResources().getColor(R.color.text_warning));
        list.add(item);

        Boolean firstItem = true;
        boolean acceptNfcActions = false;
        // Action entries need MOBP_NFC_ACTIONS set to -1; each carries its generics id as ref, the
        // first gets a top divider, and in coming-from mode each label gets a prefix.
        if(showEvents || showComingFrom) {
            ProfileKeyData nfcActionsData = ProfileKeyData.Get(getContext(), Globals.getProfileId(), "MOBP_NFC_ACTIONS");
            acceptNfcActions = (nfcActionsData.getValue() != null && nfcActionsData.getValue().equals("-1"));
            if(acceptNfcActions) {
                for (GenericsData e : actionsList) {
                    Long id = e.getId();
                    String labelText = e.getTitle();
                    if (showComingFrom)
                        labelText = getResources().getString(R.string.coming_from_text) + " " + labelText;

                    ImageTextAdapter.Item nextItem = new ImageTextAdapter(getContext()).new Item(Long.valueOf(0), labelText, id);
                    if (firstItem) {
                        nextItem.setShowTopDivider(true);
                        firstItem = false;
                    }
                    list.add(nextItem);
                }
            }
        }
        return list;
    }

    /**
     * Reads the bookings again so lastBookingData matches the store, then rebuilds and redraws the
     * list.
     */
    protected void reload(){
        Log.d("ICM5", "NFCEmployee/reload");
        loadBookings();
        loadList();
        drawList();
    }


    protected void actionFromDialog(final ImageTextAdapter.Item item){
        Log.d("ICM5", "NFCEmployee/actionFromDialog");
        // Ref -2 returns without reload.
        if(Long.valueOf(item.ref.toString()) == -2L){
            return;
        } else if(Long.valueOf(item.ref.toString()) == -1L){
            // Delete removes an open last booking, but reopens a closed one by clearing its end
            // and hours.
            if(lastBookingData.isOpened()){
                lastBookingData.Delete(getContext());
            } else {
                lastBookingData.setEnd(null);
                lastBookingData.setHours(0);
                lastBookingData.setLocal(-1);
                lastBookingData.Save(getContext());
            }
            loadBookings();
        } else if(Long.valueOf(item.ref.toString()) == WORKEND_ID){
            if(lastBookingData != null) {
                lastBookingData.setEnd(DF.Trunc(openTime, DF.TruncMode.MINUTE));
                lastBookingData.calcHours();
                lastBookingData.setLocal(-1);
                lastBookingData.Save(getContext());
            }
            loadBookings();
        } else if(Long.valueOf(item.ref.toString()) == PAUSE_ID){
            // On a closed booking, pause first starts a new open one at openTime and reloads so
            // lastBookingData points to it, then turns that booking into a pause; on an open
            // booking the current one becomes the pause.
            if(!lastBookingData.isOpened()){
                generateBooking(openTime);
                loadBookings();
            }
            updateToPause();
        } else if(Long.valueOf(item.ref.toString()) == CHECKIN_ID) {
            // Start discards the last booking, open or closed, and begins a new one at openTime.
            lastBookingData.Delete(getContext());
            loadBookings();
            generateBooking(openTime);
        } else {
            // Coming-from books the time between today's working-time begin and the begin of the
            // only, still open booking, tied to the chosen entry. Example: begin 07:00 and first
            // booking at 07:45 give a closed 07:00 to 07:45 booking; under one minute nothing is
            // added.
            if(showComingFrom){
                //COMING FROM FUNCTIONALITY
                double min = DF.GetHours(employeeData.getWtmBegin(DF.Now()), lastBookingData.getBegin(), true, DF.TruncMode.MINUTE)*60;
                if(min >= 1){
                    BookingData b = generateBooking(employeeData.getWtmBegin(DF.Now()), lastBookingData.getBegin());
                    if(b != null) {
                        GenericsData g = GenericsData.Get(getContext(), ((Long) item.ref).longValue());
                        if (g.getAssignmentId() != 0) {
                            b.setAssignmentId(g.getAssignmentId());
                            b.setAssignmentNr("");
                            b.setAssignmentTitle(g.getAssignmentTitle());
                        }
                        b.setGenericsId(g.getId());
                        b.setTitle(g.getTitle());
                        b.setLocal(-1);
                        b.Save(getContext());
                    }
                }
            } else {
                // Any other action id retitles the open booking, opening one at openTime first
                // when the last is closed.
                if(!lastBookingData.isOpened()){
                    generateBooking(openTime);
                    loadBookings();
                }
                updateToGeneric(Long.valueOf(item.ref.toString()));
            }
        }
        // Every branch except -2 ends here, so the list always shows the saved state.
        reload();
    }

    protected void openDialog() {
        Log.d("ICM5", "NFCEmployee/openDialog");
        final List<ImageTextAdapter.Item> itemList = getAvailableActions();
        final ImageTextAdapter adapter = new ImageTextAdapter(getContext(), itemList);

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.nfc_chooseaction)
                .negativeText(R.string.cancel_label)
                .negativeColor(getResources().getColor(R.color.text_light))
                .negativeColor(getResources().getColor(R.color.text_light))
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal, by a choice or by cancel, re-enables auto close and restarts
                        // the full timer.
                        autoClose = true;
                        restartHandler();
                    }
                })
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence itemid) {
                        // The choice is applied before dismiss, so the timer restarted by the
                        // dismiss listener begins after the bookings are saved and reloaded.
                        actionFromDialog(itemList.get(which));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void syncAndClose(final Syncer.OnCallback cb){
        Log.d("ICM5", "NFCEmployee/syncAndClose");
        showLoading();
        // With MOBP_TERMINAL_SYNC_BGMIN above zero no sync runs here; the callback gets null and
        // the activity finishes at once.
        int bgMin = ProfileKeyData.GetIntValue(getContext(), "MOBP_TERMINAL_SYNC_BGMIN", 0);

        if(bgMin > 0){
            try {
                if (cb != null)
                    cb.onCallback(null);
            } catch(Exception ex){

            }
            ((Activity)getContext()).finish();
        } else {
            // Otherwise the activity finishes only when the sync reports back, after the callback
            // receives its result; callback exceptions are swallowed so finish still runs.
            MultiSyncer.SyncForNFC(getContext(), false, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return obj) {
                    try {
                        if (cb != null)
                            cb.onCallback(obj);
                    } catch (Exception ex) {
                        // do nothing
                    }
                    ((Activity) getContext()).finish();
                }
            });
        }
    }

    private Runnable close = new Runnable() {
        @Override
        public void run() {
            Log.d("ICM5", "NFCEmployee/close");
            // While autoClose is false this does nothing and the timer is not rescheduled until
            // the dialog is dismissed.
            if(autoClose) {
                syncAndClose(null);
            }
        }
    };

    @Override
    public void onClick(View v) {
        Log.d("ICM5", "NFCEmployee/onclick");
        // autoClose is cleared so a timer firing during the sync does not start a second
        // syncAndClose.
        if(v == fab){
            autoClose = false;
            syncAndClose(null);
        }

        // The absence screen gets the employee id as EMPLOYEEID.
        if(v == btn_new_absence){
            Intent intent = new Intent(this, Absence.class);
            intent.putExtra("EMPLOYEEID", employeeData.getId());
            startActivity(intent);
        }
    }

    private void setUpForegroundDispatchSystem() {
        Log.d("ICM5", "NFCEmployee/setUpForegroundDispatchSystem");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP lets a scan made while this activity is in front arrive in onNewIntent
            // instead of a new instance.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            IntentFilter ndefIntentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // Accepts NDEF with any MIME type and http URIs; a malformed type becomes an
                // unchecked exception.
                ndefIntentFilter.addDataType("*/*");
                ndefIntentFilter.addDataScheme("http");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            intentFiltersArray = new IntentFilter[] {
                    ndefIntentFilter,
            new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            };

            // Each inner array is a combination a tag must offer in full: Ultralight or Classic,
            // each with Ndef and NfcA.
            techListsArray = new String[][] {
                    new String[] {
                            MifareUltralight.class.getName(),
                            Ndef.class.getName(),
                            NfcA.class.getName()
                    },
                    new String[] {
                            MifareClassic.class.getName(),
                            Ndef.class.getName(),
                            NfcA.class.getName()
                    }
            };
        }
    }

    @Override
    public void onResume() {
        Log.d("ICM5", "NFCEmployee/onResume");
        super.onResume();
        // Dispatch runs only while resumed, matching disableForegroundDispatch in onPause.
        if(nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        }
        // openTime is reset before init, so the scan handled by init is stamped with this resume.
        openTime = DF.Now();
        init();
    }

    @Override
    public void onPause() {
        Log.d("ICM5", "NFCEmployee/onPause");
        super.onPause();
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        if (handler != null)
            handler.removeCallbacks(close);
        // Leaving the foreground drops the pending close and finishes, so this instance never
        // resumes again.
        finish();
    }

    @Override
    public void onBackPressed(){
        Log.d("ICM5", "NFCEmployee/backpressend");

        autoClose = false;
        syncAndClose(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("ICM5", "NFCEmployee/onNewIntent");
        try {
            String tagId  = "";
            String action = intent.getAction();
            // ACTION_TAG_DISCOVERED carries the id as an extra, the other actions in the Tag
            // object; both become a hex string.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                byte[] tagIdBytes = (byte[]) intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                tagId = Functions.ByteArrayToHexString(tagIdBytes);
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Tag intentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] tagIdBytes  = intentTag.getId();
                tagId = Functions.ByteArrayToHexString(tagIdBytes);
            }

            if(!tagId.equals("")){
                // Rescanning the current tag, compared without case, does nothing; a different
                // tag, or no tag loaded, syncs and closes this screen, then starts NFCRedirect
                // with the new id.
                if(tagsData == null || !tagsData.getTagId().toLowerCase().equals(tagId.toLowerCase())) {
                    Log.d("ICM5", "NFCEmployee/onNewIntent close");
                    if(tagsData == null) {
                        Log.d("ICM5", "NFCEmployee/tagsData null");
                    } else {
                        Log.d("ICM5", "NFCEmployee/tagids not matching: tagId:" + tagId + ", tagsdata.gettagid:" + tagsData.getTagId());
                    }
                final String newTagId = tagId;
                    syncAndClose(new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return obj) {
                            Intent intent = new Intent(getContext(), NFCRedirect.class);
                            intent.putExtra("parameterId", Parameter.SetParameter(newTagId));
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (Exception ex){

        }
    }

    /**
     * Stores the scan time under ref id plus ref table in shared strings, so the one-minute check
     * also sees scans handled by earlier instances.
     */
    protected void setTagTimestamp(){
        Log.d("ICM5", "NFCEmployee/setTagTimestamp");
        if(tagsData != null){
            String key = tagsData.getRefId() + tagsData.getRefTable();
            String tstamp = DF.CalendarToString("dd.MM.yyyy HH:mm:ss");
            Functions.setSharedString(getContext(),  "NFCTSCAN_" + key, tstamp);
        }
    }

    /**
     * True when the stored time for this tag lies less than diffMinutes before now; false with no
     * tagsData or a stored time that cannot be parsed.
     */
    protected Boolean lastTagTimestampInMinutes(double diffMinutes){
        Log.d("ICM5", "NFCEmployee/lastTagTimestampInMinutes");

        boolean ret = false;
        try {
            if (tagsData != null) {
                String key = tagsData.getRefId() + tagsData.getRefTable();
                String tstamp = Functions.getSharedString(getContext(), "NFCTSCAN_" + key, "");

                // A tag never stamped counts as not recently scanned.
                if (tstamp.isEmpty())
                    return false;

                Calendar tsCal = DF.StringToCalendar(tstamp, "dd.MM.yyyy HH:mm:ss");
                // Example: stored 08:00:00, now 08:00:45 gives 0.75 minutes, below 1.0, so true.
                double dif = DF.GetHours(tsCal, DF.Now()) * 60;
                ret = dif < diffMinutes;
            }
        } catch(Exception ex){
            ret = false;
        }
        return ret;
    }
}
