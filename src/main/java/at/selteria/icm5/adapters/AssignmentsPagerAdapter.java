/*
 * Pages over assignment lists, one AssignmentsFragment per given type, created up front in the
 * constructor. It registers itself as each fragment's sync listener and passes on the caller's
 * result handler. When a page reports a finished sync, it may switch the pager away from an empty
 * page. SendAction and SendActionToAll send actions to pages whose view exists.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.data.AssignmentData.AssignmentType;
import at.selteria.icm5.fragments.AssignmentsFragment;
import at.selteria.icm5.interfaces.IOnSyncCompletedListener;

/**
 * Pager über AssignmentsFragment-Seiten, eine Seite je AssignmentType. Die Ergebnisse der Seiten
 * gehen an result.
 */
public class AssignmentsPagerAdapter extends F5FragmentStatePagerAdapter implements IOnSyncCompletedListener {
	private Context context;
	private ViewPager pager;
	private AssignmentType[] types;
	/**
	 * Fixed for the adapter's lifetime. getItem returns these same instances, so actions and sync
	 * checks reach the fragments the pager shows.
	 */
	private AssignmentsFragment[] fragments;

	public AssignmentsPagerAdapter(FragmentManager fm, Context context, ViewPager pager, F5Fragment.IFragmentResult result,
			boolean fromBookings, boolean onlyOnlineManager, boolean fromServiceAssignments, boolean allAssignedtoMe, AssignmentType... types) {
		super(fm);
		this.context = context;
		this.pager = pager;
		this.types = types;
		fragments = new AssignmentsFragment[types.length];
		for (int i = 0; i < types.length; i++) {
			// Passing this makes each page call onSyncCompleted when its list has loaded.
			fragments[i] = AssignmentsFragment.newInstance(types[i], fromBookings, onlyOnlineManager, fromServiceAssignments, allAssignedtoMe, this);
			fragments[i].setHasOptionsMenu(true);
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
		// Any type other than the three listed is titled as opened assignments.
		if (types[position] == AssignmentType.LONGASSIGNMENT) return context.getString(R.string.assignments_page_long);
		else if (types[position] == AssignmentType.DONE) return context.getString(R.string.assignments_page_done);
		else if (types[position] == AssignmentType.REQUEST) return context.getString(R.string.assignments_page_requests);
		else return context.getString(R.string.assignments_page_opened);
	}

	/**
	 * Eine Seite hat ihre Liste geladen: ist die angezeigte Seite leer, springt der Pager auf die
	 * erste geladene Seite mit Aufträgen. Gemeldet wird auch aus onCreateView einer Seite, daher
	 * erst nach dem laufenden Seitenaufbau.
	 */
	@Override
	public void onSyncCompleted() {
		// Without a pager no page switch is possible, so the report is ignored.
		if (pager == null) return;
		pager.post(new Runnable() {
			@Override
			public void run() {
				AssignmentsFragment current = fragments[pager.getCurrentItem()];
				// The pager switches only when the visible page has finished syncing and is empty.
				if (!current.isSynced() || !current.isEmpty()) return;
				// The scan starts at page 0 and takes the first synced page with entries. If none
				// qualifies, the current page stays.
				for (int i = 0; i < fragments.length; i++) {
					if (fragments[i].isSynced() && !fragments[i].isEmpty()) {
						pager.setCurrentItem(i);
						return;
					}
				}
			}
		});
	}

	/**
	 * Nur an Seiten, deren Ansicht schon besteht.
	 */
	@Override
	public void SendAction(Integer position, Integer action, Object... values) {
		if (fragments[position].isAdded() && fragments[position].getView() != null)
			fragments[position].SendAction(action, values);
	}

	public void SendActionToAll(Integer action) {
		// Each page gets the action without extra values, and pages without a view skip it.
		for (int i = 0; i < fragments.length; i++) SendAction(i, action);
	}
}
