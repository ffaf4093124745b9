/*
 * Shows the citizen statistics as tabbed chart pages. A StatisticsPagerAdapter built for the
 * CITIZEN_STATISTICS data set fills the pager, and the tab bar takes its tabs from that adapter.
 * Results sent by the pages are ignored, and a child screen returning CLOSE_ALL closes this screen
 * and all others.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.StatisticsPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Codes;

/**
 * Bürgermeister-Info "Bürgerstatistik": je Thema (Familienstand, Haushalt, Alter,
 * Staatsangehörigkeit, Religion) eine Diagrammseite des Statistik-Service.
 */
public class MayorInfo_Statistics extends F5DrawerActivity {

    /** Datenbestand der Statistik; der kleingeschriebene Name ist das Modul beim Statistik-Service. */
    public enum DataType { CITIZEN_STATISTICS }

    private static final String MODULE_NAME = "mayor_sub_citizen_statistics";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule(MODULE_NAME);
        // Stores this module as the last one opened in the shared settings.
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_om);
        loadDrawerToggle(MODULE_NAME);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The result listener is empty, so actions the chart pages send have no effect here.
        StatisticsPagerAdapter adapter = new StatisticsPagerAdapter(getSupportFragmentManager(), this, DataType.CITIZEN_STATISTICS, new F5Fragment.IFragmentResult() {
            @Override
            public void sendResult(Integer action, Object... values) {
            }
        });
        pager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts; only the result code decides whether everything is closed.
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);
        }
    }
}
