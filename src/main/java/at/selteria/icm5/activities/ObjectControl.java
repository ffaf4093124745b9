/*
 * Lists the objects returned by FacilityData.GetForObjectControl, each with the first event that
 * NFCObjectControl.getEvents gives for it. The list is redrawn from local data on every resume and
 * once more after the sync started in onCreate. facilities is replaced on each refresh and is the
 * list the click handler indexes. Tapping a row opens the object's event screen with that object
 * as parameter.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.LocationsEventsData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Vector;

/**
 * Modul "objectcontrol": die Objekte mit dem letzten eigenen Kontrollereignis. Kontrolliert wird
 * durch Scannen des Objekt-Tags (NFCRedirect öffnet NFCObjectControl); ein Eintrag zeigt die
 * Ereignisse des Objekts.
 */
public class ObjectControl extends F5DrawerActivity implements AdapterView.OnItemClickListener {
    private static final String MODULE_NAME = "objectcontrol";

    /**
     * Set to this in onCreate; the sync callback and the adapter use it.
     */
    private Context context;
    private Vector<FacilityData> facilities = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule(MODULE_NAME);
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objectlist);
        loadDrawerToggle(MODULE_NAME);
        context = this;

        ((TextView) findViewById(R.id.textHint)).setText(R.string.objectcontrol_hint);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(this);

        // The list already shows local data from onResume, and this callback redraws it with what
        // the sync brought.
        MultiSyncer.SyncForNFC(context, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return response) {
                RefreshList();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after returning from the object screen, so new events appear in the rows.
        RefreshList();
    }

    private void RefreshList() {
        facilities = FacilityData.GetForObjectControl(context, "");
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<FacilityData>(context, R.layout.listitem_2lines, facilities) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the row view when the list hands one over.
                View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.listitem_2lines, parent, false);
                FacilityData facility = getItem(position);
                // Events are read for each row every time it is drawn.
                Vector<LocationsEventsData> events = NFCObjectControl.getEvents(context, facility.getId());
                String additional = facility.getAdditionalForCatalog();
                if (!events.isEmpty()) {
                    // The first event's text goes in front of the catalog text, joined by " · "
                    // only when that text is not empty. Event E with catalog text C gives "E · C";
                    // with no catalog text it gives just "E".
                    additional = NFCObjectControl.getEventText(context, events.get(0)) + (additional == null || additional.isEmpty() ? "" : " · " + additional);
                }
                ((TextView) v.findViewById(R.id.text1)).setText(facility.getTitle());
                ((TextView) v.findViewById(R.id.text2)).setText(additional);
                return v;
            }
        });
        toggleNoEntriesFound(facilities);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Interface.StartIntent("nfcobjectcontrol", context, Parameter.SetParameter(facilities.get(position)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CLOSE_ALL from any child closes this activity and the others.
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);
        }
    }
}
