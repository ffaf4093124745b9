package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.views.StatisticsWebView;

/**
 * Modul "finance": zeigt die Seite des Responsive-Service für dieses Modul.
 */
public class Finance extends F5DrawerActivity {

    private static final String MODULE_NAME = "finance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule(MODULE_NAME);
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modulewebview);
        loadDrawerToggle(MODULE_NAME);

        ((StatisticsWebView) findViewById(R.id.webview)).LoadModule(MODULE_NAME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);
        }
    }
}
