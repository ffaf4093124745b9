/*
 * Shows one assignment in tabbed pages and lets the user attach camera images to it. The
 * assignment comes from the launching intent through Parameter, and onCreate finishes at once when
 * it is missing or of the wrong type. Otherwise it builds a CameraHelper keyed by the assignment
 * id, then the pager adapter and tabs. When a page reports modifications, a sync is started, every
 * page is told to reload and the result is set to OK. Permission and activity results go to the
 * CameraHelper, which the camera menu item starts, and leaving always returns RESULT_OK.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.ServiceAssignmentPagerAdapter;
import at.selteria.icm5.adapters.ServiceAssignmentsPagerAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

public class ServiceAssignmentActivity extends F5BaseActivity {

    private static final String TAG = "ServiceAssignment";
    private ViewPager pager;
    private ServiceAssignmentPagerAdapter pagerAdapter;
    private AssignmentData assignmentData;
    TabLayout tabLayout;

    CameraHelper cameraHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "ServiceAssignmentActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serviceassignment);

        loadToolBar();
        // On failure the activity finishes before any view or helper is built, which is why later
        // callbacks check cameraHelper for null.
        Object data = Parameter.GetParameter(getIntent());
        if (data != null && data instanceof AssignmentData) {
            assignmentData = (AssignmentData) data;
        } else {
            finish();
            return;
        }

        // Attachments taken here are grouped under the assignment's id.
        cameraHelper = new CameraHelper(getContext(), "ICM5/Attachments/Assignment", String.valueOf(assignmentData.getId()))
                .includeComment();

        setTitle(assignmentData.getTitle());

        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        pagerAdapter = new ServiceAssignmentPagerAdapter(getSupportFragmentManager(), getContext(),
                assignmentData.getId(), new F5Fragment.IFragmentResult() {
            @Override
            public void sendResult(Integer type, Object... data) {
                // Only modification results trigger work; other result types are ignored, and a
                // null type would throw on intValue.
                if (type.intValue() == ServiceAssignmentsPagerAdapter.ACTION_MODIFICATIONS ) {
                    MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.SERVICE_ASSIGNMENT_MAIN, false, new Syncer.OnCallback() {
                        @Override
                        public void onCallback(F5Return retval) {
                            // The sync callback can arrive after the activity is gone, so the
                            // shared "assignments" string is written only while a context is still
                            // available.
                            if (getContext() != null) {
                                Functions.setSharedString(getContext(), "assignments", DF.CalendarToString("dd.MM.yyyy"));
                            }
                        }
                    });
                    // The reload runs immediately, not after the sync callback.
                    refreshAllFragments();
                }
            }
        });

        // ViewPager treats a limit below 1 as 1, so one page on each side stays loaded.
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // The "gotoDone" extra equal to RESULT_OK (-1) opens tab 2, while a missing extra defaults
        // to 0 and opens tab 0; tab and pager are both set so they agree.
        int pos = gotoDone() ? 2 : 0;
        tabLayout.getTabAt(pos).select();
        pager.setCurrentItem(pos);

    }

    private void refreshAllFragments () {
        for (int i=0; i < pagerAdapter.getCount(); i++) {
            // Every page index from 0 to getCount() - 1 gets the reload action.
            pagerAdapter.SendAction(i, ServiceAssignmentPagerAdapter.ACTION_RELOAD_FRAGMENTS);
        }

        // RESULT_OK tells the caller that data changed here.
        setResult(RESULT_OK);
    }

    private boolean gotoDone () {
        // Any exception while reading the extra is swallowed and gives false.
        try {
            return (this.getIntent() != null &&
                    this.getIntent().getIntExtra("gotoDone", 0) == RESULT_OK);
        } catch (Exception ex) {

        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        // Permission results go only to the camera helper; super is not called.
        if (cameraHelper != null) {
            cameraHelper.handleRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (cameraHelper != null) {
            cameraHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_camera:
                if (cameraHelper != null) {
                    cameraHelper.chooseSource();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, whether or not anything changed.
        setResult(RESULT_OK);
        finish();
    }
}
