/*
 * Supplies booking list pages to a pager, either one page for each of the three page modes or a
 * single page for one given mode. Each page is a BookingsFragment built with the booking date and
 * this adapter as its sync listener. Titles are picked by position only, so a single page always
 * gets the first page title whatever its mode. Sync callbacks and actions are accepted but do
 * nothing here.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.fragments.BookingsFragment;
import at.selteria.icm5.interfaces.IOnSyncCompletedListener;

public class BookingsPagerAdapter extends F5FragmentStatePagerAdapter implements IOnSyncCompletedListener {
	int				itemcount	= 3;
	BookingsFragment fragments[];
	private Context	context;

	public BookingsPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		// The shorter constructors pass -1, which means all pages, and an empty booking date.
		BookingsPagerAdapter.this.init(-1, "");
	}

	public BookingsPagerAdapter(FragmentManager fm, Context context, int pageMode) {
		super(fm);
		this.context = context;
		BookingsPagerAdapter.this.init(pageMode, "");
	}

	public BookingsPagerAdapter(FragmentManager fm, Context context, int pageMode, String bookingDate) {
		super(fm);
		this.context = context;
		BookingsPagerAdapter.this.init(pageMode, bookingDate);
	}

	private void init(int pageMode, String bookingDate) {
		// -1 selects all pages, and any other value indexes PageMode.values(), so it must lie
		// within that enum's range.
		if (pageMode == -1) {
			// multiple pages
			fragments = new BookingsFragment[itemcount];
			// Fills indexes 0 to 2, matching itemcount 3, with page i using the i-th PageMode.
			for (int i = 0; i <= 2; i++) {
				fragments[i] = BookingsFragment.newInstance(BookingsFragment.PageMode.values()[i], bookingDate, this);
				// This lets each page add its own entries to the options menu.
				fragments[i].setHasOptionsMenu(true);
			}
		} else {
			// single page
			itemcount = 1;
			fragments = new BookingsFragment[1];
			fragments[0] = BookingsFragment.newInstance(BookingsFragment.PageMode.values()[pageMode], bookingDate, this);
			fragments[0].setHasOptionsMenu(true);
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return itemcount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0)
			return context.getResources().getString(R.string.bookings_page_0);
		else if (position == 1)
			return context.getResources().getString(R.string.bookings_page_1);
		else
			return context.getResources().getString(R.string.bookings_page_2);
	}

	@Override
	public void onSyncCompleted() {}

	@Override
	public void SendAction(Integer index, Integer action, Object... obj) {
		
	}
}
