/*
 * Screens bind through LocalBinder and call requestLocationUpdates or removeLocationUpdates.
 * Requesting also starts the service so it outlives the binding, moves it to the foreground with
 * an ongoing notification and registers for GPS fixes on the main looper. removeLocationUpdates
 * undoes these steps and stops the service. Every fix passes through onLocationChanged, which may
 * store it and sync it before broadcasting it. The LocationUtils flag and the shared
 * "TRACKING_ACTIVE" are always set and cleared together.
 */
package at.selteria.icm5.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.LocationUtils;
import at.selteria.icm5.classes.TrackingSettings;
import at.selteria.icm5.data.TrackingData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.NotificationHelper;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.receivers.TrackingSyncReceiver;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;

/**
 * Location updates for TrackingActivity and Trip2Activity. The screens bind to it; while updates
 * are requested it also runs started in the foreground (notification opens the screen set with
 * setActivityClassForNotification). Each fix is stored as TrackingData when "InsertIntoDb" is set
 * in F5TrackerSettings, sent to the server through TrackingSyncReceiver (at once when due, else
 * by its alarm), and broadcast locally with ACTION_BROADCAST / EXTRA_LOCATION; provider changes are
 * broadcast with the extra "available". The tracking flag is kept by LocationUtils.
 */
public class LocationUpdatesService extends Service implements LocationListener {
    private static final String TAG = "LocationUpdatesService";

    public static final String ACTION_BROADCAST = "at.selteria.icm5.services.LocationUpdatesService.broadcast";
    public static final String EXTRA_LOCATION = "at.selteria.icm5.services.LocationUpdatesService.location";

    /**
     * Minimum time between GPS fixes; the distance passed is 0, so only time limits them.
     */
    private static final long UPDATE_INTERVAL_MS = 10000;
    /**
     * A fixed id, so later startForeground calls replace the same notification.
     */
    private static final int NOTIFICATION_ID = 7891;

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private Class<?> activityClass;

    /**
     * Returned from onBind, so bound screens call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the process is killed, the system does not re-create the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // No fix reaches the service after it is destroyed; this is harmless when no updates were
        // requested.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Must be set before requestLocationUpdates; without it the notification has no tap action.
     */
    public void setActivityClassForNotification(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    public void requestLocationUpdates() {
        HyperLog.i(TAG, new LH.Builder(this, "requestLocationUpdates").build());
        // The flags are set before startForeground, so a permission failure below clears them
        // again through removeLocationUpdates.
        LocationUtils.setRequestingLocationUpdates(this, true);
        Functions.setSharedBoolean(this, "TRACKING_ACTIVE", true);
        // Starting it as well as binding keeps the service alive after the screens unbind, until
        // removeLocationUpdates calls stopSelf.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            startForeground(NOTIFICATION_ID, getNotification());
            // A repeated call replaces the earlier GPS request instead of adding one.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            HyperLog.e(TAG, "requestLocationUpdates: no permission", e);
            removeLocationUpdates();
            return;
        }
        // Reached only when the GPS request succeeded.
        TrackingSyncReceiver.ensureAlarmUp(this, TAG);
    }

    public void removeLocationUpdates() {
        HyperLog.i(TAG, new LH.Builder(this, "removeLocationUpdates").build());
        locationManager.removeUpdates(this);
        LocationUtils.setRequestingLocationUpdates(this, false);
        Functions.setSharedBoolean(this, "TRACKING_ACTIVE", false);
        // true also removes the tracking notification.
        stopForeground(true);
        stopSelf();
    }

    private Notification getNotification() {
        NotificationHelper.setupDefaultChannel(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_tracking))
                .setOngoing(true);
        if (activityClass != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activityClass),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Read on every fix, so a changed setting applies from the next fix on.
        if (getSharedPreferences(TrackingSettings.PREFS_NAME, MODE_PRIVATE).getBoolean("InsertIntoDb", false)) {
            // The row's timestamp is the provider's fix time, not the time the fix was received.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(location.getTime());

            TrackingData trackingData = new TrackingData();
            trackingData.setUserId(Globals.getUserId(this));
            trackingData.setTimestamp(cal);
            trackingData.setLatitude(location.getLatitude());
            trackingData.setLongitude(location.getLongitude());
            trackingData.setSource(location.getProvider());
            trackingData.setAccuracy(location.getAccuracy());
            trackingData.setSpeed(location.getSpeed());
            trackingData.Save(this);

            TrackingSyncReceiver.syncIfNeeded(this);
        }

        // Sent for every fix, whether or not it was stored.
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Uses the same action as fixes; receivers tell the two apart by which extra is present.
     */
    private void sendAvailable(boolean available) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra("available", available);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onProviderEnabled(String provider) {
        sendAvailable(true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        sendAvailable(false);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
