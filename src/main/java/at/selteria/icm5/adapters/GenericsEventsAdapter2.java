package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.BookingData;

import java.util.List;

/**
 * Shows prepared Item rows in a RecyclerView, each with begin and end time, title, and either a
 * duration or an edit button. Callers build Items with chained setters; Item is an inner class, so
 * creating one needs an adapter instance. onCreateViewHolder stores the parent's Context, and
 * onBindViewHolder uses it to resolve colors. Binding decides the edit button versus duration,
 * light versus input text color, a bold summary layout for id -99, and a running marker for opened
 * bookings. Only the edit button forwards clicks, to IOnClick with the item and its position.
 */
public class GenericsEventsAdapter2 extends RecyclerView.Adapter<GenericsEventsAdapter2.ViewHolder> {

    /**
     * Set by the two-argument constructor or setItems; the no-argument constructor leaves this
     * list and the listener unset.
     */
    private List<Item> items;
    private IOnClick onclick;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textRunning2;
        public TextView textTimeBegin;
        public TextView textTimeEnd;
        public TextView textTitle;
        public TextView textDuration;
        public TextView textRunning;
        /**
         * Private, yet onBindViewHolder can use it because a nested class's private members are
         * visible to the enclosing class.
         */
        private Button buttonEdit;
        public LinearLayout masterLayout;


        public ViewHolder(View v) {
            super(v);

            textTimeBegin = (TextView) v.findViewById(R.id.textTimeBegin);
            textTimeEnd = (TextView) v.findViewById(R.id.textTimeEnd);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textDuration = (TextView) v.findViewById(R.id.textDuration);
            textRunning = (TextView) v.findViewById(R.id.text_running);

            buttonEdit = (Button)v.findViewById(R.id.buttonEdit);
            masterLayout = (LinearLayout)v.findViewById(R.id.masterLayout);
        }
    }

    public interface IOnClick {
        void onItemClicked(Item item, int position);
    }

    /**
     * Non-static, so each Item is created through an adapter instance. Every setter returns this,
     * so a row can be built in one chained expression.
     */
    public class Item{
        public boolean isBooking;
        public long id;
        public String timeBegin;
        public String timeEnd;
        public String duration;
        public String title;
        public boolean editable;
        /**
         * Decides the text color together with editable: the light color is used only when both
         * are false.
         */
        public boolean isLastOrActive;
        /**
         * Cast to BookingData during binding whenever isBooking is true, so booking items must
         * carry a BookingData here.
         */
        public Object baseItem;

        public Item setIsBooking(boolean arg){
            this.isBooking = arg;
            return this;
        }

        public Item setId(long arg){
            this.id = arg;
            return this;
        }

        public Item setTimeBegin(String arg){
            this.timeBegin = arg;
            return this;
        }

        public Item setTimeEnd(String arg){
            this.timeEnd = arg;
            return this;
        }

        public Item setDuration(String arg){
            this.duration = arg;
            return this;
        }

        public Item setTitle(String arg){
            this.title = arg;
            return this;
        }

        public Item setEditable(boolean arg){
            this.editable = arg;
            return this;
        }

        public Item setIsLastOrActive(boolean arg){
            this.isLastOrActive = arg;
            return this;
        }

        public Item setBaseItem(Object arg){
            this.baseItem = arg;
            return this;
        }
    }

    public GenericsEventsAdapter2(){}

    public GenericsEventsAdapter2(List<Item> items, IOnClick onItemClick) {
        this.items = items;
        this.onclick = onItemClick;
    }

    /**
     * Only replaces the reference; the RecyclerView redraws only after the adapter is notified.
     */
    public void setItems(List<Item> items){
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_genericsevents2, parent, false);
        // Binding reads colors through this Context, so it relies on a holder having been created
        // before any bind, which RecyclerView does in that order.
        this.context = parent.getContext();

        return new GenericsEventsAdapter2.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GenericsEventsAdapter2.ViewHolder viewHolder, final int i) {
        Item item = items.get(i);
        viewHolder.textTimeBegin.setText(item.timeBegin);
        viewHolder.textTimeEnd.setText(item.timeEnd);
        viewHolder.textTitle.setText(item.title);

        // Editable rows show the edit button in place of the duration; non-editable rows show the
        // duration and hide the button.
        if(item.editable){
            viewHolder.textDuration.setVisibility(View.GONE);
            viewHolder.buttonEdit.setVisibility(View.VISIBLE);

            // The bind-time position is stored as the tag and parsed back on click to look up the
            // item in the current list.
            viewHolder.buttonEdit.setTag(i);
            viewHolder.buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer arg = Integer.valueOf(v.getTag().toString());
                    if (onclick != null) {
                        onclick.onItemClicked(items.get(arg), arg);
                    }
                }
            });
        } else {
            viewHolder.textDuration.setVisibility(View.VISIBLE);
            viewHolder.textDuration.setText(item.duration);
            viewHolder.buttonEdit.setVisibility(View.GONE);
        }

        // All four colors are set on every bind, in both branches, so a recycled holder never
        // keeps the previous row's colors.
        if(!item.isLastOrActive && !item.editable) {
            viewHolder.textTimeBegin.setTextColor(context.getResources().getColor(R.color.text_light));
            viewHolder.textTimeEnd.setTextColor(context.getResources().getColor(R.color.text_light));
            viewHolder.textTitle.setTextColor(context.getResources().getColor(R.color.text_light));
            viewHolder.textDuration.setTextColor(context.getResources().getColor(R.color.text_light));
        } else {
            viewHolder.textTimeBegin.setTextColor(context.getResources().getColor(R.color.text_input));
            viewHolder.textTimeEnd.setTextColor(context.getResources().getColor(R.color.text_input));
            viewHolder.textTitle.setTextColor(context.getResources().getColor(R.color.text_input));
            viewHolder.textDuration.setTextColor(context.getResources().getColor(R.color.text_input));
        }

        // id -99 marks the summary row
        if (item.id == -99L) {
            // Runs after the color block so the summary row's title and duration colors override
            // it. The times are hidden, and the title and duration are bolded through
            // Html.fromHtml.
            viewHolder.textTimeBegin.setVisibility(View.GONE);
            viewHolder.textTimeEnd.setVisibility(View.GONE);
            viewHolder.textTitle.setText(Html.fromHtml("<b>" + item.title + "</b>"));
            viewHolder.textTitle.setTextColor(context.getResources().getColor(R.color.text_input));
            viewHolder.textDuration.setText(Html.fromHtml("<b>" + item.duration + "</b>"));
            viewHolder.textDuration.setTextColor(context.getResources().getColor(R.color.text_ok));
        } else {
            // Times are made visible again because a recycled holder may have shown a summary row.
            viewHolder.textTimeBegin.setVisibility(View.VISIBLE);
            viewHolder.textTimeEnd.setVisibility(View.VISIBLE);
        }

        // The running marker shows only for booking items whose BookingData reports isOpened();
        // every other row hides it.
        if (item.isBooking) {
            if(((BookingData)item.baseItem).isOpened()) {
                viewHolder.textRunning.setVisibility((View.VISIBLE));
            } else {
                viewHolder.textRunning.setVisibility(View.GONE);
            }
        } else {
            viewHolder.textRunning.setVisibility((View.GONE));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
