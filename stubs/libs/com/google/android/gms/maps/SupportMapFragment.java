// Stand-in of Google Maps' SupportMapFragment (see GoogleMap): a support Fragment whose view is a
// plain text view showing the camera position; getMapAsync hands the fragment's one GoogleMap to
// the callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView v = new TextView(inflater.getContext());
        v.setGravity(Gravity.CENTER);
        v.setMinHeight((int) (200 * inflater.getContext().getResources().getDisplayMetrics().density));
        v.setBackgroundColor(0xFFE0E8D8);
        v.setTextColor(0xFF202020);
        mapOf().setView(v);
        return v;
    }

    private GoogleMap mapOf() {
        if (map == null)
            map = new GoogleMap(getActivity());
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap m = mapOf();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(m);
            }
        });
    }
}
