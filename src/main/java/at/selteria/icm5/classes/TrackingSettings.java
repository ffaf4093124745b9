/*
 * Holds the tracking options as public fields with defaults and copies them to and from one
 * private SharedPreferences file. load() overwrites only those fields whose key is stored and
 * keeps the current value for the rest. save() writes all of them at once. Fields read before
 * load() still hold the defaults.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

/**
 * Settings of the Tracking service, kept in the preferences "F5TrackerSettings" (where
 * TrackingActivity and Trip2Activity also set InsertIntoDb), one key per field.
 */
public class TrackingSettings {
    public static final String PREFS_NAME = "F5TrackerSettings";

    public boolean IsRunning = false;
    public boolean InsertIntoDb = true;
    public boolean WithNotification = true;
    public String NotificationModule = "trip";
    public boolean DOPCheck = false;
    /**
     * Stored as float, because SharedPreferences has no double, so precision beyond float is lost
     * on every save and load.
     */
    public double MaxHDOP = 5;
    public double MaxVDOP = 5;
    public float MinMovementMeter = 0;
    public long MinTimeIntervallSeconds = 10;
    /**
     * Changed only by load(); until then it holds the GPS provider.
     */
    private String Provider = LocationManager.GPS_PROVIDER;

    public String getProvider() {return Provider;}

    public void load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each read passes the current field as its default, so a missing key leaves the field as
        // it was.
        IsRunning = p.getBoolean("IsRunning", IsRunning);
        InsertIntoDb = p.getBoolean("InsertIntoDb", InsertIntoDb);
        WithNotification = p.getBoolean("WithNotification", WithNotification);
        NotificationModule = p.getString("NotificationModule", NotificationModule);
        DOPCheck = p.getBoolean("DOPCheck", DOPCheck);
        MaxHDOP = p.getFloat("MaxHDOP", (float) MaxHDOP);
        MaxVDOP = p.getFloat("MaxVDOP", (float) MaxVDOP);
        MinMovementMeter = p.getFloat("MinMovementMeter", MinMovementMeter);
        MinTimeIntervallSeconds = p.getLong("MinTimeIntervallSeconds", MinTimeIntervallSeconds);
        Provider = p.getString("Provider", Provider);
    }

    public void save(Context context) {
        // commit returns only after the values have been written, so a load() that follows sees
        // them.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("IsRunning", IsRunning)
                .putBoolean("InsertIntoDb", InsertIntoDb)
                .putBoolean("WithNotification", WithNotification)
                .putString("NotificationModule", NotificationModule)
                .putBoolean("DOPCheck", DOPCheck)
                .putFloat("MaxHDOP", (float) MaxHDOP)
                .putFloat("MaxVDOP", (float) MaxVDOP)
                .putFloat("MinMovementMeter", MinMovementMeter)
                .putLong("MinTimeIntervallSeconds", MinTimeIntervallSeconds)
                .putString("Provider", Provider)
                .commit();
    }
}
