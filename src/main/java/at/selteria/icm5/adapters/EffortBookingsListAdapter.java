/*
 * Shows a RecyclerView list that mixes bookings and assignments, each wrapped in a
 * BookingOrAssignment. The row layout is picked by the checkable flag, which is fixed at
 * construction. onCreateViewHolder inflates that layout, ViewHolder looks up the row's views (some
 * layouts lack some of them), and onBindViewHolder fills a row by whether the element is a booking
 * or an assignment. Row clicks and checkbox-button clicks go to the IOnActionListener. The data
 * object travels in the clicked view's tag, not through the position. The list is held by
 * reference, not copied, and getItemCount reads its current size.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.BookingOrAssignment;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.functions.DF;

import java.util.List;
import java.util.Vector;

public class EffortBookingsListAdapter extends RecyclerView.Adapter<EffortBookingsListAdapter.ViewHolder> {

    /**
     * Each element is either a booking or an assignment, and isBooking() decides which branch of
     * onBindViewHolder renders it.
     */
    private List<BookingOrAssignment> list;
    /**
     * Stays false unless the Vector constructor passes true. When true, the checkable layout is
     * used, bookings show a checkbox button, and the begin date is prefixed to the time text.
     */
    private boolean checkable=false;


    /**
     * findViewById returns null for an id missing from the inflated layout, so those fields stay
     * null; this is why binding null-checks textEmployee, lastItemSpacer and the checkbox buttons.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textFromTo;
        public TextView textCustomer;
        public TextView textEmployee;
        public TextView textHours;
        public TextView textHeader;
        public ImageView imageChecked;
        public View lastItemSpacer;
        public ImageButton imageButtonCheckboxOn, imageButtonCheckboxOff;

        public ViewHolder(View v) {
            super(v);

            textTitle=(TextView)v.findViewById(R.id.textTitle);
            textFromTo=(TextView)v.findViewById(R.id.textFromTo);
            textCustomer=(TextView)v.findViewById(R.id.textCustomer);
            textHours=(TextView)v.findViewById(R.id.textHours);
            imageChecked=(ImageView)v.findViewById(R.id.imageChecked);
            textHeader=(TextView)v.findViewById(R.id.textHeader);
            textEmployee=(TextView)v.findViewById(R.id.textEmployee);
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

    /**
     * Row clicks go to onBookingItemClick or onAssignmentItemClick by element kind. onItemMark
     * receives true from the unchecked (off) button and false from the checked (on) button.
     */
    public interface IOnActionListener {
        void onBookingItemClick(BookingData earg);
        void onAssignmentItemClick(AssignmentData earg);
        void onItemMark(BookingData earg, boolean check);
    }

    public EffortBookingsListAdapter(Context context, List<BookingOrAssignment> list,IOnActionListener onItemClick) {
        this.list = list;
        this.onActionListener = onItemClick;
        this.context = context;
    }

    /**
     * A Vector is also a List, so it is stored in the same field; this is the only constructor
     * that can enable checkable mode.
     */
    public EffortBookingsListAdapter(Context context, Vector<BookingOrAssignment> vec, boolean checkable, IOnActionListener onItemClick) {
        this.list = vec;
        this.onActionListener = onItemClick;
        this.context = context;
        this.checkable=checkable;
    }


    @Override
    public EffortBookingsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The adapter has a single view type, so every holder of one adapter gets the same layout.
        if(this.checkable) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_effortbooking_checkable, parent, false);
        }else{
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_effortbooking, parent, false);

        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        if (list.get(i).isBooking()){
            // The bookings header shows only on a booking directly after an assignment. For [A, A,
            // B, B] it shows at index 2 only; a booking at index 0 gets no header.
            viewHolder.textHeader.setVisibility((i > 0 && !list.get(i - 1).isBooking()) ? View.VISIBLE : View.GONE);
            viewHolder.textHeader.setText(context.getResources().getString(R.string.syncstatus_bookings));
            BookingData data = list.get(i).getBookingData();
            if(viewHolder.imageButtonCheckboxOn != null) {
                // In checkable mode exactly one of the two buttons shows, matching
                // data.getChecked(); otherwise both are hidden.
                viewHolder.imageButtonCheckboxOn.setVisibility((data.getChecked() && this.checkable) ? View.VISIBLE : View.GONE);
                viewHolder.imageButtonCheckboxOff.setVisibility((!data.getChecked() && this.checkable) ? View.VISIBLE : View.GONE);
            }
            viewHolder.textTitle.setText(data.getTitle());

            viewHolder.textCustomer.setText(data.getCustomerName());
            // The customer line is hidden for an empty name; the name is expected non-null because
            // isEmpty() is called on it.
            viewHolder.textCustomer.setVisibility(data.getCustomerName().isEmpty() ? View.GONE : View.VISIBLE);
            viewHolder.textFromTo.setVisibility(data.getBegin()!=null?View.VISIBLE:View.GONE);
            viewHolder.textHours.setVisibility(data.getBegin()!=null?View.VISIBLE:View.GONE);
            if (data.getBegin()!=null){
                // In checkable mode the begin date comes first; the time part always follows a
                // newline. It is the begin-to-end range when an end exists, otherwise the begin
                // time alone as HH:mm.
                String text="";
                if (this.checkable){
                    text=text + DF.CalendarToString(data.getBegin());
                }
                if (data.getEnd()!=null) {
                    text=text + "\n" + DF.CalendarToText(data.getBegin(), data.getEnd(), DF.TextMode.TIME_SHORTEST);
                    viewHolder.textHours.setText(data.getHoursAsTime());
                }else{
                    text=text + "\n" + DF.CalendarToString(data.getBegin(), "HH:mm");
                    // Cleared so a recycled holder does not keep the hours of the row it showed
                    // before.
                    viewHolder.textHours.setText("");
                }
                viewHolder.textFromTo.setText(text);
            }
            if(viewHolder.textEmployee!=null) {
                viewHolder.textEmployee.setText(data.getUsername());
                // Set visible explicitly because the assignment branch hides this view on holders
                // that may be reused for bookings.
                viewHolder.textEmployee.setVisibility(View.VISIBLE);
            }

            if (viewHolder.lastItemSpacer != null) {
                // Only the row at the last position shows the spacer; the others hide it so
                // recycled holders don't keep it.
                if(i == getItemCount() - 1)
                    viewHolder.lastItemSpacer.setVisibility(View.VISIBLE);
                else
                    viewHolder.lastItemSpacer.setVisibility(View.GONE);
            }


            // The tag carries the data to the click handler, which reads it at click time; a new
            // listener replaces the old one on each bind.
            viewHolder.itemView.setTag(data);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookingData data=(BookingData)v.getTag();
                    if (onActionListener!=null) {
                        onActionListener.onBookingItemClick(data);
                    }
                }
            });

            // The adapter does not change getChecked itself; the button shown changes only when
            // the data changes and the row is bound again.
            if(viewHolder.imageButtonCheckboxOn != null) {
                View.OnClickListener uncheckListener = (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionListener.onItemMark((BookingData) v.getTag(), false);
                    }
                });
                View.OnClickListener checkListener = (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionListener.onItemMark((BookingData) v.getTag(), true);
                    }
                });
                viewHolder.imageButtonCheckboxOn.setTag(data);
                viewHolder.imageButtonCheckboxOn.setOnClickListener(uncheckListener);
                viewHolder.imageButtonCheckboxOff.setTag(data);
                viewHolder.imageButtonCheckboxOff.setOnClickListener(checkListener);
            }

            // The check image shows when the id is positive or the local value is non-zero; for
            // example, id 0 with local 0 hides it.
            if (data.getId()>0L || data.getLocal()!=0) {
                viewHolder.imageChecked.setVisibility(View.VISIBLE);
            }else{
                viewHolder.imageChecked.setVisibility(View.GONE);

            }
        }else{
            // The assignments header shows only at index 0. Together with the bookings header
            // rule, this suits a list where assignments come before bookings.
            viewHolder.textHeader.setVisibility(i==0?View.VISIBLE:View.GONE);
            viewHolder.textHeader.setText(context.getResources().getString(R.string.assignments));
            AssignmentData data=list.get(i).getAssignmentData();
            viewHolder.textTitle.setText(data.getTitle());
            viewHolder.textCustomer.setText(data.getCustomerName());
            viewHolder.textCustomer.setVisibility(View.VISIBLE);

            // Booking-only views are hidden here because holders are recycled between the two
            // kinds of element.
            viewHolder.textFromTo.setVisibility(View.GONE);
            viewHolder.textHours.setVisibility(View.GONE);
            viewHolder.imageChecked.setVisibility(View.GONE);
            if(viewHolder.textEmployee!=null) {
                viewHolder.textEmployee.setVisibility(View.GONE);
            }
            if(viewHolder.imageButtonCheckboxOn != null) {
                viewHolder.imageButtonCheckboxOn.setVisibility(View.GONE);
            }
            if(viewHolder.imageButtonCheckboxOff != null) {
                viewHolder.imageButtonCheckboxOff.setVisibility(View.GONE);
            }
            viewHolder.itemView.setTag(data);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssignmentData data=(AssignmentData)v.getTag();
                    if (onActionListener!=null) {
                        onActionListener.onAssignmentItemClick(data);
                    }
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }




}
