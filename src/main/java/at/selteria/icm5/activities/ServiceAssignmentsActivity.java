/*
 * Hosts the service assignment pager and keeps its fragments in step with a shared date and search
 * text. onCreate syncs the service assignments source first unless a sync already happened today,
 * and builds the pager and handles the intent only after that. sync chains MultiSyncer with a load
 * of the AssignmentEmployeeArticle store and calls back only after both finish. checkIntent reads
 * a "goto" target and a dispoPositionId from notifications. Fragments report date changes and
 * modifications back through the pager adapter's callback. Each refresh sends
 * ACTION_RELOAD_FRAGMENTS with the current date and search to every page.
 */
package at.selteria.icm5.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.ServiceAssignmentsPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;

public class ServiceAssignmentsActivity extends F5DrawerActivity
{
    private static final String TAG = ServiceAssignmentsActivity.class.getSimpleName();
    /**
     * Shared preference key holding the time of the last completed sync as a long, read by
     * syncedToday.
     */
    static final String LAST_SA_SYNC = "LAST_SA_SYNC";
    Menu men;
    /**
     * Set by checkIntent and read again by loadUI, so an intent handled before the pager exists
     * still takes effect once it is built.
     */
    boolean gotoRequests = false;
    long openDispoPositionId = 0;
    String search = "";
    private ViewPager pager;
    private ServiceAssignmentsPagerAdapter pagerAdapter;
    private Context context;
    /**
     * Starts at the current time and is replaced when a fragment reports ACTION_DATE_CHANGED.
     */
    private Calendar date = DF.Now();
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ICM5", ServiceAssignmentsActivity.class.getSimpleName() + "/onCreate");

        super.setModule("serviceassignments");
        Functions.setSharedString(this, "LastModule", "serviceassignments");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_om);
        loadDrawerToggle("serviceassignments");

        this.context = this;
        final Intent intent = getIntent();

        // When today's sync is missing, UI building and intent handling wait inside the sync
        // callback, so the pager is never built on stale data.
        if (syncedToday())
        {
            loadUI();
            checkIntent(intent);
        } else
        {
            sync(true, false, new Syncer.OnCallback()
            {
                @Override
                public void onCallback(F5Return result)
                {
                    loadUI();
                    checkIntent(intent);
                }
            });
        }

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private void checkIntent(Intent intent)
    {
        try
        {
            // A missing extras bundle or a missing "goto" key throws and is swallowed, leaving
            // gotoRequests at its previous value.
            gotoRequests = intent.getExtras().getString("goto").equals("requests");
        } catch (Exception ex)
        {
        }

        try
        {
            // Defaults to the current id, so an intent without the extra keeps the earlier target.
            // The position id cast to int is also used as the notification id to cancel.
            openDispoPositionId = intent.getExtras().getLong("dispoPositionId", openDispoPositionId);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel((int) openDispoPositionId);
        } catch (Exception ex)
        {
        }

        // Before loadUI has run, the values stay stored in the fields and loadUI applies them.
        if (pager == null || pagerAdapter == null)
        {
            return;
        }

        if (gotoRequests)
        {
            pager.setCurrentItem(1);
        } else if (openDispoPositionId != 0)
        {
            pager.setCurrentItem(0);
        }

        if (openDispoPositionId != 0)
        {
            // The open-position action goes to page 1 when requests were asked for, otherwise to
            // page 0.
            pagerAdapter.SendAction(gotoRequests ? 1 : 0, ServiceAssignmentsPagerAdapter.ACTION_OPENPOSITION, openDispoPositionId);
        }
    }

    private boolean syncedToday()
    {
        // Compares calendar days after truncation, not elapsed time: a sync at 23:50 yesterday
        // checked at 00:10 today gives different days and returns false.
        long time = Functions.getSharedLong(getContext(), LAST_SA_SYNC);
        if (time > 0)
        {
            Calendar lastSync = DF.FromLong(time);
            Calendar lastSynced = DF.Trunc(lastSync);
            Calendar now = DF.Trunc(DF.Now());
            return (DF.CompareCalendarDate(lastSynced, now) == 0);
        } else
        {
            return false;
        }
    }

    /**
     * force is passed through to MultiSyncer. hideLoading runs in the final callback even when
     * showLoading was false.
     */
    private void sync(boolean showLoading, boolean force, final Syncer.OnCallback cb)
    {
        if (showLoading)
        {
            showLoading();
        }
        MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.SERVICE_ASSIGNMENTS_MAIN, force, new Syncer.OnCallback()
        {
            @Override
            public void onCallback(F5Return result)
            {
                Functions.setSharedString(context, "assignments", DF.CalendarToString("dd.MM.yyyy"));
                // Written without checking the result, so any completed attempt counts as today's
                // sync for syncedToday.
                Functions.setSharedLong(context, LAST_SA_SYNC, DF.ToLong(DF.Now()));
                DataStore addData = new DataStore(getContext(), "AssignmentEmployeeArticle");
                addData.setSyncQuery("Service/AssignmentEmployeeArticle");
                addData.setEnableUserFilter(true);
                // The caller's callback runs only after this second store load finishes, not right
                // after the MultiSyncer pass.
                addData.load(new Syncer.OnCallback()
                {
                    @Override
                    public void onCallback(F5Return result)
                    {
                        hideLoading();
                        if (cb != null)
                        {
                            cb.onCallback(result);
                        }
                    }
                }, true);
            }
        });
    }

    private void loadUI()
    {
        pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        pagerAdapter = new ServiceAssignmentsPagerAdapter(getSupportFragmentManager(), getContext(), date, new F5Fragment.IFragmentResult()
        {
            @Override
            public void sendResult(Integer action, Object... data)
            {
                if (action == ServiceAssignmentsPagerAdapter.ACTION_DATE_CHANGED)
                {
                    date = (Calendar) data[0];
                    refreshAllFragments();
                } else if (action == ServiceAssignmentsPagerAdapter.ACTION_MODIFICATIONS)
                {
                    sync(true, false, new Syncer.OnCallback()
                    {
                        @Override
                        public void onCallback(F5Return result)
                        {
                            refreshAllFragments();
                        }
                    });
                } else if (action == -1)
                {
                    refreshAllFragments();
                }
            }
        });

        // ViewPager raises limits below 1 to 1, so the neighbouring page is still kept alive.
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);

        if (gotoRequests)
        {
            pager.setCurrentItem(1);
        }

        if (openDispoPositionId != 0)
        {
            pagerAdapter.SendAction(gotoRequests ? 1 : 0, ServiceAssignmentsPagerAdapter.ACTION_OPENPOSITION, openDispoPositionId);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.getTabAt(0).select();
    }

    private void refreshAllFragments()
    {
        if (pagerAdapter != null)
        {
            // Every page gets the same date and search, so all tabs stay consistent after any
            // change.
            for (int i = 0; i < pagerAdapter.getCount(); i++)
            {
                pagerAdapter.SendAction(i, ServiceAssignmentsPagerAdapter.ACTION_RELOAD_FRAGMENTS, date, search);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        men = menu;
        getMenuInflater().inflate(R.menu.search_sync, menu);
        initSearchWidget();
        return true;
    }

    public void initSearchWidget()
    {
        // men is set in onCreateOptionsMenu, so this must run only after the menu has been
        // inflated.
        SearchView searchButton = (SearchView) men.findItem(R.id.menu_search).getActionView();
        searchButton.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Each keystroke stores the text and reloads every page. Returning false on submit
                // leaves the SearchView's default handling in place.
                search = newText;
                refreshAllFragments();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {

            case R.id.menu_sync:
                HyperLog.i(TAG, new LH.Builder(this, "onOptionsItemSelected").build("sync"));
                // The menu sync passes force as true, unlike the automatic syncs in onCreate and
                // after modifications.
                sync(true, true, new Syncer.OnCallback()
                {
                    @Override
                    public void onCallback(F5Return result)
                    {
                        refreshAllFragments();
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // CLOSE_ALL from a child closes this screen and all others. RESULT_OK, as set by the
        // delivery note screen, reloads the pages.
        if (result == Codes.CLOSE_ALL)
        {
            finish();
            closeAllActivities(true);
        } else if (result == RESULT_OK)
        {
            refreshAllFragments();
        }
    }
}
