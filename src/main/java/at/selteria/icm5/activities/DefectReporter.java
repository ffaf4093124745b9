/*
 * Hosts the defect reporter module as a tabbed pager of report fragments and opens it on the
 * second tab. It records "defectreporter" as the last module before the base onCreate runs.
 * Results from started activities and from fragments through sendResult lead to closing
 * everything, showing and syncing the report list, starting a new report, or being forwarded to
 * the current page's fragment.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.ReportsPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.fragments.ReportsFragment;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Codes;

public class DefectReporter extends F5DrawerActivity implements F5Fragment.IFragmentResult {
    private Context context;
    private ViewPager pager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "DefectReporter/onCreate");
        super.setModule("defectreporter");
        Functions.setSharedString(this, "LastModule", "defectreporter");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defectreporter);
        loadDrawerToggle("defectreporter");
        this.context = this;
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ReportsPagerAdapter(getSupportFragmentManager(), context, this);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // The tab at index 1 is shown at start, and the same tab is chosen again after a report is
        // saved.
        tabLayout.getTabAt(1).select();
    }

    public void RefreshList() {
        // Only the fragment on the current page is synced, and only if it is a ReportsFragment.
        F5Fragment fragment = ((ReportsPagerAdapter) pagerAdapter).getCurrentFragment(pager.getCurrentItem());
        if(fragment instanceof ReportsFragment) {
            ((ReportsFragment) fragment).Sync();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Close All?
        if (resultCode == Codes.CLOSE_ALL) {
            finish(); //Close current activity
            closeAllActivities(true);
        } else if (requestCode == Codes.NEW_REPORT && resultCode == Codes.REPORT_SAVED) {
            tabLayout.getTabAt(1).select();
            RefreshList();
        } else {
            // Any other result is passed to the current page's fragment.
            F5Fragment fragment = ((ReportsPagerAdapter) pagerAdapter).getCurrentFragment(pager.getCurrentItem());
            fragment.handleOnActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void sendResult(Integer requestCode, Object... args) {
        // New Report saved?
        if (requestCode == Codes.REPORT_SAVED) {
            tabLayout.getTabAt(1).select();
            RefreshList();
        } else if (requestCode == Codes.NEW_REPORT) {
            startActivityForResult(new Intent(DefectReporter.this, Defect.class), Codes.NEW_REPORT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The options menu is rebuilt after a configuration change.
        super.invalidateOptionsMenu();
    }
}
