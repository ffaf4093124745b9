/*
 * getView binds each entry of a mixed list. An OMPlanHelper.Gap gets the free-time look and a
 * new-service button; any other entry is cast to ServiceData and gets the service look and an
 * overflow button. Both kinds share the listitem_service layout, and each branch sets the text
 * colour and the visibility of every view it toggles, so a recycled row can switch kinds. Clicks
 * go to one IOnOverflowListener. The date, set in the constructor or through setDate, decides in
 * fromTo whether times are shown with their date.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.OMPlanHelper;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;

import java.util.Calendar;
import java.util.List;

/**
 * Liste von Services und (im Plan) freien Zeiten dazwischen. Ein Service zeigt Zeit, Titel, Kunde
 * und Adresse mit einem Menüknopf; eine Lücke zeigt ihre Zeit mit einem Knopf für einen neuen
 * Service. Die Zeit steht ohne Datum, wenn der Eintrag ganz am gewählten Tag liegt.
 */
public class ServiceListAdapter extends BaseAdapter {

    /**
     * Both methods are called from click handlers on the rows, so the listener must not be null
     * while those buttons can be tapped.
     */
    public interface IOnOverflowListener {
        void onOverflowClick(ServiceData service);

        void onNewServiceClick(OMPlanHelper.Gap gap);
    }

    private final Context context;
    private final List<Object> items;
    private Calendar date;
    private final IOnOverflowListener listener;

    public ServiceListAdapter(Context context, List<Object> items, Calendar date, IOnOverflowListener listener) {
        this.context = context;
        this.items = items;
        this.date = date;
        this.listener = listener;
    }

    /**
     * This changes only the reference day; the list must be redrawn, for example with
     * notifyDataSetChanged, before rows use it.
     */
    public void setDate(Calendar date) {
        this.date = date;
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
        // The position serves as the id, so ids change whenever the list changes.
        return position;
    }

    private String fromTo(long from, long to) {
        Calendar f = DF.FromLong(from), t = DF.FromLong(to);
        // Both ends must fall on the chosen day, so a service from 22:00 to 02:00 the next day
        // shows date and time. A null date always shows the date.
        boolean sameDay = date != null && DF.CompareCalendarDate(f, date) == 0 && DF.CompareCalendarDate(t, date) == 0;
        return DF.CalendarToText(f, t, sameDay ? DF.TextMode.TIME_SHORTEST : DF.TextMode.DATETIME_SHORTEST);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.listitem_service, parent, false);
        TextView textFromTo = (TextView) view.findViewById(R.id.textFromTo);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textCustomer = (TextView) view.findViewById(R.id.textCustomer);
        View overflow = view.findViewById(R.id.overflow);
        View buttonNew = view.findViewById(R.id.buttonNewService);
        Object item = items.get(position);

        // Any item that is not a Gap is cast to ServiceData; an item of another type throws
        // ClassCastException.
        if (item instanceof OMPlanHelper.Gap) {
            final OMPlanHelper.Gap gap = (OMPlanHelper.Gap) item;
            textFromTo.setText(fromTo(gap.from, gap.to));
            textTitle.setText(R.string.om_free);
            // The title colour is set in both branches, because a recycled row may come from the
            // other kind of entry.
            textTitle.setTextColor(context.getResources().getColor(R.color.text_light));
            textCustomer.setVisibility(View.GONE);
            overflow.setVisibility(View.GONE);
            buttonNew.setVisibility(View.VISIBLE);
            buttonNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNewServiceClick(gap);
                }
            });
        } else {
            final ServiceData service = (ServiceData) item;
            textFromTo.setText(fromTo(service.getServiceFrom(), service.getServiceTo()));
            textTitle.setText(service.getTitle());
            // erledigt grün, unterschrieben blaugrün, überfällig rot
            int color = service.isSigned() ? R.color.text_ok2 : service.isDone() ? R.color.text_ok : service.isOverdue() ? R.color.text_alert : R.color.text_standard;
            textTitle.setTextColor(context.getResources().getColor(color));
            String address = service.getNavAddress();
            // The address goes on a second line only when it is not empty. getNavAddress must not
            // return null, because isEmpty is called on its result.
            textCustomer.setText(service.getCustomer() + (address.isEmpty() ? "" : "\n" + address));
            textCustomer.setVisibility(View.VISIBLE);
            buttonNew.setVisibility(View.GONE);
            overflow.setVisibility(View.VISIBLE);
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOverflowClick(service);
                }
            });
        }
        return view;
    }
}
