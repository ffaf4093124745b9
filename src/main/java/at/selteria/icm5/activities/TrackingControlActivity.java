/*
 * Shows a daily review screen for tracking data covering today and the previous LAST_DAYS - 1
 * days. The user can page between days and see recorded activities, location entries with entry
 * and exit times, photo metadata and article movements in one list, newest first. The user can
 * also confirm or reject the day. The shared field date drives everything: each navigation path
 * changes it, then calls refreshDate to load that day's control record and arrow visibility, and
 * loadList to rebuild the mixed list. Marking the day, or attaching a day comment, goes through
 * modifyData, which creates or prepares the control record before it is saved.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.TrackingListAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.OnSwipeTouchListener;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.TextTemplateData;
import at.selteria.icm5.data.TrackingActivityControlData;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.UserFotosMetaData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * One onClick handles the buttons, arrows, date text and status text registered in onCreate,
 * telling them apart by identity.
 */
public class TrackingControlActivity extends F5BaseActivity implements View.OnClickListener {
    private static final String TAG = "TrackingControlActivity";
    /**
     * Size of the selectable window in days, including today; minDate is set LAST_DAYS - 1 days
     * back, so with 30 the earliest day is 29 days before today.
     */
    public static final int LAST_DAYS = 30;
    private Context context;
    /**
     * Shared-preference key under which syncGIS stores the time of the last finished tracking
     * sync, as a long from DF.ToLong.
     */
    static final String LAST_TA_SYNC = "LAST_TA_SYNC";

    private ListView listView;

    private FloatingActionButton fabOk;
    private FloatingActionButton fabNotOk;

    private ImageView imagePrev;
    private ImageView imageNext;
    private ImageView imageCalendar;
    private TextView textDate;
    private TextView textStatus;
    private Button buttonComment;
    private LinearLayout mainContent;
    private LinearLayout layoutActions;

    /**
     * Record whose comment is being edited; set before TextActivity is launched and read back when
     * the TAR_ADD_COMMENT result arrives.
     */
    private TrackingActivityRecordedData trackingActivityRecordedDataForComment;

    /**
     * Holds objects of four different types; the adapter is built on this same list instance, so
     * loadList clears and refills it in place rather than replacing it.
     */
    private List<Object> trackingActionList = new Vector<Object>();
    private TrackingListAdapter trackingListAdapter;

    /**
     * Day currently shown; changed in place by the arrows and swipes and replaced by the date
     * picker, which rejects days outside minDate to today.
     */
    private Calendar date = DF.Now();
    private Calendar minDate;
    /**
     * Control record for the shown day as loaded by refreshDate, or null when none exists;
     * modifyData creates one on the first status or text change.
     */
    private TrackingActivityControlData trackingActivityControlData = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "TrackingControlActivity/onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trackingcontrol);
        this.loadToolBar();
        fabOk = (FloatingActionButton)findViewById(R.id.fabOk);
        fabNotOk = (FloatingActionButton)findViewById(R.id.fabNotOk);
        imagePrev = (ImageView)findViewById(R.id.imagePrev);
        imageNext = (ImageView)findViewById(R.id.imageNext);
        imageCalendar = (ImageView)findViewById(R.id.imageCalendar);
        textDate = (TextView)findViewById(R.id.textDate);
        textStatus = (TextView)findViewById(R.id.textStatus);
        buttonComment = (Button)findViewById(R.id.buttonComment);
        layoutActions = (LinearLayout)findViewById(R.id.layoutActions);
        mainContent = (LinearLayout)findViewById(R.id.main_content);

        Interface.setOnClickListener(this, fabOk, fabNotOk, imagePrev, imageNext, imageCalendar, textDate, textStatus, buttonComment);
        listView =  (ListView)findViewById(R.id.listView);
        trackingListAdapter = new TrackingListAdapter(this.getContext(), trackingActionList);
        listView.setAdapter(trackingListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only two of the four item types react to taps; photo metadata and article
                // movements are ignored.
                if(trackingActionList.get(position) instanceof GeoLocationEntriesData)
                {
                    geoLocationEntriesDataClicked((GeoLocationEntriesData)trackingActionList.get(position));
                }
                else if(trackingActionList.get(position) instanceof TrackingActivityRecordedData)
                {
                    // Recorded activities with activity id -9 are not opened for commenting.
                    if(((TrackingActivityRecordedData)trackingActionList.get(position)).getActivityId() != -9L)
                    {
                        trackingActivityRecordedClicked((TrackingActivityRecordedData)trackingActionList.get(position));
                    }
                }
            }
        });

        // The same listener is attached to the list and to the main layout so swipes work anywhere
        // on the screen; swiping right goes one day back, swiping left one day forward.
        OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeRight() {
                // Arrow visibility, set in refreshDate, doubles as the range check, so a swipe
                // past minDate or past today does nothing.
                if(imagePrev.getVisibility() == View.VISIBLE)
                {
                    date.add(Calendar.DAY_OF_MONTH, -1);
                    refreshDate();
                    loadList();
                }
            }

            @Override
            public void onSwipeLeft() {
                if(imageNext.getVisibility() == View.VISIBLE)
                {
                    date.add(Calendar.DAY_OF_MONTH, 1);
                    refreshDate();
                    loadList();
                }

            }

            @Override
            public void onSwipeBottom() {

            }
        };
        listView.setOnTouchListener(swipeListener);
        mainContent.setOnTouchListener(swipeListener);


        context = this;

        // The window start is fixed when the screen is created: today minus LAST_DAYS - 1 days,
        // for example 29 days back with 30.
        minDate = DF.Copy(DF.Now());
        minDate.add(Calendar.DAY_OF_MONTH, -1 * (LAST_DAYS - 1));

        // The first refreshDate and loadList run only in the sync callback, so the screen stays in
        // its loading state until the TRACKING_CONTROL sync reports back, whatever its result.
        showLoading();
        MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.TRACKING_CONTROL, false, null, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
                hideLoading();
                refreshDate();
                loadList();
            }
        }, null);



    }

    private void geoLocationEntriesDataClicked(final GeoLocationEntriesData geoLocationEntriesData)
    {
        // Does nothing unless the serviceassignments module is present, the entry has a positive
        // assignment id and that assignment loads.
        if(Interface.HasModule(this.getContext(), "serviceassignments") == false)
            return;

        long assignmentId = geoLocationEntriesData.getAssignmentId();
        if(assignmentId > 0)
        {
            AssignmentData assignmentData = geoLocationEntriesData.getAssignment(this.getContext());
            if(assignmentData != null)
            {
                DispoPositionData dispoPositionData = DispoPositionData.createNew(this.getContext(), assignmentData);
                // An entry without an exit yields a zero-length range from entry to entry; the
                // booking below uses the same rule.
                dispoPositionData.setDate(geoLocationEntriesData.getEntry(), geoLocationEntriesData.hasExit() ? geoLocationEntriesData.getExit() : geoLocationEntriesData.getEntry());
                dispoPositionData.setLocal(-1);
                dispoPositionData.save(this.getContext());

                // Built before the booking so the booking comment lists the titles of activities
                // recorded during this entry's time range.
                String activityCSV = getTrackingActivitiesCSV(geoLocationEntriesData);

                //Booking

                BookingData bookingData = BookingData.generateBooking(this.getContext(), geoLocationEntriesData.getEntry(), assignmentId, assignmentData.getTitle(), assignmentData.getNr(), assignmentData.getColor(), false);
                bookingData.setBegin(geoLocationEntriesData.getEntry());
                bookingData.setEnd(geoLocationEntriesData.hasExit() ?  geoLocationEntriesData.getExit() : geoLocationEntriesData.getEntry());
                bookingData.calcHours();
                // The booking is tied to the dispo position's sub-assignment id rather than the
                // assignment id used to generate it, so dispoPositionData has to exist before this
                // line.
                bookingData.setAssignmentId(dispoPositionData.getSubAssignmentId());
                bookingData.setComment(activityCSV);
                bookingData.setLocal(-1);
                bookingData.Save(this.getContext());

                // The editor opens only after both records are saved; its result comes back under
                // SAVE_DISPOPOSITION.
                openDispoPosition(dispoPositionData);

            }
        }
    }

    /**
     * Joins with ", " the titles of recorded activities in the current list whose timestamp falls
     * within the entry's range. Start and stop markers, and ids whose activity does not load, are
     * skipped, and the result is empty if none match. For example, activities titled Drive and
     * Repair in range give "Drive, Repair". Because it reads trackingActionList, it only sees the
     * day last loaded by loadList.
     */
    private String getTrackingActivitiesCSV(final GeoLocationEntriesData geoLocationEntriesData)
    {
        String activityCSV = "";
        for(Object obj : trackingActionList)
        {
            if(obj instanceof TrackingActivityRecordedData)
            {
                TrackingActivityRecordedData data = (TrackingActivityRecordedData)obj;
                if(DF.IsBetweenTimestamp(data.getTimestamp(), geoLocationEntriesData.getEntry(), geoLocationEntriesData.hasExit() ?  geoLocationEntriesData.getExit() : geoLocationEntriesData.getEntry()))
                {
                    if(data.getActivityId() != TrackingActivityRecordedData.ACTIVITY_START  && data.getActivityId() != TrackingActivityRecordedData.ACTIVITY_STOP) {
                        TrackingActivityData trackingActivityData = TrackingActivityData.load(TrackingActivityData.class, this.getContext(), data.getActivityId());
                        if (trackingActivityData != null) {
                            // The separator is added only once a title is already present, so
                            // there is no leading comma.
                            if (activityCSV != "")
                                activityCSV += ", ";

                            activityCSV += trackingActivityData.getTitle();
                        }
                    }
                }
            }
        }

        return activityCSV;
    }

    /**
     * The position is passed as a parameter id from Parameter.SetParameter; the "date" extra is
     * the current time, not the shown day.
     */
    private void openDispoPosition(final DispoPositionData dispoPositionData)
    {
        Intent intent = new Intent(this.getContext(), DispoPositionActivity.class);
        intent.putExtra("parameterId", Parameter.SetParameter( dispoPositionData));
        intent.putExtra("date", DF.ToLong(DF.Now()));
        this.startActivityForResult(intent, Codes.SAVE_DISPOPOSITION);
    }

    /**
     * Updates arrows, date label and status label for date, reloading trackingActivityControlData
     * from storage on every call. Prev is visible only while date is after minDate; next is hidden
     * once date reaches today.
     */
    public void refreshDate()
    {
        imagePrev.setVisibility(DF.CompareCalendarDate(date, minDate)  > 0 ?  View.VISIBLE : View.INVISIBLE);
        imageNext.setVisibility(DF.CompareCalendarDate(date, DF.Now())  >= 0 ?  View.INVISIBLE : View.VISIBLE);

        textDate.setText(DF.CalendarToString(date, "EEE, dd.MM.yyyy"));

        this.trackingActivityControlData = TrackingActivityControlData.getForDay(context, date);
        // Defaults are set first so a day without a record, or with STATUS_UNKNOWN, shows the
        // unknown text in the standard colour.
        textStatus.setText(getResources().getString(R.string.tdaystatus_unknown));
        textStatus.setTextColor(getResources().getColor(R.color.text_standard));

        if(this.trackingActivityControlData != null)
        {
            if(this.trackingActivityControlData.getStatus() != TrackingActivityControlData.STATUS_UNKNOWN) {
                if (this.trackingActivityControlData.getStatus() == TrackingActivityControlData.STATUS_USEROK)
                    textStatus.setText(getResources().getString(R.string.tdaystatus_ok));
                else if (this.trackingActivityControlData.getStatus() == TrackingActivityControlData.STATUS_USERNOK)
                    textStatus.setText(getResources().getString(R.string.tdaystatus_nok));
                else if (this.trackingActivityControlData.getStatus() == TrackingActivityControlData.STATUS_BACKOFFICEOK)
                    textStatus.setText(getResources().getString(R.string.tdaystatus_backoffice_ok));

                // Both OK statuses use the ok colour; any other known status uses the alert
                // colour, including one without its own label above, which keeps the unknown text.
                if(this.trackingActivityControlData.getStatus() == TrackingActivityControlData.STATUS_USEROK || this.trackingActivityControlData.getStatus() == TrackingActivityControlData.STATUS_BACKOFFICEOK)
                    textStatus.setTextColor(getResources().getColor(R.color.text_ok));
                else
                    textStatus.setTextColor(getResources().getColor(R.color.text_alert));

            }

        }
    }

    /**
     * Rebuilds the list for date from four sources, sorts it and notifies the adapter.
     * layoutActions is hidden first and shown again only when the day has at least one item.
     */
    public void loadList()
    {
        layoutActions.setVisibility(View.GONE);

        trackingActionList.clear();
        List<TrackingActivityRecordedData> trackingActivityRecordedData = TrackingActivityRecordedData.getList(this.getContext(), date);
        List<GeoLocationEntriesData> geoLocationEntriesData = GeoLocationEntriesData.getList(this.getContext(), date);
        List<UserFotosMetaData> userFotosMetaData = UserFotosMetaData.getList(this.getContext(), date);
        List<ArticleMovementData> articleMovementData = ArticleMovementData.getList(this.getContext(), "service", date);

        for(TrackingActivityRecordedData data : trackingActivityRecordedData)
        {
            trackingActionList.add(data);
        }

        for(GeoLocationEntriesData data : geoLocationEntriesData)
        {
            trackingActionList.add(data);
        }

        for(UserFotosMetaData data : userFotosMetaData)
        {
            trackingActionList.add(data);
        }

        for(ArticleMovementData data : articleMovementData)
        {
            trackingActionList.add(data);
        }

        // Sorts descending by timestamp so the newest item comes first; for example, 14:00 sorts
        // before 09:30. Collections.sort is stable, so equal times keep insertion order:
        // activities, then location entries, photos and movements.
        Collections.sort(trackingActionList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Calendar timestamp1 = getObjTimestamp(o1);
                Calendar timestamp2 = getObjTimestamp(o2);

                if (timestamp1.getTimeInMillis() < timestamp2.getTimeInMillis())
                    return 1;
                else if(timestamp1.getTimeInMillis() > timestamp2.getTimeInMillis())
                    return -1;
                else
                    return 0;
            }
        });

        if(trackingActionList.size() > 0)
            layoutActions.setVisibility(View.VISIBLE);

        trackingListAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the sort time per type: recorded timestamp, location entry time, movement date or
     * photo shooting date. Any object that is not one of the first three types is cast to
     * UserFotosMetaData.
     */
    private Calendar getObjTimestamp(Object obj)
    {
        if(obj instanceof TrackingActivityRecordedData)
            return ((TrackingActivityRecordedData)obj).getTimestamp();
        else if(obj instanceof GeoLocationEntriesData)
            return ((GeoLocationEntriesData)obj).getEntry();
        else if(obj instanceof ArticleMovementData)
            return ((ArticleMovementData)obj).getMovementDate();
        else
            return ((UserFotosMetaData)obj).getDateShooted();
    }

    /**
     * Prepares the control record before a change: creates one with STATUS_UNKNOWN if the day has
     * none, then stamps it with the shown day, the current user, local -1 and remove 0. It does
     * not save; callers set their field and save afterwards.
     */
    private void modifyData()
    {
        if(this.trackingActivityControlData == null)
        {
            this.trackingActivityControlData = TrackingActivityControlData.newForDb(TrackingActivityControlData.class);
            this.trackingActivityControlData.setStatus(TrackingActivityControlData.STATUS_UNKNOWN);
        }
        this.trackingActivityControlData.setDay(date);
        this.trackingActivityControlData.setUserId(Globals.getUserId(this.getContext()));
        this.trackingActivityControlData.setLocal(-1);
        this.trackingActivityControlData.setRemove(0);
    }

    /**
     * Logs the change, then prepares and saves the status for the shown day. It sets RESULT_OK for
     * whoever started this screen, then calls refreshDate, which reloads the record so the label
     * shows what was stored.
     */
    private void setStatus(int status)
    {
        HyperLog.i(TrackingControlActivity.TAG, new LH.Builder(this, "setStatus").build(DF.CalendarToString(this.date) + ": " + String.valueOf(status)));

        modifyData();
        this.trackingActivityControlData.setStatus(status);
        this.trackingActivityControlData.save(this.getContext());

        setResult(RESULT_OK);
        refreshDate();
    }

    /**
     * Works like setStatus but for the day comment, and does not call refreshDate because the text
     * is not shown on this screen.
     */
    private void setText(String text)
    {
        HyperLog.i(TrackingControlActivity.TAG, new LH.Builder(this, "setText").build(DF.CalendarToString(this.date) + ": " +  text));

        modifyData();
        this.trackingActivityControlData.setText(text);
        this.trackingActivityControlData.save(this.getContext());
        setResult(RESULT_OK);

    }

    /**
     * Handles the day comment from TextActivity under Codes.TEXT_ACTIVITY and a record comment
     * under TAR_ADD_COMMENT, both only with RESULT_OK; other request codes only reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Codes.TEXT_ACTIVITY && resultCode == RESULT_OK) {
            String text = data.getStringExtra("text");
            modifyData();
            setText(text);
        }else  if(requestCode == TrackingActivity.TAR_ADD_COMMENT && resultCode == RESULT_OK)
        {
            // Stored only for RESULT_OK; with no result data the comment becomes empty.
            String text = data != null ? data.getStringExtra("text") : "";
            trackingActivityRecordedDataForComment.setComment(text);
            trackingActivityRecordedDataForComment.setLocal(-1);
            trackingActivityRecordedDataForComment.save(TrackingControlActivity.this.getContext());
            // Requests a tracking sync with no callback and no forced sync; if the last sync is
            // recent enough, syncGIS returns without syncing.
            syncGIS(null, false, false);

        }

    }

    @Override
    public void onClick(View v) {
        if(v == fabOk)
        {
            setStatus(TrackingActivityControlData.STATUS_USEROK);
        }
        else if(v == fabNotOk)
        {
            setStatus(TrackingActivityControlData.STATUS_USERNOK);
        }
        else if(v == textDate || v == imageCalendar || v == textStatus)
        {
            Interface.OpenDatepicker(getContext(), date, new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar newDate) {
                    // Accepts only days from minDate to today inclusive; any other pick leaves
                    // date unchanged and shows a toast.
                    if(DF.CompareCalendarDate(minDate, newDate) <= 0 && DF.CompareCalendarDate(newDate, DF.Now())  <= 0)
                    {
                        date = newDate;
                        refreshDate();
                        loadList();
                    }
                    else
                    {
                        Toast.makeText(getContext(), R.string.cannot_choose_this_date, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else if(v == imagePrev)
        {
            // Same one-day step as the swipe handlers, followed by the same refresh and reload.
            date.add(Calendar.DAY_OF_MONTH, -1);
            refreshDate();
            loadList();
        }
        else if(v == imageNext)
        {
            date.add(Calendar.DAY_OF_MONTH, 1);
            refreshDate();
            loadList();
        }
        else if(v == buttonComment)
        {
            // Opens TextActivity with tracking text templates, pre-filled with the existing day
            // comment when a record exists; the result arrives as Codes.TEXT_ACTIVITY.
            Intent intentCommit = new Intent(this,  TextActivity.class);
            intentCommit.putExtra("type", TextTemplateData.TYPE_TRACKING);
            if(this.trackingActivityControlData != null)
                intentCommit.putExtra("text", this.trackingActivityControlData.getText());
            this.startActivityForResult(intentCommit, Codes.TEXT_ACTIVITY);
        }
    }


    private void trackingActivityRecordedClicked(TrackingActivityRecordedData trackingActivityRecordedData)
    {
        // Kept so the TAR_ADD_COMMENT result knows which record the comment belongs to.
        trackingActivityRecordedDataForComment = trackingActivityRecordedData;
        // The editor is pre-filled with the record's current comment; the edited text is expected
        // back in onActivityResult under TAR_ADD_COMMENT.
        Intent intent = new Intent(this.getContext(), TextActivity.class);
        intent.putExtra("title", this.getContext().getResources().getString(R.string.comment));
        intent.putExtra("hint", this.getContext().getResources().getString(R.string.enter_comment));
        intent.putExtra("text", trackingActivityRecordedData.getComment());
        ((Activity) this.getContext()).startActivityForResult(intent, TrackingActivity.TAR_ADD_COMMENT);
    }

    /**
     * Runs a TRACKING_MAIN sync unless the last one was recent. The elapsed value is the
     * DF.GetHours result between the stored time and now, multiplied by 3600; below 20 the sync is
     * not due, and below 3 loading is also switched off. For example, a value of 10 makes the sync
     * not due, but a call with showLoading true still syncs. forceSync is only passed on.
     */
    private void syncGIS(final Syncer.OnCallback cb, boolean forceSync, boolean showLoading)
    {

        long lastTASync = Functions.getSharedLong(this.getContext(), LAST_TA_SYNC);
        boolean syncDue = true;
        // With no stored time, a value of 0 or less, the sync is always due.
        if(lastTASync > 0)
        {
            Double hours = DF.GetHours(DF.FromLong(lastTASync), DF.Now()) * 60.0 *  60.0;

            if (hours < 20)
                syncDue = false;
            if(hours < 3)
                showLoading = false;
        }
        // Returns without syncing only when both flags are false, calling cb with null if one was
        // given.
        if(showLoading == false && syncDue == false)
        {
            if(cb != null)
            {
                HyperLog.i(TrackingControlActivity.TAG, new LH.Builder(this, "syncGIS").build("declined"));
                cb.onCallback(null);
            }
            return;
        }


        HyperLog.i(TrackingControlActivity.TAG, new LH.Builder(this, "syncGIS").build("do mulitsync"));
        MultiSyncer.SyncFromSource(this.getContext(), MultiSyncer.SyncSource.TRACKING_MAIN, forceSync, null, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
                // The last-sync time is stored in the first callback, then cb is called with null
                // instead of the sync result.
                Functions.setSharedLong(TrackingControlActivity.this.getContext(), LAST_TA_SYNC, DF.ToLong(DF.Now()));
                if(cb != null)
                    cb.onCallback(null);
            }
        }, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
                // The second callback deletes every stored location entry when the sync result
                // reports no error.
                if(r.isError() == false)
                {
                    List<GeoLocationEntriesData> geoLocationEntriesData = GeoLocationEntriesData.getList(GeoLocationEntriesData.class, TrackingControlActivity.this.getContext());
                    for(GeoLocationEntriesData data : geoLocationEntriesData)
                    {
                        data.delete(TrackingControlActivity.this.getContext());
                    }
                }
            }
        });
    }
}
