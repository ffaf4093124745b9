/*
 * Records a time-tracking event when an employee or check-in NFC tag is scanned, then shows
 * today's bookings and events for that employee in a list the user can adjust. onCreate reads
 * profile limits and flags, then, once initParameters accepts the tag, runs initInterface,
 * loadData, drawData, actionFromTag and drawList in that order; actionFromTag reads the list built
 * by loadList through getLast. The fields createdEventId, bookingDataNew and comingFromActive
 * carry state from event creation through dialog edits to flagCreatedForSync. Every exit goes
 * through syncAndClose, which flags new rows, syncs, then finishes; a delayed runnable triggers it
 * unless user interaction cleared autoClose.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.app.PendingIntent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.GenericsEventsAdapter2;
import at.selteria.icm5.adapters.ImageTextAdapter;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.SimpleDividerItemDecoration;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.GenericsData;
import at.selteria.icm5.data.GenericsEventsData;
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

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;


/**
 * Implements View.OnClickListener only for the floating button; list rows and the logo use their
 * own listeners.
 */
public class NFCEmployee2_remove extends F5BaseActivity implements View.OnClickListener {

    // NFC-Stuff
    private NfcAdapter nfcAdapter;
    /**
     * Relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag scanned while it is in
     * front arrives through onNewIntent rather than as a new instance.
     */
    private PendingIntent pendingIntent;
    /**
     * Filters and tech lists are built once in setUpForegroundDispatchSystem and passed to
     * enableForegroundDispatch in every onResume.
     */
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    /**
     * Only acquired on terminals, with a timeout, so it releases itself after TIMEOUT seconds.
     */
    private PowerManager.WakeLock wakelock;

    /**
     * Static, so a value parsed from the profile in onCreate stays in place for later instances;
     * it is in seconds and multiplied by 1000 before use.
     */
    private static int TIMEOUT = Defaults.NFC_WAKELOCK_TIMEOUT; // Time for wakelock on NFC-Terminals - set by Profil! (MOBP_NFC_WAKELOCKTIMEOUT)

    /**
     * Seconds until the close runnable fires; static like TIMEOUT, so the last parsed profile
     * value persists.
     */
    private static int CLOSING_ACTIVITY_AFTER_SECONDS = Defaults.NFC_CLOSE_TIMEOUT; // Set by Profil! (MOBP_NFC_CLOSETIMEOUT)



    /**
     * Dialog refs for the pause and work-end entries; openDialog matches them as Long, while the
     * delete entry is matched as an Integer, so the type keeps them apart.
     */
    private static final long PAUSE_ID = -10L;
    private static final long WORKEND_ID = -11L;

    private TextView text_isoffline;
    private TextView text_username;
    private FloatingActionButton fab;
    private TextView text_balance;
    private TextView text_balance_date;
    private LinearLayout layout_balance;

    private RecyclerView recyclerView;

    /**
     * Cleared when the user taps a list item or the floating button, so the delayed close runnable
     * does nothing once someone is interacting.
     */
    private boolean autoClose = true;

    private TagsData tagsData = null;
    private EmployeeData employeeData = null;
    private Vector<BookingData> bookingDataVector;
    private List<GenericsData> actionsList = null;

    /**
     * Set in onCreate before initParameters reads it to reject check-in tags on terminals.
     */
    private static boolean isTerminal = false;

    /**
     * Every row in time order; getLast reads its final element, so it must hold each event that
     * was built, even ones not displayed.
     */
    private Vector<GenericsEventsAdapter2.Item> itemsVector;
    /**
     * What the adapter shows: may omit a leading checkin and adds the gap row and the worked-hours
     * total row.
     */
    private Vector<GenericsEventsAdapter2.Item> displayVector;
    private GenericsEventsAdapter2 adapter;

    /**
     * Set by openDialog before the dialog opens, because the selection callback runs later and
     * reads the clicked row from here.
     */
    private GenericsEventsAdapter2.Item editItem = null;
    /**
     * Gap booking created by actionFromTag; flagCreatedForSync saves it again as local, and
     * deleting a booking clears it.
     */
    private BookingData bookingDataNew = null;
    /**
     * Id of the event last created or found already stored by createEventAction; updateEvent
     * reloads this row, flagCreatedForSync marks it, and 0 means none.
     */
    private Long createdEventId = 0L;

    private boolean nfcAlreadyScanned = false;

    /**
     * Set once the user picks a "coming from" action; it changes event titles, hides the first
     * checkin and changes which dialog choices appear.
     */
    private boolean comingFromActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Disable Animation between Activities
        overridePendingTransition(0, 0);

        // Transition is disabled before super.onCreate so the switch from the redirecting activity
        // shows no animation.
        Log.d("ICM5", "NFCEmployee/onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcemployee2);

        // Set up before the NFC check so the pending intent and filters exist for onResume even if
        // this instance is about to finish.
        setUpForegroundDispatchSystem();

        // A missing or non-numeric value makes parseInt throw; the catch keeps the previous value,
        // so the timeout falls back to the default or the last parsed one.
        ProfileKeyData cVal = ProfileKeyData.Get(this.getContext(), Globals.getProfileId(), "MOBP_NFC_CLOSETIMEOUT");
        try {
            CLOSING_ACTIVITY_AFTER_SECONDS = Integer.parseInt(cVal.getValue());
        }
        catch (Exception ex) {
        }

        ProfileKeyData tVal = ProfileKeyData.Get(this.getContext(), Globals.getProfileId(), "MOBP_NFC_WAKELOCKTIMEOUT");
        try {
            TIMEOUT = Integer.parseInt(tVal.getValue());
        }
        catch (Exception ex) {
        }

        ProfileKeyData nVal = ProfileKeyData.Get(this.getContext(), Globals.getProfileId(), "MOBP_NFC");
        // Profile flags use the string "-1" for enabled; a null value or any other string counts
        // as disabled.
        boolean nfcAllowed = nVal.getValue() != null && nVal.getValue().equals("-1");

        if (!nfcAllowed) {
            Log.d("ICM5", "NFCEmployee / NFC-Scans are not allowed (MOBP_NFC is not set)");
            // finish() does not stop onCreate, which is why the rest of the setup sits in the else
            // branch.
            finish();
        }
        else {
            ProfileKeyData tpVal = ProfileKeyData.Get(this.getContext(), Globals.getProfileId(), "MOBP_TERMINAL");
            isTerminal = tpVal.getValue() != null && tpVal.getValue().equals("-1");

            if (isTerminal) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "icm5");
                // The timeout is in milliseconds; with TIMEOUT 30 the lock is held for 30000 ms at
                // most.
                wakelock.acquire(TIMEOUT * 1000);
            }

            // main-init
            if (initParameters()) {
                // initInterface must come first because drawData and drawList use the view fields;
                // loadData must come before actionFromTag, which needs employeeData,
                // bookingDataVector and actionsList.
                initInterface();
                loadData();
                drawData();
                actionFromTag();
                drawList();
            }

        }
    }

    @Override
    public void showLoading() {
        // Hides the button and balance while a sync runs; hideLoading shows them again.
        super.showLoading();

        fab.hide();
        layout_balance.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        layout_balance.setVisibility(View.VISIBLE);
        fab.show();
    }

    /**
     * Accepts only a TagsData parameter whose ref table is USERS or CHECKIN; a CHECKIN tag on a
     * terminal is refused. When the tag is refused it calls finish itself; with no tag parameter
     * it only returns false.
     */
    protected boolean initParameters() {
        Object pObj = Parameter.GetParameter(this.getIntent().getExtras());
        if ((pObj != null) && (pObj instanceof TagsData)) {
            tagsData = (TagsData)pObj;
            nfcAlreadyScanned = true;
            // Check if TAG is for employee or for CheckIn!
            if (tagsData.getRefTable().equals("USERS") || tagsData.getRefTable().equals("CHECKIN")) {
                if (tagsData.getRefTable().equals("CHECKIN") && isTerminal) {
                    Log.d("ICM5", "NFCEmployee/onCreate: CheckIn-Tag scanned on Terminal! - ignored!");
                    finish();
                    return false;
                }
            }
            else {
                Log.d("ICM5", "NFCEmployee/onCreate: Scanned TAG is no USER nor CHECKIN-TAG!");
                finish();
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    protected void initInterface() {
        text_isoffline = (TextView)findViewById(R.id.text_isOffline);
        text_username = (TextView)findViewById(R.id.text_username);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        text_balance = (TextView)findViewById(R.id.balance);
        text_balance_date = (TextView) findViewById(R.id.balance_date);
        layout_balance = (LinearLayout) findViewById(R.id.layout_balance);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The offline label is shown only when Functions.isOnline reports no connection at the
        // moment the screen is built.
        text_isoffline.setVisibility(Functions.isOnline(this.getContext()) ? View.GONE : View.VISIBLE);

        Interface.setOnClickListener(this, fab);

        ((ImageView)findViewById(R.id.image_lgn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawList();
            }
        });
    }

    /**
     * A USERS tag names the employee by its ref id; a CHECKIN tag stands for the user logged in on
     * this device.
     */
    protected void loadData() {
        if (tagsData.getRefTable().equals("USERS")) {
            employeeData = EmployeeData.Get(this.getContext(), Long.valueOf(tagsData.getRefId()));
        }
        else {
            employeeData = EmployeeData.Get(this.getContext(), Globals.getUserId(getApplicationContext()));
        }

        loadBookings();
        actionsList = GenericsData.Get(this.getContext(), "action");
    }

    /**
     * Range is midnight today up to midnight tomorrow; at 14:35 that is 00:00 today to 00:00 the
     * next day. Called again after a gap booking is saved and after a booking is deleted, so
     * loadList sees the change.
     */
    protected void loadBookings() {
        // Load todays bookings
        Calendar dateFrom = DF.Trunc(DF.Now());
        Calendar dateTill = DF.Now();
        dateTill.add(Calendar.DAY_OF_MONTH, 1);
        dateTill = DF.Trunc(dateTill);
        bookingDataVector = BookingData.Get(this.getContext(), dateFrom, dateTill, employeeData.getId());
    }

    protected void drawData() {
        if ((tagsData != null) && (employeeData != null)) {
            text_username.setText(employeeData.getName());
            // The balance date comes from when the employee record was generated, filled into the
            // resource's format string.
            text_balance_date.setText(String.format(getResources().getString(R.string.monthly_balance2_date), employeeData.getGenerated_atText()));
            text_balance.setText(String.valueOf(employeeData.getBalance_asText()));

            // Color the balance by its sign
            double sb = employeeData.getBalance();
            // Positive balance uses the ok colour, negative the alert colour and exactly zero the
            // locked colour.
            if (sb > 0)
                text_balance.setTextColor(getResources().getColor(R.color.text_ok2));
            else if (sb < 0)
                text_balance.setTextColor(getResources().getColor(R.color.text_alert));
            else
                text_balance.setTextColor(getResources().getColor(R.color.text_locked));
        }
    }

    /**
     * Returns the baseItem of the last row: a BookingData, a GenericsEventsData, or null when
     * there are no rows. It builds the list only when it is empty; otherwise it reuses the list
     * from the most recent loadList call.
     */
    protected Object getLast() {
        if ((itemsVector == null) || (itemsVector.size() == 0))
            loadList(); // can not use drawList here because of recursion!

        if ((itemsVector != null) && (itemsVector.size() > 0)) {
            return itemsVector.get(itemsVector.size() - 1).baseItem;
        }
        return null;
    }

    /**
     * Creates/Deletes Action from eventtype (checkin, checkout etc.)
     */
    protected void actionFromTag() {

        Boolean toCreateAction;
        Double dDiff;
        BookingData lastBooking = null;
        Vector<GenericsEventsData> gevents;

        // tagsData is set whenever initParameters returned true, so this only guards calls from
        // elsewhere.
        if (tagsData != null) {

            // Null means today has no booking and no shown event for this employee.
            Object lastObject = getLast();
            if (lastObject == null) {
                // Erster Scan des Tages: CheckIn erstellen
                Log.d("ICM5", "Its the first Scan of the Day, creating check-in!");
                // Generics id 0 means the event carries no action.
                createEventAction(Long.valueOf(Long.parseLong("0")), "checkin");
            }
            else {
                if (lastObject instanceof BookingData) {
                    lastBooking = (BookingData)lastObject;
                    toCreateAction = true;

                    // Reads today's events again, because the last row in the list is a booking
                    // and the last event may have been hidden behind it.
                    gevents = GenericsEventsData.getList(this.getContext(), employeeData.getId(), DF.Now());
                    if (gevents.size() > 0) {
                        GenericsEventsData gevent = gevents.get(gevents.size() - 1);

                        // Times are compared to the minute: a checkout stamped 12:00 and a booking
                        // ending 12:00 match, which means the booking already covers that checkout
                        // and this scan starts work again.
                        if (gevent.getEventType().equals("checkout") &&
                                (DF.CalendarToString(gevent.getEventTimestamp(), "dd.MM.yyyy HH:mm").equals(DF.CalendarToString(lastBooking.getEnd(), "dd.MM.yyyy HH:mm")))) {
                            // last was checked out - start working
                            createEventAction(Long.valueOf(Long.parseLong("0")), "checkin");
                            toCreateAction = false;
                        }
                        else if (gevent.getEventType().equals("action_stop") ||
                                gevent.getEventType().equals("pause_stop")) {
                            // break stopped - stop working
                            createEventAction(Long.valueOf(Long.parseLong("0")), "checkout");
                            toCreateAction = false;
                        }
                    }

                    // Neither case applied, so the scan ends work after the last booking.
                    if (toCreateAction) {
                        // Last booking is stopped - add action or stop work
                        dDiff = DF.GetHours(lastBooking.getEnd(), DF.Now(), DF.TruncMode.MINUTE);
                        // dDiff is in hours; booking end 12:00 and now 12:05 give 5/60 h, i.e. 5
                        // minutes, so a booking 12:00–12:05 of about 0.083 h is saved before the
                        // checkout.
                        if (dDiff*60 >= 1) {
                            // Gap since last booking >= 1 Min - add booking
                            bookingDataNew = new BookingData();
                            bookingDataNew.setTitle(employeeData.getAssignmentTitle());
                            bookingDataNew.setDate(DF.Trunc(DF.Now()));
                            bookingDataNew.setBegin(DF.Trunc(lastBooking.getEnd(), DF.TruncMode.MINUTE));
                            bookingDataNew.setEnd(DF.Trunc(DF.Now(), DF.TruncMode.MINUTE));
                            bookingDataNew.setHours(DF.GetHours(lastBooking.getEnd(), DF.Now(), DF.TruncMode.MINUTE));
                            bookingDataNew.setAssignmentId(employeeData.getAssignmentId());
                            bookingDataNew.setAssignmentTitle(employeeData.getAssignmentTitle());
                            bookingDataNew.setUserId(employeeData.getId());
                            bookingDataNew.Save(this.getContext());
                            // Reloaded so the next loadList includes the booking just saved.
                            loadBookings(); // RELOAD BOOKINGS!!!

                            createEventAction(Long.valueOf(Long.parseLong("0")), "checkout");
                        }
                        else {
                            // Work ended - checkout normally
                            createEventAction(Long.valueOf(Long.parseLong("0")), "checkout");
                        }
                    }
                }
                else if (lastObject instanceof GenericsEventsData) {
                    String lastEventType = ((GenericsEventsData)lastObject).getEventType();
                    if (lastEventType.equals("pause_start")) {
                        Log.d("ICM5", "Last Event was pause_start!");
                        // Pause ended - stop pause
                        createEventAction(Long.valueOf(Long.parseLong("0")), "pause_stop");
                    }
                    else if (lastEventType.equals("action_start")) {
                        Log.d("ICM5", "Last Event was action_start!");
                        // Action ended - stop action
                        createEventAction(Long.valueOf(Long.parseLong("0")), "action_stop");
                    }
                    else if (lastEventType.equals("checkout")) {
                        Log.d("ICM5", "Last Event was checkout!");
                        // Last was checkout - start working again
                        createEventAction(Long.valueOf(Long.parseLong("0")), "checkin");
                    }
                    else if (!((GenericsEventsData)lastObject).getValue("userid").equals(Globals.getUserId(this.getContext()))) {
                        // Last scan was not on this tablet!
                        Log.d("ICM5", "Last Event was from another tablet!");

                        GenericsEventsData gData = (GenericsEventsData)lastObject;

                        // start of prev scan is now + 1 seconds
                        Calendar dEvt = gData.getEventTimestamp();
                        // One second later so the filled-in start sorts after the event it
                        // follows.
                        dEvt.add(Calendar.SECOND, 1);

                        // Add missing events
                        createEventAction(Long.valueOf(Long.parseLong("0")),
                                "action_start", dEvt, (Long)gData.getValue("userid"));
                        createEventAction(Long.valueOf(Long.parseLong("0")),
                                "action_stop", DF.Now(), (Long)gData.getValue("userid"));
                    }
                    else { // Default
                        // Any other event from this device's user ends work.
                        createEventAction(Long.valueOf(0L), "checkout");
                    }
                }

            }
        }

        // Close Activity if not debug after the configured timeout
        if (!Functions.isDebuggable(this))
            new Handler().postDelayed(close, CLOSING_ACTIVITY_AFTER_SECONDS * 1000);
    }

    /**
     * autoClose is read when the runnable fires, not when it was posted, so clicks during the
     * delay still stop the close.
     */
    private Runnable close = new Runnable() {
        @Override
        public void run() {
            if (autoClose) syncAndClose(null);
        }
    };

    /**
     * Rebuilds both row lists: today's bookings first, then events after the last booking, with
     * the worked-hours total at the end. workedHours adds balance-flagged bookings,
     * balance-flagged action spans and the open gap since the last booking.
     */
    protected void loadList() {
        double workedHours = 0;
        Vector<GenericsEventsData> geventsVector;
        GenericsEventsAdapter2.Item item = null;
        BookingData bData = null;

        // Duplicates are removed before reading, so repeated scans do not produce repeated rows.
        GenericsEventsData.deleteDuplicates(this.getContext());

        geventsVector = GenericsEventsData.getList(this.getContext(), employeeData.getId(), DF.Now());
        itemsVector = new Vector<GenericsEventsAdapter2.Item>();
        displayVector = new Vector<GenericsEventsAdapter2.Item>();

        // 1. Bookings
        for (BookingData bookingData: bookingDataVector) {
            // Build Booking Data
            bData = bookingData;
            String toHours = "";
            // A booking with no end yet gets an empty duration and no end time.
            if (bData.getEnd() != null) toHours = bData.getHoursAsTime();
            item = new GenericsEventsAdapter2().new Item()
                    .setIsBooking(true)
                    .setId(bData.getId())
                    .setTimeBegin(DF.CalendarToString(bData.getBegin(), "HH:mm"))
                    .setDuration(toHours)
                    .setTitle(bData.getTitle())
                    .setEditable(false)
                    .setIsLastOrActive(false)
                    .setBaseItem(bData);

            if (bData.getEnd() != null)
                item.setTimeEnd(DF.CalendarToString(bData.getEnd(), "HH:mm"));

            itemsVector.add(item);
            displayVector.add(item);


            if (bData.isBalance_hour()) {
                workedHours += bData.getHours();
            }
        }

        // 2. Actions
        int act = 0;
        boolean firstShown = true;
        Boolean genEvtImmediately;
        for (GenericsEventsData gevt : geventsVector) {

            Log.d("ICM5", "drawList/genevent: " + DF.CalendarToString(gevt.getEventTimestamp(), "dd.MM.yyyy HH:mm:ss"));

            // Now simply check if current event-time is not inside booked event!!
            if (gevt.getId() < 0 ||  // Put optimistically offline events automatically to display!!!
                    (bData == null) ||
                    ((DF.CompareCalendarDateTime(gevt.getEventTimestamp(), bData.getEnd()) > 0) ||  // Must be greater
                            (
                                    (
                                            (DF.CompareCalendarDateTime(gevt.getEventTimestamp(), bData.getEnd()) == 0) &&
                                                    (gevt.getEventType().equals("action_start") || gevt.getEventType().equals("pause_start"))
                                    )  // must be equal, but then the eventtype must be "action_start" or "pause_start"!
                            )
                    )
                    ) {



                // Build Action Data
                GenericsEventsAdapter2.Item gitem = new GenericsEventsAdapter2().new Item()
                        .setIsBooking(false)
                        .setId(gevt.getId())
                        .setTimeBegin(DF.CalendarToString(gevt.getEventTimestamp(), "HH:mm"))
                        .setTitle(gevt.getTitle(this.getContext(), actionsList, comingFromActive))
                        .setEditable(((act == geventsVector.size() - 1 && isEventOpend(gevt)) || gevt.getId() == this.createdEventId)) // On last event only
                        .setIsLastOrActive(act == geventsVector.size() - 1)
                        .setBaseItem(gevt);

                // totalopentime-action
                if (act < geventsVector.size() - 1) {
                    GenericsEventsData nextGevt = geventsVector.get(act + 1);

                    double nHours = DF.GetHours(gevt.getEventTimestamp(), nextGevt.getEventTimestamp(), DF.TruncMode.MINUTE);
                    gitem.setDuration(DF.HoursToTime(nHours));

                    // Sum up as working time
                    long genID = gevt.getGenericsId();

                    // Plain checkin/checkout events have generics id 0 and are skipped; an action
                    // counts only if its record loads with the same id and is flagged for the
                    // balance.
                    if (genID > 0 ) {
                        GenericsData ga = GenericsData.Get(this.getContext(), genID);
                        if ((genID == ga.getId()) && ga.isBalance_hour()) {
                            workedHours += nHours;
                        }
                    }
                }

                // Leaves out the first event when it is a checkin and comingFromActive is set,
                // unless it is the event just created.
                if ((createdEventId == gevt.getId()) || (!comingFromActive || (act != 0) || !gevt.getEventType().equals("checkin"))) {

                    genEvtImmediately = true;
                    // Only the first included event may add the gap row between the last booking
                    // and now.
                    if (firstShown) {
                        // Im ersten Durchlauf fehlende Arbeitszeit zu erster Buchung ergänzen

                        if (bData != null) {
                            Boolean addTime;

                            // addTime is true for the first event, or for the last one when it
                            // falls under a minute after the booking end. For a middle event that
                            // is not a start, it is true unless the previous event is a start or a
                            // checkout at the booking's end minute.
                            if ((act > 0) && ((act != geventsVector.size() - 1) ||
                                    !(DF.GetHours(bData.getEnd(), gevt.getEventTimestamp()) * 60.0 >= 1))) {
                                if ((act != geventsVector.size() - 1) &&
                                        !gevt.getEventType().equals("action_start") &&
                                        !gevt.getEventType().equals("pause_start")) {
                                    GenericsEventsData prevGevt = geventsVector.get(act - 1);
                                    addTime = !prevGevt.getEventType().equals("action_start") &&
                                            !prevGevt.getEventType().equals("pause_start") &&
                                            (!prevGevt.getEventType().equals("checkout") ||
                                                    !DF.CalendarToString(prevGevt.getEventTimestamp(), "dd.MM.yyyy HH:mm").equals(DF.CalendarToString(bData.getEnd(), "dd.MM.yyyy HH:mm")));
                                }
                                else {
                                    addTime = false;
                                }
                            }
                            else {
                                addTime = true;
                            }

                            if (addTime) {
                                // For a checkin the gap row takes its place on screen; it still
                                // goes into itemsVector so getLast can find it.
                                genEvtImmediately = !gevt.getEventType().equals("checkin");

                                // The gap runs from the booking end to now; end 12:00 and now
                                // 12:03 give 0.05 h, above 1/60 h, so a 3‑minute row from 12:00 is
                                // added and counted.
                                Double dDiff = DF.GetHours(bData.getEnd(), DF.Now(), DF.TruncMode.MINUTE);
                                if (dDiff > 1D / 60D) {
                                    GenericsEventsAdapter2.Item sitem = new GenericsEventsAdapter2().new Item()
                                            .setIsBooking(false)
                                            .setId(0L)
                                            .setTimeBegin(DF.CalendarToString(bData.getEnd(), "HH:mm"))
                                            .setTitle(employeeData.getAssignmentTitle())
                                            .setDuration(DF.HoursToTime(dDiff))
                                            .setEditable(false)
                                            .setIsLastOrActive(false)
                                            .setBaseItem(null);
                                    itemsVector.add(sitem);
                                    displayVector.add(sitem);

                                    workedHours += dDiff;
                                }
                            }
                        }
                        firstShown = false;
                    }


                    // Create Action
                    if (genEvtImmediately)
                        displayVector.add(gitem);

                    // Always added to itemsVector, even when not displayed, so getLast reflects
                    // the true last event.
                    itemsVector.add(gitem);
                    item = gitem;
                }
            }
            act ++;
        }

        // The total row goes only into displayVector, so getLast never returns it.
        if ((workedHours > 0)) {
            GenericsEventsAdapter2.Item witem = new GenericsEventsAdapter2().new Item()
                    .setIsBooking(false)
                    .setId(-99L)
                    .setTitle(getResources().getString(R.string.nfc_day_workedhours))
                    .setDuration(DF.HoursToTime(workedHours))
                    .setEditable(false)
                    .setIsLastOrActive(false)
                    .setBaseItem(null);

            displayVector.add(witem);
        }

        // item is a booking only when no event row followed the bookings, and then bData is that
        // same booking.
        if ((item != null) &&
                (item.isBooking && bData.getId() <= 0))
            item.setEditable(true); // last booking stays editable while it is offline
    }


    /**
     * Rebuilds the rows and a new adapter on each call; a row click stops auto-close and opens the
     * action dialog for that row.
     */
    protected void drawList() {

        loadList();

        adapter = new GenericsEventsAdapter2(displayVector, new GenericsEventsAdapter2.IOnClick() {
            @Override
            public void onItemClicked(GenericsEventsAdapter2.Item item, int position) {
                autoClose = false;
                openDialog(item);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // <ITEM_DECORATION>
        RecyclerView.ItemDecoration itemDecoration = new SimpleDividerItemDecoration(this.getContext());
        recyclerView.addItemDecoration(itemDecoration);
        // </ITEM_DECORATION>

        if (displayVector.size() > 1) {
            recyclerView.smoothScrollToPosition(displayVector.size() - 1);
        }
    }

    /**
     * Choices depend on the last row: a booking gives pause, work end and actions; a checkin or
     * comingFromActive gives actions only, as "coming from" entries if there are no bookings
     * today; action_stop or pause_stop gives none; an empty list gives pause and actions. Delete
     * is always added.
     */
    protected List<ImageTextAdapter.Item> getAvailableActions(GenericsEventsAdapter2.Item item) {
        List<ImageTextAdapter.Item> itemList = new Vector<>();

        // "Other Actions" - only for new events
        if (!item.isBooking) {
            // toss up actions
            Boolean showPause = true;
            Boolean showWorkEnd = true;
            Boolean showActions = true;
            Boolean comingFrom = false;

            Object lastObject = getLast();

            if (lastObject != null) {
                if (lastObject instanceof GenericsEventsData) {
                    String lastEventType = ((GenericsEventsData)lastObject).getEventType();
                    if (lastEventType.equals("checkin") || comingFromActive) { // coming from scan
                        showWorkEnd = false;
                        showPause = false;
                        showActions = true;

                        // "Coming from" entries appear only when today has no bookings.
                        if (bookingDataVector.size() == 0)
                            comingFrom = true;
                    }
                    else if (lastEventType.equals("action_stop") ||
                            lastEventType.equals("pause_stop")) { // action stopped - either end work or start action
                        showWorkEnd = false;
                        showPause = false;
                        showActions = false;
                    }
                }
            }
            else {
                showWorkEnd = false;
            }

            // Pause
            if (showPause) {
                ImageTextAdapter.Item i = new ImageTextAdapter(this.getContext()).new Item(
                        this.getContext(),
                        R.drawable.ic_pause_dark,
                        R.string.nfc_pause,
                        PAUSE_ID
                );
                i.setColor(getResources().getColor(R.color.text_additional));
                itemList.add(i);
            }

            // WorkEnd
            if (showWorkEnd) {
                ImageTextAdapter.Item i = new ImageTextAdapter(this.getContext()).new Item(
                        this.getContext(),
                        R.drawable.ic_stop_white,
                        R.string.nfc_stop,
                        WORKEND_ID
                );
                i.setColor(getResources().getColor(R.color.text_additional));
                itemList.add(i);
            }

            if (showActions || comingFrom) {
                ProfileKeyData pkd = ProfileKeyData.Get(this.getContext(), Globals.getProfileId(), "MOBP_NFC_ACTIONS");
                // Actions are listed only when the profile flag MOBP_NFC_ACTIONS is "-1".
                if ((pkd.getValue() != null) && (pkd.getValue().equals("-1"))) {
                    Boolean first = true;
                    for(GenericsData gda : actionsList) {
                        Object vObj = gda.getId();
                        String vTitle = gda.getTitle();

                        if (comingFrom) {
                            vTitle = getResources().getString(R.string.coming_from_text) + " " + vTitle;
                            // A SimpleEntry ref lets onSelection tell a "coming from" choice from
                            // a plain action id, both carrying the same Long id.
                            vObj = new AbstractMap.SimpleEntry<>(Long.valueOf(gda.getId()), true);
                        }

                        ImageTextAdapter.Item i = new ImageTextAdapter(this.getContext()).new Item(
                                0L,
                                vTitle,
                                vObj
                        );
                        // Only the first action gets a divider, separating the actions from pause
                        // and work end.
                        if (first) {
                            i.setShowTopDivider(true);
                            first = false;
                        }
                        itemList.add(i);
                    }
                }
            }
        }

        // Delete
        ImageTextAdapter.Item i = new ImageTextAdapter(this.getContext()).new Item(
                this.getContext(),
                R.drawable.abc_ic_clear_mtrl_alpha,
                R.string.delete,
                -1
        );
        i.setShowTopDivider(true);
        i.setColor(this.getResources().getColor(R.color.text_warning));
        itemList.add(i);

        return itemList;
    }

    /**
     * The selection callback checks the ref type in order: Integer -2 does nothing, Integer -1
     * deletes the event or booking, PAUSE_ID and WORKEND_ID come before the catch-all Long branch,
     * which would otherwise take them as action ids.
     */
    protected void openDialog(final GenericsEventsAdapter2.Item item) {
        final List<ImageTextAdapter.Item> itemList = getAvailableActions(item);
        editItem = item;

        ImageTextAdapter arrayAdapter = new ImageTextAdapter(this.getContext(),
                itemList
        );

        MaterialDialog dialog = new MaterialDialog.Builder(this.getContext())
                .title(R.string.nfc_chooseaction)
                .negativeText(R.string.cancel_label)
                .negativeColor(this.getResources().getColor(R.color.text_light))
                .adapter(arrayAdapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        ImageTextAdapter.Item itm = itemList.get(which);

                        // fake!
                        if (itm.ref instanceof Integer && ((Integer)itm.ref) == -2) {

                        }
                        else if (itm.ref instanceof Integer && ((Integer)itm.ref) == -1 && !editItem.isBooking) {
                            // Delete
                            deleteEvent((GenericsEventsData)editItem.baseItem);
                            drawList();
                        }
                        else if (itm.ref instanceof Integer && ((Integer)itm.ref) == -1 && editItem.isBooking) {
                            // Booking
                            ((BookingData)editItem.baseItem).Delete(getContext());
                            // Bookings are reloaded because loadList builds rows from
                            // bookingDataVector, not from the database.
                            loadBookings();
                            bookingDataNew = null;
                            drawList();
                        }
                        else if (!editItem.isBooking && itm.ref instanceof Long && (Long)itm.ref == PAUSE_ID ) {
                            updateEvent(0L, "pause_start");
                            drawList();
                        }
                        else if (!editItem.isBooking && itm.ref instanceof Long && (Long)itm.ref == WORKEND_ID ) {
                            updateEvent(0L, "checkout");
                            drawList();
                        }
                        else if (!editItem.isBooking && itm.ref instanceof AbstractMap.SimpleEntry) { // Coming from current Action
                            Object so = ((AbstractMap.SimpleEntry)itm.ref).getKey();

                            // The first "coming from" choice creates an action_stop for that
                            // action now; later ones rewrite the created event instead. The first
                            // flag call marks the previously created event before createdEventId
                            // moves to the new one.
                            if (comingFromActive) {
                                updateEvent((Long)so, "action_stop");
                                flagCreatedForSync();
                            } else {
                                comingFromActive = true;
                                flagCreatedForSync();
                                createEventAction(Long.valueOf((Long) so), "action_stop");
                                flagCreatedForSync();
                            }
                            drawList();
                        }
                        else if (!editItem.isBooking && itm.ref instanceof Long) {
                            updateEvent((Long)itm.ref, "action_start");
                            drawList();
                        }

                        // Dismissed for every branch, including the ignored one.
                        dialog.dismiss();
                    }
                })
                .build();

        dialog.show();
    }

    /**
     * Marks the created event and any gap booking as local so the sync sends them; a failure to
     * load or save the event is ignored.
     */
    public void flagCreatedForSync() {
        // Remember generated events to flag as created, so we can sync it later
        if (createdEventId != 0) {
            try {
                GenericsEventsData gevt = new GenericsEventsData();
                gevt.loadFromDb(this.getContext(), createdEventId);
                gevt.setLocal(true);
                gevt.save(this.getContext());
            }
            catch (Exception ex) { }
        }

        if (bookingDataNew != null) {
            bookingDataNew.setLocal(-1);
            bookingDataNew.Save(this.getContext());
        }
    }

    /**
     * Shows the loading state, flags new rows and syncs; after the sync callback, the optional
     * callback runs first and the activity finishes afterwards. onNewIntent uses that callback to
     * open the next tag.
     */
    public void syncAndClose(final Syncer.OnCallback cb) {
        showLoading();

        flagCreatedForSync();

        // Sync all changes
        MultiSyncer.SyncForNFC(getContext(), false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
                if (cb != null) cb.onCallback(r);
                ((Activity)getContext()).finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The button stops auto-close first so the delayed runnable does not start a second sync.
        if (view == fab) {
            autoClose = false;
            syncAndClose(null);
        }
    }


    /**
     * Creates an event
     * @param genericsid ID from Generics (Action)
     * @param eventtype Type of event (checkin,checkout,action_start,action_stop,pause_start,pause_stop)
     */
    public void createEventAction(Long genericsid, String eventtype) {
        // Stamps the event with the current time and this device's user as the assignment user.
        createEventAction(genericsid, eventtype, DF.Now(), Globals.getUserId(this.getContext()));
    }

    public void createEventAction(Long genericsid, String eventtype, Calendar when) {
        createEventAction(genericsid, eventtype, when, Globals.getUserId(this.getContext()));
    }

    /**
     * The event user is the device user, the assignment user is userid and the employee comes from
     * the tag. If an equal entry is already stored, its id becomes createdEventId and nothing is
     * saved; if that lookup throws, the event is saved.
     */
    public void createEventAction(Long genericsid, String eventtype, Calendar when, Long userid) {
        Long alreadyHandled = 0L;
        GenericsEventsData gevt = BaseData.newForDb(GenericsEventsData.class);

        gevt.setEventTimestamp(when);
        gevt.setEventType(eventtype);
        gevt.setUserId(Globals.getUserId(this.getApplicationContext()));
        gevt.setTabletUserIdForAssignment(userid);

        EmployeeData cEmployeeData = null;
        if (tagsData != null) {
            gevt.setNfcId(tagsData.getId());

            if (tagsData.getRefTable().equals("USERS")) {
                cEmployeeData = EmployeeData.Get(this.getContext(), Long.valueOf(tagsData.getRefId()));
            }
            else {
                cEmployeeData = EmployeeData.Get(this.getContext(), Globals.getUserId(this.getApplicationContext()));
            }
            gevt.setEventUserId(cEmployeeData.getId());
        }

        gevt.setGenericsId(genericsid);
        // Saved as not local; flagCreatedForSync later marks it for syncing.
        gevt.setLocal(false); // flagged later by flagCreatedForSync

        // Do not create entry if exists!
        try {
            alreadyHandled = GenericsEventsData.isEntryAlreadyInDB(this.getContext(), cEmployeeData.getId(), when, eventtype, tagsData.getId());
            createdEventId = alreadyHandled;
        }
        catch (Exception ex) {
        }

        if (alreadyHandled != 0) {
            Log.d("ICM5", " Event already in local Table! SKIPPED! (Type: " + gevt.getEventType() + ") Id: " + gevt.getGenericsId());
        }
        else {
            gevt.save(this.getContext());
            Log.d("ICM5", " Saved Event (Type: " + gevt.getEventType() + ") Id: " + gevt.getGenericsId());

            Log.d("ICM5", "Now check for duplicates in db ...");
            // Duplicates are removed right after saving, before the new id is taken as
            // createdEventId.
            GenericsEventsData.deleteDuplicates(this.getContext());

            createdEventId = gevt.getId();
        }
    }

    /**
     * When the last row is an event, the row with createdEventId is loaded into it and given the
     * new type and generics id, so the row changed is the one created here. Otherwise a new event
     * is created now.
     */
    public void updateEvent(long genericsid, String eventtype) {
        Object lastObj = getLast();

        if (lastObj instanceof GenericsEventsData) {
            GenericsEventsData gevt = (GenericsEventsData)lastObj;
            gevt.loadFromDb(this.getContext(), createdEventId);
            gevt.setEventType(eventtype);
            gevt.setGenericsId(genericsid);
            gevt.save(this.getContext());
        }
        else {
            createEventAction(genericsid, eventtype);
        }
    }

    public void deleteEvent(GenericsEventsData gData) {
        // Only builds the list when it is empty; the return value is not needed.
        getLast();

        gData.delete(this.getContext());
        // Reset so flagCreatedForSync and updateEvent no longer point at the deleted row.
        createdEventId = 0L;
    }

    /**
     * Without an NFC adapter the fields stay null and onResume and onPause skip dispatch.
     */
    private void setUpForegroundDispatchSystem() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            try {
                // A malformed MIME type is rethrown unchecked, which would stop onCreate.
                ndef.addDataType("*/*");
                ndef.addDataScheme("http");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            // Catches NDEF tags of any MIME type with the http scheme, plus any discovered tag.
            intentFiltersArray = new IntentFilter[]{ndef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};

            // Each inner array lists technologies a tag must all support; a tag matching either
            // array is dispatched.
            techListsArray = new String[][]{
                new String[]{MifareUltralight.class.getName(), Ndef.class.getName(), NfcA.class.getName()},
                new String[]{MifareClassic.class.getName(), Ndef.class.getName(), NfcA.class.getName()},
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Foreground dispatch may only be active while the activity is resumed, hence enabling
        // here and disabling in onPause.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onBackPressed() {
        // Back syncs before finishing instead of just closing.
        syncAndClose(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String tid = "";

        try {
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                // The tag id comes as raw bytes and is turned into a hex string for comparison.
                tid = Functions.ByteArrayToHexString(tagId);
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                tid = Functions.ByteArrayToHexString(tag.getId());
            }

            // An empty id means neither branch read a tag, so the intent is ignored.
            if (!tid.equals("")) {
                // Ids are compared case-insensitively; scanning the same tag again does nothing,
                // while a different tag syncs, closes and starts NFCRedirect with the new id.
                if ((tagsData == null) || (!tagsData.getTagId().toLowerCase().equals(tid.toLowerCase()))) {
                    // other TAG scanned!
                    final String newTagId = tid;
                    syncAndClose(new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return r) {
                            Intent intent = new Intent(getContext(), NFCRedirect.class);
                            intent.putExtra("parameterId", Parameter.SetParameter(newTagId));
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // ignore unreadable NFC intents
        }
    }

    /**
     * Always returns true, so the editable rule in loadList depends only on position and
     * createdEventId.
     */
    protected boolean isEventOpend(GenericsEventsData evi) {
        return true;
    }
}
