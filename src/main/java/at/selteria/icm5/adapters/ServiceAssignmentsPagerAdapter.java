/*
 * Serves a single page, the current positions for one date, wired to the host's result handler.
 * The action codes declared here are also used by ServiceAssignmentPagerAdapter.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.fragments.ServiceAssignmentsActualFragment;

import java.util.Calendar;

/**
 * Seiten der Serviceaufträge: die aktuellen Positionen des Benutzers für ein Datum. Aktionen an
 * eine Seite, die es nicht gibt (z.B. Anfragen), werden verworfen.
 */
public class ServiceAssignmentsPagerAdapter extends F5FragmentStatePagerAdapter {
    /**
     * Codes 1 to 4 are passed to SendAction; what each one does is decided by the receiving
     * fragment.
     */
    public static final int ACTION_DATE_CHANGED = 1;
    public static final int ACTION_MODIFICATIONS = 2;
    public static final int ACTION_OPENPOSITION = 3;
    public static final int ACTION_RELOAD_FRAGMENTS = 4;

    private final F5Fragment[] fragments;
    private final Context context;

    public ServiceAssignmentsPagerAdapter(FragmentManager fm, Context context, Calendar date, F5Fragment.IFragmentResult result) {
        super(fm);
        this.context = context;
        // The array holds one fragment, so getCount returns 1 and only position 0 has a page.
        fragments = new F5Fragment[]{ServiceAssignmentsActualFragment.newInstance(date)};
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
        // The position is ignored, so every page gets the same title.
        return context.getResources().getString(R.string.sa_page_actual);
    }

    @Override
    public void SendAction(Integer position, Integer action, Object... values) {
        // A position past the end is silently dropped, while a negative position still throws
        // ArrayIndexOutOfBoundsException.
        if (position < fragments.length) {
            fragments[position].SendAction(action, values);
        }
    }
}
