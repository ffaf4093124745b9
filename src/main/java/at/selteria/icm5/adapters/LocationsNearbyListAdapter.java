/*
 * Fills listitem_location_nearby rows from a list of mixed objects. A DataStoreLocation entry
 * shows its title, assignment title and address. It also shows a distance string from the
 * tracking_distance_m resource, but only when its JSON has a DISTANCE key. Any other entry clears
 * all four text views.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.DataStoreLocation;

import java.util.List;

/**
 * Locations near the device (GetLocationsNearBy) to choose from in manual tracking mode: title,
 * assignment, address and distance in metres. Rows of other classes stay empty.
 */
public class LocationsNearbyListAdapter extends ArrayAdapter<Object> {
    private final Context context;
    private final List<Object> objects;

    public LocationsNearbyListAdapter(Context context, List<Object> objects) {
        super(context, R.layout.listitem_location_nearby, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A given convertView is reused, but its four views are still looked up by id on every
        // call.
        View rowView = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.listitem_location_nearby, parent, false);
        TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);
        TextView textAssignment = (TextView) rowView.findViewById(R.id.textAssignment);
        TextView textAddress = (TextView) rowView.findViewById(R.id.textAddress);
        TextView textDistance = (TextView) rowView.findViewById(R.id.textDistance);

        Object o = objects.get(position);
        if (o instanceof DataStoreLocation) {
            DataStoreLocation location = (DataStoreLocation) o;
            textTitle.setText(location.getTitle());
            textAssignment.setText(location.getAssignmentTitle());
            textAddress.setText(location.getAddress());
            // optLong reads DISTANCE as a whole number, so a fractional value loses its fraction.
            // A missing key leaves the field blank instead of showing 0.
            textDistance.setText(location.getJobj().has("DISTANCE")
                    ? context.getString(R.string.tracking_distance_m, location.getJobj().optLong("DISTANCE")) : "");
        } else {
            // Every field is cleared because a recycled row may still hold a location's text.
            textTitle.setText("");
            textAssignment.setText("");
            textAddress.setText("");
            textDistance.setText("");
        }
        return rowView;
    }
}
