/*
 * Shows each string of a fixed array in a platform simple_list_item_1 row and reports taps to an
 * optional IOnClick. The array is held as given, and its length is the item count.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RecyclerView list of plain texts; a tap reports the text and its position.
 */
public class RecyclerViewTextAdapter extends RecyclerView.Adapter<RecyclerViewTextAdapter.ViewHolder> {

    public interface IOnClick {
        void onItemClicked(String item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        ViewHolder(View v) {
            super(v);
            // android.R.id.text1 is the TextView inside simple_list_item_1, the layout inflated in
            // onCreateViewHolder.
            text = (TextView) v.findViewById(android.R.id.text1);
        }
    }

    private final Context context;
    private final String[] items;
    private final IOnClick onClick;

    public RecyclerViewTextAdapter(Context context, String[] items, IOnClick onClick) {
        this.context = context;
        this.items = items;
        this.onClick = onClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.text.setText(items[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped rather than captured at bind time,
                // so it stays correct after items move. During a pending layout, or after the row
                // was removed, it is NO_POSITION and the tap is dropped, as it is when there is no
                // listener.
                int pos = holder.getAdapterPosition();
                if (onClick != null && pos != RecyclerView.NO_POSITION)
                    onClick.onItemClicked(items[pos], pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
