/*
 * Looks up the vehicle named by a scanned tag. The button stores a vehicle-employee link for the
 * signed-in user and starts a sync right away. Without a usable tag, vehicle stays null and the
 * button is hidden, so onClick only ever runs with a vehicle set.
 */
package at.selteria.icm5.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.data.VehicleEmployeeData;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

/**
 * Modul "vehicletakeover": das Fahrzeug des gescannten Tags (ICM_FAHRZEUGE) übernimmt der
 * angemeldete Benutzer; die Zuordnung wird gleich gesendet. Ohne Tag nur der Hinweis zum Scannen.
 */
public class NFCVehicle extends F5DrawerActivity implements View.OnClickListener {

    private VehicleData vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("vehicletakeover");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcvehicle);
        loadDrawerToggle("vehicletakeover");

        Object tag = Parameter.GetParameter(getIntent());
        if (tag instanceof TagsData) {
            // The tag's refId holds the vehicle id as text.
            long vehicleId = Long.valueOf(((TagsData) tag).getRefId());
            vehicle = VehicleData.Get(this, vehicleId);
            // A lookup that returns a record with a different id counts as not found, which leaves
            // vehicle null.
            if (vehicle.getId() != vehicleId) vehicle = null;
        }

        TextView textVehicle = (TextView) findViewById(R.id.text_vehicle);
        View buttonTakeover = findViewById(R.id.buttonTakeover);
        textVehicle.setText(vehicle != null ? vehicle.getTitleWLP() : getString(R.string.vehicle_scan_tag));
        buttonTakeover.setVisibility(vehicle != null ? View.VISIBLE : View.GONE);
        buttonTakeover.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        VehicleEmployeeData vehicleEmployee = BaseData.newForDb(VehicleEmployeeData.class);
        vehicleEmployee.setValue(VehicleEmployeeData.VEHICLE_ID, vehicle.getId());
        vehicleEmployee.setValue(VehicleEmployeeData.EMPLOYEE_ID, Globals.getUserId(this));
        // The link is marked local and saved first; SyncForNFC below then runs to send it.
        vehicleEmployee.setLocal(true);
        vehicleEmployee.save(this);

        // Disabled so that a second tap cannot store a second link while the sync runs. The
        // activity finishes afterwards, so the button is never enabled again.
        v.setEnabled(false);
        MultiSyncer.SyncForNFC(this, false, new Syncer.OnCallback() {
            // Runs whatever the sync result is. The link is already saved locally, so the toast
            // names the vehicle and the activity closes.
            @Override
            public void onCallback(F5Return result) {
                Toast.makeText(getContext(), getString(R.string.vehicle_taken_over, vehicle.getTitleWLP()), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
