package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.FacilityManagementAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.FacilityManagementTree;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.Syncer;

import java.util.List;
import java.util.Vector;

/**
 * Modul "controlinspection": prüft die Kontrollen des zuletzt gewählten Objekts. Gezeigt werden die
 * bereits kontrollierten Kontrollpunkte mit ihren Objekten, eingefärbt nach Ergebnis; ein Eintrag
 * öffnet den Kontrollpunkt, das Menü sendet Fotos, Kontrollen und den Bericht.
 */
public class FacilityManagement_ControlInspectionActivity extends F5DrawerActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String MODULE_NAME = "controlinspection";

    private Context context;
    private FacilityData facilityData;
    private TextView textFacility;
    private List<FacilityManagementTree.Item> displayList = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule(MODULE_NAME);
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objectlist);
        loadDrawerToggle(MODULE_NAME);
        context = this;

        textFacility = (TextView) findViewById(R.id.textHint);
        textFacility.setOnClickListener(this);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(this);

        facilityData = FacilityData.GetLastChoosen(context);
        RefreshList();
    }

    private void RefreshList() {
        displayList = new Vector<>();
        if (facilityData != null && facilityData.getId() > 0) {
            textFacility.setText(Html.fromHtml(facilityData.getTitleUntilMasterObjectHtml(context, "<br>")));

            // Only controlled checkpoints, each after the row of its own facility.
            FacilityManagementTree.Item lastFacility = null;
            for (FacilityManagementTree.Item item : FacilityManagementTree.LoadTree(context, facilityData, true, false)) {
                if (item.getType().equals(FacilityManagementTree.ItemType.FACILITY)) {
                    lastFacility = item;
                } else if (item.getCheckpointData().getControlledQuality(context) != null) {
                    if (lastFacility != null && lastFacility.getFacilityData().getId() == item.getCheckpointData().getFacilityId()) {
                        displayList.add(lastFacility);
                        lastFacility = null;
                    }
                    displayList.add(item);
                }
            }
        } else {
            textFacility.setText(R.string.controlinspection_choose);
        }

        ((ListView) findViewById(R.id.listView)).setAdapter(new FacilityManagementAdapter(context, displayList));
        toggleNoEntriesFound(displayList);
    }

    @Override
    public void onClick(View view) {
        if (view == textFacility) {
            Interface.StartIntent("facilitychooser", context, Parameter.SetParameter(facilityData));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FacilityManagementTree.Item item = displayList.get(position);
        if (item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT)) {
            Intent intent = new Intent(this, Checkpoint.class);
            intent.putExtra("checkpoint_id", item.getCheckpointData().getId());
            startActivityForResult(intent, Codes.FM_CHECKPOINT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sync) {
            long facilityId = facilityData != null && facilityData.getId() > 0 ? facilityData.getId() : -1;
            Syncer.SyncFacilityManagement(context, true, facilityId, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return response) {
                    RefreshList();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);
        } else if (resultCode == Codes.CATALOG_CHOOSEN) {
            Object param = Parameter.GetParameter(data.getStringExtra("parameterId"));
            if (param instanceof FacilityData) {
                facilityData = (FacilityData) param;
                Functions.setSharedLong(context, "FM_Last_Facility", facilityData.getId());
                RefreshList();
            }
        } else if (requestCode == Codes.FM_CHECKPOINT) {
            RefreshList();
        }
    }
}
