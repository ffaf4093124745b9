/*
 * Shows FacilityData entries in two-line rows of listitem_2lines: the catalog title goes in text1
 * and the catalog additional text in text2. A row is inflated only when no recycled view is given.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.FacilityData;

import java.util.Vector;

/**
 * Objekte, denen ein NFC-Tag zugeordnet werden kann: Titel und Adresse.
 */
public class NFCTagToObjectAdapter extends ArrayAdapter<FacilityData> {
    private final Context context;

    public NFCTagToObjectAdapter(Context context, Vector<FacilityData> items) {
        super(context, R.layout.listitem_2lines, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.listitem_2lines, parent, false);
        // getItem reads from the list that was passed to the superclass, so the adapter shows
        // whatever that list holds when it draws.
        FacilityData item = getItem(position);
        ((TextView) rowView.findViewById(R.id.text1)).setText(item.getTitleForCatalog());
        ((TextView) rowView.findViewById(R.id.text2)).setText(item.getAdditionalForCatalog());
        return rowView;
    }
}
