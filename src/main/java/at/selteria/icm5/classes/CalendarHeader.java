/*
 * Builds a date header inside a layout's calendarheader container and keeps the shown date. Taps
 * reach onClick, which steps the date by one day or opens the date picker; both paths end in
 * changed, which redraws the text and hands a copy to the callback. For markers, callers set the
 * article id and enable setUseMarkers before the picker is opened.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.Calendar;

/**
 * Kopfzeile mit Datum in den Container "calendarheader" eines Layouts: zurück, Datum (öffnet den
 * Datumswähler) und vor. Jede Änderung geht als Calendar an den Callback. Mit Markern zeigt der
 * Datumswähler die Services des Tages (articleId wie ServiceData.getMarkers: -1 eigene,
 * -2 keine, sonst die der Maschine).
 */
public class CalendarHeader implements View.OnClickListener {
    private final Context context;
    private final IOnCallback callback;
    private final TextView textDate;
    private final View buttonPrev, buttonNext;
    private Calendar date = DF.Now();
    private long articleId = -1;
    private boolean useMarkers = false;

    public CalendarHeader(Context context, View rootView, IOnCallback callback) {
        this.context = context;
        this.callback = callback;
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.calendarheader);
        View view = LayoutInflater.from(context).inflate(R.layout.calendar_header, container, false);
        // The constructor does not write the date text; it appears once set is called.
        container.addView(view);
        textDate = (TextView) view.findViewById(R.id.textCalendarDate);
        buttonPrev = view.findViewById(R.id.buttonCalendarPrev);
        buttonNext = view.findViewById(R.id.buttonCalendarNext);
        Interface.setOnClickListener(this, textDate, buttonPrev, buttonNext);
    }

    public void set(Calendar date) {
        // The date is copied so later changes to the caller's Calendar do not move the header;
        // null keeps the current date but still redraws the text.
        if (date != null) this.date = DF.Copy(date);
        textDate.setText(DF.CalendarToString(this.date, "EEE, dd.MM.yyyy"));
    }

    public void set(long articleId) {
        this.articleId = articleId;
    }

    public void setUseMarkers(boolean useMarkers) {
        this.useMarkers = useMarkers;
    }

    private void changed(Calendar newDate) {
        set(newDate);
        // The callback gets its own copy, so changing it cannot alter the header's date.
        callback.onCallback(DF.Copy(date));
    }

    @Override
    public void onClick(View v) {
        if (v == textDate) {
            Interface.OpenDatepicker(context, date, useMarkers ? ServiceData.getMarkers(context, articleId) : null, new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar calendar) {
                    changed(calendar);
                }
            });
        } else {
            Calendar c = DF.Copy(date);
            // Any view other than the date text steps one day; Calendar.add carries over month
            // ends, e.g. 31.01 plus one becomes 01.02.
            c.add(Calendar.DAY_OF_MONTH, v == buttonPrev ? -1 : 1);
            changed(c);
        }
    }
}
