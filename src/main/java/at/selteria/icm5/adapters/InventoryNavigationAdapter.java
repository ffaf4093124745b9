/*
 * Binds a list of InventoryData to RecyclerView rows inflated from listitem_inventorynavigation.
 * Each row shows the item's title, its article title and a formatted distance. A click reads the
 * row's position from its view tag and passes the item at that position in the current list to the
 * IOnClick callback, if one was given.
 */
package at.selteria.icm5.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.InventoryData;
import at.selteria.icm5.functions.FormatHelper;

import java.util.List;

/**
 * Inventar in der Nähe: Titel, Artikel und Entfernung je Zeile; ein Klick öffnet den Eintrag.
 */
public class InventoryNavigationAdapter extends RecyclerView.Adapter<InventoryNavigationAdapter.ViewHolder> {

    private List<InventoryData> items;
    private IOnClick onclick;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textInfo;
        public TextView textDistance;
        public ViewHolder(View v) {
            super(v);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textInfo = (TextView) v.findViewById(R.id.textInfo);
            textDistance = (TextView) v.findViewById(R.id.textDistance);
        }
    }

    public interface IOnClick {
        void onItemClicked(InventoryData item, int position);
    }

    public InventoryNavigationAdapter(List<InventoryData> items, IOnClick onItemClick) {
        this.items = items;
        this.onclick = onItemClick;
    }

    /**
     * Only the list reference is replaced and nothing is notified. The caller must call a notify
     * method before the RecyclerView rebinds its rows.
     */
    public void setItems(List<InventoryData> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_inventorynavigation, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, final int i) {
        InventoryData item = items.get(i);
        vh.textTitle.setText(item.getTitle());
        vh.textInfo.setText(item.getArticleTitle());

        // unter 1 km in Metern, sonst in Kilometern mit einer Nachkommastelle
        double meter = item.getDistanceMeter();
        // The choice uses the unrounded value, so 999.6 m gives "1000 m" rather than "1.0 km". A
        // value of 1234 m becomes 1.234, which FormatHelper formats with one decimal place.
        vh.textDistance.setText(meter < 1000 ? Math.round(meter) + " m" : FormatHelper.toString(meter / 1000, 1) + " km");

        // The position bound here is stored in the tag and read back when the row is clicked. The
        // item itself is then taken from whatever list the adapter holds at click time.
        vh.itemView.setTag(i);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                // With no callback, a click is ignored.
                if (onclick != null) {
                    onclick.onItemClicked(items.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
