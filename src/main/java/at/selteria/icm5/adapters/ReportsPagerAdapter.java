/*
 * Holds the two page fragments built in the constructor, returns them by index and takes their
 * titles from a parallel string array. SendAction forwards an action to one page, and
 * getCurrentFragment returns a page already typed as F5Fragment.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.fragments.ReportFragment;
import at.selteria.icm5.fragments.ReportsFragment;

/**
 * Seiten des Mängelmelders: 0 = neue Meldung (ReportFragment), 1 = Liste der Meldungen
 * (ReportsFragment). Beide melden ihre Ergebnisse an den Host.
 */
public class ReportsPagerAdapter extends F5FragmentStatePagerAdapter {
    private int[] titles = {R.string.reports_page_new, R.string.reports_page_list};
    private F5Fragment[] fragments;
    private Context context;

    public ReportsPagerAdapter(FragmentManager fm, Context context, F5Fragment.IFragmentResult reportResult) {
        super(fm);
        this.context = context;

        // The cast picks the ReportData overload of newInstance for the null argument.
        fragments = new F5Fragment[]{ReportFragment.newInstance((ReportData) null), new ReportsFragment()};
        for (F5Fragment fragment : fragments) {
            fragment.handleResult = reportResult;
        }
        // Only page 0, the new-report page, takes part in the options menu.
        fragments[0].setHasOptionsMenu(true);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * Returns the same object as getItem but typed as F5Fragment, so callers can send actions or
     * set fields without a cast.
     */
    public F5Fragment getCurrentFragment(int position) {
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
    public void SendAction(Integer pageNumber, Integer action, Object... parameters) {
        // pageNumber must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        fragments[pageNumber].SendAction(action, parameters);
    }
}
