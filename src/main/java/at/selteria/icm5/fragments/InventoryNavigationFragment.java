/*
 * Shows the items from InventoryData.getNavigationList that lie at a non-negative distance from
 * the current position, nearest first, with a GPS status line and, when available, a
 * reverse-geocoded address. onCreate subscribes the fragment to "gps" location updates and seeds
 * mLocation from the network provider's last known fix. Every location callback stores or clears
 * mLocation and re-runs refreshLocation, which recomputes distances, rebuilds the adapter's items
 * and updates the status texts. loadList builds a fresh adapter, then calls refreshLocation and
 * hideLoading. It runs when the view is created while visible, or later when the fragment becomes
 * visible.
 */
package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.InventoryNavigationAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.SimpleDividerItemDecoration;
import at.selteria.icm5.data.InventoryData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Navigation Inventorylist
 * <p>
 * Fragment with List of Inventoryitems
 */
public class InventoryNavigationFragment extends F5Fragment implements LocationListener {

    private BroadcastReceiver statusReceiver = null;

    //region layoutcomponents
    private TextView textStatus;
    private TextView textNothing;
    private TextView textAddress;
    private RecyclerView recyclerView;
    private ImageView imageLoading;
    private LinearLayout layout;
    private AnimationDrawable animation;
    //endregion

    //region adapter
    private InventoryNavigationAdapter adapter;
    //endregion

    //region Gps
    LocationManager locationManager;
    /**
     * Latest fix, or null when none is known. refreshLocation reads a null fix as coordinates 0,
     * 0, which it reports as no signal.
     */
    Location mLocation;
    //endregion

    Context baseContext;
    /**
     * Holds the items in the order loadList loaded them. refreshLocation sorts a filtered copy, so
     * this list itself is never reordered.
     */
    List<InventoryData> inventoryDataList = new Vector<>();

    public static InventoryNavigationFragment newInstance() {
        InventoryNavigationFragment fragment = new InventoryNavigationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get basecontext
        baseContext = getActivity();

        // initialize gps
        locationManager = (LocationManager) baseContext.getSystemService(Activity.LOCATION_SERVICE);
        // Asks the "gps" provider for updates at most every 10000 ms, with a minimum distance of 0
        // m. onLocationChanged and the other listener methods below receive them.
        locationManager.requestLocationUpdates("gps", 10000, 0, this);
        // Seeds the position from the network provider until the first GPS fix arrives. This may
        // be null, which refreshLocation shows as no signal.
        mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

        //region create view
        View view = inflater.inflate(R.layout.fragment_inventorynavigation, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(baseContext));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(baseContext));

        //region components
        textStatus = view.findViewById(R.id.textStatus);
        textNothing = view.findViewById(R.id.textNothing);
        textAddress = view.findViewById(R.id.textAddress);

        layout = view.findViewById(R.id.layout_content);
        imageLoading = view.findViewById(R.id.image_loading);

        //endregion

        //endregion

        if (getUserVisibleHint()) {
            // Loads only while the fragment is marked visible. Otherwise setUserVisibleHint loads
            // it once it becomes visible.
            loadList();
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The recyclerView check keeps loadList from running before onCreateView, because loadList
        // sets the adapter on recyclerView.
        if (isVisibleToUser && recyclerView != null) {
            loadList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops location callbacks once the fragment is gone. Any exception is swallowed so
            // that super.onDestroy still runs.
            locationManager.removeUpdates(this);
            locationManager = null;
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Distances, the list, the "nothing in range" text, the status line and the address all come
     * from the current mLocation. Item filtering runs only once loadList has created an adapter.
     * The text views must already exist.
     */
    private void refreshLocation() {
        double latitude = 0;
        double longitude = 0;
        if (mLocation != null) {
            latitude = mLocation.getLatitude();
        }
        if (mLocation != null) {
            longitude = mLocation.getLongitude();
        }

        if (adapter != null) {
            List<InventoryData> tempList = new Vector<>();

            for (InventoryData inventoryData : inventoryDataList) {
                // Each item computes its distance from the current coordinates. Only items whose
                // result is zero or more are shown.
                inventoryData.calculateDistanceMeter(latitude, longitude);

                if (inventoryData.getDistanceMeter() >= 0) {
                    tempList.add(inventoryData);
                }
            }

            // sort asc.
            Collections.sort(tempList, new Comparator<InventoryData>() {
                @Override
                public int compare(InventoryData inventoryData, InventoryData t1) {
                    return inventoryData.getDistanceMeter().compareTo(t1.getDistanceMeter());
                }
            });

            adapter.setItems(tempList);
            adapter.notifyDataSetChanged();

            // show nothing in range text
            if (tempList.size() == 0 && latitude != 0 && longitude != 0) {
                textNothing.setVisibility(View.VISIBLE);
            } else {
                textNothing.setVisibility(View.GONE);
            }
        }

        // Hidden first, and made visible again only if the geocoder returns an address line.
        textAddress.setVisibility(View.GONE);
        // A zero in either coordinate is treated as no position.
        if (latitude != 0 && longitude != 0) {
            // location found
            textStatus.setText(getString(R.string.gps_ok));
            textStatus.setTextColor(getResources().getColor(R.color.text_ok));

            // try to get address
            Geocoder geocoder = new Geocoder(baseContext, Locale.getDefault());
            try {
                // Requests at most one address. If the lookup fails with an IOException, the
                // address stays hidden and the OK status remains.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (addresses != null && addresses.size() > 0) {
                    String Address = addresses.get(0).getAddressLine(0);

                    textAddress.setVisibility(View.VISIBLE);
                    textAddress.setText(Address);
                }
            } catch (IOException e) {
            }
        } else {
            // location not found
            textStatus.setText(getString(R.string.gps_nosignal));
            textStatus.setTextColor(getResources().getColor(R.color.text_warning));
        }
    }

    /**
     * Called by the adapter's click callback. It passes the item id as a string through
     * Parameter.SetParameter to the "inventoryitem" screen.
     */
    public void openInventoryItem(InventoryData inventoryData) {
        String ParameterId = String.valueOf(inventoryData.getId());
        Interface.StartIntent("inventoryitem", getActivity(), Parameter.SetParameter(ParameterId));
    }

    /**
     * Uses the first entry in load order, not the nearest one shown, because refreshLocation sorts
     * a copy. Does nothing when the list is empty.
     */
    public void startNavigation() {
        if (inventoryDataList.size() > 0) {
            // navigate to first item in list
            InventoryData item = inventoryDataList.get(0);
            Interface.Navigate(baseContext, item.getLocationLatitude(), item.getLocationLongitude());
        }
    }

    /**
     * Replaces both the list and the adapter on every call, so it needs recyclerView from
     * onCreateView. The order matters: refreshLocation needs the new adapter to fill the items.
     */
    public void loadList() {
        //region initiate list
        inventoryDataList = InventoryData.getNavigationList(baseContext);

        //endregion

        //region set adapter
        adapter = new InventoryNavigationAdapter(inventoryDataList, new InventoryNavigationAdapter.IOnClick() {
            @Override
            public void onItemClicked(InventoryData inventoryData, int position) {
                openInventoryItem(inventoryData);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //endregion

        refreshLocation();

        hideLoading();
    }

    /**
     * This fragment ignores every action.
     */
    @Override
    public void SendAction(Integer actionId, Object... values){
    }

    @Override
    public void showLoading()
    {
        imageLoading.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);
        // Requires the loading image's background to be an AnimationDrawable, or this cast fails.
        animation = (AnimationDrawable)imageLoading.getBackground();
        animation.start();
    }

    @Override
    public void hideLoading()
    {
        imageLoading.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any exception from refreshLocation is swallowed, so the screen keeps its previous state.
        mLocation = location;
        try {
            refreshLocation();
        }catch(Exception ex) {

        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE clears the position, so the status line switches to no
        // signal.
        if(status != LocationProvider.AVAILABLE) {
            mLocation = null;
            refreshLocation();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Clears the position when a provider is enabled. The status shows no signal until the
        // next fix arrives.
        mLocation = null;
        try {
            refreshLocation();
        }catch(Exception ex) {

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
