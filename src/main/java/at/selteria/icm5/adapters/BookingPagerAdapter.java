/*
 * Builds the pages of a booking pager for one date. The constructor reads two profile settings
 * that decide whether a party page and a location page follow the booking page, which is always
 * present, and then init creates each fragment with the same date and result handler. Page lookup,
 * count and titles all come from the fragments list, so its order (booking, party, location) fixes
 * the page positions. setPause relabels the booking page and passes the state on to the booking
 * fragment, and SendAction routes an action to the fragment at a given index.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.fragments.BookingFragment;
import at.selteria.icm5.fragments.BookingLocationFragment;
import at.selteria.icm5.fragments.BookingPartyFragment;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;

import java.util.ArrayList;
import java.util.List;

public class BookingPagerAdapter extends F5FragmentStatePagerAdapter
{
	int					itemcount	= 1;
	BookingFragment		bookingFragment;
	BookingPartyFragment bookingPartyFragment;
	/**
	 * These start from the app defaults, and the constructor overwrites both from profile settings
	 * before init reads them.
	 */
	boolean				party		= Defaults.BOOKING_PARTY;
	boolean				location	= Defaults.BOOKING_LOCATION;
	List<Fragment>		fragments;
	public boolean		isPause		= false;
	private Context		context;
	private F5Fragment.IFragmentResult	result;

	public BookingPagerAdapter(FragmentManager fm, Context context, String date, F5Fragment.IFragmentResult result) {
		super(fm);
		this.context = context;
		this.result = result;

		// information about the party
		ProfileKeyData profileKeyData = ProfileKeyData.Get(context, Globals.getProfileId(), "MOBP_BOOKING_PARTY");
		// The current default is passed in the same "-1"/"0" form that the key stores, and the
		// party page is enabled only when the resulting value equals "-1".
		party = profileKeyData.getValue(party ? "-1" : "0").equals("-1");
		
		// information about the location
		location = ProfileKeyData.IsKeySet(context, "BOOKING_LOCATION");
		
		// init has to run after party and location are set, because it reads them to decide which
		// fragments to create.
		init(date);
	}

	private void init(String date) {
		bookingFragment = BookingFragment.newInstance(date);
		bookingFragment.handleResult = result;
		fragments = new ArrayList<>();
		fragments.add(bookingFragment); // always add item 0
		if (party) {
			bookingPartyFragment = BookingPartyFragment.newInstance(date);
			bookingPartyFragment.handleResult = result;
			fragments.add(bookingPartyFragment);
		}
		if (location) {
			BookingLocationFragment bookingLocationFragment = BookingLocationFragment.newInstance(date);
			bookingLocationFragment.handleResult = result;
			fragments.add(bookingLocationFragment);
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are chosen by fragment type, not position, so they stay right whichever optional
		// pages are present.
		Fragment obj = fragments.get(position);
		if (obj instanceof BookingFragment) {
			if (isPause)
				return context.getResources().getString(R.string.nfc_pause);
			else
				return context.getResources().getString(R.string.booking);
		} else if (obj instanceof BookingPartyFragment) {
			return context.getResources().getString(R.string.booking_party);
		}
		// Any fragment that is neither a booking nor a party fragment gets the location title.
		return context.getResources().getString(R.string.booking_location);
	}

	public void setPause(boolean value) {
		isPause = value;
		// Notifying the pager lets anything bound to it re-read the page titles, so the booking
		// tab switches between the pause and booking labels.
		notifyDataSetChanged();
		bookingFragment.setPause(value);
	}

	public void openAttachmentDialog() {
		bookingFragment.openAttachmentsDialog();
	}
	
	/**
	 * The index must be within the fragments list, and the fragment there must be an F5Fragment,
	 * or the lookup or cast throws.
	 */
	@Override
	public void SendAction(Integer fragmentIndex, Integer action, Object... argsObjects) {
		((F5Fragment)fragments.get(fragmentIndex)).SendAction(action, argsObjects);
	}
}
