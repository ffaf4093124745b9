/*
 * Records time-tracking events for an employee after an NFC tag scan, then closes itself after a
 * configurable delay. onCreate reads profile keys for the timeouts, NFC permission and terminal
 * mode, loads the views and the "action" generics, and passes a scanned USERS or CHECKIN tag to
 * actionFromTag. actionFromTag picks the employee, writes an automatic event chosen from today's
 * history, builds the event list and the tile area, and schedules the close. Tile taps and the
 * "coming from" popup create more events through createEventAction, which saves locally, starts an
 * NFC sync and redraws the list through RefreshList. Shared state in gTagsData, gComingFromActive,
 * already_clicked and g_disable_clicks decides which event type a tap creates and whether it is
 * accepted.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.FlowLayout;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.GenericsData;
import at.selteria.icm5.data.GenericsEventsData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Activity shown for one scan; onClick only reacts to the "coming from" text, and onItemClick only
 * logs.
 */
public class NFCEmployee
        extends F5BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Sentinel tile tags for the pause and stop tiles; the tile click handler turns them into
     * generics id 0 with event type pause_start or checkout instead of an action event.
     */
    private static final long PAUSE_ID = -10L;
    private static final long WORKEND_ID = -11L;

    /**
     * Both values are in seconds and are multiplied by 1000 where used; being static, a value
     * parsed from the profile in onCreate stays for later instances in the same process until
     * another parse succeeds.
     */
    private static int TIMEOUT = Defaults.NFC_WAKELOCK_TIMEOUT;
    private static int CLOSING_ACTIVITY_AFTER_SECONDS = Defaults.NFC_CLOSE_TIMEOUT;

    private Context context;
    private TextView text_username;
    private TextView text_checkedin;
    private TextView text_time;
    private ImageView image_ok;
    private FlowLayout layoutAbsenceReasons;
    private TextView text_coming_from;
    private LinearLayout event_layout;

    /**
     * Set after a tile tap has scheduled the close, or after the action popup returns RESULT_OK;
     * while true, tiles and the "coming from" text ignore taps.
     */
    private boolean g_disable_clicks = false;

    private ScrollView scroll_view;
    private TextView text_isoffline;

    /**
     * Action generics loaded in onCreate and searched by getActionName when list rows are titled;
     * it stays null if NFC is not allowed.
     */
    private List<GenericsData> gActionsList = null;
    /**
     * One-shot guard so only the first tile tap of this screen creates an event.
     */
    private boolean already_clicked =  false;
    private TextView text_montly_balance;
    private TextView label_monthly_balance;
    private TextView text_balance_generated_at;

    /**
     * Only filled in onActivityResult, for the list refresh after the popup.
     */
    EmployeeData employeeData = null;

    /**
     * Set from MOBP_TERMINAL; in terminal mode the screen is kept on, a wake lock is taken, and
     * CHECKIN tags are rejected.
     */
    private static boolean isTerminal = false;

    /**
     * Only created in terminal mode, so it is null on other devices when onDestroy runs.
     */
    PowerManager.WakeLock wakelock;

    /**
     * Posted by actionFromTag with the close delay; context holds this activity, so the cast
     * finishes this screen.
     */
    private Runnable close = new Runnable() {
        @Override
        public void run() {
            ((Activity)context).finish();
        }
    };

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Set when the "coming from" text is tapped; from then on action tiles create action_stop
     * instead of action_start.
     */
    private boolean gComingFromActive = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No transition animation, so the scan result appears at once.
        overridePendingTransition(0, 0);
        Log.d("ICM5", "NFCEmployee/onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfcemployee);
        this.context = this;

        // A missing or non-numeric profile value throws in parseInt and leaves the previous value;
        // e.g. "30" gives a 30 second close delay, posted as 30000 ms.
        ProfileKeyData pkeyNfcClos = ProfileKeyData.Get(this, Globals.getProfileId(), "MOBP_NFC_CLOSETIMEOUT");
        try {
            CLOSING_ACTIVITY_AFTER_SECONDS = Integer.parseInt(pkeyNfcClos.getValue());
        }
        catch (Exception _e) { } // keep the default value

        ProfileKeyData pkeyNfcWakeLock = ProfileKeyData.Get(this.context, Globals.getProfileId(), "MOBP_NFC_WAKELOCKTIMEOUT");
        try {
            TIMEOUT = Integer.parseInt(pkeyNfcWakeLock.getValue());
        }
        catch (Exception _e) { } // keep the default value

        // Clear both click guards so this screen starts accepting taps.
        already_clicked = false;

        g_disable_clicks = false;

        //MOBP_NFC
        ProfileKeyData pkeyNfc = ProfileKeyData.Get(this.context, Globals.getProfileId(), "MOBP_NFC");
        // Profile flags use "-1" for enabled; null or any other value disables NFC scans, and the
        // activity finishes at once.
        boolean allow_nfc = (pkeyNfc.getValue() != null && pkeyNfc.getValue().equals("-1"));

        if (allow_nfc) {
            //MOBP_TERMINAL
            ProfileKeyData pkeyTerminal = ProfileKeyData.Get(this.context, Globals.getProfileId(), "MOBP_TERMINAL");
            isTerminal = (pkeyTerminal.getValue() != null && pkeyTerminal.getValue().equals("-1"));

            if (isTerminal) {
                // Keeps the display on and holds a partial wake lock that the system releases
                // after TIMEOUT seconds, e.g. 60 gives acquire(60000).
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "icm5");
                wakelock.acquire(TIMEOUT * 1000);
            }

            // Must run before any view is touched below, since the offline banner and
            // actionFromTag use fields set here.
            this.initFields();

            // Get ConnectivityManager class object from system's connectivity service.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Get current active network interface details.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Shows the offline banner when no connection is available; events are still saved
            // locally.
            if (Functions.isOnline(this)) {
                text_isoffline.setVisibility(View.GONE);
            } else {
                text_isoffline.setVisibility(View.VISIBLE);
            }

            // Loaded before actionFromTag, because RefreshList titles action rows through
            // getActionName, which iterates this list.
            gActionsList = GenericsData.Get(context, "action");

            gComingFromActive = false;

            // get parameter id of object
            Object parameter = Parameter.GetParameter(getIntent().getExtras());

            // Without a TagsData parameter no employee is shown and no auto-close is posted,
            // because only actionFromTag schedules it.
            if (parameter != null && parameter instanceof TagsData) {
                gTagsData = (TagsData) parameter;

                // Tags pointing at any other table are only logged; the screen stays open without
                // content.
                if (!gTagsData.getRefTable().equals("USERS") && !gTagsData.getRefTable().equals("CHECKIN")) {
                    Log.d("ICM5", "NFCEmployee/onCreate: Scanned TAG is no USER nor CHECKIN-TAG!");
                }
                else {
                    // On a terminal a CHECKIN tag closes the screen at once; on other devices it
                    // stands for the logged-in user.
                    if (gTagsData.getRefTable().equals("CHECKIN") && isTerminal) {
                        Log.d("ICM5", "NFCEmployee/onCreate: CheckIn-Tag scanned on Terminal! - ignored!");
                        this.finish();
                    }
                    else {
                        this.actionFromTag(gTagsData);
                    }
                }
            }
        }
        else {
            Log.d("ICM5", "NFCEmployee / NFC-Scans are not allowed (MOBP_NFC is not set)");
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Resolves the employee: a USERS tag gives its ref id, any other tag gives the device user. It
     * fills the header, writes the automatic event, shows the fitting tiles, rebuilds the list and
     * schedules the close. If no employee is found, nothing is shown or scheduled.
     */
    protected void actionFromTag(TagsData ptag) {
        EmployeeData _employee = null;

        if (ptag.getRefTable().equals("USERS")) {
            _employee = (EmployeeData) EmployeeData.Get(this.context, Long.valueOf(ptag.getRefId()));
        }
        else {
            _employee = (EmployeeData) EmployeeData.Get(this.context, Long.valueOf(Globals.getUserId(this.getApplicationContext())));
        }

        if (_employee != null) {
            text_username.setText(_employee.getName());

            // Colour by sign: positive shows the ok colour, negative the alert colour, and exactly
            // zero the locked colour.
            double balance = _employee.getBalance();
            if(balance > 0.0) {
                text_montly_balance.setTextColor(getResources().getColor(R.color.text_ok2));
            }else if(balance < 0.0) {
                text_montly_balance.setTextColor(getResources().getColor(R.color.text_alert));
            }else{
                text_montly_balance.setTextColor(getResources().getColor(R.color.text_locked));
            }
            // Appends to the text already in the layout, so each label becomes "<label> <month>:"
            // and "(<text> <generated at>)".
            label_monthly_balance.setText(label_monthly_balance.getText() + " "+_employee.getMonth_asText()+":");
            text_montly_balance.setText(String.valueOf(_employee.getBalance_asText()));
            text_balance_generated_at.setText("("+text_balance_generated_at.getText() +" "+_employee.getGenerated_atText() +")" );

            // With no events today a check-in is written, and only the "coming from" text is
            // offered, so the next tile choice can record where the employee came from.
            if (GenericsEventsData.isFirstScanOfTheDay(this.context, _employee.getId(), DF.Now())) {
                Log.d("ICM5", "Its the first Scan of the Day, creating check-in!");
                this.createEventAction(Long.valueOf(Long.parseLong("0")), "checkin");
                // only the "coming from" button is shown after a check-in
                this.loadAbsenceReasons(false, false, true);
            }
            else {
                Log.d("ICM5", "There are already Events today!");
                // Picks the event that answers the last one: pause_start becomes pause_stop,
                // action_start becomes action_stop, and checkout becomes checkin; any other type
                // adds no event unless it came from another device.
                GenericsEventsData lastEvent = GenericsEventsData.getLastEventOfUser(this.context, _employee.getId(), DF.Now());
                if (lastEvent != null) {
                    String event_type = lastEvent.getEventType();
                    if (event_type.equals("pause_start")) {
                        Log.d("ICM5", "Last Event was pause_start!");
                        this.createEventAction(Long.valueOf(Long.parseLong("0")), "pause_stop");
                    }
                    else if (event_type.equals("action_start")) {
                        Log.d("ICM5", "Last Event was action_start!");
                        this.createEventAction(Long.valueOf(Long.parseLong("0")), "action_stop");
                    }
                    else if (event_type.equals("checkout")) {
                        Log.d("ICM5", "Last Event was checkout!");
                        this.createEventAction(Long.valueOf(Long.parseLong("0")), "checkin");
                    }
                    else {
                        // If the last event was written by another device's user, an action_start
                        // one second after it and an action_stop now are both assigned to that
                        // user id; e.g. a last event at 08:15:00 gives a start at 08:15:01.
                        if(!lastEvent.getValue("userid").equals(Globals.getUserId(this.context))){
                            Log.d("ICM5", "Last Event was from another tablet!");
                            Calendar nowPlusOne = lastEvent.getEventTimestamp();
                            nowPlusOne.add(Calendar.SECOND, 1);
                            this.createEventAction(Long.valueOf(Long.parseLong("0")), "action_start", nowPlusOne, (Long)lastEvent.getValue("userid"));
                            this.createEventAction(Long.valueOf(Long.parseLong("0")), "action_stop", DF.Now(), (Long)lastEvent.getValue("userid"));
                        }

                    }
                }
                // regardless is checkout or anything else, we show Pause and Stop-Button
                this.loadAbsenceReasons();
            }
            // Shows the automatic event at once; the sync callback in createEventAction redraws
            // the list again later.
            this.RefreshList(_employee.getId());

            // Closes the screen after the configured delay even if no tile is tapped, e.g. 10
            // seconds becomes 10000 ms.
            handler.postDelayed(close, CLOSING_ACTIVITY_AFTER_SECONDS * 1000);
        }
    }

    /**
     * Looks up the views and registers a layout listener that, on every layout pass, scrolls so
     * the tile area sits at the top with room for about three event rows above it.
     */
    protected void initFields() {
        text_username = (TextView) this.findViewById(R.id.text_username);
        text_checkedin = (TextView) this.findViewById(R.id.text_checkedin);
        text_time = (TextView) this.findViewById(R.id.text_time);
        image_ok = (ImageView) this.findViewById(R.id.image_ok);
        layoutAbsenceReasons = (FlowLayout) this.findViewById(R.id.layoutAbsenceReasons);

        text_coming_from = (TextView) this.findViewById(R.id.text_coming_from);
        text_coming_from.setClickable(true);
        text_coming_from.setOnClickListener(this);

        event_layout = (LinearLayout) this.findViewById(R.id.layout_events);
        scroll_view = (ScrollView) this.findViewById(R.id.scrollView);
        event_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int offset = 0;
                if (event_layout.getChildCount() > 0) {
                    View lastChild = event_layout.getChildAt(event_layout.getChildCount() - 1);
                    // measure(0, 0) asks for the natural size with unspecified limits, so the row
                    // height is known even before layout. E.g. a 40 px row and a tile area top of
                    // 900 scroll to 780.
                    lastChild.measure(0, 0);
                    offset = lastChild.getMeasuredHeight() * 3;
                }
                scroll_view.scrollTo(0, layoutAbsenceReasons.getTop() - offset);
            }
        });
        text_isoffline = (TextView) this.findViewById(R.id.text_isOffline);

        try {
            text_balance_generated_at = (TextView) this.findViewById(R.id.text_generated_at);
            text_montly_balance = (TextView) this.findViewById(R.id.text_montly_balance);
            label_monthly_balance = (TextView) this.findViewById(R.id.label_monthly_balance);
        }catch(Exception e){
            Log.d("ICM5", "Balance-Stuff not available in this resolution.", e);
        }
    }

    /**
     * Default tile set after a non-first scan: pause and stop tiles, with the "coming from" text
     * hidden.
     */
    protected void loadAbsenceReasons() {
        loadAbsenceReasons(true, true, false);
    }

    /**
     * Rebuilds today's event rows for one employee after removing duplicate events. Action events
     * show the action name, with a "coming from" prefix when an action_stop directly follows a
     * check-in. A check-in followed by an action_stop is left out. The index e tracks the position
     * in _events, so it must advance for skipped entries too.
     */
    private void RefreshList(long employeeid) {

        Log.d("ICM5", "Check for duplicates in db ...");
        GenericsEventsData.deleteDuplicates(this.context);

        Vector<GenericsEventsData> _events = GenericsEventsData.getList(context, employeeid, DF.Now());

        ViewGroup parent = (ViewGroup) this.findViewById(R.id.layout_events);
        // Clears the old rows; the addView calls below lay out the list again, which also fires
        // the scroll listener from initFields.
        event_layout.removeAllViewsInLayout();

        int e = 0;

        for(GenericsEventsData _crnt_event : _events) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only action_start events with generics id 0 are hidden. E.g. [checkin 08:00,
            // action_stop id 7 08:00] shows a single row "<coming from text> <name of 7>" at
            // 08:00, because the check-in row is skipped.
            if (!_crnt_event.getEventType().equals("action_start") || (_crnt_event.getGenericsId() != 0)) {
                View view = inflater.inflate(R.layout.listitem_genericsevents, parent, false);
                TextView text_checkedin = (TextView) view.findViewById(R.id.text_checkedin);
                TextView checkin_title = (TextView) view.findViewById(R.id.text_checkintitle);
                ImageView image_ok = (ImageView) view.findViewById(R.id.image_ok);

                if (_crnt_event.getEventType().equals("checkin"))
                    image_ok.setVisibility(View.VISIBLE);
                else
                    image_ok.setVisibility(View.GONE);

                // This default title stays for check-ins, and for action_stop and pause_stop
                // events whose generics id is not above zero.
                String display_title = "Check In";

                if (_crnt_event.getGenericsId() > 0) { // Action Event
                    if (_crnt_event.getEventType().equals("action_stop")) {
                        String coming_from_text = "";
                        if (e > 0 && _events.elementAt(e-1).getEventType().equals("checkin")) { // directly after a checkin
                            coming_from_text = context.getString(R.string.coming_from_text) + " " + this.getActionName(_crnt_event.getGenericsId());
                        }

                        // Don't show "come from" and show action name instead
                        if (coming_from_text.equals("")) coming_from_text = this.getActionName(_crnt_event.getGenericsId());
                        display_title = coming_from_text;
                    }
                    else {
                        display_title = this.getActionName(_crnt_event.getGenericsId());
                    }
                }
                else {
                    String _crnt_eventtype = _crnt_event.getEventType();
                    if (_crnt_eventtype.equals("checkin")) {
                        // Don't show Checkin if the next event is an action_stop
                        if (_events.size() > e + 1 && _events.elementAt(e + 1).getEventType().equals("action_stop")) {
                            e++; // keep the index in step with the next element
                            continue;
                        }
                    }
                    else if (_crnt_eventtype.equals("action_stop") || _crnt_eventtype.equals("pause_stop")) {
                        // keep the "Check In" title
                    }
                    else if (_crnt_eventtype.equals("checkout"))
                        display_title = "Check Out";
                    else if (_crnt_eventtype.equals("pause_start"))
                        display_title = "Pause";
                }

                checkin_title.setText(display_title);
                checkin_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.event_list_text_size));

                text_checkedin.setText(DF.CalendarToString(_crnt_event.getEventTimestamp(), "HH:mm"));
                text_checkedin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.event_list_text_size_time));

                event_layout.addView(view);
            }
            e++;
        }
    }

    /**
     * Linear search of the cached actions; if several share the id, the last match wins, and an
     * unknown id gives an empty title.
     */
    private String getActionName(Long pid) {
        String name = "";
        for(GenericsData _gen : gActionsList) {
            if (_gen.getId() == pid.longValue())
                name = _gen.getTitle();
        }
        return name;
    }

    /**
     * Uses the current time and assigns the event to the device user.
     */
    public Long createEventAction(Long pgenerics_id, String pevent_type){
        return createEventAction(pgenerics_id, pevent_type, DF.Now(), Globals.getUserId(this.context));
    }

    /**
     * Builds a new local event. The user id is always the device user, while userId only sets the
     * tablet assignment, and the event user comes from the scanned tag. A matching stored entry
     * skips the save and the sync. The return value is the employee id, or 0 when there is no tag.
     */
    public Long createEventAction(Long pgenerics_id, String pevent_type, Calendar cal, Long userId) {
        GenericsEventsData entry = BaseData.newForDb(GenericsEventsData.class);

        entry.setEventTimestamp(cal);
        entry.setEventType(pevent_type);
        entry.setUserId(Globals.getUserId(this.getApplicationContext()));
        entry.setTabletUserIdForAssignment(userId);

        EmployeeData crentEmployee = null;
        if (gTagsData != null) {
            entry.setNfcId(gTagsData.getId());

            if (gTagsData.getRefTable().equals("USERS")) {
                crentEmployee = (EmployeeData) EmployeeData.Get(this.context, Long.valueOf(gTagsData.getRefId()));
            }
            else {
                crentEmployee = (EmployeeData) EmployeeData.Get(this.context, Long.valueOf(Globals.getUserId(this.getApplicationContext())));
            }

            entry.setEventUserId(crentEmployee.getId());
        }

        entry.setGenericsId(pgenerics_id);
        entry.setLocal(true);
        Long isAlreadyInDb = 0L;

        // With no tag, crentEmployee is null and the lookup throws; the exception is swallowed and
        // isAlreadyInDb stays 0, so the event is saved.
        try{
            isAlreadyInDb = GenericsEventsData.isEntryAlreadyInDB(this.context,
                    crentEmployee.getId(),
                    cal,
                    pevent_type,
                    gTagsData.getId());
        }catch(Exception _e){ }

        // Non-zero means an entry with the same employee, timestamp, type and tag is already
        // stored.
        if(isAlreadyInDb != 0){
            // event already in local Table
            Log.d("ICM5", " Event already in local Table! SKIPPED! (Type: " + entry.getEventType() + ") Id: " + entry.getGenericsId());
        }
        else{
            // Persist Event in Local Database
            entry.save(this.context);
            Log.d("ICM5", " Saved Event (Type: " + entry.getEventType() + ") Id: " + entry.getGenericsId());

            Log.d("ICM5", "Now check for duplicates in db ...");
            GenericsEventsData.deleteDuplicates(this.context);

            // After Saving Event Sync Data (nfc).
            MultiSyncer.SyncForNFC(this.context, false, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    EmployeeData _employee = null;

                    if (gTagsData != null && gTagsData.getRefTable().equals("USERS")) {
                        _employee = (EmployeeData) EmployeeData.Get(context, Long.valueOf(gTagsData.getRefId()));
                    }
                    else {
                        _employee = (EmployeeData) EmployeeData.Get(context, Long.valueOf(Globals.getUserId(getApplicationContext())));
                    }
                    RefreshList(_employee.getId());
                }
            });
        }

        // With no tag the caller receives 0, and the tile handler then refreshes the list for id
        // 0.
        if(crentEmployee != null) return crentEmployee.getId(); else return 0L;
    }

    /**
     * Appends tiles in a fixed order: pause, stop, then one per action when MOBP_NFC_ACTIONS is
     * "-1". Existing tiles are not cleared, so each call adds to the area.
     */
    protected void loadAbsenceReasons(boolean showPause, boolean showLogout, boolean showGoingTo) {

        if (showPause) {
            addToLayout(getResources().getDrawable(R.drawable.nfc_pause), getResources().getString(R.string.nfc_pause), Long.valueOf(PAUSE_ID));
        }

        if (showLogout) {
            addToLayout(getResources().getDrawable(R.drawable.nfc_stop), getResources().getString(R.string.nfc_stop), Long.valueOf(WORKEND_ID));
        }

        if (showGoingTo)
            this.text_coming_from.setVisibility(View.VISIBLE);
        else this.text_coming_from.setVisibility(View.GONE);

        //MOBP_NFC_ACTIONS
        ProfileKeyData pkeyAbs = ProfileKeyData.Get(this.context, Globals.getProfileId(), "MOBP_NFC_ACTIONS");
        boolean _list_absences = (pkeyAbs.getValue() != null && pkeyAbs.getValue().equals("-1"));

        if (_list_absences) {
            // Each action tile carries the action id as its tag and uses the action's attachment
            // as its image, with no icon of its own.
            for (GenericsData gen : GenericsData.Get(this.context, "action")) {
                addToLayout(null, gen.getTitle(), Long.valueOf(gen.getId()), gen.getAttachmentId());
            }
        }
    }

    /**
     * Lets the delayed Runnable in the tile handler close the screen.
     */
    private void finishNFCEmployee() {
        this.finish();
    }

    /**
     * Attachment id 0 means no attachment image, so the given icon is used.
     */
    private void addToLayout(Drawable manual_icon,final String manual_text,final Long manual_id) {
        this.addToLayout(manual_icon,manual_text,manual_id,0L);
    }


    /**
     * Sizes square tiles from the smaller screen side: 1080x1920 px gives 1080, so each tile is
     * 360x360 px. The 5 dp unit is 10 px at density 2.0, giving 20 px vertical padding. The image
     * gets height 0 with weight 1, so it fills the space the text leaves.
     */
    private void addToLayout(Drawable manual_icon,final String manual_text,final Long manual_id, long manual_attachment_id) {

        int width = this.getResources().getDisplayMetrics().widthPixels;
        int hight = this.getResources().getDisplayMetrics().heightPixels;
        if (width > hight) { width = hight; }
        int listWidth = width / 6;
        final int listHeight = width / 3;   // square tile
        int dpsize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        int margin = (int)getResources().getDimension(R.dimen.event_action_margin);
        int ndensity = this.context.getResources().getDisplayMetrics().densityDpi;

        layoutparams.setMargins(margin, margin, margin, dpsize);
        layoutparams.gravity=Gravity.CENTER;

        LinearLayout ll = new LinearLayout(this);
        FlowLayout.LayoutParams llparams = new FlowLayout.LayoutParams(listHeight, listHeight);
        ll.setLayoutParams(llparams);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackground(this.getResources().getDrawable(R.drawable.nfc_action));
        ll.setClickable(true);
        ll.setFocusable(true);
        ll.setPadding(0, dpsize * 2, 0, dpsize * 2);
        ll.setTag(manual_id);

        // Accepts only the first tap. It maps the tile to an event type, stores the event, redraws
        // the list and closes the screen after the close delay.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("ICM5", "NFCEmployee - Clicked - Generics-Id: " + Long.parseLong(view.getTag().toString()));

                if(already_clicked || g_disable_clicks){
                    // prevent taping over different buttons on screen while iCM5 inserts event
                    return;
                } else {
                    already_clicked = true;
                }

                Long genericsId = Long.parseLong(view.getTag().toString());
                String pEventType;

                // After "coming from" was tapped, an action tile ends that action; otherwise it
                // starts one. The pause and stop sentinels override this below.
                if (gComingFromActive)
                    pEventType = "action_stop";
                else
                    pEventType = "action_start";

                // The sentinels never reach storage as generics ids; both become 0 with their own
                // event type.
                if (genericsId == PAUSE_ID) {
                    genericsId = Long.parseLong("0");
                    pEventType = "pause_start";
                } else if (genericsId == WORKEND_ID) {
                    genericsId = Long.parseLong("0");
                    pEventType = "checkout";
                }

                long _employeeId = createEventAction(genericsId, pEventType);
                RefreshList(_employeeId);

                // Besides this timer, the close runnable posted by actionFromTag may already be
                // pending; whichever runs first ends the screen.
                final Handler handler = new Handler();
                g_disable_clicks = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishNFCEmployee();
                    }
                }, (CLOSING_ACTIVITY_AFTER_SECONDS) * 1000);
            }
        });


        // Attachment image
        if(manual_attachment_id > 0) {
            final ImageView iv = new ImageView(this);
            ViewTreeObserver vto = iv.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width  = iv.getWidth();
                    int height = iv.getWidth();

                    Functions.LoadImageAttachment(context, iv, manual_attachment_id, width, height);

                    iv.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
            ll.addView(iv, layoutparams);
        }
        // Add normal Icon if no Attachment-Image is defined for GenericsId
        else if (manual_icon != null) {
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(manual_icon);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ll.addView(icon, layoutparams);
        }


        // Centred caption added below the image or icon, or alone when the tile has neither.
        LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textparams.gravity=Gravity.CENTER;
        TextView text = new TextView(this);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.event_action_text_size));

        text.setText(manual_text);
        text.setGravity(Gravity.CENTER);
        ll.addView(text, textparams);


        layoutAbsenceReasons.addView(ll);
    }

    /**
     * Handles only the action popup. RESULT_OK hides the "coming from" text and blocks further
     * taps, since the popup has recorded the choice; in every case the list is redrawn for the
     * employee, found as elsewhere.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == Codes.NFC_ACTION_CHOSEN) {
            if (resultCode == RESULT_OK) {
                this.text_coming_from.setVisibility(View.GONE);
                g_disable_clicks = true;
            }
            Log.d("ICM5", "Showing new List");

            if (gTagsData != null && gTagsData.getRefTable().equals("USERS"))
                employeeData = (EmployeeData) EmployeeData.Get(context, Long.valueOf(gTagsData.getRefId()));
            else
                employeeData = (EmployeeData) EmployeeData.Get(context, Long.valueOf(Globals.getUserId(getApplicationContext())));

            this.RefreshList(employeeData.getId());

        }
    }

    /**
     * Scanned tag set in onCreate. It is null when the screen started without one, and
     * createEventAction, the popup launch and the result handling all check it.
     */
    private TagsData gTagsData = null;

    /**
     * gComingFromActive is set before the popup opens, so it stays true even if the popup is
     * cancelled, and later action tiles then create action_stop.
     */
    @Override
    public void onClick(View v) {

        if (v == text_coming_from) {
            if (!g_disable_clicks) {
                gComingFromActive = true;
                Log.d("ICM5", "Coming From Button clicked");
                Intent intent = new Intent(this, ActionEventsPopup.class);

                // Pass actual card to ActionEventPopup
                if (gTagsData != null) {
                    // Hands the scanned card to the popup so its events refer to the same tag.
                    intent.putExtra("parameterId", Parameter.SetParameter(gTagsData));
                    startActivityForResult(intent, Codes.NFC_ACTION_CHOSEN);
                } else {
                    startActivityForResult(intent, Codes.NFC_ACTION_CHOSEN);
                }
            }
        }
    }

    /**
     * List clicks are only logged; the event rows are plain views added in RefreshList.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d("ICM5", "Clicked on List - pos: " + i);
    }

    @Override
    protected void onDestroy() {
        // release wake lock
        try {
            wakelock.release();
        }catch(Exception e){
            // prevent NullPointer when wakelock is not set
        }
        super.onDestroy();
    }
}
