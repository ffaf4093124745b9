/*
 * Reads and writes the tracking flag in the default shared preferences, and asks the
 * LocationManager whether the GPS provider is on. The flag reads as false until it has been
 * stored. Readers must use the key string exactly as spelled here.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

/**
 * Stored tracking flag of LocationUpdatesService (default preferences, key
 * "requesting_locaction_updates", which TrackingActivity listens to) and the GPS provider state.
 */
public class LocationUtils {

    public static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";

    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    /**
     * commit writes synchronously, so the flag is stored by the time the method returns.
     */
    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .commit();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
