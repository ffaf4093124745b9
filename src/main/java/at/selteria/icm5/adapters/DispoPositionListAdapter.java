/*
 * Binds dispatch entries to card rows in a RecyclerView and sends every interaction to one
 * IOnActionListener. The display flags and the marked-id list are set by the caller after
 * construction and are read only during onBindViewHolder. Each bind sets all views of the card
 * again and re-attaches the listeners, so recycled holders always act on the entry they currently
 * show.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.interfaces.IDispoPositionListAdapterEntry;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Dispo-Positionen und Gruppen davon (IDispoPositionListAdapterEntry) als Karten: Titel, Zeit,
 * Kunde mit Adresse, Artikel- und Partie-Anzahl. Anfragen bekommen Annehmen/Ablehnen; mit
 * Ankreuzfeldern lassen sich nicht unterschriebene Einträge markieren (markierte Ids kommen vom
 * Aufrufer). Farben: überfällig rot, Anfrage orange, erledigt grün.
 */
public class DispoPositionListAdapter extends RecyclerView.Adapter<DispoPositionListAdapter.ViewHolder> {

    /**
     * The adapter passes entries to these callbacks and does not change items itself.
     */
    public interface IOnActionListener {
        void onItemClick(IDispoPositionListAdapterEntry entry, int position);

        void onItemMark(IDispoPositionListAdapterEntry entry, boolean marked);

        void onAcceptRequest(IDispoPositionListAdapterEntry entry);

        void onDeclineRequest(IDispoPositionListAdapterEntry entry);

        void onOverflowClick(IDispoPositionListAdapterEntry entry);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkMarked;
        final TextView textTitle, textFromTo, textCustomer, textInfo;
        final View overflow, layoutRequest;
        final Button buttonAccept, buttonDecline;

        ViewHolder(View v) {
            super(v);
            checkMarked = (CheckBox) v.findViewById(R.id.checkMarked);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textFromTo = (TextView) v.findViewById(R.id.textFromTo);
            textCustomer = (TextView) v.findViewById(R.id.textCustomer);
            textInfo = (TextView) v.findViewById(R.id.textInfo);
            overflow = v.findViewById(R.id.overflow);
            layoutRequest = v.findViewById(R.id.layoutRequest);
            buttonAccept = (Button) v.findViewById(R.id.buttonAccept);
            buttonDecline = (Button) v.findViewById(R.id.buttonDecline);
        }
    }

    private final Context context;
    /**
     * Held by reference; the caller owns the list and must notify the adapter after changing it.
     */
    private final List<Object> items;
    /**
     * The day the list is shown for. It decides whether times appear without a date.
     */
    private Calendar date;
    private final IOnActionListener listener;
    /**
     * Ids of checked entries. A null list is allowed and shows no box as checked.
     */
    private List<Long> marked = new Vector<>();
    private boolean showMarkedCheckboxes = false;
    private boolean showOverflow = true;
    private boolean showCustomer = true;
    private boolean addColors = true;

    public DispoPositionListAdapter(Context context, List<Object> items, Calendar date, IOnActionListener listener) {
        this.context = context;
        this.items = items;
        this.date = date;
        this.listener = listener;
    }

    /**
     * These setters only store values. The changes appear on the next bind, so callers must notify
     * the adapter themselves.
     */
    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setMarked(List<Long> marked) {
        this.marked = marked;
    }

    public void setShowMarkedCheckboxes(boolean showMarkedCheckboxes) {
        this.showMarkedCheckboxes = showMarkedCheckboxes;
    }

    public void setShowOverflow(boolean showOverflow) {
        this.showOverflow = showOverflow;
    }

    public void setShowCustomer(boolean showCustomer) {
        this.showCustomer = showCustomer;
    }

    public void setAddColors(boolean addColors) {
        this.addColors = addColors;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.listitem_dispoposition, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Each item must implement IDispoPositionListAdapterEntry.
        final IDispoPositionListAdapterEntry entry = (IDispoPositionListAdapterEntry) items.get(position);

        holder.textTitle.setText(entry.getFormattedTitle());
        int color = R.color.text_standard;
        if (addColors) {
            // When several states apply, overdue wins over request, request over done.
            color = entry.isOverdue() ? R.color.text_alert : entry.isRequest() ? R.color.text_warning : entry.isDone() ? R.color.text_ok : R.color.text_standard;
        }
        holder.textTitle.setTextColor(context.getResources().getColor(color));

        // Ohne Datum, wenn der Eintrag ganz am gewählten Tag liegt
        Calendar from = DF.FromLong(entry.getDateFrom()), to = DF.FromLong(entry.getDateTo());
        // Example: with date on the 5th, an entry from 08:00 to 10:00 on the 5th shows only the
        // times. An entry running from the 5th into the 6th, or with no date set, shows date and
        // time.
        boolean sameDay = date != null && DF.CompareCalendarDate(from, date) == 0 && DF.CompareCalendarDate(to, date) == 0;
        holder.textFromTo.setText(DF.CalendarToText(from, to, sameDay ? DF.TextMode.TIME_SHORTEST : DF.TextMode.DATETIME_SHORTEST));

        String address = entry.getNavAddress();
        holder.textCustomer.setText(entry.getCustomerName() + (address.isEmpty() ? "" : "\n" + address));
        holder.textCustomer.setVisibility(showCustomer ? View.VISIBLE : View.GONE);

        String info = "";
        if (entry.getArticleCount() > 0) info += context.getString(R.string.sa_article_count, entry.getArticleCount());
        // Example: 3 articles and 2 squad members give the two texts joined by ", "; when both
        // counts are zero the info line is hidden.
        if (entry.getSquadEmployeeCount() > 0) info += (info.isEmpty() ? "" : ", ") + context.getString(R.string.sa_squad_count, entry.getSquadEmployeeCount());
        holder.textInfo.setText(info);
        holder.textInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);

        holder.overflow.setVisibility(showOverflow ? View.VISIBLE : View.GONE);
        holder.layoutRequest.setVisibility(entry.isRequest() ? View.VISIBLE : View.GONE);

        // Der Listener wird vor setChecked entfernt, damit wiederverwendete Zeilen nichts melden
        holder.checkMarked.setOnCheckedChangeListener(null);
        // Boxes appear only when enabled and only on unsigned entries. The checked state below is
        // still set for hidden boxes.
        holder.checkMarked.setVisibility(showMarkedCheckboxes && !entry.isSigned() ? View.VISIBLE : View.GONE);
        holder.checkMarked.setChecked(marked != null && marked.contains(entry.getId()));
        holder.checkMarked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onItemMark(entry, isChecked);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it reflects later inserts or removals.
                // For a removed row RecyclerView reports NO_POSITION.
                listener.onItemClick(entry, holder.getAdapterPosition());
            }
        });
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOverflowClick(entry);
            }
        });
        holder.buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAcceptRequest(entry);
            }
        });
        holder.buttonDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeclineRequest(entry);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
