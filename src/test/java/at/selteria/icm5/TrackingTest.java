/*
 * Drives the tracking screens and receivers as a user would, under Robolectric, and checks both
 * the local tracking records and the server's rows. Before each test, device grants location,
 * turns GPS on and registers a created LocationUpdatesService so the screen's bind reaches that
 * same object. Tests sign in, open the tracking screen through openTracking, click its buttons and
 * feed positions through the shadow LocationManager or straight into the service. The screen's
 * syncs are limited by the time in the shared LAST_TA_SYNC value, so tests set it to 0 right
 * before a step that must sync. They wait for the shared Syncing flag to fall before ending, so no
 * sync is still running.
 */
package at.selteria.icm5;

import static at.selteria.icm5.TripsTest.at;
import static at.selteria.icm5.TripsTest.serverRow;
import static at.selteria.icm5.TripsTest.serverSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.ChooseGeoLocationEntriesActivity;
import at.selteria.icm5.activities.NFCRedirect;
import at.selteria.icm5.activities.TrackingActivitiesListActivity;
import at.selteria.icm5.activities.TrackingActivity;
import at.selteria.icm5.activities.TrackingControlActivity;
import at.selteria.icm5.classes.LocationUtils;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TrackingActivityControlData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.receivers.TrackingAlarmReceiver;
import at.selteria.icm5.receivers.TrackingSyncReceiver;
import at.selteria.icm5.services.LocationUpdatesService;
import at.selteria.icm5.sync.SyncParameter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class TrackingTest extends AppTest {

    /**
     * The location manager whose shadow the tests use to push GPS fixes.
     */
    private LocationManager lm;
    /**
     * Kept so tests can call onLocationChanged on the very service object the screen is bound to.
     */
    private LocationUpdatesService service;

    /** Location granted, GPS on, and the location service bindable as the system would run it. */
    @Before
    public void device() {
        // Exactly the two permissions that deniedLocationLeadsToTheSettingsOfThisApp denies again
        // before it opens the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        // Without this, Robolectric's bindService has no binder to hand the screen; this registers
        // the service's own binder for its component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
    }

    private TrackingActivity openTracking() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        TrackingActivity tracking = openFromDrawer(first, "tracking");
        // LAST_TA_SYNC turns positive once the screen's first tracking sync has run, so the tests
        // begin from a screen that has finished syncing.
        waitFor("the tracking sync", () -> Functions.getSharedLong(app, "LAST_TA_SYNC") > 0);
        return tracking;
    }

    /** Stops tracking once the last sync is older than the screen's 20 s pause, and waits until the server has the stop. */
    private void stopAndSend(TrackingActivity tracking) {
        // Zero makes the last sync look older than the pause, so the stop is sent at once.
        Functions.setSharedLong(app, "LAST_TA_SYNC", 0);
        tracking.findViewById(R.id.fabStop).performClick();
        // Done when every start on the server has a matching stop; this assumes earlier starts on
        // the server were already stopped, as each test's own stopAndSend leaves them.
        waitFor("the stop on the server", () -> count("TrackingActivitiesRecorded", "ACTIVITY_ID", TrackingActivityRecordedData.ACTIVITY_START)
                == count("TrackingActivitiesRecorded", "ACTIVITY_ID", TrackingActivityRecordedData.ACTIVITY_STOP));
        // The stop may start further syncs; waiting for the flag keeps them from running into the
        // next step.
        waitFor("the syncs", () -> !Functions.getSharedBoolean(app, "Syncing", false));
    }

    private static int count(String module, String column, long value) {
        int n = 0;
        // Rows without the column are skipped; the value is compared as a long.
        for (JsonElement e : serverRows(module))
            if (e.getAsJsonObject().has(column) && e.getAsJsonObject().get(column).getAsLong() == value) n++;
        return n;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void trackingStartedRecordsPositionsAndIsStopped() {
        TrackingActivity tracking = openTracking();
        assertFalse(LocationUtils.requestingLocationUpdates(app));
        assertTrue(tracking.findViewById(R.id.fabStart).isShown());
        // The server may already hold records from earlier tests, so the counts taken here are
        // compared by difference at the end.
        int starts = count("TrackingActivitiesRecorded", "ACTIVITY_ID", TrackingActivityRecordedData.ACTIVITY_START);
        int stops = count("TrackingActivitiesRecorded", "ACTIVITY_ID", TrackingActivityRecordedData.ACTIVITY_STOP);

        tracking.findViewById(R.id.fabStart).performClick();
        waitFor("tracking on", () -> LocationUtils.requestingLocationUpdates(app));
        assertEquals((long) TrackingActivityRecordedData.ACTIVITY_START, TrackingActivityRecordedData.getLast(app).getActivityId());
        // Starting also sets the periodic sync alarm, not only the location updates.
        assertTrue(TrackingSyncReceiver.isAlarmUp(app));
        assertTrue(tracking.findViewById(R.id.layout_started).isShown());

        shadowOf(lm).simulateLocation(at(48.2789, 14.2531, System.currentTimeMillis()));
        // The position is sent without an alarm or a button press; waiting until the row appears
        // covers the sync's delay.
        waitFor("the position on the server", () -> serverRow("Tracking", "LATITUDE", "48.2789") != null);
        assertEquals("14.2531", serverRow("Tracking", "LATITUDE", "48.2789").get("LONGITUDE").getAsString());
        assertEquals(tracking.getString(R.string.gps_ok), text(tracking, R.id.txt_gps));
        // the screen comes back within 30 s of the fix and still shows it
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(tracking);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(tracking);
        assertEquals(tracking.getString(R.string.gps_ok), text(tracking, R.id.txt_gps));

        stopAndSend(tracking);
        assertFalse(LocationUtils.requestingLocationUpdates(app));
        assertTrue(TrackingActivityRecordedData.getLast(app).isStopped());
        // Exactly one start and one stop were added for this run.
        assertEquals(starts + 1, count("TrackingActivitiesRecorded", "ACTIVITY_ID", TrackingActivityRecordedData.ACTIVITY_START));
        assertEquals(stops + 1, count("TrackingActivitiesRecorded", "ACTIVITY_ID", TrackingActivityRecordedData.ACTIVITY_STOP));
    }

    @Test
    public void screenLeftWithBackWhileTrackingLetsGoOfItsLockServiceAndReceivers() {
        TrackingActivity tracking = openTracking();
        tracking.findViewById(R.id.fabStart).performClick();
        waitFor("tracking on", () -> LocationUtils.requestingLocationUpdates(app));
        waitFor("the syncs", () -> !Functions.getSharedBoolean(app, "Syncing", false));
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming while tracking must keep the wake lock held.
        system.callActivityOnPause(tracking);
        system.callActivityOnResume(tracking);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        tracking.onBackPressed();
        // Confirms the screen's dialog on leaving; the main looper is then idled so the finish
        // takes effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracking.isFinishing());
        // Robolectric does not run the lifecycle after finish on its own, so the test steps
        // through pause, stop and destroy by hand.
        system.callActivityOnPause(tracking);
        system.callActivityOnStop(tracking);
        system.callActivityOnDestroy(tracking);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Tracking itself keeps running; only the screen's wake lock, service binding and
        // receivers are given up.
        assertTrue(LocationUtils.requestingLocationUpdates(app));

        // a record made elsewhere (NFC) no longer makes the closed screen sync
        Functions.setSharedLong(app, "LAST_TA_SYNC", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NFCRedirect.ACTION_BROADCAST));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Functions.getSharedBoolean(app, "Syncing", false));
    }

    @Test
    public void unfinishedRecordStartsTrackingWhenTheScreenOpensAgain() {
        openTracking();
        // a start that tracking does not follow yet, e.g. after another screen switched tracking off
        TrackingActivityRecordedData.getNew(app, DF.Now(), TrackingActivityRecordedData.ACTIVITY_START).save(app);
        // The new screen sees the open start record and begins tracking without any click.
        TrackingActivity again = start(new Intent(app, TrackingActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationUtils.requestingLocationUpdates(app));
        assertTrue(again.findViewById(R.id.layout_started).isShown());
    }

    @Test
    public void deniedLocationLeadsToTheSettingsOfThisApp() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TrackingActivity tracking = openTracking();
        // Confirms the screen's explanation dialog, which makes it ask for the permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(tracking).getLastRequestedPermission();
        // Both requested permissions are denied, one result for each.
        tracking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's action opens the system settings for this app's package.
        tracking.findViewById(R.id.snackbar_action).performClick();
        assertEquals("package:" + app.getPackageName(), nextStarted(tracking).getDataString());
    }

    @Test
    public void activityChosenFromTheListIsRecorded() {
        TrackingActivity tracking = openTracking();
        tracking.findViewById(R.id.fabStart).performClick();
        ViewGroup pager = tracking.findViewById(R.id.viewPager);
        // The activity buttons appear once the activities have loaded; the wait polls until
        // "Reinigung" is found.
        waitFor("the activities", () -> button(pager, "Reinigung") != null);
        assertTrue(button(pager, "Kontrollgang").isShown());

        // Reset so that choosing the activity syncs at once.
        Functions.setSharedLong(app, "LAST_TA_SYNC", 0);
        button(pager, "Reinigung").performClick();
        waitFor("the chosen activity", () -> TrackingActivityRecordedData.getLast(app).getActivityId() == 2);
        String since = tracking.getString(R.string.tracking_activity_since, "Reinigung", TrackingActivityRecordedData.getLast(app).getTime());
        // The chosen button's text changes to the "since" text built from its name and the
        // record's time.
        waitFor("the activity marked", () -> button(pager, since) != null);
        assertTrue(LocationUtils.requestingLocationUpdates(app));
        // Exactly one record with activity 2 on the server, so this test expects none there
        // before.
        waitFor("the activity on the server", () -> count("TrackingActivitiesRecorded", "ACTIVITY_ID", 2) == 1);
        stopAndSend(tracking);
    }

    /** The button with this text inside the view. */
    static Button button(View view, String text) {
        // Depth-first search in child order; the first button whose whole text matches is
        // returned, or null when there is none.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void nearbyLocationIsSearchedAndRecordedThenTheDayIsControlled() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        // the profile records by location (as the server's profile key would set it)
        ProfileKeyData.setKeyValue(app, Globals.getProfileId(), "GIS_TRACKING_MANUELL", "-1");
        TrackingActivity tracking = openFromDrawer(first, "tracking");
        // the screen asks Play services for the position in vain (there are none here) and then offers its search
        waitFor("the nearby search", () -> tracking.findViewById(R.id.layout_manual).isShown());
        assertFalse(tracking.findViewById(R.id.fabStart).isShown());

        // the locations near the device's position, loaded as the screen does once it has the position
        DataStore nearest = new DataStore(app, "nearestLocations");
        nearest.setSyncFunction("GetLocationsNearBy");
        SyncParameter position = new SyncParameter();
        position.add("LAT", 48.2789);
        position.add("LNG", 14.2531);
        nearest.setSyncParameter(position);
        boolean[] loaded = new boolean[1];
        // The same DataStore name and sync function the screen uses, so its list can read the
        // loaded locations.
        nearest.load(result -> loaded[0] = true, true);
        waitFor("the nearby locations", () -> loaded[0]);

        ListView list = tracking.findViewById(R.id.listViewNearbyLocations);
        // The search filters the loaded list: a text found nowhere gives 0 rows, one street name
        // gives 1, and an empty text shows both rows again.
        tracking.setSearchString("zzz");
        assertEquals(0, list.getAdapter().getCount());
        tracking.setSearchString("SONNENWEG");
        assertEquals(1, list.getAdapter().getCount());
        tracking.setSearchString("");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Volksschule Leonding", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textTitle)).getText().toString());

        shadowOf(list).performItemClick(0);
        // Confirms the chosen location; the start record then carries that location's id, 110.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrackingActivityRecordedData start = TrackingActivityRecordedData.getLast(app);
        assertEquals((long) TrackingActivityRecordedData.ACTIVITY_START, start.getActivityId());
        assertEquals(110, start.getLocationId());
        waitFor("tracking on", () -> LocationUtils.requestingLocationUpdates(app));
        assertEquals("Volksschule Leonding", text(tracking, R.id.txtStartedLocationTitle));

        stopAndSend(tracking);
        assertTrue(TrackingActivityRecordedData.getLast(app).isStopped());
        // After a stop in this mode, the screen opens the day's control screen next.
        assertEquals(TrackingControlActivity.class.getName(), nextStarted(tracking).getComponent().getClassName());
    }

    @Test
    public void dayIsConfirmedInTheControlAndReopenedByANewActivity() {
        TrackingActivity tracking = openTracking();
        shadowOf(tracking).clickMenuItem(R.id.menu_control);
        Intent open = nextStarted(tracking);
        TrackingControlActivity control = start(open);
        waitFor("the day", () -> !text(control, R.id.textDate).isEmpty());
        // A day nobody has checked yet shows the unknown status.
        assertEquals(control.getString(R.string.tdaystatus_unknown), text(control, R.id.textStatus));

        control.findViewById(R.id.fabOk).performClick();
        assertEquals(control.getString(R.string.tdaystatus_ok), text(control, R.id.textStatus));
        assertEquals(TrackingActivityControlData.STATUS_USEROK, TrackingActivityControlData.getForDay(app, DF.Now()).getStatus());
        // The previous day's status, already confirmed by the back office, comes from the data
        // loaded for the control screen.
        control.findViewById(R.id.imagePrev).performClick();
        assertEquals(control.getString(R.string.tdaystatus_backoffice_ok), text(control, R.id.textStatus));

        Functions.setSharedLong(app, "LAST_TA_SYNC", 0);
        // Hands the control screen's result to the tracking screen, which with the sync time reset
        // sends the confirmed day to the server.
        shadowOf(tracking).receiveResult(open, Activity.RESULT_OK, shadowOf(control).getResultIntent());
        waitFor("the confirmed day on the server", () -> count("TrackingActivityControls", "STATUS", TrackingActivityControlData.STATUS_USEROK) == 1);

        waitFor("the sync", () -> !Functions.getSharedBoolean(app, "Syncing", false));
        tracking.findViewById(R.id.fabStart).performClick();
        // Starting a new activity on a confirmed day puts the day's status back to unknown.
        assertEquals(TrackingActivityControlData.STATUS_UNKNOWN, TrackingActivityControlData.getForDay(app, DF.Now()).getStatus());
        stopAndSend(tracking);
    }

    @Test
    public void recordCommentStaysWhenItsEditorIsLeftWithoutSaving() {
        TrackingActivity tracking = openTracking();
        tracking.findViewById(R.id.fabStart).performClick();
        stopAndSend(tracking);
        // Drains every activity started so far, including any opened by the stop, so nextStarted
        // below returns the control screen from the menu.
        while (shadowOf(tracking).getNextStartedActivity() != null) { }
        shadowOf(tracking).clickMenuItem(R.id.menu_control);
        TrackingControlActivity control = start(nextStarted(tracking));
        ListView rows = control.findViewById(R.id.listView);
        waitFor("the day's records", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        int start = 0;
        while (!title(rows, start).equals("Start")) start++;

        shadowOf(rows).performItemClick(start);
        Intent editor = shadowOf(control).getNextStartedActivityForResult().intent;
        // A first editing round gives the record a comment.
        shadowOf(control).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("text", "Schlüssel abgegeben"));
        shadowOf(rows).performItemClick(start);
        editor = shadowOf(control).getNextStartedActivityForResult().intent;
        // The editor opens with the stored comment, which shows that the first round was kept.
        assertEquals("Schlüssel abgegeben", editor.getStringExtra("text"));
        // Cancelling the second round must not clear the comment.
        shadowOf(control).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertTrue(TrackingActivityRecordedData.getList(app, DF.Now()).stream().anyMatch(r -> "Schlüssel abgegeben".equals(r.getComment())));
    }

    @Test
    public void trackedDataOfTheDayIsListed() {
        TrackingActivity tracking = openTracking();
        ListView rows = tracking.findViewById(R.id.listView);
        assertTrue(rows.isShown());
        // The location entry is the last row; the test waits until the data has loaded.
        waitFor("today's location entry", () -> rows.getAdapter().getCount() > 0 && title(rows, rows.getAdapter().getCount() - 1).equals("Volksschule Leonding"));

        tracking.findViewById(R.id.fabStart).performClick();
        stopAndSend(tracking);
        // Newest first: the stop just sent is at the top, its start below it.
        assertEquals("Stop", title(rows, 0));
        assertEquals("Start", title(rows, 1));

        TrackingActivitiesListActivity data = start(new Intent(app, TrackingActivitiesListActivity.class));
        ListView activities = data.findViewById(R.id.listViewActivities);
        assertEquals("Stop", title(activities, 0));
        assertEquals("Start", title(activities, 1));
    }

    @Test
    public void activityLeftRunningOnAnEarlierDayIsListed() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        Calendar yesterday = DF.Now();
        yesterday.add(Calendar.DATE, -1);
        // A start from yesterday that was never stopped, saved only locally.
        TrackingActivityRecordedData.getNew(app, yesterday, TrackingActivityRecordedData.ACTIVITY_START).save(app);
        TrackingActivitiesListActivity data = start(new Intent(app, TrackingActivitiesListActivity.class));
        ListView activities = data.findViewById(R.id.listViewActivities);
        // The list shows exactly that one open record, even though it lies on an earlier day.
        assertEquals(1, activities.getAdapter().getCount());
        assertEquals("Start", title(activities, 0));
    }

    @Test
    public void geoLocationEntriesAreChosenAndReturned() {
        openTracking();
        Vector<GeoLocationEntriesData> entries = GeoLocationEntriesData.getList(app, DF.Now());
        // Exactly one location entry for today; it is passed to the chooser through Parameter.
        assertEquals(1, entries.size());
        Intent intent = new Intent(app, ChooseGeoLocationEntriesActivity.class);
        Parameter.SetParameter(intent, entries);
        ChooseGeoLocationEntriesActivity choose = start(intent);
        View row = TripsTest.row(choose.findViewById(R.id.listView), 0);
        assertEquals("Volksschule Leonding", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        // Clicking the unchecked box marks the entry as chosen.
        row.findViewById(R.id.imageButtonCheckboxOff).performClick();

        choose.findViewById(R.id.fabDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // The chosen entries come back in the result intent, and the first one must be marked
        // checked.
        List<?> chosen = (List<?>) Parameter.GetParameter(shadowOf(choose).getResultIntent());
        assertTrue(((GeoLocationEntriesData) chosen.get(0)).getChecked());
    }

    @Test
    public void uploadAlarmsSendTheStoredPositions() {
        openTracking();
        // a sync has just run, so the positions are only stored until an alarm comes
        Functions.setSharedLong(app, "TrackingSyncReceiver_timestamp", System.currentTimeMillis());
        // Fed straight into the bound service, so no screen code runs for this position.
        service.onLocationChanged(at(48.2801, 14.2602, System.currentTimeMillis()));
        // The key of GetSendData is the number of positions not yet sent; here it is 1 and the
        // server has none of them.
        assertEquals(1, TrackingData.GetSendData(app).getKey().intValue());
        assertEquals(null, serverRow("Tracking", "LATITUDE", "48.2801"));

        // A sync alarm sends the stored positions and sets the alarm again.
        new TrackingSyncReceiver().onReceive(app, new Intent(app, TrackingSyncReceiver.class));
        waitFor("the position sent", () -> TrackingData.GetSendData(app).getKey() == 0);
        assertTrue(serverRow("Tracking", "LATITUDE", "48.2801") != null);
        assertTrue(TrackingSyncReceiver.isAlarmUp(app));

        service.onLocationChanged(at(48.2802, 14.2603, System.currentTimeMillis()));
        // The tracking alarm also leads to the new position being sent, and under the signed-in
        // user's id.
        new TrackingAlarmReceiver().onReceive(app, new Intent(app, TrackingAlarmReceiver.class));
        waitFor("the next position on the server", () -> serverRow("Tracking", "LATITUDE", "48.2802") != null);
        assertEquals("1", serverRow("Tracking", "LATITUDE", "48.2802").get("USER_ID").getAsString());
    }

    @Test
    public void positionsBeyondOneUploadStayForTheNextWithTheirAccuracy() {
        openTracking();
        // Timestamps in seconds, set well in the past.
        long from = System.currentTimeMillis() / 1000 - 10000;
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        db.beginTransaction();
        // SEND_LIMIT + 1 rows; with a limit of 3 the timestamps are from, from+1, from+2, from+2,
        // so the last two share a second, and only the last row has accuracy 7.5.
        for (int i = 0; i <= TrackingData.Sync.SEND_LIMIT; i++)
            // the last two positions come in the same second
            db.execSQL("INSERT INTO tracking (user_id, timestamp, latitude, longitude, source, accuracy) VALUES (1, ?, 48.28, 14.26, 'gps', ?)",
                    new Object[]{from + Math.min(i, TrackingData.Sync.SEND_LIMIT - 1), i < TrackingData.Sync.SEND_LIMIT ? 5 : 7.5});
        db.setTransactionSuccessful();
        db.endTransaction();

        new TrackingSyncReceiver().onReceive(app, new Intent(app, TrackingSyncReceiver.class));
        // One upload takes at most SEND_LIMIT positions, so the wait ends after the first upload.
        waitFor("the first upload", () -> TrackingData.GetSendData(app).getKey() < TrackingData.Sync.SEND_LIMIT);
        assertEquals(1, TrackingData.GetSendData(app).getKey().intValue());
        // The single row left is the extra row, which shares a second with the last one sent; its
        // line still carries its own accuracy.
        assertTrue(TrackingData.GetSendData(app).getValue().endsWith(";7.5;0.0\r\n"));
    }

    private static String title(ListView list, int position) {
        // Builds a fresh view for the row through the adapter and reads its title.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void unfinishedRecordFromElsewhereResumesTrackingButAnNfcRecordDoesNot() {
        // Both records lie before the screen's own, which a later second orders after them.
        long now = System.currentTimeMillis() / 1000;
        // A record made on another device; it is loaded when the screen opens.
        serverSet("TrackingActivitiesRecorded", record(TrackingActivityRecordedData.ACTIVITY_NFC, now - 2));
        TrackingActivity tracking = openTracking();
        assertEquals((long) TrackingActivityRecordedData.ACTIVITY_NFC, TrackingActivityRecordedData.getLast(app).getActivityId());
        // An NFC record as the newest record does not start the location updates.
        assertFalse(LocationUtils.requestingLocationUpdates(app));

        // An open start, later than the NFC record; the broadcast below makes the screen sync and
        // load it.
        serverSet("TrackingActivitiesRecorded", record(TrackingActivityRecordedData.ACTIVITY_START, now - 1));
        // the screen hears of records made elsewhere (NFC) and syncs
        Functions.setSharedLong(app, "LAST_TA_SYNC", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NFCRedirect.ACTION_BROADCAST));
        waitFor("tracking resumed", () -> LocationUtils.requestingLocationUpdates(app));
        assertTrue(tracking.findViewById(R.id.layout_started).isShown());

        // a running record is not started twice, nor a stop stopped twice
        int records = TrackingActivityRecordedData.getList(app, DF.Now()).size();
        // Tracking already runs, so a start click adds no record.
        tracking.findViewById(R.id.fabStart).performClick();
        assertEquals(records, TrackingActivityRecordedData.getList(app, DF.Now()).size());
        stopAndSend(tracking);
        // A second stop click after the stop adds no record, so the count goes up by the single
        // stop only.
        tracking.findViewById(R.id.fabStop).performClick();
        assertEquals(records + 1, TrackingActivityRecordedData.getList(app, DF.Now()).size());
    }

    private static JsonObject record(long activityId, long timestamp) {
        JsonObject row = new JsonObject();
        // A negative ID makes the server create the row and give it its own id.
        row.addProperty("ID", -1);
        row.addProperty("ACTIVITY_ID", activityId);
        row.addProperty("USERID", 1);
        row.addProperty("TIMESTAMP", timestamp);
        row.addProperty("LOCATION_TITLE", "");
        return row;
    }
}
