/*
 * Pages through five statistics views, one per entry in the titles array, such as marital status
 * and age. All fragments are built in the constructor, in title order, and share the same data
 * type and result callback. getItem and getCurrentFragment both return these same instances, so
 * actions sent through SendAction reach the fragment the pager shows.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.MayorInfo_Statistics;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.fragments.MayorInfo_StatisticsFragment;

public class StatisticsPagerAdapter extends F5FragmentStatePagerAdapter {
    /**
     * String resource ids; the index in this array is the page position, used for both the
     * fragment's title and the page title.
     */
    int[] titles = {
            R.string.mayorinfo_statistics_martialstatus,
            R.string.mayorinfo_statistics_householdstatus,
            R.string.mayorinfo_statistics_age,
            R.string.mayorinfo_statistics_nationality,
            R.string.mayorinfo_statistics_religion
    };
    /**
     * Fixed at five from the array, so getCount never changes after construction.
     */
    int items = titles.length;
    private Context context;

    F5Fragment[] fragments;
    private F5Fragment.IFragmentResult reportResult;

    public StatisticsPagerAdapter(FragmentManager fm, Context context, MayorInfo_Statistics.DataType dataType, F5Fragment.IFragmentResult reportResult) {
        super(fm);
        this.context = context;
        this.reportResult = reportResult;

        fragments = new F5Fragment[items];
        for (int i = 0; i < items; i++) {
            fragments[i] = MayorInfo_StatisticsFragment.newInstance(titles[i], dataType);
            fragments[i].setHasOptionsMenu(false);
            // Every page reports its results to the same callback given to the constructor.
            fragments[i].handleResult = reportResult;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    public F5Fragment getCurrentFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return items;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(titles[position]);
    }


    @Override
    public void SendAction(Integer pageNumber, Integer action, Object... parameters) {
        // pageNumber must be between 0 and 4, otherwise the array access throws.
        fragments[pageNumber].SendAction(action, parameters);
    }
}
