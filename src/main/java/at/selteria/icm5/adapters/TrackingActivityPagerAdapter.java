/*
 * Splits a list of tracking activities into pages of six, with one TrackingDataFragment per page.
 * Five fragments are made up front, and getItem adds more when the pager asks for a later
 * position. The activity id is kept here and passed on to every fragment, both existing ones and
 * ones created later. Replacing the data list calls notifyDataSetChanged so that getCount, which
 * is worked out from the list size, is read again.
 */
package at.selteria.icm5.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.fragments.TrackingDataFragment;

import java.util.List;
import java.util.Vector;

/**
 * Adapter für den ViewPager
 * Damit werden die verschiednen TrackingFragments erzeugt
 */
public class TrackingActivityPagerAdapter extends F5FragmentStatePagerAdapter {
    /**
     * Public and not final, so changing it changes both getCount and getPageFromActivityId.
     */
    public static int ITEMS_PER_PAGE = 6;
    private List<TrackingDataFragment> fragments = new Vector<>();
    private List<TrackingActivityData> trackingActivityData;
    private Long activityId = -1L;


    public void setTrackingActivityData(List<TrackingActivityData> trackingActivityData) {
        this.trackingActivityData = trackingActivityData;
        // Makes the pager read getCount again for the new list size.
        notifyDataSetChanged();
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
        // Fragments created later in getItem take the stored activityId instead.
        for (TrackingDataFragment fragment : fragments) {
            fragment.setActivityId(activityId);
        }
    }

    public void refreshLastActivity() {
        for (TrackingDataFragment fragment : fragments) {
            fragment.refreshLastActivity();
        }
    }

    public int getPageFromActivityId(long id) {
        for (int i=0; i < trackingActivityData.size(); i++) {
            if (trackingActivityData.get(i).getId() == id) {
                // Integer division turns a list index into a page, e.g. index 7 with six per page
                // gives page 1.
                return i / ITEMS_PER_PAGE;
            }
        }
        // Returned when no activity in the list has this id.
        return -1;
    }

    public TrackingActivityPagerAdapter(FragmentManager fm, long activityId, List<TrackingActivityData> trackingActivityData) {
        super(fm);
        this.activityId = activityId;
        this.trackingActivityData = trackingActivityData;
        // Five fragments, for positions 0 to 4, are made whatever the list size.
        for (int i = 0; i < 5; i++) {
            this.fragments.add(TrackingDataFragment.newInstance(i, activityId));
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Adds the missing fragments in order, each getting its own index, e.g. asking for
        // position 7 with five fragments adds those for 5, 6 and 7.
        while (fragments.size() <= position) {
            fragments.add(TrackingDataFragment.newInstance(fragments.size(), activityId));
        }
        return fragments.get(position);
    }

    /**
     * Anzahl der Seiten
     */
    @Override
    public int getCount() {
        // Rounds up so a partly filled last page counts, e.g. 13 activities give ceil(13 / 6) = 3
        // pages, and an empty list gives 0.
        return (int) Math.ceil((double) trackingActivityData.size() / (double) ITEMS_PER_PAGE);
    }

    @Override
    public void SendAction(Integer pageNumber, Integer action, Object... parameters) {

    }
}
