/*
 * Shows each GenericForBooking in a row of the platform's checked list layout. getView lets the
 * superclass create or recycle the row, then replaces its text with the title of the item's
 * generics data and sets its check mark from the item's active flag.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import at.selteria.icm5.classes.GenericForBooking;

import java.util.Vector;

/**
 * Tätigkeiten (Generics) eines Auftrags für die Buchung; die gewählte ist abgehakt.
 */
public class GenericsForBookingsAdapter extends ArrayAdapter<GenericForBooking> {

    public GenericsForBookingsAdapter(Context context, Vector<GenericForBooking> items) {
        super(context, android.R.layout.simple_list_item_checked, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_checked inflates to a single CheckedTextView.
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        GenericForBooking item = getItem(position);
        view.setText(item.getGenericsData().getTitle());
        view.setChecked(item.isActive());
        return view;
    }
}
