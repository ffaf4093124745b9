/*
 * Map fragment that tells a parent fragment implementing OnMapReadyListener when its view has been
 * created. The callback fires inside onCreateView, not when the map object itself is ready.
 */
package at.selteria.icm5.classes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {

    public static CustomMapFragment newInstance() {
        CustomMapFragment fragment = new CustomMapFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Only a fragment nested in another fragment has a parent; otherwise nothing is notified.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            if (parentFragment instanceof OnMapReadyListener) {
                ((OnMapReadyListener) parentFragment).onMapReady();
            }
        }

        return view;
    }

    // Rückruf an das übergeordnete Fragment, sobald die Kartenansicht erzeugt wurde.
    public interface OnMapReadyListener {
        public void onMapReady();
    }

}
