/*
 * Binds a Vector of OMAndServiceEvent to RecyclerView rows from listitem_omandserviceevent and
 * passes a tapped row's event to the listener given at construction. The vector is held by
 * reference, so a caller that changes it must notify the adapter before the rows change.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.OMAndServiceEvent;

import java.util.Vector;

/**
 * Ereignisse eines Kalendertags: Punkt in der Farbe der Art (Service "om" oder Dispo-Position
 * "service", wie die Tagesmarken), Titel (unterschrieben grün) und Zeit.
 */
public class OMAndServiceEventAdapter extends RecyclerView.Adapter<OMAndServiceEventAdapter.ViewHolder> {

    public interface IOnItemClickListener {
        void onItemClick(OMAndServiceEvent event);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageMode;
        final TextView textTitle, textFromTo;

        ViewHolder(View v) {
            super(v);
            imageMode = (ImageView) v.findViewById(R.id.imageMode);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textFromTo = (TextView) v.findViewById(R.id.textFromTo);
        }
    }

    private final Context context;
    private final Vector<OMAndServiceEvent> events;
    private final IOnItemClickListener listener;

    public OMAndServiceEventAdapter(Context context, Vector<OMAndServiceEvent> events, IOnItemClickListener listener) {
        this.context = context;
        this.events = events;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.listitem_omandserviceevent, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final OMAndServiceEvent event = events.get(position);
        // Only mode "om" gets the om dot; every other mode, including unknown ones, gets the
        // service dot. getMode must not return null, because equals is called on its result.
        holder.imageMode.setImageResource(event.getMode().equals("om") ? R.drawable.mr_ic_dot_om_png : R.drawable.mr_ic_dot_service_png);
        holder.textTitle.setText(event.getTitle());
        // Signed events use text_ok and all others use text_standard. Setting the colour on every
        // bind keeps a recycled row from showing its old colour.
        holder.textTitle.setTextColor(context.getResources().getColor(event.getSigned() ? R.color.text_ok : R.color.text_standard));
        // The context is passed through so the event can format its own time range.
        holder.textFromTo.setText(event.getFromToFormatted(context));
        // A new click handler is set on every bind, so a recycled row reports the event it shows
        // now. The listener must not be null, or a tap throws.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(event);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
