// Stand-in of Applandeo's material-calendar-view (not served for the support library): a
// LinearLayout wrapping Android's own CalendarView. A picked day is delivered as a new EventDay of
// that day, carrying the mark of the event set for it with setEvents, if any. The marks are kept
// but not drawn in the grid (Android's calendar can't show them).
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends LinearLayout {
    private final List<EventDay> events = new ArrayList<>();
    private OnDayClickListener onDayClickListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        android.widget.CalendarView calendar = new android.widget.CalendarView(context);
        addView(calendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        calendar.setOnDateChangeListener(new android.widget.CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(year, month, dayOfMonth);
                if (onDayClickListener != null)
                    onDayClickListener.onDayClick(eventOf(day));
            }
        });
    }

    private EventDay eventOf(Calendar day) {
        for (EventDay e : events) {
            Calendar c = e.getCalendar();
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
                return new EventDay(day, e.imageResource);
        }
        return new EventDay(day);
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    public void setEvents(List<EventDay> eventDays) {
        events.clear();
        events.addAll(eventDays);
    }
}
