/*
 * Lists geo-location entries passed in through the intent parameter, lets the user mark them and
 * returns the result. onCreate binds an adapter to geoLocationEntriesDataList, loadDataAsync fills
 * that same list and dataLoaded refreshes the adapter. The done button returns the whole list with
 * its checked flags, while the new-booking button returns RESULT_OK with no extra, which lets the
 * caller tell the two apart.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.GeoLocationEntriesChooseListAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;

import com.hypertrack.hyperlog.HyperLog;

import java.util.List;
import java.util.Vector;

public class ChooseGeoLocationEntriesActivity extends F5BaseActivity implements View.OnClickListener {

    private static final String TAG = "ChooseGeoLocationEntriesActivity";

    private FloatingActionButton fabDone;

    private Button buttonNewBooking;

    private RecyclerView listView;

    private GeoLocationEntriesChooseListAdapter geoLocationEntriesChooseListAdapter;

    /**
     * The adapter and the returned result both use this one instance, so it is filled in place and
     * never replaced.
     */
    private List<GeoLocationEntriesData> geoLocationEntriesDataList = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "ChooseGeoLocationEntriesActivity");
        HyperLog.d(TAG, (new LH.Builder(this, "onCreate")).build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_geo_location_entries);
        loadToolBar();

        fabDone = (FloatingActionButton) findViewById(R.id.fabDone);
        buttonNewBooking = (Button) findViewById(R.id.buttonNewBooking);

        listView = (RecyclerView) findViewById(R.id.listView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);

        Interface.setOnClickListener(this, fabDone, buttonNewBooking);

        geoLocationEntriesChooseListAdapter = new GeoLocationEntriesChooseListAdapter(getContext(), geoLocationEntriesDataList, new GeoLocationEntriesChooseListAdapter.IOnActionListener() {
            @Override
            public void onItemMark(GeoLocationEntriesData geoLocationEntriesData, boolean isMarked) {
                // Entries are matched by the numeric value of their Long ids, because == on Long
                // objects would compare identity. Every entry with that id gets the new flag.
                for (GeoLocationEntriesData geoLocationEntry : geoLocationEntriesDataList) {
                    if (geoLocationEntry.getId().longValue() == geoLocationEntriesData.getId().longValue()) {
                        geoLocationEntry.setChecked(isMarked);
                    }
                }
                geoLocationEntriesChooseListAdapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(geoLocationEntriesChooseListAdapter);
        loadDataAsync();
    }

    @Override
    protected void loadDataAsync() {
        super.loadDataAsync();
        Object parameter = Parameter.GetParameter(getIntent());
        // A null or non-list parameter leaves the list empty. Each element is cast, so anything
        // that is not a GeoLocationEntriesData throws ClassCastException.
        if (parameter != null && ((parameter instanceof List))) {
            for (Object parameterObject : (List) parameter) {
                geoLocationEntriesDataList.add((GeoLocationEntriesData) parameterObject);
            }
        }
    }

    @Override
    protected void dataLoaded() {
        super.dataLoaded();
        geoLocationEntriesChooseListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == fabDone) {
            Intent intent = new Intent();
            // The full list goes back, not only the marked entries, so the caller has to read each
            // entry's checked flag.
            intent.putExtra("parameterId", Parameter.SetParameter(geoLocationEntriesDataList));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (v == buttonNewBooking) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
