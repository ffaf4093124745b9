/*
 * Robolectric shadow for Geocoder: once registered, reverse geocoding returns at once without a
 * network. The address is built fresh on each call and keeps the requested coordinates.
 */
package at.selteria.icm5;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The tests' geocoder (the device's needs a network service): every position lies at Hauptplatz 1, 4020 Linz. */
@Implements(Geocoder.class)
public class LinzGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // maxResults has no effect: the result is always an unmodifiable list of exactly one
        // German-locale address.
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Hauptplatz");
        address.setFeatureName("1");
        address.setPostalCode("4020");
        address.setLocality("Linz");
        address.setAddressLine(0, "Hauptplatz 1");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return List.of(address);
    }
}
