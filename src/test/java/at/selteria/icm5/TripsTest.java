/*
 * Robolectric tests that drive the app's trip, trip2, drivers' log and notice screens from sign-in
 * to the server. Each test clicks through the screens and feeds in GPS fixes, tracking-status
 * broadcasts, permission results or activity results. It then checks the text on screen and the
 * rows that serverRow reads back from the web service. The helpers started, row and status drain
 * the started-service queue, force a layout pass, or deliver a broadcast and idle the main looper.
 * Server rows are read only after a waitFor condition has confirmed they exist.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.DriversLog;
import at.selteria.icm5.activities.Notice;
import at.selteria.icm5.activities.Notice2;
import at.selteria.icm5.activities.Trip;
import at.selteria.icm5.activities.Trip2Activity;
import at.selteria.icm5.activities.Trips2Activity;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.data.Trip2Data;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.receivers.UploadReceiver;
import at.selteria.icm5.services.LocationUpdatesService;
import at.selteria.icm5.services.Tracking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = TripsTest.GpsStatusByTargetSdk.class)
public class TripsTest extends AppTest {

    /**
     * Android refuses the GpsStatus listener only to apps that target API 31 or later; Robolectric
     * refuses it by the device's API level. This shadow applies Android's rule to the app's target.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusByTargetSdk extends ShadowLocationManager {
        /**
         * Below API 31 this returns true without keeping the listener, so the app receives no
         * GpsStatus callbacks. The tests instead report GPS through simulated locations or status
         * broadcasts.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
                throw new UnsupportedOperationException("GpsStatus APIs not supported");
            return true;
        }

        /**
         * Nothing was stored on add, so there is nothing to remove. It also never throws, whatever
         * the target, so unregistering cannot fail.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }


    /** Stores a row on the server through its web service, as another device of max.mustermann would. */
    static void serverSet(String module, JsonObject row) {
        // Builds a SetData request of the form {method, module, data: [row], hash}, so each call
        // carries exactly one row.
        JsonObject body = new JsonObject();
        body.addProperty("method", "SetData");
        body.addProperty("module", module);
        JsonArray data = new JsonArray();
        data.add(row);
        body.add("data", data);
        // The hash is built from the test account's credentials, so the row is stored as that
        // user.
        body.addProperty("hash", Functions.GenerateUserHash(MAX, MAX_PASSWORD));
        serverCall(body);
    }

    /**
     * Scans the module's rows in order and returns the first one whose column, read as a string,
     * equals value. A numeric ID 2 reads as "2", so callers pass "2". Rows without the column are
     * skipped. It returns null when nothing matches, which is why tests wait for a non-null row
     * before reading it.
     */
    static JsonObject serverRow(String module, String column, String value) {
        for (JsonElement e : serverRows(module))
            if (e.getAsJsonObject().has(column) && e.getAsJsonObject().get(column).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    /**
     * The caller gives the time, so successive fixes can be spaced, for example 60000 ms apart.
     * The accuracy is fixed at 5 m.
     */
    static Location at(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        l.setAccuracy(5);
        return l;
    }

    /** Whether the app has asked the system to start the service since the last call. */
    protected boolean started(Class<?> service) {
        // Each getNextStartedService call removes one intent from the queue, so the loop consumes
        // the intents it checks. It stops at the first match and leaves any later ones for the
        // next call. Intents without an explicit component are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return true;
        return false;
    }

    /**
     * The view must exist and be a TextView; otherwise the cast or the call fails.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A row of a list as laid out on the screen. */
    static View row(RecyclerView list, int position) {
        // Measuring and laying out at an exact 1080x1920 makes the RecyclerView bind its visible
        // rows. Without this, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A position that gets no bound holder gives null here, so itemView throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void businessTripWithGpsDistanceIsStoppedDoneAndSent() {
        // commit writes synchronously, so the flag is already set when the trip screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Tracking", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Trip trip = openFromDrawer(first, "trip");
        waitFor("the vehicle", () -> text(trip, R.id.txt_vehicle).contains("VW Caddy"));

        // The first click on the business button starts the trip; the second click, further down,
        // stops it.
        trip.findViewById(R.id.btn_business).performClick();
        // the vehicle's kilometres, or the last trip's stop km where that is higher
        int startKm = Integer.parseInt(text(trip, R.id.txt_start_km));
        // 48210 is the stop km of yesterday's trip that the drivers' log test lists, so the start
        // cannot be lower.
        assertTrue(startKm >= 48210);
        assertTrue(started(Tracking.class));

        // Robolectric only records startService intents, so the service is created here to run
        // against the simulated locations.
        Robolectric.setupService(Tracking.class);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for the simulated fixes to reach GPS listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long t = System.currentTimeMillis();
        // 0.0135° Breite sind etwa 1,5 km: drei Positionen, zusammen 3 km
        shadowOf(lm).simulateLocation(at(48.3000, 14.2900, t));
        shadowOf(lm).simulateLocation(at(48.3135, 14.2900, t + 60000));
        shadowOf(lm).simulateLocation(at(48.3270, 14.2900, t + 120000));
        waitFor("the GPS status", () -> text(trip, R.id.txt_gps).equals(trip.getString(R.string.gps_ok)));
        // The hint is start km plus the 3 km covered by the fixes. For example, a start of 48210
        // gives a hint of "48213".
        assertEquals(String.valueOf(startKm + 3), ((EditText) trip.findViewById(R.id.txt_stop_km)).getHint().toString());

        trip.findViewById(R.id.btn_business).performClick();
        // Stopping copies the hinted value into the field. It is then overwritten with +4 to show
        // that the server stores the typed value, not the GPS one.
        assertEquals(String.valueOf(startKm + 3), text(trip, R.id.txt_stop_km));
        ((EditText) trip.findViewById(R.id.txt_stop_km)).setText(String.valueOf(startKm + 4));
        ((EditText) trip.findViewById(R.id.txt_purpose)).setText("Baustelle Leonding");
        trip.findViewById(R.id.btn_done).performClick();

        waitFor("the trip on the server", () -> serverRow("Trips", "PURPOSE", "Baustelle Leonding") != null);
        JsonObject row = serverRow("Trips", "PURPOSE", "Baustelle Leonding");
        // The server marks a done trip as -1 and a business trip as PRIVATE 0.
        assertEquals(-1, row.get("DONE").getAsInt());
        assertEquals(startKm, row.get("START_KM").getAsInt());
        assertEquals(startKm + 4, row.get("STOP_KM").getAsInt());
        assertEquals(0, row.get("PRIVATE").getAsInt());
        // Compared with a margin below 3000, since each leg of the fixes is only about 1.5 km.
        assertTrue(row.get("GPS_DISTANCE_METER").getAsInt() > 2900);
    }

    /**
     * Today's trip reads 12 km and ends at 48222, so it starts at 48210. Raising the end to 48225
     * must show 48225 - 48210 = 15 km after the list reloads.
     */
    @Test
    public void trip2OfTodayIsEditedAndSavedFromTheList() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Trips2Activity trips = openFromDrawer(first, "trip2");
        RecyclerView list = trips.findViewById(R.id.recycler_trips);
        waitFor("today's trip", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("12 km", text(row(list, 0), R.id.textDistance));

        row(list, 0).performClick();
        Trip2Activity edit = start(nextStarted(trips));
        assertEquals("48222", text(edit, R.id.textKmTo));
        ((EditText) edit.findViewById(R.id.textTimeTo)).setText("07:10");
        ((EditText) edit.findViewById(R.id.textKmTo)).setText("48225");
        edit.findViewById(R.id.fabDone).performClick();
        // Picks the first entry of the list dialog that opens on fabDone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The edit activity's result is handed to the list by hand, because Robolectric does not
        // return it on its own.
        shadowOf(trips).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitFor("the edited trip on the server", () -> serverRow("Trip2", "ID", "2").get("END_KILOMETERS").getAsLong() == 48225);
        assertEquals("15 km", text(row(list, 0), R.id.textDistance));
    }

    @Test
    public void driversLogOpensATripWhichIsSavedAndSent() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Trip trip = openFromDrawer(first, "trip");
        waitFor("the vehicle", () -> text(trip, R.id.txt_vehicle).contains("VW Caddy"));
        // The drivers' log opens for the vehicle shown on the trip screen, as the next assertion
        // checks.
        trip.findViewById(R.id.btn_driverslog).performClick();
        DriversLog log = start(nextStarted(trip));
        assertEquals("VW Caddy (L-123AB)", text(log, R.id.text_vehicle));
        ListView trips = log.findViewById(R.id.list_trips);
        waitFor("yesterday's trip", () -> position(trips, "48180 - 48210 km, Kundentermin") >= 0);
        shadowOf(trips).performItemClick(position(trips, "48180 - 48210 km, Kundentermin"));
        Intent open = nextStarted(log);
        // TRIP_ID 1 is the same row the server lookup later finds by ID "1".
        assertEquals(1, open.getLongExtra("TRIP_ID", 0));
        Trip existing = start(open);
        assertEquals("48210", text(existing, R.id.txt_stop_km));
        // For an existing trip the save button is visible.
        assertTrue(existing.findViewById(R.id.btn_savetrip).isShown());
        ((EditText) existing.findViewById(R.id.txt_purpose)).setText("Kundentermin Leonding");
        existing.findViewById(R.id.btn_savetrip).performClick();

        // Saving hands back to the drivers' log, not to the trip screen.
        assertEquals(DriversLog.class.getName(), nextStarted(existing).getComponent().getClassName());
        waitFor("the changed trip on the server", () -> serverRow("Trips", "ID", "1").get("PURPOSE").getAsString().equals("Kundentermin Leonding"));
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void noticeWithTextPositionAndPhotoIsSentWithItsImage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve, as it
        // would on a device with a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Notice notices = openFromDrawer(first, "notice");
        ListView list = notices.findViewById(R.id.list_notices);
        waitFor("the user's notice", () -> list.getAdapter().getCount() >= 1);
        notices.findViewById(R.id.fab).performClick();
        Intent open = nextStarted(notices);
        Notice2 notice = start(open);

        ((EditText) notice.findViewById(R.id.text_comment)).setText("Kanaldeckel locker");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The map click comes first, then the fix. Idling runs any work this posted to the main
        // thread before the photo step.
        notice.findViewById(R.id.layout_map_click).performClick();
        shadowOf(lm).simulateLocation(at(48.2789, 14.2531, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();

        notice.findViewById(R.id.layout_take_picture).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent capture = nextStarted(notice);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app saved the path of the expected photo in its shared settings. The test writes a
        // real 64x48 JPEG there, so a valid image file is waiting when the result arrives.
        File photo = new File(Functions.getSharedString(app, "CAMERAHELPER_CURRENT_PHOTOPATH"));
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", photo);
        // RESULT_OK with no data intent; the photo is taken from the saved path.
        shadowOf(notice).receiveResult(capture, Activity.RESULT_OK, null);

        notice.findViewById(R.id.fab).performClick();
        waitFor("the notice saved", notice::isFinishing);
        // The notice screen reports NOTICE_SAVED, and the list screen receives that same code
        // below.
        assertEquals(Codes.NOTICE_SAVED.intValue(), shadowOf(notice).getResultCode());
        JsonObject row = serverRow("Notices", "TEXT", "Kanaldeckel locker");
        assertEquals("Hauptstraße 1", row.get("STREET").getAsString());
        assertEquals("Leonding", row.get("CITY").getAsString());
        // Compared with a 1e-6 tolerance because the coordinate passes through a double.
        assertEquals(48.2789, row.get("LATITUDE").getAsDouble(), 1e-6);
        // A non-empty ATTACHMENT_IDS shows the photo was linked to the notice before the notice
        // was sent.
        assertFalse(row.get("ATTACHMENT_IDS").getAsString().isEmpty());

        shadowOf(notices).receiveResult(open, Codes.NOTICE_SAVED.intValue(), null);
        waitFor("the new notice in the list", () -> listed(list, "Kanaldeckel locker"));
        // the upload alarm skips its turn while a sync runs
        waitFor("the notices' sync", () -> !Functions.getSharedBoolean(app, "Syncing", false));
        // Runs the upload directly, without waiting for an alarm. The sync check above must come
        // first.
        UploadReceiver.Upload(app);
        String noticeId = row.get("ID").getAsString();
        // The attachment is matched by REF_ID equal to the notice's server ID, and must carry the
        // module Notices.
        waitFor("the photo on the server", () -> serverRow("Attachments", "REF_ID", noticeId) != null);
        assertEquals("Notices", serverRow("Attachments", "REF_ID", noticeId).get("MODULE").getAsString());
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void newTrip2OffersItsSettingsWhenLocationIsDeniedAndLooksUpItsStartAddressWhenAllowed() {
        // Robolectric returns no binder from bindService by default. Registering the binder of a
        // created LocationUpdatesService lets the trip screen connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(null));
        Trips2Activity trips = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "trip2");
        waitFor("today's trip", () -> ((RecyclerView) trips.findViewById(R.id.recycler_trips)).getAdapter().getItemCount() >= 1);
        trips.findViewById(R.id.fab).performClick();
        // The third entry of the new-trip dialog is the same one that yields fromNew in the
        // manual-trip test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Trip2Activity trip = start(nextStarted(trips));

        // denied, the location permission is offered in this app's settings
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(trip).getLastRequestedPermission();
        // One DENIED result per requested permission, so the lengths match what the activity asked
        // for.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        trip.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        waitFor("the settings action", () -> trip.findViewById(android.support.design.R.id.snackbar_action) != null);
        trip.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A "package:" URI with the app's name selects this app's own settings page.
        assertEquals("package:" + app.getPackageName(), nextStarted(trip).getDataString());

        // asked again from the start address and allowed, the address is looked up
        trip.findViewById(R.id.overflowFrom).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        asked = shadowOf(trip).getLastRequestedPermission();
        // Granting first makes later permission checks agree with the callback.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission counts
        // as allowed. This assumes as many permissions are asked as in the first request.
        trip.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[denied.length]);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(at(48.2789, 14.2531, System.currentTimeMillis()));
        // The address text starts with the geocoder's street and house number.
        waitFor("the start address", () -> text(trip, R.id.textAddressFrom).startsWith("Hauptstraße 1"));
    }

    /**
     * Inflates each row with getView and no recycled view, then reads android.R.id.text2. It
     * returns the index of the first row starting with the given prefix, or -1, which the caller's
     * wait treats as not yet listed.
     */
    private static int position(ListView list, String start) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2)).getText().toString().startsWith(start)) return i;
        return -1;
    }

    /**
     * Calling equals on the expected text means a notice with null text gives false instead of
     * throwing.
     */
    private static boolean listed(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((NoticeData) list.getAdapter().getItem(i)).getText())) return true;
        return false;
    }

    /** The device's geocoding service, which knows one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * One shared Address is returned for every lookup. Its street comes first and its number
         * is the feature name.
         */
        static final Address address = new Address(Locale.GERMANY);
        static {
            address.setThoroughfare("Hauptstraße");
            address.setFeatureName("1");
            address.setPostalCode("4060");
            address.setLocality("Leonding");
        }

        /**
         * Makes Geocoder.isPresent report a geocoding service, so the app goes on to call
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return Collections.singletonList(address);
        }
    }

    /**
     * Tracking statuses are sent as broadcasts, so no location service is needed to move the
     * trip's distance.
     */
    @Test
    public void privateTripCountsWholeKilometresFromItsSecondPosition() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Tracking", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Trip trip = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "trip");
        waitFor("the vehicle", () -> text(trip, R.id.txt_vehicle).contains("VW Caddy"));
        trip.findViewById(R.id.btn_private).performClick();
        int startKm = Integer.parseInt(text(trip, R.id.txt_start_km));
        EditText stopKm = trip.findViewById(R.id.txt_stop_km);

        // OFF carries no position and sets the GPS text.
        status(Tracking.GPSStatus.OFF, 0, 0);
        assertEquals(trip.getString(R.string.gps_off), text(trip, R.id.txt_gps));
        // The hint before any distance exists, kept to check that a status without a position
        // leaves it unchanged.
        CharSequence noDistance = stopKm.getHint();
        // The first position with OK sets where the distance is counted from.
        status(Tracking.GPSStatus.OK, 48.3000, 14.2900);
        assertEquals(trip.getString(R.string.gps_ok), text(trip, R.id.txt_gps));
        status(Tracking.GPSStatus.OK, 0, 0);
        assertEquals(noDistance, stopKm.getHint());
        // 0.0171° Breite sind etwa 1,9 km: ein ganzer Kilometer
        status(Tracking.GPSStatus.OK, 48.3171, 14.2900);
        // About 1.9 km is counted as whole kilometres, so the hint is start + 1, not +2.
        assertEquals(String.valueOf(startKm + 1), stopKm.getHint().toString());

        trip.findViewById(R.id.btn_private).performClick();
        assertEquals(String.valueOf(startKm + 1), stopKm.getText().toString());
        ((EditText) trip.findViewById(R.id.txt_purpose)).setText("Einkauf");
        trip.findViewById(R.id.btn_done).performClick();
        waitFor("the trip on the server", () -> serverRow("Trips", "PURPOSE", "Einkauf") != null);
        JsonObject row = serverRow("Trips", "PURPOSE", "Einkauf");
        // A private trip is stored with PRIVATE -1.
        assertEquals(-1, row.get("PRIVATE").getAsInt());
        assertEquals(startKm + 1, row.get("STOP_KM").getAsInt());
        // The stored metres keep the fraction that the kilometre hint drops: 1900 within 20.
        assertEquals(1900, row.get("GPS_DISTANCE_METER").getAsInt(), 20);
    }

    /** A status broadcast of the tracking service; 0/0 stands for a status without position. */
    private void status(Tracking.GPSStatus status, double latitude, double longitude) {
        // The status is sent as its enum ordinal under STATUS.
        Intent intent = new Intent("at.selteria.icm.trackingstatus").putExtra("STATUS", status.ordinal());
        // A position is attached only when either coordinate is non-zero, so 0/0 sends the status
        // alone.
        if (latitude != 0 || longitude != 0) intent.putExtra("LATITUDE", latitude).putExtra("LONGITUDE", longitude);
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the screen's receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newManualTrip2StartsAtTheLastKilometresAndChecksTheKilometres() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Trips2Activity trips = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "trip2");
        RecyclerView list = trips.findViewById(R.id.recycler_trips);
        waitFor("today's trip", () -> list.getAdapter().getItemCount() >= 1);
        trips.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent open = nextStarted(trips);
        // The third entry marks the trip as new through the fromNew extra.
        assertTrue(open.getBooleanExtra("fromNew", false));
        Trip2Activity trip = start(open);
        // The start km is pre-filled from the end km of the server's trip 2.
        long lastKm = serverRow("Trip2", "ID", "2").get("END_KILOMETERS").getAsLong();
        assertEquals(String.valueOf(lastKm), text(trip, R.id.textKmFrom));

        EditText kmFrom = trip.findViewById(R.id.textKmFrom), kmTo = trip.findViewById(R.id.textKmTo);
        ((EditText) trip.findViewById(R.id.textTimeTo)).setText("23:59");
        // Each case is {from km, to km, name of the expected error string}: the end one below the
        // start; a span of 1001 km; a start 10 below the last km; an empty start.
        String[][] wrong = {{String.valueOf(lastKm), String.valueOf(lastKm - 1), "trip_km_error1"},
                {String.valueOf(lastKm), String.valueOf(lastKm + 1001), "trip_km_error2"},
                {String.valueOf(lastKm - 10), String.valueOf(lastKm - 5), "trip_km_error5"},
                {"", String.valueOf(lastKm + 5), "trip_km_error4"}};
        for (String[] c : wrong) {
            kmFrom.setText(c[0]);
            kmTo.setText(c[1]);
            trip.findViewById(R.id.fabDone).performClick();
            // Each attempt picks the first dialog entry, the same one that saved in the edit test.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // The string name is resolved to its resource, so the toast must show exactly that
            // text.
            assertEquals(trip.getString(trip.getResources().getIdentifier(c[2], "string", trip.getPackageName())), ShadowToast.getTextOfLatestToast());
            // A rejected attempt leaves the activity open for the next case.
            assertFalse(trip.isFinishing());
        }
        // the trip is dropped again before it is ever sent
        shadowOf(trip).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trip.isFinishing());
        assertEquals(null, Trip2Data.getOpenedTrip(app));
    }

    @Test
    public void runningTrip2IsStoppedContinuedAndLeftRunningButNotWithADecimalComma() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Trips2Activity trips = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "trip2");
        waitFor("today's trip", () -> ((RecyclerView) trips.findViewById(R.id.recycler_trips)).getAdapter().getItemCount() >= 1);
        trips.findViewById(R.id.fab).performClick();
        // The first entry of the new-trip dialog starts a running trip.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Trip2Activity trip = start(nextStarted(trips));
        EditText liters = trip.findViewById(R.id.textLiter);
        liters.setText("12,5");
        trip.findViewById(R.id.fabStop).performClick();
        // The toast matches the message Java's number parsing gives for "12,5", and the trip stays
        // open.
        assertEquals("For input string: \"12,5\"", ShadowToast.getTextOfLatestToast());
        assertNotNull("still running", Trip2Data.getOpenedTrip(app));
        // Reset so the next assertion sees the toast from the back press, not the one from the
        // stop.
        ShadowToast.reset();
        trip.onBackPressed();
        assertEquals("For input string: \"12,5\"", ShadowToast.getTextOfLatestToast());
        assertFalse(trip.isFinishing());

        // With a dot the value parses, and stopping clears the opened trip.
        liters.setText("12.5");
        trip.findViewById(R.id.fabStop).performClick();
        assertEquals(null, Trip2Data.getOpenedTrip(app));
        // back on the stopped trip offers to continue it
        trip.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("running again", Trip2Data.getOpenedTrip(app));
        // A second back press on the running trip closes the screen but keeps the trip open, with
        // its 12.5 litres.
        trip.onBackPressed();
        assertTrue(trip.isFinishing());
        Trip2Data left = Trip2Data.getOpenedTrip(app);
        assertNotNull("left running", left);
        assertEquals(12.5, left.getLiters(), 0);
    }
}
