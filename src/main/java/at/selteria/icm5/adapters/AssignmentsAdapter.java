/*
 * Binds a vector of AssignmentData to list rows that carry a group header, a colour bar, a title,
 * number and customer, a date or time span and optional info. The group text is worked out again
 * for each row and compared with the previous row's text, so headers only group properly when
 * items arrive sorted by group.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.functions.DF;

import java.util.Vector;

/**
 * Aufträge nach Tagen: eine Zeile je Auftrag (Position = Index in items), über der ersten Zeile
 * jeder Gruppe (überfällig, heute, morgen, Datum) steht deren Überschrift. Der Farbbalken zeigt die
 * Farbe des Auftrags.
 */
public class AssignmentsAdapter extends BaseAdapter {
	private final Context context;
	private final Vector<AssignmentData> items;

	public AssignmentsAdapter(Context context, Vector<AssignmentData> items) {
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
		// The row id is the assignment id, not the position.
		return items.get(position).getId();
	}

	/**
	 * Überschrift der Gruppe; ohne Gruppe (Dauer-, erledigte Aufträge, ohne Datum) leer.
	 */
	private String getGroupText(AssignmentData d) {
		// Any list group other than these four, such as none, gives an empty string, and that
		// hides the header.
		switch (d.getListGroup()) {
			case OVERDUE: return context.getString(R.string.assignments_overdue);
			case TODAY: return context.getString(R.string.assignments_today);
			case TOMORROW: return context.getString(R.string.assignments_tomorrow);
			case DATE: return DF.CalendarToString(d.getDate(), "EEEE, dd.MM.yyyy");
			default: return "";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused. Every view below is therefore set on each bind, including the header
		// visibility and the colour reset.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.listitem_assignment, parent, false);
		AssignmentData d = items.get(position);

		TextView textHeader = (TextView) view.findViewById(R.id.text_header);
		String group = getGroupText(d);
		// Example: groups [today, today, tomorrow] show headers on rows 0 and 2 only. If a group
		// comes back after another one, it gets a second header.
		boolean newGroup = position == 0 || !group.equals(getGroupText(items.get(position - 1)));
		textHeader.setText(group);
		textHeader.setVisibility(newGroup && !group.isEmpty() ? View.VISIBLE : View.GONE);

		View color = view.findViewById(R.id.view_color);
		// Reset first, so a reused row whose item has no colour, or an unparsable one, does not
		// keep the old bar colour.
		color.setBackgroundColor(Color.TRANSPARENT);
		// Eine unbekannte Farbangabe lässt den Balken leer.
		try {
			if (d.getColor() != null && !d.getColor().isEmpty()) color.setBackgroundColor(Color.parseColor(d.getColor()));
		} catch (Exception ignored) {}

		TextView textTitle = (TextView) view.findViewById(R.id.text_title);
		textTitle.setText(d.getTitle());
		// Overdue takes precedence over done; otherwise the standard colour is used.
		int textColor = d.isOverdue() ? R.color.text_alert : (d.isDone() ? R.color.text_ok : R.color.text_standard);
		textTitle.setTextColor(context.getResources().getColor(textColor));

		((TextView) view.findViewById(R.id.text_nr)).setText(d.getNr() + "  " + d.getCustomerName());

		// Times are appended after two spaces, for example "  08:00 - 10:00". The "to" part is
		// appended only when "from" is present.
		String date = DF.CalendarToText(d.getDate(), d.getDateTo(), DF.TextMode.DATE_SHORTEST);
		if (d.getFrom() != null && !d.getFrom().isEmpty())
			date += "  " + d.getFrom() + (d.getTo() != null && !d.getTo().isEmpty() ? " - " + d.getTo() : "");
		((TextView) view.findViewById(R.id.text_date)).setText(date);

		TextView textInfo = (TextView) view.findViewById(R.id.text_info);
		textInfo.setText(d.getInfo());
		// An empty info text hides the whole view, so rows keep no blank line.
		textInfo.setVisibility(d.getInfo() == null || d.getInfo().isEmpty() ? View.GONE : View.VISIBLE);
		return view;
	}
}
