package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.BookingsPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.fragments.BookingsFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

/**
 * Modul "bookings": Buchungen nach Tag, Woche und Monat; neue Buchung über das Menü. Gespeicherte
 * Buchungen werden gleich an den Server gesendet.
 */
public class Bookings extends F5DrawerActivity {

    private static final int MENU_NEW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("bookings");
        Functions.setSharedString(this, "LastModule", "bookings");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_om);
        loadDrawerToggle("bookings");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new BookingsPagerAdapter(getSupportFragmentManager(), this));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // NFC-Tag eines Auftrags (von NFCRedirect): Buchung auf diesen Auftrag öffnen
        Object tagId = Parameter.GetParameter(getIntent());
        if (tagId instanceof String) {
            TagsData tag = TagsData.GetFromTagId(this, (String) tagId);
            AssignmentData assignment = tag != null ? AssignmentData.Get(this, Long.valueOf(tag.getRefId())) : null;
            if (assignment != null) {
                BookingData booking = BookingData.generateBooking(this, DF.Now(), assignment.getId(), assignment.getTitle(), assignment.getNr(), assignment.getColor(), true);
                booking.setTagId((String) tagId);
                Interface.StartIntent("booking", this, Parameter.SetParameter(booking));
            }
        }

        sync();
    }

    private void sync() {
        showLoading();
        MultiSyncer.SyncTimemanagement(this, true, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                hideLoading();
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof BookingsFragment) ((BookingsFragment) fragment).load();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW, 0, R.string.booking_new).setIcon(R.drawable.clock).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW) {
            Interface.StartIntent("booking", this, Parameter.SetParameter(BookingsFragment.newBooking(this, DF.Now())));
            return true;
        } else if (item.getItemId() == R.id.menu_sync) {
            sync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Codes.TM_BOOKED) {
            sync();
        } else if (resultCode == Codes.CLOSE_ALL.intValue()) {
            finish();
            closeAllActivities(true);
        }
    }
}
