// Stand-in of Google Maps (a renderer; play-services-maps needs androidx, so it can't be used
// here): the map keeps its camera position and shows it as text in the fragment's plain view.
// Camera moves happen at once and are reported to the camera change listener. The my-location
// layer needs a location permission (else SecurityException) and reads the last known location
// from LocationManager; a click on the view acts as the my-location button. No tiles, no gestures.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class GoogleMap {
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private CameraPosition position = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonListener;
    private OnCameraChangeListener cameraChangeListener;
    private TextView view;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    void setView(TextView v) {
        view = v;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (!myLocationEnabled)
                    return;
                if (myLocationButtonListener != null && myLocationButtonListener.onMyLocationButtonClick())
                    return;
                Location l = getMyLocation();
                if (l != null)
                    animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), position.zoom));
            }
        });
        render();
    }

    private void render() {
        if (view != null)
            view.setText(String.format(Locale.GERMANY, "Karte: %.5f, %.5f (Zoom %.0f)", position.target.latitude, position.target.longitude, position.zoom));
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public void animateCamera(CameraUpdate update) {
        float zoom = Math.max(2f, Math.min(getMaxZoomLevel(), update.position.zoom));
        position = new CameraPosition(update.position.target, zoom);
        render();
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(position);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    /** The newest last known location of the device, or null (also while the layer is off). */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
        } catch (SecurityException ignore) {}
        return best;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }
}
