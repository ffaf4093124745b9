package at.selteria.icm5.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.TripData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Vector;

/**
 * Modul "driverslog": die Fahrten (Tabelle trip) eines Fahrzeugs, neueste zuerst. Das Fahrzeug
 * kommt als Parameter (aus Trip) oder ist das des Mitarbeiters; eine gewählte Fahrt wird in Trip
 * bearbeitet (TRIP_ID).
 */
public class DriversLog extends F5DrawerActivity implements View.OnClickListener {

    private static final String MODULE_NAME = "driverslog";

    private View driversLogLayout;
    private TextView textVehicle;
    private ListView listTrips;

    private VehicleData vehicle = null;
    private Vector<TripData> trips = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setModule(MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverslog);
        loadDrawerToggle(MODULE_NAME);

        driversLogLayout = findViewById(R.id.driverslog_layout);
        textVehicle = (TextView) findViewById(R.id.text_vehicle);
        listTrips = (ListView) findViewById(R.id.list_trips);

        textVehicle.setOnClickListener(this);
        listTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), Trip.class);
                intent.putExtra("TRIP_ID", trips.get(position).getId());
                startActivity(intent);
            }
        });

        Object param = Parameter.GetParameter(getIntent());
        if (param instanceof VehicleData) {
            vehicle = (VehicleData) param;
        } else {
            EmployeeData employee = EmployeeData.Get(this, Globals.getUserId(this));
            if (employee != null && employee.getVehicle() != null && employee.getVehicle().getId() > 0) {
                vehicle = employee.getVehicle();
            }
        }

        final AnimationDrawable animation = Interface.startAnimation(this, driversLogLayout);
        MultiSyncer.SyncTrips(this, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                Interface.stopAnimation(getContext(), animation, driversLogLayout);
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        textVehicle.setText(vehicle != null ? vehicle.getTitleWLP() : getString(R.string.cat_vehicles));
        trips = getTrips(vehicle != null ? vehicle.getId() : 0);

        listTrips.setAdapter(new ArrayAdapter<TripData>(this, android.R.layout.simple_list_item_2, android.R.id.text1, trips) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TripData trip = getItem(position);

                String title = DF.CalendarToString(trip.getStartTime(), "dd.MM.yyyy HH:mm");
                if (trip.getStopTime() != null) title += " - " + DF.CalendarToString(trip.getStopTime(), "HH:mm");
                if (trip.getPrivateTrip() != 0) title += " (" + getString(R.string.trip_private_label) + ")";

                String km = trip.getStartKm() + " - " + trip.getStopKm() + " km";
                if (trip.getPurpose() != null && !trip.getPurpose().isEmpty()) km += ", " + trip.getPurpose();
                if (trip.getEmployee() != null) km += ", " + trip.getEmployee().getName();

                ((TextView) view.findViewById(android.R.id.text1)).setText(title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(km);
                return view;
            }
        });
    }

    // Fahrten des Fahrzeugs (0 = alle), ohne gelöschte
    private Vector<TripData> getTrips(long vehicleId) {
        Vector<TripData> ret = new Vector<>();
        String selection = "IFNULL(remove,0) != -1";
        String[] args = null;
        if (vehicleId != 0) {
            selection += " AND " + TripData.TripDb.COLUMN_NAME_VEHICLE_ID + " = ?";
            args = new String[]{String.valueOf(vehicleId)};
        }

        SQLiteDatabase db = DbHelper.getInstance(this).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TripData.TripDb.TABLE_NAME, TripData.TripDb.ALL_COLUMNS, selection, args, null, null,
                    TripData.TripDb.COLUMN_NAME_START_TIME + " DESC");
            while (cursor.moveToNext()) {
                TripData trip = new TripData();
                trip.Load(this, cursor);
                ret.add(trip);
            }
        } catch (Exception e) {
            Log.e("ICM5", "DriversLog/getTrips", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return ret;
    }

    private void openVehicles() {
        Interface.StartIntent("catalog", this, Parameter.SetParameter("vehicles"));
    }

    @Override
    public void onClick(View v) {
        if (v == textVehicle) {
            openVehicles();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Codes.CLOSE_ALL.intValue()) {
            finish();
            closeAllActivities(true);
        } else if (resultCode == Codes.CATALOG_CHOOSEN) {
            Object ent = Parameter.GetParameter(intent);
            if (ent instanceof VehicleData) {
                vehicle = (VehicleData) ent;
            }
            refresh();
        }
    }
}
