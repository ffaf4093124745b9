/*
 * Lists catalog entries through the ICatalogDisplay interface, so any catalog type can be shown.
 * Each row shows the catalog title and, when present, the additional text.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.Vector;

/**
 * Katalogzeile: Titel und Zusatztext eines ICatalogDisplay. getItem liefert den Eintrag selbst.
 */
public class CatalogAdapter extends BaseAdapter {

    private Context context;
    private Vector<ICatalogDisplay> items;

    public CatalogAdapter(Context context, Vector<ICatalogDisplay> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the value the entry returns on selection, not its position.
        return items.get(position).getIdForReturn();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row's text and visibility are both set below, so nothing carries over from an
        // earlier item.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ICatalogDisplay item = items.get(position);
        String additional = item.getAdditionalForCatalog();

        ((TextView) v.findViewById(android.R.id.text1)).setText(item.getTitleForCatalog());
        TextView textAdditional = (TextView) v.findViewById(android.R.id.text2);
        textAdditional.setText(additional);
        // Text made only of whitespace counts as empty and hides the second line.
        textAdditional.setVisibility(additional == null || additional.trim().isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }
}
