/*
 * Builds one ServiceAssignmentsActualFragment for each value of its Mode enum, all for the same
 * assignment id and with the same result handler. Pages are returned by index, and SendAction
 * forwards an action to the page at a position.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.fragments.ServiceAssignmentsActualFragment;

/**
 * Seiten eines Serviceauftrags: alle, offene und erledigte Positionen, in der Reihenfolge von
 * ServiceAssignmentsActualFragment.Mode (Seite 2 = erledigt, siehe "gotoDone").
 */
public class ServiceAssignmentPagerAdapter extends F5FragmentStatePagerAdapter {
    /**
     * Reuses the value 4 from ServiceAssignmentsPagerAdapter, so a reload request means the same
     * thing to both adapters.
     */
    public static final int ACTION_RELOAD_FRAGMENTS = ServiceAssignmentsPagerAdapter.ACTION_RELOAD_FRAGMENTS;

    /**
     * There are three titles, indexed by page position, but the page count comes from the Mode
     * enum. getPageTitle therefore needs Mode to keep exactly three values.
     */
    private final int[] titles = {R.string.sa_page_actual, R.string.assignments_page_opened, R.string.assignments_page_done};
    private final F5Fragment[] fragments;
    private final Context context;

    public ServiceAssignmentPagerAdapter(FragmentManager fm, Context context, long assignmentId, F5Fragment.IFragmentResult result) {
        super(fm);
        this.context = context;
        ServiceAssignmentsActualFragment.Mode[] modes = ServiceAssignmentsActualFragment.Mode.values();
        fragments = new F5Fragment[modes.length];
        // Page i holds Mode.values()[i], so the page order follows the order in which the enum's
        // values are declared.
        for (int i = 0; i < modes.length; i++) {
            fragments[i] = ServiceAssignmentsActualFragment.newInstance(assignmentId, modes[i]);
            fragments[i].handleResult = result;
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
        // There is no bounds check here: a position outside the pages throws
        // ArrayIndexOutOfBoundsException.
        fragments[position].SendAction(action, values);
    }
}
