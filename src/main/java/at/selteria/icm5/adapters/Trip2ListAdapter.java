/*
 * Binds a list of trips to a RecyclerView. Each row shows the from–to text, the distance and the
 * start and stop addresses. The ViewHolder looks up the four TextViews once per inflated view, and
 * onBindViewHolder fills them again each time a view is reused for another position. Trips marked
 * done get the text_ok color on their from–to and distance text; the others are black. A tap
 * passes the trip bound to that row to the IOnItemClickListener.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.Trip2Data;

import java.util.List;

public class Trip2ListAdapter extends RecyclerView.Adapter<Trip2ListAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference; getItemCount reads its size directly, so outside changes show only after
     * the adapter is notified.
     */
    private final List<Trip2Data> list;
    private IOnItemClickListener onItemClickListener;

    public Trip2ListAdapter(Context context, List<Trip2Data> list, IOnItemClickListener onItemClickListener) {
        this.context = context;
        this.list = list;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_trip2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Trip2Data data = list.get(position);
        holder.textFromTo.setText(data.getFromToFormatted(context));
        holder.textDistance.setText(data.getDistanceFormatted());
        holder.textAddressFrom.setText(data.getStartAddress());
        holder.textAddressTo.setText(data.getStopAddress());

        // Both colors are set on every bind, so a reused view never keeps the color of the trip it
        // showed before.
        for (TextView textView : new TextView[] { holder.textFromTo, holder.textDistance })
            textView.setTextColor(data.isDone() ? context.getResources().getColor(R.color.text_ok) : context.getResources().getColor(android.R.color.black));

        // The tag is set again on each bind, so a click on a recycled view reports the trip it
        // shows now, not an earlier one.
        holder.itemView.setTag(data);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick((Trip2Data) v.getTag());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Holds the row's views so that findViewById runs only when a view is created, not on every
     * bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textFromTo;
        public TextView textDistance;
        public TextView textAddressFrom;
        public TextView textAddressTo;

        public ViewHolder(View v) {
            super(v);
            textFromTo = (TextView) v.findViewById(R.id.textFromTo);
            textDistance = (TextView) v.findViewById(R.id.textDistance);
            textAddressFrom = (TextView) v.findViewById(R.id.textAddressFrom);
            textAddressTo = (TextView) v.findViewById(R.id.textAddressTo);
        }
    }

    //=====================================================================================
    // Classes/Interfaces
    //=====================================================================================
    public interface IOnItemClickListener {
        void onItemClick(Trip2Data item);
    }
}
