/*
 * Shows one list of tracking events, newest first, mixing recorded activities, geo location
 * entries and photo metadata, each fetched with the current time from DF.Now(). onCreate attaches
 * the adapter to the shared trackingActionList, fills the list from the three sources plus any
 * unfinished activity from an earlier day, and sorts it by the timestamp that getObjTimestamp
 * picks for each kind. It then notifies the adapter, and all of this happens once in onCreate.
 */
package at.selteria.icm5.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.TrackingActivityPagerAdapter;
import at.selteria.icm5.adapters.TrackingListAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.GeoLocationTimestamp;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.UserFotosMetaData;
import at.selteria.icm5.functions.DF;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class TrackingActivitiesListActivity extends F5DrawerActivity {

    private ViewPager viewPager;
    private TrackingActivityPagerAdapter pagerAdapter = null;

    private ListView listViewActivites;
    private TrackingListAdapter trackingListAdapter;

    private List<TrackingActivityData> activityDataList = new Vector<TrackingActivityData>();
    /**
     * Holds objects of different classes, and each must be a kind that getObjTimestamp recognises,
     * because the sort reads a timestamp from every entry.
     */
    private List<Object> trackingActionList = new Vector<Object>();
    private TrackingActivityRecordedData lastActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_activities_list);
        loadToolBar();


        listViewActivites = (ListView) findViewById(R.id.listViewActivities);

        trackingListAdapter = new TrackingListAdapter(getContext(), trackingActionList);
        listViewActivites.setAdapter(trackingListAdapter);

        trackingActionList.clear();

        List<TrackingActivityRecordedData> trackingActivityRecordedDataList = TrackingActivityRecordedData.getList(getContext(), DF.Now());
        List<GeoLocationEntriesData> geoLocationEntriesDataList = GeoLocationEntriesData.getList(getContext(), DF.Now());
        List<UserFotosMetaData> userFotosMetaDataList = UserFotosMetaData.getList(getContext(), DF.Now());

        lastActivity = TrackingActivityRecordedData.getLast(getContext());
        // An activity that was started on an earlier day and never stopped is added as well; a
        // stopped one, or one from today, is skipped by this step.
        if (lastActivity != null) {
            if (!lastActivity.isStopped()) {
                if (!lastActivity.isToday()) { // nicht beendete Aktivitaet von einem frueheren Tag
                    trackingActionList.add(lastActivity);
                }
            }
        }

        for (TrackingActivityRecordedData entry : trackingActivityRecordedDataList) {
            trackingActionList.add(entry);
        }


        for (GeoLocationEntriesData entry : geoLocationEntriesDataList) {
            trackingActionList.add(entry);
        }

        for (UserFotosMetaData entry : userFotosMetaDataList) {
            trackingActionList.add(entry);
        }

        // Stable sort in descending time: for timestamps of 1000 and 2000 ms, compare returns 1,
        // so the 2000 entry comes first. Equal timestamps return 0 and keep the order they were
        // added in: last activity, then records, then geo entries, then photos.
        Collections.sort(trackingActionList, new Comparator<Object>() {
            @Override
            public int compare(Object data1, Object data2) {
                Calendar timestamp1 = getObjTimestamp(data1);
                Calendar timestamp2 = getObjTimestamp(data2);
                //descending order
                return timestamp1.getTimeInMillis() < timestamp2.getTimeInMillis() ? 1 : (timestamp1.getTimeInMillis() > timestamp2.getTimeInMillis() ? -1 : 0);
            }
        });

        // Signals the adapter once the list it was given is filled and sorted.
        trackingListAdapter.notifyDataSetChanged();

    }

    /**
     * Picks the Calendar each kind sorts by: recorded activities and GeoLocationTimestamp objects
     * use getTimestamp, geo entries use getEntry, and photos use the shooting date. The checks run
     * in order, so the first match wins.
     */
    private Calendar getObjTimestamp(Object obj) {
        if (obj instanceof TrackingActivityRecordedData) {
            return ((TrackingActivityRecordedData) obj).getTimestamp();
        }
        if (obj instanceof GeoLocationTimestamp) {
            return ((GeoLocationTimestamp) obj).getTimestamp();
        }
        if (obj instanceof GeoLocationEntriesData) {
            return ((GeoLocationEntriesData) obj).getEntry();
        }
        if (obj instanceof UserFotosMetaData) {
            return ((UserFotosMetaData) obj).getDateShooted();
        }
        return null;
    }
}
