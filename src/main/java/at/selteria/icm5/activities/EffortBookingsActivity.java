package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.EffortBookingsListAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.BookingOrAssignment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;
import java.util.Vector;

/**
 * Modul "effortbookings": offene Aufträge (zum schnellen Erfassen) und die Aufwandsbuchungen des
 * gewählten Tages; neue Buchung über das Menü.
 */
public class EffortBookingsActivity extends F5DrawerActivity implements EffortBookingsListAdapter.IOnActionListener {

    private static final int MENU_NEW = 1;

    private Calendar date = DF.Trunc(DF.Now());
    private TextView textDate;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("effortbookings");
        Functions.setSharedString(this, "LastModule", "effortbookings");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effortbookings);
        loadDrawerToggle("effortbookings");

        textDate = (TextView) findViewById(R.id.textDate);
        textDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interface.OpenDatepicker(getContext(), date, new DatePickerFragment.OnCallback() {
                    @Override
                    public void onCallback(Calendar cal) {
                        date = DF.Trunc(cal);
                        load();
                    }
                });
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        load();
        sync();
    }

    private void load() {
        textDate.setText(DF.CalendarToString(date, "EEEE, dd.MM.yyyy"));
        Vector<BookingOrAssignment> list = new Vector<>();
        for (AssignmentData assignment : AssignmentData.Get(this, AssignmentData.AssignmentType.OPENED))
            list.add(new BookingOrAssignment(assignment));
        for (BookingData booking : BookingData.Get(this, date, date, Globals.getUserId(this), false, false, false, true))
            list.add(new BookingOrAssignment(booking));
        recyclerView.setAdapter(new EffortBookingsListAdapter(this, list, this));
    }

    private void sync() {
        MultiSyncer.SyncEffortBookings(this, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                load();
            }
        });
    }

    private void open(BookingData booking) {
        Intent intent = new Intent(this, EffortBookingActivity.class);
        intent.putExtra("parameterId", Parameter.SetParameter(booking));
        startActivityForResult(intent, Codes.BOOKING_EDIT);
    }

    @Override
    public void onBookingItemClick(BookingData booking) {
        open(booking);
    }

    @Override
    public void onAssignmentItemClick(AssignmentData assignment) {
        BookingData booking = new BookingData();
        booking.setAssignmentId(assignment.getId());
        booking.setAssignmentNr(assignment.getNr());
        booking.setAssignmentTitle(assignment.getTitle());
        booking.setCustomerName(assignment.getCustomerName());
        booking.setUserId(Globals.getUserId(this));
        booking.setUsername(Globals.getUsername(this));
        booking.setBeginEnd(this, null, date);
        open(booking);
    }

    @Override
    public void onItemMark(BookingData booking, boolean check) {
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
            open(new BookingData());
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
        if (requestCode == Codes.BOOKING_EDIT && resultCode == Activity.RESULT_OK) {
            load();
            sync();
        }
    }
}
