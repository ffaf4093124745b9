package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.functions.GPSHelper;

/**
 * Eine GPS-Position (Breite/Länge) einer Fahrt; 0/0 steht für "keine Position".
 */
public class Coordinate {
    private double latitude;
    private double longitude;

    public Coordinate(Double latitude, Double longitude) {
        this.latitude = latitude == null ? 0 : latitude;
        this.longitude = longitude == null ? 0 : longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Adresse der Position über den Geocoder; "" wenn sie nicht aufgelöst werden kann.
     */
    public String getAddress(Context context) {
        GPSHelper.Address address = GPSHelper.ResolveCoordinates(context, latitude, longitude);
        return address == null ? "" : address.getAddress();
    }
}
