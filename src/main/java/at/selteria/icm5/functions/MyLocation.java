/*
 * Both the provider listener and the timeout runnable end in deliver, which clears locationResult
 * first, so whichever comes second finds nothing to hand over. Location updates and the timeout
 * both run on the main looper, so these two paths never run deliver at the same time. The provider
 * flags set in getLocation also decide which providers the timeout's fallback asks.
 */
package at.selteria.icm5.functions;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One-off position lookup: asks the enabled GPS and network providers and hands the first fix to
 * the LocationResult. If none arrives within TIMEOUT_MS, the newest last known position (or null)
 * is handed over instead. Delivers at most once per getLocation call.
 */
public class MyLocation {
    /**
     * 20000 ms: with no fix within 20 seconds, the last known position is handed over instead.
     */
    private static final long TIMEOUT_MS = 20000;

    private LocationManager lm;
    private LocationResult locationResult;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            deliver(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            deliver(getLastKnownLocation());
        }
    };

    /**
     * Returns false (and calls nothing back) when no provider is enabled or the request is refused.
     */
    public boolean getLocation(Context context, LocationResult result) {
        // A second call before delivery replaces the pending callback, so the earlier caller is
        // never answered.
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gpsEnabled && !networkEnabled)
                return false;
            // minTime and minDistance of 0 take the first fix as soon as it exists; deliver then
            // ends the request.
            if (gpsEnabled)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            if (networkEnabled)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e("ICM5", "MyLocation/getLocation", e);
            return false;
        }
        // Posted only after both requests succeeded; deliver removes it when a fix arrives first.
        handler.postDelayed(timeout, TIMEOUT_MS);
        return true;
    }

    private void deliver(Location location) {
        // Null means this request was already answered, so later fixes or a late timeout are
        // ignored.
        if (locationResult == null)
            return;
        // Updates and the timeout are removed before gotLocation runs, so a callback that calls
        // getLocation again keeps its new registrations.
        LocationResult result = locationResult;
        locationResult = null;
        handler.removeCallbacks(timeout);
        lm.removeUpdates(listener);
        result.gotLocation(location);
    }

    private Location getLastKnownLocation() {
        Location gps = null, net = null;
        try {
            if (gpsEnabled)
                gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (networkEnabled)
                net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.e("ICM5", "MyLocation/getLastKnownLocation", e);
        }
        // With both, the newer fix wins, e.g. GPS at time 1000 and network at 1500 gives network;
        // ties go to GPS.
        if (gps != null && net != null)
            return gps.getTime() >= net.getTime() ? gps : net;
        return gps != null ? gps : net;
    }
}
