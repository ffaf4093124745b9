/*
 * Offers static helpers that check whether the GPS provider is on, open the system location
 * settings (directly or from a snackbar action) and reverse-geocode coordinates into a small
 * address holder. An instance runs a one-shot GPS fix: DetermineLocation registers a listener and
 * a 15-second timer, and whichever fires first wins through claim(), stops the other and calls the
 * callback once, with the Location or with a null argument array on timeout.
 * DetermineCurrentAddress chains that fix into ResolveCoordinates. The found flag is never reset,
 * so a second DetermineLocation on the same instance never delivers anything.
 */
package at.selteria.icm5.functions;

import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import at.selteria.icm5.R;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GPSHelper {

    LocationManager locationManager;
    LocationListener locationListenerGps;
    /**
     * Set by claim() at the first delivery; once true, both the listener and the timer task skip
     * their callback.
     */
    boolean found = false;
    Timer timer;

    public static boolean IsGPSEnabled(Context cx) {
        LocationManager lm = (LocationManager) cx.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void OpenSettings(Context cx) {
        cx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void SettingsSnackbar(final Context context, View view, String message) {
        Snackbar snack = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snack.setAction(R.string.tracking_open_settings, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OpenSettings(context);
            }
        });
        snack.show();
    }

    /**
     * Asks the geocoder for at most one result. With no result the returned Address has all fields
     * null; with a result, missing parts become empty strings. If the lookup throws, the error is
     * logged and null is returned instead of an Address.
     */
    public static Address ResolveCoordinates(final Context context, double latitude, double longitude) {
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        try {

            Address address = new Address();
            List<android.location.Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                if (addresses.size() > 0) { // more results than zero
                    // get first result
                    android.location.Address a = addresses.get(0);
                    // add postal code (ZIP)
                    if (a.getPostalCode() == null || a.getPostalCode().isEmpty()) {
                        address.setZip("");
                    } else {
                        address.setZip(a.getPostalCode());
                    }
                    // add locality (city)
                    if (a.getLocality() == null || a.getLocality().isEmpty()) {
                        address.setCity("");
                    } else {
                        address.setCity(a.getLocality());
                    }
                    // add thoroughfare & feature name (street & number)
                    String streetName = "";
                    if (a.getThoroughfare() == null || a.getThoroughfare().isEmpty()) {
                        streetName = "";
                    } else {
                        streetName = a.getThoroughfare();
                    }
                    if (a.getFeatureName() == null || a.getFeatureName().isEmpty()) {
                        // do nothing
                    } else {
                        if (!streetName.equals("")) {
                            streetName += " ";
                        }
                        streetName += a.getFeatureName();
                    }
                    address.setStreet(streetName);
                }
            }

            return address;
        } catch (Exception e) {
            Log.e("ICM5", "Defect/ResolveCoordinates", e);
            return null;
        }
    }

    /**
     * Return location
     *
     * @param context Context
     */
    public void DetermineLocation(final Context context, final IOnCallback callback) {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationListenerGps = new LocationListener() {

                public void onLocationChanged(Location location) {
                    // claim() lets only the first of listener and timer deliver, so the callback
                    // never runs twice.
                    if (claim()) {
                        // Unregisters at once so later fixes do not keep arriving.
                        locationManager.removeUpdates(this);
                        // Remove timer
                        if (timer != null)
                            timer.cancel();
                        try {
                            callback.onCallback(location);
                        } catch (Exception e) {
                            Log.e("ICM5", "Defect/DetermineLocation", e);
                        }
                    }
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // Zero minimum time and distance, so the first GPS fix of any kind is accepted.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);


            // Timeout path: after 15000 ms without a fix the callback receives a null array.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling first ends the timer thread even when the listener already won
                    // the claim.
                    timer.cancel();
                    if (!claim()) {
                        return;
                    }
                    try {
                        locationManager.removeUpdates(locationListenerGps);
                    } catch (Exception ignore) {
                    }
                    // The cast passes the array itself as null, so the callback sees o == null,
                    // which DetermineCurrentAddress treats as "no location".
                    callback.onCallback((Object[]) null);
                }
            }, 15000);
        } catch (SecurityException e) {
            // Do nothing
        }
    }

    /**
     * Synchronized because the listener and the timer task run on different threads; the test and
     * set of found must be one step so exactly one caller gets true.
     */
    private synchronized boolean claim() {
        if (found) {
            return false;
        }
        found = true;
        return true;
    }

    /**
     * Determine current address
     */
    public void DetermineCurrentAddress(final Context context, final IOnCallback callback) {
        // On timeout forwards a null array; otherwise geocodes inside the location callback, so
        // that thread waits for the geocoder.
        this.DetermineLocation(context, new IOnCallback() {
            @Override
            public void onCallback(Object... o) {
                // Return address
                if (o == null || o[0] == null) {
                    callback.onCallback((Object[]) null);
                } else if (o[0] != null) {
                    final Location location = (Location) o[0];
                    if (location != null) {
                        // ResolveCoordinates returns an Address reference, so a failed lookup
                        // arrives as a one-element array holding null rather than as a null array.
                        callback.onCallback(GPSHelper.ResolveCoordinates(context, location.getLatitude(), location.getLongitude()));
                    }
                }
            }
        });
    }

    /**
     * Mutable holder whose setters return this for chaining; getAddress leaves the formatting of
     * the three parts to Functions.getAddress.
     */
    public static class Address {
        public String zip, city, street;

        public String getZip() {
            return zip;
        }

        public Address setZip(String zip) {
            this.zip = zip;
            return this;
        }

        public String getCity() {
            return city;
        }

        public Address setCity(String city) {
            this.city = city;
            return this;
        }

        public String getStreet() {
            return street;
        }

        public Address setStreet(String street) {
            this.street = street;
            return this;
        }

        public String getAddress() {
            return Functions.getAddress(getStreet(), getZip(), getCity());
        }
    }

}
