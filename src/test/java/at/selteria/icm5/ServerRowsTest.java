package at.selteria.icm5;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;

import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the area tests whose jobs change the server's rows: a server row by a column's value, the
 * device's GPS and NFC, list clicks and the app's syncs.
 */
public abstract class ServerRowsTest extends AppTest {

    protected static JsonObject serverRow(String module, String column, Object value) {
        return serverRows(module).stream().filter(r -> r.has(column) && r.get(column).getAsString().equalsIgnoreCase(String.valueOf(value))).findFirst().orElse(null);
    }

    /** Location permission and an enabled GPS. */
    protected LocationManager gps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** The GPS finds the device at the given position. */
    protected static void fix(LocationManager lm, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Runs one of the app's syncs (the one the calling screen runs) and waits for it. */
    protected static void sync(Consumer<Syncer.OnCallback> sync) {
        boolean[] done = new boolean[1];
        sync.accept(result -> done[0] = true);
        waitFor("the sync", () -> done[0]);
    }

    /** Clicks a row of the screen's list (R.id.listView, or the given list). */
    protected static void click(Activity screen, int position) {
        click((ListView) screen.findViewById(R.id.listView), position);
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The next activity started for a result whose action or screen class is the given one (earlier ones are passed over). */
    protected static ShadowActivity.IntentForResult startedForResult(Activity from, String what) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next;
        do next = shadowOf(from).getNextStartedActivityForResult();
        while (next != null && !what.equals(next.intent.getAction()) && (next.intent.getComponent() == null || !what.equals(next.intent.getComponent().getClassName())));
        assertTrue("nothing started for " + what, next != null);
        return next;
    }

    /** A tag held to the phone, as the system hands it over. */
    protected static Intent tag(int... id) {
        byte[] bytes = new byte[id.length];
        for (int i = 0; i < id.length; i++) bytes[i] = (byte) id[i];
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, bytes);
    }
}
