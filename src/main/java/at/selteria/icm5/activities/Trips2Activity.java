/*
 * Lists the trips of one day for one vehicle and opens a trip editor for a tapped or new trip.
 * State lives in two fields: vehicle, which comes from the logged-in employee or from a catalog
 * choice, and dateSelect. refresh() rebuilds the list from both of them. sync() runs a background
 * sync and then calls refresh() again. The path runs from a list tap or the add button, through
 * Trip2Activity, and back through onActivityResult, which refreshes the list and syncs once more.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.Trip2ListAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.ChooseHelper;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.Trip2Data;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;

/**
 * Modul "trip2": Fahrten eines Tages für ein Fahrzeug. Neue Fahrten (Dienst, privat oder
 * nachgetragen) und gewählte Fahrten werden in Trip2Activity bearbeitet.
 */
public class Trips2Activity extends F5DrawerActivity implements View.OnClickListener {

    /**
     * Besides naming the module, this value is stored under the shared key "LastModule".
     */
    private static final String MODULE_NAME = "trip2";
    /**
     * Marks results coming back from Trip2Activity so onActivityResult can tell them apart.
     */
    private static final int REQUEST_TRIP = 1780;

    private View tripsLayout;
    private TextView textVehicle;
    private TextView textDate;
    private RecyclerView recyclerTrips;
    private FloatingActionButton fab;

    private VehicleData vehicle = null;
    /**
     * The list starts on today and changes only through the date picker.
     */
    private Calendar dateSelect = DF.Now();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setModule(MODULE_NAME);
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips2);
        loadDrawerToggle(MODULE_NAME);

        tripsLayout = findViewById(R.id.trips_layout);
        textVehicle = (TextView) findViewById(R.id.text_vehicle);
        textDate = (TextView) findViewById(R.id.text_date);
        recyclerTrips = (RecyclerView) findViewById(R.id.recycler_trips);
        recyclerTrips.setLayoutManager(new LinearLayoutManager(this));
        fab = (FloatingActionButton) findViewById(R.id.fab);

        Interface.setOnClickListener(this, textVehicle, textDate, fab);

        // The order matters: local data is shown at once, and the sync then refreshes the list
        // again when it finishes.
        loadVehicle();
        refresh();
        sync();
    }

    // Fahrzeug des angemeldeten Mitarbeiters
    private void loadVehicle() {
        EmployeeData employee = EmployeeData.Get(this, Globals.getUserId(this));
        // Only a vehicle with a positive id counts. If there is none, vehicle stays null, the
        // header shows the vehicles label, and the list loads for vehicle id 0.
        if (employee != null && employee.getVehicle() != null && employee.getVehicle().getId() > 0) {
            vehicle = employee.getVehicle();
        }
    }

    private void sync() {
        final AnimationDrawable animation = Interface.startAnimation(this, tripsLayout);
        MultiSyncer.SyncFromSource(this, MultiSyncer.SyncSource.TRIP2_MAIN, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                Interface.stopAnimation(getContext(), animation, tripsLayout);
                // The employee's vehicle is reloaded only while none is set, so a vehicle picked
                // from the catalog is not overwritten after a sync.
                if (vehicle == null) loadVehicle();
                refresh();
            }
        });
    }

    private void refresh() {
        textVehicle.setText(vehicle != null ? vehicle.getTitleWLP() : getString(R.string.cat_vehicles));
        textDate.setText(DF.CalendarToString(dateSelect, "dd.MM.yyyy"));

        long vehicleId = vehicle != null ? vehicle.getId() : 0;
        // A new adapter is built on every refresh, from the trips of dateSelect and the current
        // vehicle id.
        recyclerTrips.setAdapter(new Trip2ListAdapter(this, Trip2Data.getList(this, dateSelect, vehicleId), new Trip2ListAdapter.IOnItemClickListener() {
            @Override
            public void onItemClick(Trip2Data item) {
                openTrip(item, false);
            }
        }));
    }

    private void openTrip(Trip2Data trip, boolean fromNew) {
        Intent intent = new Intent(this, Trip2Activity.class);
        Parameter.SetParameter(intent, trip);
        // Tells Trip2Activity whether the trip was just created by newTrip (true) or picked from
        // the list (false).
        intent.putExtra("fromNew", fromNew);
        startActivityForResult(intent, REQUEST_TRIP);
    }

    private void openVehicles() {
        // A vehicle chosen in the catalog is handled in onActivityResult under CATALOG_CHOOSEN.
        Interface.StartIntent("catalog", this, Parameter.SetParameter("vehicles"));
    }

    private void newTrip() {
        // A trip needs a vehicle, so without one the catalog opens instead.
        if (vehicle == null) {
            openVehicles();
            return;
        }

        // Eine laufende Fahrt wird geöffnet statt eine zweite zu beginnen
        Trip2Data opened = Trip2Data.getOpenedTrip(this);
        if (opened != null) {
            openTrip(opened, false);
            return;
        }

        // The order in which items are added decides the spinner index. params[0] is mapped back
        // through getItem, so "business", "private" or "manual" becomes the trip type.
        final ChooseHelper chooseHelper = new ChooseHelper();
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("business", getString(R.string.start_business_trip)));
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("private", getString(R.string.start_private_trip)));
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("manual", getString(R.string.trip_manual)));
        Interface.OpenSpinner(this, "", chooseHelper.getCharSequence(), new IOnCallback() {
            @Override
            public void onCallback(Object... params) {
                String type = chooseHelper.getItem((int) params[0]).getIdent();
                // The new trip is created for the selected day, not necessarily today, and opens
                // with fromNew = true.
                openTrip(Trip2Data.createNew(getContext(), vehicle, type, dateSelect), true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == textVehicle) {
            openVehicles();
        } else if (v == textDate) {
            Interface.OpenDatepicker(this, dateSelect, new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar value) {
                    // Changing the date only reloads local data and does not sync.
                    dateSelect = value;
                    refresh();
                }
            });
        } else if (v == fab) {
            newTrip();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // CLOSE_ALL is checked first and for any request code, so it wins over the other branches.
        if (resultCode == Codes.CLOSE_ALL.intValue()) {
            finish();
            closeAllActivities(true);
        } else if (resultCode == Codes.CATALOG_CHOOSEN) {
            Object ent = Parameter.GetParameter(intent);
            if (ent instanceof VehicleData) {
                vehicle = (VehicleData) ent;
            }
            refresh();
        } else if (requestCode == REQUEST_TRIP) {
            // geänderte Fahrten gleich senden
            refresh();
            sync();
        }
    }
}
