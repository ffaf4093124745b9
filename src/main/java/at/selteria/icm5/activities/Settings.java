package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.fragments.SettingsFragment;

/**
 * Einstellungen: zeigt das SettingsFragment und reicht ihm die Ergebnisse (Profilkatalog,
 * Klingelton) weiter. Das Fragment setzt selbst CLOSE_ALL und beendet die Activity.
 */
public class Settings extends F5BaseActivity {

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        loadToolBar("settings");

        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings_container, settingsFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        settingsFragment.setActivityResult(requestCode, resultCode, data);
    }
}
