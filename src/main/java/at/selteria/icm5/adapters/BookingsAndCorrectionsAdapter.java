/*
 * Shows the working-time bookings of a dispatch position together with their corrections, in a
 * two-line item. The first line is the user name. The second is the time span, or the booking date
 * when the span is incomplete, then the hours and a star for corrected entries.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.selteria.icm5.classes.BookingAndCorrection;
import at.selteria.icm5.functions.DF;

import java.util.List;

/**
 * Arbeitszeiten einer Dispo-Position mit ihren Korrekturen: Mitarbeiter, Zeitraum und Stunden.
 */
public class BookingsAndCorrectionsAdapter extends ArrayAdapter<Object> {

    public BookingsAndCorrectionsAdapter(Context context, List<Object> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Every item must be a BookingAndCorrection; the list type Object does not enforce this.
        BookingAndCorrection item = (BookingAndCorrection) getItem(position);
        // Both begin and end are needed for the span; if either is null, only the booking's date
        // is shown.
        String time = item.getBegin() != null && item.getEnd() != null
                ? DF.CalendarToText(item.getBegin(), item.getEnd(), DF.TextMode.DATETIME_SHORTEST)
                : DF.CalendarToString(item.getBookingData().getDate());
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getUserName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(time + ", " + DF.HoursToTime(item.getHours()) + (item.isCorrected() ? " *" : ""));
        return view;
    }
}
