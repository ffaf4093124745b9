/*
 * Adds a SendAction hook to FragmentPagerAdapter, so callers can route an action and its values to
 * the page at a given position.
 */
package at.selteria.icm5.base;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class F5FragmentStatePagerAdapter extends FragmentPagerAdapter {

    public F5FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract void SendAction(Integer position, Integer action, Object... values);
}
