/*
 * Hosts the online manager module: a drawer screen whose pager shows fragments for one selected
 * date. On creation it builds the pager at once when a sync already happened on today's calendar
 * date; otherwise it syncs the module's data first. Fragments report back through a result
 * callback, which either changes the shared date or triggers a quiet background sync. Both paths
 * push the current date to every page. The sync menu item forces a sync with a loading indicator.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.OMPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;

public class OMActivity extends F5DrawerActivity {
    private static final String TAG = "OMActivity";
    private Context context;
    /**
     * Shared-preference key storing the time of the last finished sync as a long.
     */
    static final String LAST_OM_SYNC="LAST_OM_SYNC";
    private ViewPager pager;
    private OMPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    /**
     * Selected date shared with all pager pages, starting at the current moment.
     */
    private Calendar date= DF.Now();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "OMActivity/onCreate");
        super.setModule("onlinemanager");
        Functions.setSharedString(this,"LastModule","onlinemanager");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_om);

        loadDrawerToggle("onlinemanager");

        context=this;

        // When no sync has happened today, the pager is built only from the sync callback, after
        // the data has been fetched.
        if(syncedToday()){
            loadUI();
        }else{
            sync(true, false, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return r) {
                    loadUI();
                }
            });
        }
    }

    /**
     * Compares date parts only: a sync stored yesterday at 23:50 fails the check at 00:10 today,
     * while one from 00:05 today passes. A stored value of 0 or less counts as not synced.
     */
    private boolean syncedToday(){
        long l= Functions.getSharedLong(getContext(),LAST_OM_SYNC);
        if(l>0 && DF.CompareCalendarDate(DF.Trunc(DF.FromLong(l)),DF.Trunc(DF.Now()))==0){
            return true;
        }
        return false;
    }

    private void sync(boolean showLoading, boolean force, final Syncer.OnCallback cb){
        if (showLoading) {
            showLoading();
        }
        // The callback stamps the sync time and the "assignments" date whatever the result r
        // reports, hides the loading view, then hands r to the optional caller callback.
        MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.ONLINEMANAGER_MAIN, force, null, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return r) {
                Functions.setSharedString(context,"assignments", DF.CalendarToString("dd.MM.yyyy"));
                Functions.setSharedLong(context, LAST_OM_SYNC, DF.ToLong(DF.Now()));
                hideLoading();
                if (cb != null) {
                    cb.onCallback(r);
                }
            }
        });
    }

    private void loadUI(){
        pager=(ViewPager)findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);
        // ACTION_DATE_CHANGED carries the new date as its first argument; ACTION_MODIFICATIONS
        // refreshes the pages and then syncs without a loading view and without forcing.
        pagerAdapter = new OMPagerAdapter(getSupportFragmentManager(), getContext(), date, new F5Fragment.IFragmentResult() {
            @Override
            public void sendResult(Integer action, Object... o) {
                if(action== OMPagerAdapter.ACTION_DATE_CHANGED){
                    date=(Calendar)o[0];
                    refreshAllFragments();
                }else if(action==OMPagerAdapter.ACTION_MODIFICATIONS){
                    refreshAllFragments();
                    sync(false,false, null);
                }
            }
        });
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.getTabAt(0).select();
    }

    /**
     * Pushes the current date to each page by index, reusing ACTION_DATE_CHANGED as the one
     * refresh signal after date changes, modifications and manual syncs.
     */
    private void refreshAllFragments(){
        for(int i=0; i<pagerAdapter.getCount(); i++){
            pagerAdapter.SendAction(i, OMPagerAdapter.ACTION_DATE_CHANGED, date);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_sync) {
            HyperLog.i(TAG, new LH.Builder(this, "onOptionsItemSelected").build("sync"));
            // A manual sync is forced, unlike the daily one in onCreate, and refreshes every page
            // when done.
            sync(true, true, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return r) {
                    refreshAllFragments();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A CLOSE_ALL result from a child closes this screen and then calls closeAllActivities.
        if(resultCode==Codes.CLOSE_ALL.intValue()){
            finish();
            closeAllActivities(true);
        }
    }


}
