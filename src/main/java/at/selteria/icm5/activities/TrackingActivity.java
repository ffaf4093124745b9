/*
 * Runs the tracking screen. It starts and stops a bound location-updates service, records start,
 * stop and chosen activities as local rows, and shows one of three layouts: started, stopped, or a
 * manual picker of nearby locations. Whether tracking runs is a flag read through
 * LocationUtils.requestingLocationUpdates. startTracking and stopTracking set it before binding,
 * onServiceConnected applies it, and checkTrackingStateFromActivities matches it to the last
 * recorded activity. Server exchange goes through syncGIS, which is throttled by the LAST_TA_SYNC
 * timestamp and called from the timer, after each insert, and from receivers that onResume
 * registers and onPause removes. In manual mode the user first picks a nearby location, and
 * stopping leads to either the material-consumption screen or the control screen.
 */
package at.selteria.icm5.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.R;
import at.selteria.icm5.adapters.LocationsNearbyListAdapter;
import at.selteria.icm5.adapters.TrackingActivityPagerAdapter;
import at.selteria.icm5.adapters.TrackingListAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.GeoLocationTimestamp;
import at.selteria.icm5.classes.LocationUtils;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.data.DataStoreLocation;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TrackingActivityControlData;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.data.UserFotosMetaData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.GPSHelper;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.services.LocationUpdatesService;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.hypertrack.hyperlog.HyperLog;
import com.rd.PageIndicatorView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Both listener interfaces are implemented by the activity itself. Preference changes redraw the
 * layout, and every click is routed through onClick, which compares the clicked view against the
 * stored view references.
 */
public class TrackingActivity extends F5DrawerActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
    private final static String TAG = "TrackingActivity";
    private Menu actMenu;

    /**
     * Shared-preference key holding the time of the last completed multi-sync as a long from
     * DF.ToLong. Only the success callback in syncGIS writes it. syncGIS reads it to throttle, and
     * syncedTrackingActivitiesToday reads it to decide whether onStart may skip the initial sync.
     */
    static final String LAST_TA_SYNC = "LAST_TA_SYNC";
    /**
     * Request code for the comment editor opened from a tracking-list row; onActivityResult
     * matches it to store the returned text.
     */
    public static final int TAR_ADD_COMMENT = 15266;
    private TextView txtGps;
    private TextView txtAddress;
    private LinearLayout layoutGpsStatus;
    private LinearLayout layoutBattery;
    private LinearLayout layoutStarted;
    private LinearLayout layoutStopped;
    private LinearLayout layoutManual;
    private FloatingActionButton fabStart;
    private FloatingActionButton fabStop;

    private CameraHelper cameraHelper;

    /**
     * Request code passed with every location permission request here; onRequestPermissionsResult
     * uses it to tell the location result from others.
     */
    private final static int REQUEST_PERMISSIONS_GPS_REQUEST_CODE = 34;
    /**
     * When a result arrives with this code, onRequestPermissionsResult reopens the camera source
     * chooser.
     */
    private final static int REQUEST_PERMISSIONS_FILES_REQUEST_CODE = 35;

    /**
     * Most recent fix delivered by the service broadcast. When a later broadcast carries no
     * location, its age decides whether the GPS line switches to "no signal".
     */
    private Location lastLocation;
    /**
     * Becomes true once the permission check passes in onStart or the request is granted. Nothing
     * here sets it back to false. While false, setUIState shows the stopped layout with both
     * buttons hidden.
     */
    private boolean gpsPermission = false;
    /**
     * Refreshed by checkManualMode in onCreate, onStart and onResume from the profile key, so a
     * profile change takes effect when the screen comes back.
     */
    private boolean isManualMode = false;
    /**
     * Location the manual-mode user picked. It is restored from its stored JSON by checkManualMode
     * and cleared in memory by stopTracking. It is also passed into each new recorded activity.
     */
    private DataStoreLocation manualModeLocation = null;
    /**
     * Guards loadManualModePossibleLocations so a second tap cannot start another last-location
     * request while one is still pending.
     */
    private boolean nearbyLoading = false;

    // controls
    private LocationUpdatesService mService = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * onStop unbinds only when it is set.
     */
    private boolean mBound = false;
    /**
     * Recorded row whose comment is being edited. It is set just before the text editor opens, and
     * onActivityResult writes the returned text back into it.
     */
    private TrackingActivityRecordedData trackingActivityRecordedDataForComment;

    /**
     * Receiver for broadcasts sent by {@link LocationUpdatesService}.
     */
    private MyReceiver myReceiver;
    /**
     * Triggers a forced sync and a state check whenever an NFC redirect broadcast arrives while
     * the screen is resumed.
     */
    private MyNfcReceiver myNfcReceiver;
    /**
     * Reacts to photo upload broadcasts from CameraHelper the same way the NFC receiver does.
     */
    private MyFotoUploadReceiver myFotoUploadReceiver;

    private ViewPager viewPager;
    /**
     * Created on the first call to loadStartedUI and reused after that. Until then it is null,
     * which is why the sync callbacks check it before refreshing.
     */
    private TrackingActivityPagerAdapter pagerAdapter = null;
    private Button buttonMaterialConsumption;
    private Button buttonOpenLocationSettings;
    private Button buttonObtainLocations;
    private PageIndicatorView pageIndicator;
    private ListView listView;
    private ListView listViewNearbyLocations;
    /**
     * Wraps trackingActionList. The list is changed in place and then notifyDataSetChanged is
     * called, so the adapter never has to be replaced.
     */
    private TrackingListAdapter trackingListAdapter;
    private LocationsNearbyListAdapter locationsNearbyListAdapter;


    /**
     * Mixed, time-sorted feed of recorded activities, geo-location entries and photo metadata.
     * getObjTimestamp supplies the sort key, and the item click handler dispatches on the element
     * type.
     */
    private List<Object> trackingActionList = new Vector<>();
    /**
     * Filtered nearby locations shown in the manual picker. It is rebuilt by
     * showManualModePossibleLocations on every reload or search change.
     */
    private List<Object> locationsNearbyList = new Vector<>();

    /**
     * Held only while tracking runs. It is swapped, acquired and released by checkWakeLock and
     * finally released in onDestroy.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Last value read from the Tracking_Wakelock setting. It chooses between a full, screen-waking
     * lock and a partial one.
     */
    private boolean wakeLockAllowed = false;

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works because the service is bound in-process through its LocalBinder; the
            // same service instance is then driven directly.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mService.setActivityClassForNotification(TrackingActivity.class);
            mBound = true;
            // Once bound, the service is set to the persisted tracking flag, which startTracking
            // and stopTracking set before they bind. The flag decides whether updates run.
            if (LocationUtils.requestingLocationUpdates(getContext()))
            {
                mService.requestLocationUpdates();
            } else
            {
                mService.removeLocationUpdates();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing both fields sends later startTracking and stopTracking calls down their
            // bind path, so the stored flag is applied once the service connects again.
            mService = null;
            mBound = false;
        }
    };

    /**
     * Activity definitions shown by the pager. loadStartedUI refills this same object in place,
     * and it is the object handed to the pager adapter's constructor.
     */
    private List<TrackingActivityData> activityDataList = new Vector<>();
    /**
     * Last recorded activity. It is refreshed by checkTrackingStateFromActivities, loadStartedUI
     * and insertActivity, and loadStoppedUI uses it to show a run still open from an earlier day.
     */
    private TrackingActivityRecordedData lastActivity;

    /**
     * Timer
     */
    private static int TIMER_MS = 10000;
    /**
     * Handler created on the thread that builds the activity, so the runnable and its syncs run on
     * that thread.
     */
    Handler timerHandler = new Handler();
    /**
     * Periodic sync loop. It ticks every TIMER_MS (10 s) but syncs only while tracking runs.
     * Because syncGIS declines when the last sync is under 20 s old, ticks at 0, 10 and 20 s sync
     * at 0 s, skip at 10 s and sync again at 20 s.
     */
    Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (LocationUtils.requestingLocationUpdates(getContext()))
            {
                syncGIS(null, false);
            }
            // The runnable reposts itself after every run, so the loop continues until onPause
            // removes it.
            timerHandler.postDelayed(this, TIMER_MS);
        }
    };

    /**
     * Sort key for the mixed feed: each supported type gives its own time field, and any other
     * object yields null.
     */
    private Calendar getObjTimestamp(Object obj)
    {
        if (obj instanceof TrackingActivityRecordedData)
        {
            TrackingActivityRecordedData activity = (TrackingActivityRecordedData)obj;
            return activity.getTimestamp();
        }

        if (obj instanceof GeoLocationTimestamp)
        {
            GeoLocationTimestamp location = (GeoLocationTimestamp)obj;
            return location.getTimestamp();
        }

        // Geo-location entries are placed by the time the location was entered, not by when it was
        // left.
        if (obj instanceof GeoLocationEntriesData)
        {
            GeoLocationEntriesData entrie = (GeoLocationEntriesData)obj;
            return entrie.getEntry();
        }

        if (obj instanceof UserFotosMetaData)
        {
            UserFotosMetaData activity = (UserFotosMetaData)obj;
            return activity.getDateShooted();
        }

        return null;
    }

    /**
     * Builds the views, adapters and camera helper once. Tracking state itself is set up later in
     * onStart and onResume, which run every time the screen becomes visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ICM5","Tracking");
        HyperLog.d(TAG, new LH.Builder(this, "onCreate").build());

        // The module name and the stored LastModule are set before super.onCreate runs.
        setModule("tracking");

        Functions.setSharedString(this, "LastModule", "tracking");

        super.onCreate(savedInstanceState);

        checkManualMode();

        // wir brauchen trackingactivities in db
        SharedPreferences.Editor editor = getContext().getSharedPreferences("F5TrackerSettings", MODE_PRIVATE).edit();
        editor.putBoolean("InsertIntoDb", true);
        editor.commit();

        // The receivers are built once and reused. onResume registers them and onPause unregisters
        // them, so they only fire while the screen is in front.
        myReceiver = new MyReceiver();
        myNfcReceiver = new MyNfcReceiver();
        myFotoUploadReceiver = new MyFotoUploadReceiver();

        setContentView(R.layout.activity_tracking);
        loadDrawerToggle("tracking");

        getToolbar().setTitle(Functions.getString(this, R.string.tracking));

        txtGps = findViewById(R.id.txt_gps);
        txtAddress = findViewById(R.id.txt_address);
        layoutGpsStatus = findViewById(R.id.gps_layout);
        layoutBattery = findViewById(R.id.battery_layout);

        layoutStarted = findViewById(R.id.layout_started);
        layoutStopped = findViewById(R.id.layout_stopped);
        layoutManual = findViewById(R.id.layout_manual);
        fabStart = findViewById(R.id.fabStart);
        fabStop = findViewById(R.id.fabStop);
        buttonMaterialConsumption = findViewById(R.id.buttonMaterialConsumption);
        buttonOpenLocationSettings = findViewById(R.id.buttonOpenLocationSettings);
        buttonObtainLocations = findViewById(R.id.buttonObtainLocations);
        viewPager = findViewById(R.id.viewPager);
        listView = findViewById(R.id.listView);
        listViewNearbyLocations = findViewById(R.id.listViewNearbyLocations);

        trackingListAdapter = new TrackingListAdapter(getContext(), trackingActionList);
        listView.setAdapter(trackingListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Only geo entries and recorded activities react to taps. Photo rows and the other
                // list elements fall through both checks.
                if (trackingActionList.get(i) instanceof GeoLocationEntriesData)
                    geoLocationEntriesDataClicked((GeoLocationEntriesData) trackingActionList.get(i));
                else if (trackingActionList.get(i) instanceof TrackingActivityRecordedData)
                    trackingActivityRecordedClicked((TrackingActivityRecordedData) trackingActionList.get(i));
            }

        });

        locationsNearbyListAdapter = new LocationsNearbyListAdapter(getContext(), locationsNearbyList);
        listViewNearbyLocations.setAdapter(locationsNearbyListAdapter);

        listViewNearbyLocations.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Rows that are not DataStoreLocation are ignored; a matching tap asks for
                // confirmation before starting at that location.
                if (locationsNearbyList.get(i) instanceof DataStoreLocation)
                    clickLocationManual((DataStoreLocation) locationsNearbyList.get(i));
            }
        });

        // In builds where IS_MR is false the material button is hidden for good, because
        // setUIState shows it again only when IS_MR is true.
        if (!BuildConfig.IS_MR)
        {
            buttonMaterialConsumption.setVisibility(View.GONE);
        }
        // Stays hidden until showManualModePossibleLocations makes it visible after the first
        // nearby list is loaded.
        buttonObtainLocations.setVisibility(View.GONE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        // listeners
        Interface.setOnClickListener(this, fabStart, fabStop, buttonMaterialConsumption,
                buttonObtainLocations, buttonOpenLocationSettings, layoutGpsStatus,
                layoutBattery
                );

        CameraHelper.unblockAll(getContext());
        // Photos are saved under the attachments folder in a subfolder named by the user id, with
        // comment and location. They are queued for immediate upload to "UserFotos", and syncGIS
        // triggers checkUploadImmediate on each call.
        cameraHelper = new CameraHelper(this, "ICM5/Attachments/UserFotos", String.valueOf(Globals.getUserId(this)))
                .includeComment()
                .includeLocation()
                .uploadImmediate("UserFotos")
        ;

        // At this point gpsPermission is still false, so setUIState takes its no-permission branch
        // and shows the stopped layout with both buttons hidden until onStart checks the
        // permission.
        hideLoading(null);
        setUIState(false);

        refreshBatteryWarning();
    }

    /**
     * Shows the battery banner only when the profile key TRACKING_SHOW_BATTERY_WARNING equals "-1"
     * and the device still applies battery optimisation. A missing key falls back to "0", which
     * hides it. It runs again in onResume so the banner updates after returning from the settings
     * screen.
     */
    public void refreshBatteryWarning()
    {
        // prüfen, ob wir warning display sollen
        if (ProfileKeyData
                .Get(getContext(), Globals.getProfileId(), "TRACKING_SHOW_BATTERY_WARNING")
                .getValue("0").equals("-1"))
        {
            // prüfen, ob wir battery optimization ausgeschaltet haben
            if (Functions.isBatteryOptimizationOn(getContext()))
                layoutBattery.setVisibility(View.VISIBLE);
            else
                layoutBattery.setVisibility(View.GONE);
        }
        else
            layoutBattery.setVisibility(View.GONE);
    }

    /**
     * On every start it checks permission and binds the service. It then lines the tracking flag
     * up with the recorded activities, syncing first unless a sync already finished today.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        checkManualMode();

        HyperLog.d(TAG, new LH.Builder(this, "onStart").build());

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        // Without permission the disclosure and request flow starts and nothing is bound. Binding
        // happens later in onRequestPermissionsResult once access is granted.
        if (!checkPermissions())
        {
            requestPermissions();
        } else
        {
            gpsPermission = true;
            setUIState(LocationUtils.requestingLocationUpdates(this));
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // load tracking activites
        if (syncedTrackingActivitiesToday())
        {
            checkTrackingStateFromActivities();
            setUIState(LocationUtils.requestingLocationUpdates(getContext()));
        } else
        {
            syncTrackingActivitiesWithLoading(new Syncer.OnCallback()
            {
                @Override
                public void onCallback(F5Return result)
                {
                    checkTrackingStateFromActivities();
                    setUIState(LocationUtils.requestingLocationUpdates(getContext()));
                }
            }, false);
        }
    }

    /**
     * While tracking, holds exactly one wake lock. It is a full lock that wakes the screen if
     * Tracking_Wakelock allows it, otherwise a partial lock. acquire() has no timeout, so the lock
     * is held until a later call finds tracking off, or the screen is destroyed.
     */
    private void checkWakeLock()
    {
        if (LocationUtils.requestingLocationUpdates(this))
        {
            // The setting is read again on every call, so a changed preference applies the next
            // time the lock is rebuilt.
            wakeLockAllowed = Functions.getSharedBoolean(this, "Tracking_Wakelock", Defaults.Tracking_WakeLock_Default);
            HyperLog.d(TAG, new LH.Builder(this, "checkWakeLock").build("wakeLockAllowed: " + wakeLockAllowed));

            // release a lock still held from an earlier call before replacing it
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();

            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (wakeLockAllowed)
            {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "icm5:trackingwakelock");
            } else
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "icm5:trackingwakelock");

            // Acquired with no timeout. It stays held until a call made while the tracking flag
            // reads off, or onDestroy, releases it.
            wakeLock.acquire();
        } else
        {
            if (wakeLock != null)
            {
                if (wakeLock.isHeld())
                    wakeLock.release();
            }
        }
    }

    /**
     * Set by onRequestPermissionsResult. The onResume that follows the system permission dialog
     * then skips its whole body once and clears the flag, so the location and state checks do not
     * run again right after the dialog.
     */
    boolean blockResumeAfterPermission = false;

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!blockResumeAfterPermission)
        {
            // Checks connectivity first, then GPS; each step may show an informational prompt.
            checkDataAndGPS();
            checkManualMode();

            refreshBatteryWarning();
            HyperLog.d(TAG, new LH.Builder(this, "onResume").build());
            // Registered here and removed in onPause, so location, NFC and photo-upload broadcasts
            // only update the screen while it is resumed.
            LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
            LocalBroadcastManager.getInstance(this).registerReceiver(myNfcReceiver, new IntentFilter(NFCRedirect.ACTION_BROADCAST));
            LocalBroadcastManager.getInstance(this).registerReceiver(myFotoUploadReceiver, new IntentFilter(CameraHelper.ACTION_BROADCAST));
            // A zero delay makes the first timer run immediate; after that it repeats every
            // TIMER_MS.
            timerHandler.postDelayed(timerRunnable, 0);

            // The state is lined up first, then the layout is drawn from the resulting flag, and
            // the wake lock is adjusted last so it matches the settled state.
            checkTrackingStateFromActivities();
            setUIState(LocationUtils.requestingLocationUpdates(getContext()));

            checkWakeLock();

            // Controls
            fragmentAcvitiyReceiver = Interface.addReceiver(getContext(), "FRAGMENT_ACTIVITY_CHOOSED", new IOnCallback()
            {
                @Override
                public void onCallback(Object... params)
                {
                    Intent intent = (Intent) params[0];
                    long activityId = intent.getLongExtra("activityId", -5L);
                    if (activityId != -5L)
                    {
                        HyperLog.i(TAG, new LH.Builder(this, "selectedActivity").build(String.valueOf(activityId)));
                        insertActivity(activityId);
                        pagerAdapter.setActivityId(activityId);
                    }
                }
            });
        } else
        {
            blockResumeAfterPermission = false;
        }
    }

    @Override
    protected void onPause()
    {
        // Unregisters the three local receivers and the fragment receiver that onResume added, and
        // stops the timer loop.
        super.onPause();
        HyperLog.d(TAG, new LH.Builder(this, "onPause").build());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myNfcReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myFotoUploadReceiver);

        // Controls
        Interface.removeReceiver(getContext(), fragmentAcvitiyReceiver);

        // Any exception thrown while removing the timer callbacks is swallowed.
        try
        {
            timerHandler.removeCallbacks(timerRunnable);
        } catch (Exception ein)
        {
        }
    }

    private BroadcastReceiver fragmentAcvitiyReceiver;

    @Override
    protected void onStop()
    {
        HyperLog.d(TAG, new LH.Builder(this, "onStop").build());

        // Unbinds only when a connection exists. mService is cleared here because
        // onServiceDisconnected is not called for a deliberate unbind.
        if (mBound)
        {
            HyperLog.d(TAG, new LH.Builder(this, "onStop - mBound").build());
            unbindService(mServiceConnection);
            mService = null;
            mBound = false;
        }

        // Matches the registration in onStart, so preference changes stop redrawing the screen
        // once it is no longer visible.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Releases a wake lock still held when the screen is destroyed, since the lock was
        // acquired without a timeout.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
    {
        // Only the key "requesting_locaction_updates" in the default preferences triggers a
        // redraw, using its new boolean value with false as the default.
        if (s.equals("requesting_locaction_updates"))
        {
            setUIState(sharedPreferences.getBoolean("requesting_locaction_updates",
                    false));
        }
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private boolean checkPermissions()
    {
        // On API 28 and lower only fine location is required. Above that, background location is
        // also required. For example, a device on API 29 with fine location granted but background
        // denied gets false and goes through requestPermissions.
        if (Build.VERSION.SDK_INT <= 28)
        {
            return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void checkDataAndGPS()
    {
        // Chains the checks: the GPS check runs once the connectivity step calls back, whichever
        // way its prompt is answered.
        checkIsOnline(new IOnCallback()
        {
            @Override
            public void onCallback(Object... params)
            {
                checkGPSTurnedOn();
            }
        });
    }

    private void checkIsOnline(IOnCallback callback)
    {
        // When online, the callback runs at once. When offline, it runs after the "no internet"
        // prompt closes, whatever the answer, so the caller always continues.
        if (Functions.isOnline(getContext()))
            callback.onCallback();
        else
        {
            Interface.OpenPrompt(getContext(), getResources().getString(R.string.no_internet), false, new IOnPromptCallback()
            {
                @Override
                public void onPromptCallback(boolean result)
                {
                    callback.onCallback();
                }
            });
        }
    }

    private void checkGPSTurnedOn()
    {
        LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The prompt only informs the user. Its answer is ignored and tracking is not blocked by a
        // disabled GPS provider.
        if (!gps_enabled)
            Interface.OpenPrompt(getContext(), getResources().getString(R.string.gps_turned_off), false, new IOnPromptCallback()
            {
                @Override
                public void onPromptCallback(boolean result)
                {
                    return;
                }
            });
    }

    /**
     * Requests the fine location permission. If the user has denied a request previously, a snackbar
     * will prompt the user to grant the permission, otherwise it is requested directly.
     */
    private void requestPermissions()
    {
        final TrackingActivity activity = this;

        // The disclosure prompt always comes first. The system request or rationale is built only
        // inside its callback, which ignores the prompt's answer.
        Interface.OpenPrompt(getContext(), getResources().getString(R.string.gps_disclosure), false, new IOnPromptCallback()
        {
            @Override
            public void onPromptCallback(boolean result)
            {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.

                boolean shouldProvideRationale = Build.VERSION.SDK_INT <= 28 ?
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) :
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                // The requested set matches what checkPermissions demands for the same API level,
                // so a full grant makes the next check pass.
                final String[] permissionsToRequest = Build.VERSION.SDK_INT <= 28 ?
                    new String[]
                    {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    } :
                    new String[]
                    {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };

                if (shouldProvideRationale)
                {
                    HyperLog.i(TAG, new LH.Builder(this, "requestPermissions").build("Displaying permission rationale to provide additional context."));
                    Log.i(TAG, "Displaying permission rationale to provide additional context.");
                    Snackbar.make(
                            findViewById(R.id.coordinator),
                            R.string.permission_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Request permission
                                    ActivityCompat.requestPermissions(TrackingActivity.this,
                                            permissionsToRequest,
                                            REQUEST_PERMISSIONS_GPS_REQUEST_CODE);
                                }
                            })
                            .show();
                } else
                {
                    HyperLog.i(TAG, new LH.Builder(this, "requestPermissions").build("Requesting permission"));
                    Log.i(TAG, "Requesting permission");
                    // Request permission. It's possible this can be auto answered if device policy
                    // sets the permission in a given state or the user denied the permission
                    // previously and checked "Never ask again".
                    ActivityCompat.requestPermissions(TrackingActivity.this,
                            permissionsToRequest,
                            REQUEST_PERMISSIONS_GPS_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {

        // CameraHelper gets the first chance at the result. When it consumes the result, the
        // method returns before blockResumeAfterPermission is set.
        if (cameraHelper != null)
            if (cameraHelper.handleRequestPermissionResult(requestCode, permissions, grantResults))
                return;

        // Set for every result not taken by the camera helper, including codes that match neither
        // branch below.
        blockResumeAfterPermission = true;
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_GPS_REQUEST_CODE)
        {
            // An empty result array means the dialog was interrupted. Nothing changes, and the
            // next onStart asks again.
            if (grantResults.length <= 0)
            {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
                HyperLog.i(TAG, new LH.Builder(this, "onRequestPermissionsResult").build("User interaction was cancelled"));
            } else if (Functions.allPermissionsGranted(grantResults))
            {
                // Permission was granted.

                HyperLog.i(TAG, new LH.Builder(this, "onRequestPermissionsResult").build("Permission was granted"));
                // A full grant repeats what onStart does when the permission is already present:
                // mark it, redraw, and bind. The bound service then applies the stored flag.
                gpsPermission = true;
                setUIState(LocationUtils.requestingLocationUpdates(this));
                bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
            {
                // Permission denied.
                HyperLog.i(TAG, new LH.Builder(this, "onRequestPermissionsResult").build("Permission denied"));
                // On denial the layout drops to the non-tracking state, and a persistent snackbar
                // offers the app's system settings page.
                setUIState(false);

                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                Snackbar.make(
                        findViewById(R.id.coordinator),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.tracking_open_settings, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(), null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
        if (requestCode == REQUEST_PERMISSIONS_FILES_REQUEST_CODE)
        {
            // Reopens the camera source chooser after a result arrives with the files request
            // code.
            cameraHelper.chooseSource();
        }
    }

    /**
     * Dispatches by view reference. Start records a START row and then starts tracking. Stop
     * records STOP, stops tracking and continues depending on the mode. The remaining views open
     * settings or screens.
     */
    @Override
    public void onClick(View v)
    {
        if (v == fabStart)
        {
            HyperLog.i(TAG, new LH.Builder(this, "onClick").build("start"));
            insertStart();
            startTracking();
        } else if (v == fabStop)
        {
            // The location id is captured first because stopTracking clears manualModeLocation in
            // manual mode, while checkGrit needs the id afterwards.
            Long locationId = null;
            if (manualModeLocation != null)
                locationId = manualModeLocation.getId();

            // LastModeLocation
            Functions.setSharedString(getContext(), "lastManualModeLocation", Functions.getSharedString(getContext(), "manualModeLocation"));
            Functions.setSharedString(getContext(), "manualModeLocation", null);

            HyperLog.i(TAG, new LH.Builder(this, "onClick").build("stop"));
            insertStop();
            stopTracking();

            if (isManualMode)
            {
                // Manual mode goes straight to the grit decision with no sync here; the recorded
                // STOP has already triggered syncGIS inside insertActivity.
                checkGrit(locationId);
            } else
            {
                showLoading();
                // The true here is withAssignments, not a forced re-sync. A sync that finished in
                // the last 20 s therefore makes syncGIS decline, but it still calls back, so
                // TrackingData.Sync.Send runs and the loader is hidden.
                syncGIS(new Syncer.OnCallback()
                {
                    @Override
                    public void onCallback(F5Return result)
                    {
                        TrackingData.Sync.Send(getContext(), true, new Syncer.OnCallback()
                        {
                            @Override
                            public void onCallback(F5Return result)
                            {
                                hideLoading();
                                if (pagerAdapter != null)
                                {
                                    pagerAdapter.refreshLastActivity();
                                }
                            }
                        });
                    }
                }, true);
            }
        } else if (v == layoutGpsStatus)
        {
            GPSHelper.OpenSettings(getContext());
        } else if (v == buttonMaterialConsumption)
        {
            openMaterialConsumption(null);
        } else if (v == buttonObtainLocations)
        {
            loadManualModePossibleLocations();
        } else if (v == buttonOpenLocationSettings)
        {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (v == layoutBattery)
        {
            requestIgnoreBatteryOptimization();
        }
    }

    // Suche
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // setUIState may have run before the menu existed, since it only touches actMenu when that
        // is not null. The stored showSearch flag is therefore applied here on creation.
        getMenuInflater().inflate(R.menu.tracking, menu);
        actMenu = menu;
        if (actMenu.findItem(R.id.menu_search) != null)
        {
            actMenu.findItem(R.id.menu_search).setVisible(showSearch);
        }
        InitSearchWidget();
        return true;
    }

    /**
     * Lower-cased filter text applied to nearby locations. It is empty until the user types.
     */
    String searchString = "";

    public void InitSearchWidget()
    {
        // Filtering is live: each text change updates the filter, and submitting only hides the
        // keyboard.
        final SearchView searchView = (SearchView)actMenu.findItem(R.id.menu_search).getActionView();

        // hide the keyboard when the user submits a search term
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // the user has entered some text, but at this point we're not interested as we're updating live
                // so just take care of the keyboard, itself
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                setSearchString(newText);
                return false;
            }
        });
    }

    public void setSearchString(String search)
    {
        // Lower-casing here and when comparing makes the match case-insensitive. The list is
        // rebuilt from the stored nearby locations without a new network call.
        searchString = search.toLowerCase();
        showManualModePossibleLocations();
    }

    /**
     * True only while the manual picker layout is shown; every other branch of setUIState calls
     * hideSearch.
     */
    boolean showSearch = false;

    private void hideSearch()
    {
        showSearch = false;
        if (actMenu != null)
        {
            if (actMenu.findItem(R.id.menu_search) != null)
            {
                actMenu.findItem(R.id.menu_search).setVisible(showSearch);
                try
                {
                    // Collapsing the search view may throw, and any exception is swallowed so
                    // hiding the item still succeeds.
                    actMenu.findItem(R.id.menu_search).collapseActionView();
                } catch (Exception ein)
                {

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_sync)
        {
            HyperLog.i(TAG, new LH.Builder(this, "onOptionsItemSelected").build("sync"));
            // The manual sync passes true, which sets both withAssignments and forceReSync in
            // syncGIS. It still declines if the last sync is under 3 s old, and then only redraws
            // the layout.
            syncTrackingActivitiesWithLoading(new Syncer.OnCallback()
            {
                @Override
                public void onCallback(F5Return result)
                {
                    setUIState(LocationUtils.requestingLocationUpdates(getContext()));
                }
            }, true);
            return true;
        } else if (id == R.id.menu_control)
        {
            HyperLog.i(TAG, new LH.Builder(this, "onOptionsItemSelected").build("control"));
            openControl();
            return true;
        } else if (id == R.id.menu_foto)
        {
            // Opens the camera helper's source chooser; the result comes back through
            // onActivityResult and, for permissions, onRequestPermissionsResult.
            cameraHelper.chooseSource();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // CameraHelper handles its own results first, and anything it consumes stops here.
        if (cameraHelper.handleActivityResult(requestCode, resultCode, data))
            return;

        // CLOSE_ALL closes this screen and asks the base class to close the others.
        if (resultCode == Codes.CLOSE_ALL)
        {
            finish();
            closeAllActivities(true);
        } else
        {
            if (resultCode == RESULT_OK)
            {
                switch (requestCode)
                {
                    case TAR_ADD_COMMENT:
                        // Without result data the comment becomes empty. The row is marked local
                        // with -1 and saved, then a throttled sync is attempted.
                        String text = "";
                        if (data != null)
                        {
                            text = data.getStringExtra("text");
                        }
                        trackingActivityRecordedDataForComment.setComment(text);
                        trackingActivityRecordedDataForComment.setLocal(-1);
                        trackingActivityRecordedDataForComment.save(getContext());
                        syncGIS(null, false);
                        break;
                    // TRACKING_ACTIVITY_CONTROL is TrackingControlActivity and MATERIAL_CONSUMPTION_LIST is
                    // ArticleMovementsActivity. A successful return from either triggers a sync.
                    case Codes.TRACKING_ACTIVITY_CONTROL:
                    case Codes.MATERIAL_CONSUMPTION_LIST:
                        syncGIS(null, false);
                        break;
                }
            }

            if (resultCode != Codes.CLOSE_ALL)
            {
                // Whatever the result of the material-consumption screen, manual mode continues to
                // the control screen. A stop in manual mode with grit used therefore passes
                // through both screens.
                if (requestCode == Codes.MATERIAL_CONSUMPTION_LIST)
                {
                    if (isManualMode)
                    {
                        openControl();
                    }
                }
            }
        }
    }

    /**
     * Missing permissions turn this into a permission request, and tracking does not start in that
     * case.
     */
    private void startTracking()
    {
        if (!checkPermissions())
        {
            requestPermissions();
        } else
        {
            checkWakeLock();

            // Binding completes asynchronously, so mService stays null until onServiceConnected.
            // The check below only acts when the service was already bound; otherwise the stored
            // flag tells onServiceConnected to request the updates.
            if (mService == null)
            {
                // The flag is stored before binding so onServiceConnected, which reads it, knows
                // to request updates.
                LocationUtils.setRequestingLocationUpdates(this, true);
                bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }

            if (mService != null)
                mService.requestLocationUpdates();
        }
    }

    /**
     * Mirrors startTracking but skips the permission check. It forgets the manual location in
     * memory, stores the flag as false when not bound, and releases the wake lock through
     * checkWakeLock.
     */
    private void stopTracking()
    {
        if (isManualMode)
        {
            if (manualModeLocation != null)
            {
                manualModeLocation = null;
            }
        }
        if (mService == null)
        {
            // Binding with the flag set to false makes onServiceConnected call
            // removeLocationUpdates on the fresh connection.
            LocationUtils.setRequestingLocationUpdates(this, false);
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (mService != null)
            mService.removeLocationUpdates();

        checkWakeLock();

    }

    /**
     * Shared base of the status overloads. It hides the address line, shows "tracking off" when
     * the flag is off, and when the GPS provider is off it shows the location-settings button and
     * turns the text to the alert colour. It returns the tracking flag so callers know whether to
     * add fix details.
     */
    private boolean setTrackingState()
    {
        boolean gpsEnabled = LocationUtils.isGpsEnabled(this);
        boolean rlu = LocationUtils.requestingLocationUpdates(this);

        txtAddress.setVisibility(View.GONE);

        if (!rlu)
        {
            txtGps.setText(getResources().getString(R.string.gps_trackingoff));
            txtGps.setTextColor(getResources().getColor(R.color.text_light));
        }

        if (!gpsEnabled)
        {
            buttonOpenLocationSettings.setVisibility(View.VISIBLE);
            txtGps.setText(getResources().getString(R.string.gps_trackingoff));
            txtGps.setTextColor(getResources().getColor(R.color.text_alert));
        } else
        {
            buttonOpenLocationSettings.setVisibility(View.GONE);
        }

        return rlu;
    }

    /**
     * With a fix, the time and coordinates are shown and the fix is remembered. Without one, the
     * age of the last fix is DF.GetHours between now and that fix times 3600. For example, 0.01 h
     * gives 36 s, which is over 30, so "no signal" is shown. With no fix at all, "no signal" is
     * shown at once.
     */
    private void setTrackingState(Location location)
    {
        if (setTrackingState())
        {
            if (location != null)
            {
                lastLocation = location;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(location.getTime());

                txtGps.setText(getResources().getString(R.string.gps_ok));
                txtGps.setTextColor(getResources().getColor(R.color.text_ok));

                txtAddress.setVisibility(View.VISIBLE);
                txtAddress.setText(DF.CalendarToString(cal, "HH:mm:ss") + ", "
                        + String.valueOf(location.getLatitude()) + "; " + String.valueOf(location.getLongitude()));

            } else
            {
                // -1 marks "no previous fix", which is handled separately from an old fix.
                double secondsAlive = -1;
                if (lastLocation != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(lastLocation.getTime());

                    secondsAlive = DF.GetHours(DF.Now(), cal) * 60 * 60;
                }

                if (secondsAlive != -1)
                {
                    if (secondsAlive > 30)
                    {
                        txtGps.setText(getResources().getString(R.string.gps_nosignal));
                        txtGps.setTextColor(getResources().getColor(R.color.text_alert));
                    }
                } else
                {
                    txtGps.setText(getResources().getString(R.string.gps_nosignal));
                    txtGps.setTextColor(getResources().getColor(R.color.text_alert));
                }
            }
        }
    }

    /**
     * Used for broadcasts without a location. It only changes the text when tracking is off, and
     * then "no signal" overwrites the "tracking off" text set just before.
     */
    private void setTrackingState(boolean gpsLocation)
    {
        if (!setTrackingState())
        {
            txtGps.setText(getResources().getString(R.string.gps_nosignal));
            txtGps.setTextColor(getResources().getColor(R.color.text_alert));
        }
    }

    /**
     * Picks one layout in priority order: no permission, tracking running, manual mode without a
     * picked location (the picker), and otherwise stopped. The GPS status line is refreshed
     * afterwards in every case.
     */
    private void setUIState(boolean requestingLocationUpdates)
    {
        buttonObtainLocations.setVisibility(View.GONE);
        if (!gpsPermission)
        {
            HyperLog.i(TAG, new LH.Builder(this, "setUIState").build("no gps permission"));
            fabStart.hide();
            fabStop.hide();
            layoutStopped.setVisibility(View.VISIBLE);
            layoutStarted.setVisibility(View.GONE);
            layoutManual.setVisibility(View.GONE);

            loadStoppedUI();

            hideSearch();
        } else if (requestingLocationUpdates)
        {
            HyperLog.i(TAG, new LH.Builder(this, "setUIState").build("requestingLocationUpdates"));
            // start
            fabStart.hide();
            fabStop.show();
            layoutStopped.setVisibility(View.GONE);
            layoutStarted.setVisibility(View.VISIBLE);
            layoutManual.setVisibility(View.GONE);
            buttonMaterialConsumption.setVisibility(View.GONE);

            loadStartedUI();

            hideSearch();
        } else if (isManualMode)
        {
            // Manual mode without a location shows neither start nor stop. The user has to pick a
            // location, which starts tracking through startLocationManual.
            if (manualModeLocation == null)
            {
                buttonMaterialConsumption.setVisibility(View.GONE);
                fabStop.hide();
                fabStart.hide();

                layoutStopped.setVisibility(View.GONE);
                layoutStarted.setVisibility(View.GONE);
                layoutManual.setVisibility(View.VISIBLE);

                loadManualModeUI();

                showSearch = true;
                // The search item becomes visible only when the menu already exists; otherwise
                // onCreateOptionsMenu applies showSearch later.
                if (actMenu != null)
                    actMenu.findItem(R.id.menu_search).setVisible(showSearch);
            } else
            {
                HyperLog.i(TAG, new LH.Builder(this, "setUIState").build("stopped"));
                fabStop.hide();
                fabStart.show();
                layoutStopped.setVisibility(View.VISIBLE);
                layoutStarted.setVisibility(View.GONE);
                layoutManual.setVisibility(View.GONE);

                if (BuildConfig.IS_MR)
                    if (!isManualMode)
                        buttonMaterialConsumption.setVisibility(View.VISIBLE);

                loadStoppedUI();

                hideSearch();
            }
        } else
        {
            HyperLog.i(TAG, new LH.Builder(this, "setUIState").build("stopped"));
            // stopp
            fabStop.hide();
            fabStart.show();
            layoutStopped.setVisibility(View.VISIBLE);
            layoutStarted.setVisibility(View.GONE);
            layoutManual.setVisibility(View.GONE);

            if (BuildConfig.IS_MR)
                if (!isManualMode)
                    buttonMaterialConsumption.setVisibility(View.VISIBLE);

            loadStoppedUI();

            hideSearch();
        }

        setTrackingState(null);
    }

    private void loadStartedUI()
    {
        // The location title shows only in manual mode with a picked location.
        findViewById(R.id.txtStartedLocationTitle).setVisibility(View.GONE);
        if (isManualMode)
        {
            if (manualModeLocation != null)
            {
                findViewById(R.id.txtStartedLocationTitle).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.txtStartedLocationTitle)).setText(manualModeLocation.getTitle());
            } else
            {
                findViewById(R.id.txtStartedLocationTitle).setVisibility(View.GONE);
            }
        } else
            findViewById(R.id.txtStartedLocationTitle).setVisibility(View.GONE);

        // The definitions are copied into the existing list object rather than replacing it, so
        // the adapter's notifyDataSetChanged sees the new entries.
        List<TrackingActivityData> tList = TrackingActivityData.getList(getContext());
        activityDataList.clear();
        for (TrackingActivityData td : tList)
        {
            activityDataList.add(td);
        }

        // Starts from ACTIVITY_START when nothing has been recorded. START and STOP are not passed
        // to setActivityId, but both still choose the page through getPageFromActivityId.
        long activityId = TrackingActivityRecordedData.ACTIVITY_START;
        lastActivity = TrackingActivityRecordedData.getLast(getContext());
        if (lastActivity != null)
            activityId = lastActivity.getActivityId();

        if (pagerAdapter == null)
        {
            pagerAdapter = new TrackingActivityPagerAdapter(getSupportFragmentManager(), activityId, activityDataList);
            viewPager.setAdapter(pagerAdapter);
        } else
            pagerAdapter.notifyDataSetChanged();

        if (activityId != TrackingActivityRecordedData.ACTIVITY_STOP && activityId != TrackingActivityRecordedData.ACTIVITY_START)
            pagerAdapter.setActivityId(activityId);

        int pt = pagerAdapter.getPageFromActivityId(activityId);
        viewPager.setCurrentItem(pt);
    }

    /**
     * Rebuilds today's feed from recorded activities, geo entries and photos. A run started on an
     * earlier day that is not yet stopped is added too, so it stays visible. The feed is then
     * sorted newest first.
     */
    private void loadStoppedUI()
    {
        trackingActionList.clear();

        List<TrackingActivityRecordedData> taList = TrackingActivityRecordedData.getList(getContext(), DF.Now());
        List<GeoLocationEntriesData> gleList = GeoLocationEntriesData.getList(getContext(), DF.Now());
        List<UserFotosMetaData> ufList = UserFotosMetaData.getList(getContext(), DF.Now());

        // hinzufügen, wenn ganz anderer Tag
        if (lastActivity != null)
            if (!lastActivity.isStopped())
                if (!lastActivity.isToday())
                    trackingActionList.add(lastActivity);

        for (TrackingActivityRecordedData data : taList)
        {
            trackingActionList.add(data);
        }

        for (GeoLocationEntriesData data : gleList)
        {
            trackingActionList.add(data);
        }

        for (UserFotosMetaData data : ufList)
        {
            trackingActionList.add(data);
        }

        // Descending by time: an 08:00 row compares after a 09:30 row, so 09:30 is listed first.
        // Equal times return 0 and keep their order.
        Collections.sort(trackingActionList, new Comparator<Object>()
        {
            @Override
            public int compare(Object obj1, Object obj2)
            {
                Calendar cal1 = getObjTimestamp(obj1);
                Calendar cal2 = getObjTimestamp(obj2);

                if (cal1.getTimeInMillis() < cal2.getTimeInMillis())
                    return 1;

                if (cal1.getTimeInMillis() > cal2.getTimeInMillis())
                    return -1;

                return 0;
            }
        });

        trackingListAdapter.notifyDataSetChanged();
    }

    /**
     * Makes the tracking flag follow the recorded data. If the last activity is running (not
     * stopped and not NFC) while the flag is off, tracking starts. If it is stopped while the flag
     * is on, tracking stops. In every other case, including no activity at all, nothing changes.
     */
    private void checkTrackingStateFromActivities()
    {
        lastActivity = TrackingActivityRecordedData.getLast(getContext());
        if (lastActivity != null)
        {
            HyperLog.i(TAG, new LH.Builder(this, "checkTrackingStateFromActivities").build("last activity: " + String.valueOf(lastActivity.getActivityId())));
        } else
        {
            HyperLog.i(TAG, new LH.Builder(this, "checkTrackingStateFromActivities").build("last activity is null"));
        }

        if (lastActivity != null && !lastActivity.isStopped() && !LocationUtils.requestingLocationUpdates(this) &&
                lastActivity.getActivityId() != TrackingActivityRecordedData.ACTIVITY_NFC)
        {
            HyperLog.i(TAG, new LH.Builder(this, "checkTrackingStateFromActivities").build("last activity is a startet one, but tracking os not started"));
            startTracking();
        } else
        {
            if (lastActivity != null)
            {
                if (lastActivity.isStopped() && LocationUtils.requestingLocationUpdates(this))
                {
                    HyperLog.i(TAG, new LH.Builder(this, "checkTrackingStateFromActivities").build("last activity is stopped, but tracking is running => STOP tracking"));
                    stopTracking();
                }
            }
        }
    }

    private void insertActivity(long activityId)
    {
        // Every START first turns off the grit flag that checkGrit later reads.
        if (activityId == TrackingActivityRecordedData.ACTIVITY_START)
        {
            // wir setzen mal, dass NICHT reagiert werden soll auf ja/nein bezüglich Streugut
            Functions.setSharedBoolean(getContext(), "GRIT_RELEVANT", false);
        }

        // The row is created for now with the manual location, which is null outside manual mode,
        // and saved as local so the next sync uploads it.
        TrackingActivityRecordedData data = TrackingActivityRecordedData.getNew(getContext(), DF.Now(), activityId, manualModeLocation);
        data.setRemove(0);
        data.setLocal(true);
        data.save(getContext());

        if (isManualMode)
        {
            // Only positive ids are looked up as activity definitions. In manual mode, a title
            // containing "streuen" in any letter case turns the grit flag on, so the stop leads to
            // material consumption.
            if (activityId > 0)
            {
                try
                {
                    TrackingActivityData taData = TrackingActivityData.load(TrackingActivityData.class, getContext(), activityId);
                    if (taData != null)
                    {
                        if (taData.getTitle().toLowerCase().indexOf("streuen") >= 0)
                        {
                            Functions.setSharedBoolean(getContext(), "GRIT_RELEVANT", true);
                        }
                    }
                } catch (Exception ein)
                {
                }
            }
        }

        lastActivity = data;
        if (pagerAdapter != null)
            pagerAdapter.setActivityId(data.getActivityId());

        HyperLog.i(TAG, new LH.Builder(this, "insertActivity").build("activityId: " + activityId));

        try
        {
            // Recording any activity on a day whose control was already confirmed by the user or
            // the back office resets that control to unknown and marks it for upload. Failures
            // here are swallowed so the activity itself stays saved.
            TrackingActivityControlData control = TrackingActivityControlData.getForDay(getContext(), DF.Now());
            if (control != null)
                if (control.getStatus() == TrackingActivityControlData.STATUS_USEROK || control.getStatus() == TrackingActivityControlData.STATUS_BACKOFFICEOK)
                {
                    control.setStatus(TrackingActivityControlData.STATUS_UNKNOWN);
                    control.setLocal(-1);

                    control.save(getContext());
                }
        } catch (Exception e)
        {

        }

        // Each insert attempts a throttled sync right away.
        syncGIS(null, false);
    }

    /**
     * START is written only when nothing has been recorded yet or the last row is STOP or NFC.
     * Pressing start after an unfinished activity therefore adds no second START.
     */
    private void insertStart()
    {
        // check ob davor STOPPED oder KEIN activity vor dem START
        TrackingActivityRecordedData lastActivity = TrackingActivityRecordedData.getLast(getContext());
        if (lastActivity == null ||
                (lastActivity.getActivityId() == TrackingActivityRecordedData.ACTIVITY_STOP ||
                        lastActivity.getActivityId() == TrackingActivityRecordedData.ACTIVITY_NFC))
            insertActivity(TrackingActivityRecordedData.ACTIVITY_START);
    }

    /**
     * STOP is skipped only when the last recorded row is already STOP; in every other case,
     * including no rows at all, it is written.
     */
    private void insertStop()
    {
        // check ob davor STOP
        TrackingActivityRecordedData lastActivity = TrackingActivityRecordedData.getLast(getContext());
        if (lastActivity != null &&
                (lastActivity.getActivityId() == TrackingActivityRecordedData.ACTIVITY_STOP &&
                        lastActivity.getActivityId() != TrackingActivityRecordedData.ACTIVITY_NFC))
        {
            HyperLog.i(TAG, new LH.Builder(this, "insertStop").build("stop not inserted, last Activity is stop"));
        } else
            insertActivity(TrackingActivityRecordedData.ACTIVITY_STOP);
    }

    /**
     * The loading indicator is attached to whichever button setUIState shows for the current flag.
     */
    private FloatingActionButton getVisibleFab()
    {
        FloatingActionButton fabVisible;
        if (LocationUtils.requestingLocationUpdates(this))
            fabVisible = fabStop;
        else
            fabVisible = fabStart;
        return fabVisible;
    }

    private boolean syncedTrackingActivitiesToday()
    {
        // A missing or zero timestamp counts as not synced. Otherwise both times are truncated to
        // the day and compared by date, so a sync at 23:59 does not count at 00:01 the next day.
        long lastSync = Functions.getSharedLong(getContext(), LAST_TA_SYNC);
        if (lastSync > 0)
        {
            Calendar calLastSync = DF.FromLong(lastSync);
            Calendar calNow = DF.Now();

            calLastSync = DF.Trunc(calLastSync);
            calNow = DF.Trunc(calNow);

            return (DF.CompareCalendarDate(calLastSync, calNow) == 0);
        }

        return false;
    }

    /**
     * Shows the loader on the visible button and runs syncGIS with forceUpdate as withAssignments
     * and forced re-sync. The caller's callback runs after the loader is hidden and always
     * receives null.
     */
    private void syncTrackingActivitiesWithLoading(final Syncer.OnCallback cb, boolean forceUpdate)
    {
        showLoading(getVisibleFab());
        syncGIS(new Syncer.OnCallback()
        {
            @Override
            public void onCallback(F5Return result)
            {
                hideLoading(getVisibleFab());
                if (cb != null)
                    cb.onCallback(null);
            }
        }, forceUpdate, true);
    }

    private void syncGIS(Syncer.OnCallback cb, boolean withAssignments)
    {
        syncGIS(cb, withAssignments, false);
    }

    /**
     * Throttles by the age of the last sync, in seconds. At 25 s old it always syncs. At 10 s it
     * syncs only when forced. At 2 s the force is cancelled too, so nothing is sent. A declined
     * call still runs a non-null callback, so loaders are released.
     */
    private void syncGIS(Syncer.OnCallback cb, boolean withAssignments, boolean forceReSync)
    {
        long lastSync = Functions.getSharedLong(getContext(), LAST_TA_SYNC);
        boolean mustSync = true;
        if (lastSync > 0)
        {
            double seconds = DF.GetHours(DF.FromLong(lastSync), DF.Now()) * 60 * 60;
            if (seconds < 20)
                mustSync = false;
            if (seconds < 3)
                forceReSync = false;
        }

        if (forceReSync || mustSync)
        {
            HyperLog.i(TAG, new LH.Builder(this, "syncGIS").build("do mulitsync"));
            // The first callback stores the completion time, notifies the caller and refreshes the
            // pager. The second callback, on a non-error result, deletes every stored geo-location
            // entry.
            MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.TRACKING_MAIN, withAssignments, null, new Syncer.OnCallback()
            {
                @Override
                public void onCallback(F5Return result)
                {
                    Functions.setSharedLong(getContext(), LAST_TA_SYNC, DF.ToLong(DF.Now()));

                    if (cb != null)
                        cb.onCallback(null);

                    if (pagerAdapter != null)
                        pagerAdapter.refreshLastActivity();
                }
            }, new Syncer.OnCallback(){
                @Override
                public void onCallback(F5Return result)
                {
                    if (!result.isError())
                    {
                        List<GeoLocationEntriesData> gleList = GeoLocationEntriesData.getList(GeoLocationEntriesData.class, getContext());
                        for (GeoLocationEntriesData entry : gleList)
                        {
                            entry.delete(getContext());
                        }
                    }
                }
            });
        } else
        {
            // When the sync is declined with a null callback, nothing happens at all, not even
            // logging.
            if (cb != null)
            {
                HyperLog.i(TAG, new LH.Builder(this, "syncGIS").build("declined"));
                cb.onCallback(null);
            }
        }

        // The photo upload check runs on every call, whether or not the sync itself was declined.
        if (cameraHelper != null)
            cameraHelper.checkUploadImmediate();
    }

    private void openMaterialConsumption(Long locationId)
    {
        HyperLog.i(TAG, new LH.Builder(this, "openMaterialConsumption").build());
        Intent myIntent = new Intent(getContext(), ArticleMovementsActivity.class);
        myIntent.putExtra("articleType", "grit");
        // The location id is attached only when it is present and positive; the material screen
        // opens either way for article type "grit".
        if (locationId != null && locationId > 0)
        {
            myIntent.putExtra("locationId", locationId);
            HyperLog.i(TAG, new LH.Builder(this, "openMaterialConsumption with locationId " + locationId).build());
        }
        startActivityForResult(myIntent, Codes.MATERIAL_CONSUMPTION_LIST);
    }

    // region Activity
    private void trackingActivityRecordedClicked(TrackingActivityRecordedData data)
    {
        // The row is kept in a field because the edited text only arrives later in
        // onActivityResult.
        this.trackingActivityRecordedDataForComment = data;

        Intent intent = new Intent(getContext(), TextActivity.class);
        intent.putExtra("title", getContext().getResources().getString(R.string.comment));
        intent.putExtra("hint", getContext().getResources().getString(R.string.enter_comment));
        intent.putExtra("text", data.getComment());

        ((Activity)getContext()).startActivityForResult(intent, TrackingActivity.TAR_ADD_COMMENT);
    }

    //endregion

    private void geoLocationEntriesDataClicked(GeoLocationEntriesData data)
    {
        // Only with the serviceassignments module and a positive assignment id on the entry does a
        // tap create anything. An entry without an exit time uses its entry time for both ends,
        // which gives a zero-length booking.
        if (Interface.HasModule(getContext(), "serviceassignments"))
            {
            long assignmentId = data.getAssignmentId();
            if (assignmentId > 0)
            {
                AssignmentData assignment = data.getAssignment(getContext());
                if (assignment != null)
                {
                    DispoPositionData dispoPos = DispoPositionData.createNew(getContext(), assignment);
                    dispoPos.setDate(data.getEntry(), (data.hasExit() ? data.getExit() : data.getEntry()));
                    dispoPos.setLocal(-1);
                    dispoPos.save(getContext());

                    // The booking comment lists the activities recorded inside the entry's time
                    // window.
                    String comment = getTrackingActivitiesCSV(data);

                    BookingData booking = BookingData.generateBooking(getContext(), data.getEntry(),
                            assignmentId, assignment.getTitle(), assignment.getNr(),
                            assignment.getColor(), false);
                    booking.setBegin(data.getEntry());
                    booking.setEnd(data.hasExit() ? data.getExit() : data.getEntry());
                    booking.calcHours();
                    // The booking is filed under the sub-assignment of the new dispo position
                    // rather than the entry's own assignment id.
                    booking.setAssignmentId(dispoPos.getSubAssignmentId());
                    booking.setComment(comment);
                    booking.setLocal(-1);
                    booking.Save(getContext());

                    openDispoPosition(dispoPos);
                }
            }
        }
    }

    /**
     * Joins the titles of recorded activities in the feed whose timestamps fall within the entry's
     * window, skipping START and STOP and any id without a definition. Two matches give "A, B";
     * none gives an empty string.
     */
    private String getTrackingActivitiesCSV(GeoLocationEntriesData data)
    {
        String retString = "";
        for (Object obj : trackingActionList)
        {
            if (obj instanceof TrackingActivityRecordedData)
            {
                TrackingActivityRecordedData taData = (TrackingActivityRecordedData)obj;
                if (DF.IsBetweenTimestamp(taData.getTimestamp(), data.getEntry(), (data.hasExit() ? data.getExit() : data.getEntry())))
                {
                    if (taData.getActivityId() != TrackingActivityRecordedData.ACTIVITY_START && taData.getActivityId() != TrackingActivityRecordedData.ACTIVITY_STOP)
                    {
                        TrackingActivityData activityData = TrackingActivityData.load(TrackingActivityData.class, getContext(), taData.getActivityId());
                        if (activityData != null)
                        {
                            if (retString != "")
                                retString = retString + ", ";
                            retString = retString + activityData.getTitle();
                        }
                    }
                }
            }
        }
        return retString;
    }

    private void openDispoPosition(DispoPositionData data)
    {
        Intent intent = new Intent(getContext(), DispoPositionActivity.class);

        // The dispo position travels to the next screen as the id string returned by
        // Parameter.SetParameter, plus the current time as a long.
        String poid = Parameter.SetParameter(data);
        intent.putExtra("parameterId", poid);

        intent.putExtra("date", DF.ToLong(DF.Now()));

        startActivityForResult(intent, Codes.SAVE_DISPOPOSITION);
    }

    private class MyNfcReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A forced sync with assignments runs first; the state check and redraw wait for its
            // callback so they see the synced rows.
            syncTrackingActivitiesWithLoading(new Syncer.OnCallback()
            {
                @Override
                public void onCallback(F5Return result)
                {
                    checkTrackingStateFromActivities();
                    setUIState(LocationUtils.requestingLocationUpdates(getContext()));
                }
            }, true);
        }

    }

    private class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast carrying a fix updates the coordinates. One without a fix reads the
            // "available" extra and falls back to the no-fix status path.
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            if (location != null)
            {
                setTrackingState(location);
            } else
            {
                boolean gpsProviderEnabled = intent.getBooleanExtra("available", false);
                setTrackingState(gpsProviderEnabled);
            }
        }
    }

    private class MyFotoUploadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Same sequence as the NFC receiver: a forced sync, then the state check and redraw
            // once it completes.
            syncTrackingActivitiesWithLoading(new Syncer.OnCallback()
            {
                @Override
                public void onCallback(F5Return result)
                {
                    checkTrackingStateFromActivities();
                    setUIState(LocationUtils.requestingLocationUpdates(getContext()));
                }
            }, true);
        }
    }


    /**
     * Service force out on back press
     */
    @Override
    public void onBackPressed()
    {

        // While GPS is on and tracking runs, back asks for confirmation and a yes only finishes
        // this screen. In any other state the default back handling applies.
        HyperLog.i(TAG, new LH.Builder(this, "onBackPressed").build());

        // only quit if service is killed
        boolean gpsEnabled = LocationUtils.isGpsEnabled(this);
        boolean rlu = LocationUtils.requestingLocationUpdates(this);
        if (gpsEnabled && rlu)
        {
            Interface.OpenPrompt(getContext(), getContext().getResources().getString(R.string.quit_icm), getContext().getResources().getString(R.string.quit_icm_tracking_really), true, new IOnPromptCallback()
            {
                @Override
                public void onPromptCallback(boolean yesno)
                {
                    if (yesno)
                    {
                        HyperLog.i(TAG, new LH.Builder(this, "onBackPressed - clicked YES").build());
                        ((Activity)getContext()).finish();
                        return;
                    }
                    HyperLog.i(TAG, new LH.Builder(this, "onBackPressed - clicked NO").build());
                }
            });
            return;
        }

        super.onBackPressed();
    }

    private void requestIgnoreBatteryOptimization()
    {
        // The battery optimisation settings screen opens whatever answer the prompt returns.
        Interface.OpenPrompt(getContext(), "", getContext().getResources().getString(R.string.battery_warning_2), true, new IOnPromptCallback()
        {
            @Override
            public void onPromptCallback(boolean result)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                getContext().startActivity(intent);
            }
        });
    }

    private void checkManualMode()
    {
        // The mode follows the GIS_TRACKING_MANUELL profile key. In manual mode the picked
        // location is restored from its stored JSON; otherwise it is dropped.
        isManualMode = ProfileKeyData.IsKeySet(getContext(), "GIS_TRACKING_MANUELL");
        if (isManualMode)
        {
            manualModeLocation = loadLocationManual();
        }
        else
            manualModeLocation = null;
    }
    private void loadManualModeUI()
    {
        // The manual layout clears the feed and starts a fresh nearby search.
        trackingActionList.clear();
        loadManualModePossibleLocations();
    }

    private void loadManualModePossibleLocations()
    {
        // Takes the fused provider's last known location, which can be null, and passes it on to
        // the nearby search. A null location or a failure shows a toast. The guard is cleared in
        // both listeners, so a new tap works again afterwards.
        if (!nearbyLoading)
        {
            layoutManual.setVisibility(View.GONE);
            showLoading();
            nearbyLoading = true;
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            hideLoading();
                            layoutManual.setVisibility(View.VISIBLE);
                            if (location != null)
                            {
                                double lat = location.getLatitude();
                                double lng = location.getLongitude();

                                loadManualModePossibleLocations(lat, lng);
                            } else
                                Toast.makeText(getContext(), R.string.failed_to_get_current_location, Toast.LENGTH_LONG).show();
                            nearbyLoading = false;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            hideLoading();
                            layoutManual.setVisibility(View.VISIBLE);
                            Toast.makeText(getContext(), R.string.failed_to_get_current_location, Toast.LENGTH_LONG).show();
                            nearbyLoading = false;
                        }
                    });
        }
    }

    /**
     * Asks the server for locations near the given coordinates through the "nearestLocations" data
     * store, with LAT and LNG as parameters.
     */
    private void loadManualModePossibleLocations(double lat, double lng)
    {
        layoutManual.setVisibility(View.GONE);
        showLoading();

        SyncParameter parameter = new SyncParameter();
        parameter.add("LAT", lat);
        parameter.add("LNG", lng);

        DataStore dataStore = new DataStore(getContext(), "nearestLocations");
        dataStore.setSyncFunction("GetLocationsNearBy");
        dataStore.setSyncParameter(parameter);

        // Even on error the stored list is shown again, so the previous nearby result stays
        // visible next to the toast.
        dataStore.load(new Syncer.OnCallback()
        {
            @Override
            public void onCallback(F5Return result)
            {
                if (result.isError())
                    Toast.makeText(getContext(), R.string.failed_to_get_locations, Toast.LENGTH_LONG).show();

                showManualModePossibleLocations();

                hideLoading();
                layoutManual.setVisibility(View.VISIBLE);
            }
        }, true);
    }

    /**
     * Reads the cached "nearestLocations" result back through a new data store of the same name
     * and applies the search. For example, "main" keeps every location whose title, assignment
     * title or address contains it in any letter case. An empty search keeps all.
     */
    private void showManualModePossibleLocations()
    {
        DataStore dataStore = new DataStore(getContext(), "nearestLocations");
        dataStore.load();

        buttonObtainLocations.setVisibility(View.VISIBLE);

        locationsNearbyList.clear();

        Vector<DataStoreLocation> locationsNearby = DataStoreLocation.parse(dataStore.get());
        // An empty or unparsable result shows the "no nearby locations" text instead of the list.
        if (locationsNearby != null && locationsNearby.size() > 0)
        {
            findViewById(R.id.txt_no_nearby_locations).setVisibility(View.GONE);
            listViewNearbyLocations.setVisibility(View.VISIBLE);
            for (DataStoreLocation location : locationsNearby)
            {
                if (searchString != null && !searchString.isEmpty())
                {
                    if (
                            (location.getTitle() != null && location.getTitle().toLowerCase().indexOf(searchString) >= 0)
                            ||
                            (location.getAssignmentTitle() != null && location.getAssignmentTitle().toLowerCase().indexOf(searchString) >= 0)
                            ||
                            (location.getAddress() != null && location.getAddress().toLowerCase().indexOf(searchString) >= 0)
                    )
                        locationsNearbyList.add(location);
                } else
                    locationsNearbyList.add(location);
            }
            locationsNearbyListAdapter.notifyDataSetChanged();
        } else
        {
            findViewById(R.id.txt_no_nearby_locations).setVisibility(View.VISIBLE);
            listViewNearbyLocations.setVisibility(View.GONE);
        }
    }

    private void clickLocationManual(final DataStoreLocation location)
    {
        // Confirmation comes first; only a yes answer starts recording at the location.
        Interface.OpenPrompt(getContext(), location.getTitle(), getResources().getString(R.string.start_record), true, new IOnPromptCallback()
        {
            @Override
            public void onPromptCallback(boolean result)
            {
                if (result)
                    startLocationManual(location);
            }
        });
    }

    private void startLocationManual(DataStoreLocation location)
    {
        // The location is set and stored before insertStart so the START row and the restored
        // state after a restart both carry it.
        manualModeLocation = location;

        storeLocationManual();

        HyperLog.i(TAG, new LH.Builder(this, "onClick").build("start via manual (loc: " + location.getId().toString() + ")"));
        insertStart();
        startTracking();
    }

    private void storeLocationManual()
    {
        // The location's JSON object is stored as a string under the key that loadLocationManual
        // parses.
        Functions.setSharedString(getContext(), "manualModeLocation", manualModeLocation.getJobj().toString());
    }

    private void clearLocationManual()
    {
        Functions.setSharedString(getContext(), "manualModeLocation", null);
    }

    private DataStoreLocation loadLocationManual()
    {
        // A missing key gives an empty string and therefore null, as does JSON that fails to
        // parse.
        String locationData = Functions.getSharedString(getContext(), "manualModeLocation", "");
        if (locationData != null && !locationData.isEmpty())
        {
            try
            {
                return (DataStoreLocation.parse(new JSONObject(locationData)));
            } catch (Exception ein)
            {

            }
        }
        return null;
    }

    private void checkGrit(final Long locationId)
    {
        // The flag comes from insertActivity: reset on START and set when a manual activity title
        // contains "streuen". When set, the material screen opens with the location, and its
        // result then leads to the control screen.
        if (Functions.getSharedBoolean(getContext(), "GRIT_RELEVANT", false))
        {
            openMaterialConsumption(locationId);
        } else
        {
            openControl();
        }

    }

    private void openControl()
    {
        // Opened for a result so that onActivityResult can sync after a successful return.
        Intent intent = new Intent(this, TrackingControlActivity.class);
        startActivityForResult(intent, Codes.TRACKING_ACTIVITY_CONTROL);
    }
}
