package at.selteria.icm5.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;

/**
 * Aktivität ohne eigenes Layout (Aktion "Annehmen" der Auftragsanfrage): setzt den Workflow der
 * Anfrage des Auftrags "assignmentId", schickt ihn an den Server und schließt.
 */
public class AssignmentIntent_Confirm extends AppCompatActivity {

    public static final int REQUEST_WF_CONFIRMED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // aus der Benachrichtigung kann die App ohne geladene Einstellungen starten
        if (Globals.Uninitialized())
            Globals.init(this);

        AssignmentData data = AssignmentData.GetWithNull(this, getIntent().getLongExtra("assignmentId", 0));
        if (data != null) {
            data.setRequestWf(getRequestWf());
            data.setLocal(-1);
            data.generateModifiedTime();
            data.Save(this);
            MultiSyncer.SyncAssignments(getApplicationContext(), true, null);
        }
        finish();
    }

    protected int getRequestWf() {
        return REQUEST_WF_CONFIRMED;
    }
}
