package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.functions.DF;

import java.util.List;

/**
 * Lists GeoLocationEntriesData rows so the user can mark entries with a pair of checkbox buttons,
 * reusing the checkable booking row layout. The title shows the location. The from/to line shows
 * the entry date followed by the entry-to-exit range, or the entry time alone when there is no
 * exit. Hours and customer views are always hidden. Button clicks carry the entry in the button's
 * tag to IOnActionListener.onItemMark, with true from the off button and false from the on button.
 */
public class GeoLocationEntriesChooseListAdapter extends RecyclerView.Adapter<GeoLocationEntriesChooseListAdapter.ViewHolder> {

    private List<GeoLocationEntriesData> list;


    /**
     * Looks up the same view ids as the booking row holder; an id the layout lacks leaves its
     * field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textFromTo;
        public TextView textCustomer;
        public TextView textHours;
        public View lastItemSpacer;
        public ImageButton imageButtonCheckboxOn, imageButtonCheckboxOff;

        public ViewHolder(View v) {
            super(v);

            textTitle=(TextView)v.findViewById(R.id.textTitle);
            textFromTo=(TextView)v.findViewById(R.id.textFromTo);
            textCustomer=(TextView)v.findViewById(R.id.textCustomer);
            textHours=(TextView)v.findViewById(R.id.textHours);
            try {
                lastItemSpacer = (View) v.findViewById(R.id.lastItemSpacer);
            }catch(Exception e){

            }
            try{
                imageButtonCheckboxOn=(ImageButton)v.findViewById(R.id.imageButtonCheckboxOn);
            }catch(Exception e){

            }
            try{
                imageButtonCheckboxOff=(ImageButton)v.findViewById(R.id.imageButtonCheckboxOff);
            }catch(Exception e){

            }
        }
    }

    private IOnActionListener onActionListener;
    private Context context;

    public interface IOnActionListener {
        void onItemMark(GeoLocationEntriesData earg, boolean check);
    }

    public GeoLocationEntriesChooseListAdapter(Context context, List<GeoLocationEntriesData> list, IOnActionListener onItemClick) {
        this.list = list;
        this.onActionListener = onItemClick;
        this.context = context;
    }


    @Override
    public GeoLocationEntriesChooseListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Always the checkable booking layout, so the checkbox buttons are expected to be present.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_effortbooking_checkable, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        Object object = list.get(i);
        // Hidden on every bind, since this list never fills the hours or customer views.
        viewHolder.textHours.setVisibility(View.GONE);
        viewHolder.textCustomer.setVisibility(View.GONE);

        // Every non-null element passes this check because the list is typed
        // GeoLocationEntriesData; a null element leaves the row's contents as previously bound.
        if (object instanceof GeoLocationEntriesData){
            GeoLocationEntriesData data = list.get(i);
            if(viewHolder.imageButtonCheckboxOn != null) {
                // Exactly one of the two buttons shows, matching data.getChecked().
                viewHolder.imageButtonCheckboxOn.setVisibility((data.getChecked()) ? View.VISIBLE : View.GONE);
                viewHolder.imageButtonCheckboxOff.setVisibility((!data.getChecked()) ? View.VISIBLE : View.GONE);
            }
            viewHolder.textTitle.setText(data.getLocation());

            viewHolder.textFromTo.setVisibility(data.getEntry()!=null?View.VISIBLE:View.GONE);

            if (data.getEntry() != null){
                // The entry date is followed by a space and then the time part. With no exit, the
                // text is the date string, a space, and the entry time as HH:mm.
                String text = DF.CalendarToString(data.getEntry()) + " ";

                if (data.getExit()!=null) {
                    text += DF.CalendarToText(data.getEntry(), data.getExit(), DF.TextMode.TIME_SHORTEST);
                }else{
                    text += DF.CalendarToString(data.getEntry(), "HH:mm");
                }

                viewHolder.textFromTo.setText(text);
            }


            // The row itself gets no click listener; only the checkbox buttons react to taps.
            viewHolder.itemView.setTag(data);

            // The on button (entry checked) reports false and the off button reports true; the
            // adapter does not change getChecked itself.
            if (viewHolder.imageButtonCheckboxOn != null) {
                View.OnClickListener uncheckListener = (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionListener.onItemMark((GeoLocationEntriesData) v.getTag(), false);
                    }
                });
                View.OnClickListener checkListener = (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionListener.onItemMark((GeoLocationEntriesData) v.getTag(), true);
                    }
                });
                viewHolder.imageButtonCheckboxOn.setTag(data);
                viewHolder.imageButtonCheckboxOn.setOnClickListener(uncheckListener);
                viewHolder.imageButtonCheckboxOff.setTag(data);
                viewHolder.imageButtonCheckboxOff.setOnClickListener(checkListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }




}
