/*
 * Runs one synchronisation as soon as the screen opens. It shows a loading indicator while
 * SyncStatus.Sync works and, when the callback fires, hides the indicator and replaces the status
 * text with the finished message. The callback's F5Return is not examined, so the same message
 * appears whatever the result.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.SyncStatus;
import at.selteria.icm5.sync.Syncer;

/**
 * Modul "syncscreen": synchronisiert alle Module des Profils nacheinander und zeigt danach den
 * Abschluss an.
 */
public class SyncScreen extends F5DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("syncscreen");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncscreen);
        loadDrawerToggle();
        getSupportActionBar().setTitle(R.string.syncscreen_title);

        // The indicator is shown before the sync starts; the callback is its only place that hides
        // it.
        showLoading();
        SyncStatus.Sync(getContext(), new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return ret) {
                hideLoading();
                ((TextView) findViewById(R.id.textStatus)).setText(R.string.syncscreen_done);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A CLOSE_ALL result from any child screen closes this screen and the rest of the stack.
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);
        }
    }
}
