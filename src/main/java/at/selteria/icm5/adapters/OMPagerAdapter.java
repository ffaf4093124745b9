/*
 * Creates the three page fragments once, in the constructor, each for the same date and with the
 * same result handler, and returns them by index. Titles come from a parallel array of string
 * resources, and SendAction forwards an action to the fragment at a given page position.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.fragments.OMMachinePlanFragment;
import at.selteria.icm5.fragments.OMServiceListFragment;
import at.selteria.icm5.fragments.OMServicePlanFragment;

import java.util.Calendar;

/**
 * Seiten des Onlinemanagers für ein Datum: Serviceliste, Serviceplan und Maschinenplan. Alle
 * Seiten melden Datumswechsel und Änderungen über dasselbe IFragmentResult an die Activity.
 */
public class OMPagerAdapter extends F5FragmentStatePagerAdapter {
    /**
     * These are action codes shared between the pages and the host; what each one triggers is
     * decided by the code that receives it.
     */
    public static final int ACTION_DATE_CHANGED = 1;
    public static final int ACTION_MODIFICATIONS = 2;

    /**
     * titles[i] names fragments[i], so both arrays must keep the same order and length. getCount
     * uses fragments.length.
     */
    private final int[] titles = {R.string.om_page_servicelist, R.string.om_page_serviceplan, R.string.om_page_machineplan};
    private final F5Fragment[] fragments;
    private final Context context;

    public OMPagerAdapter(FragmentManager fm, Context context, Calendar date, F5Fragment.IFragmentResult result) {
        super(fm);
        this.context = context;
        fragments = new F5Fragment[]{OMServiceListFragment.newInstance(date), OMServicePlanFragment.newInstance(date), OMMachinePlanFragment.newInstance(date)};
        for (F5Fragment f : fragments) {
            f.handleResult = result;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(titles[position]);
    }

    @Override
    public void SendAction(Integer position, Integer action, Object... values) {
        // position must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        fragments[position].SendAction(action, values);
    }
}
