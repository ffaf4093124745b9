// Stand-in of flavienlaurent's datetimepicker DatePickerDialog (the served 0.0.2 lacks the markers
// the app uses): a support DialogFragment showing Android's own DatePickerDialog, limited to the
// year range, that hands the picked date (month 0-based) to the OnDateSetListener. Markers are
// kept but not drawn (Android's picker can't show them); no vibration.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    /** A day marked as fully (FULL) or partly (HALF) taken. */
    public static class Marker {
        public enum MarkerType { FULL, HALF }

        private final Calendar day;
        private final MarkerType type;

        public Marker(Calendar day, MarkerType type) {
            this.day = day;
            this.type = type;
        }
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private int minYear = 1900, maxYear = 2100;
    private final List<Marker> markers = new ArrayList<>();

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
        DatePickerDialog d = new DatePickerDialog();
        d.listener = listener;
        d.year = year;
        d.month = month;
        d.day = day;
        return d;
    }

    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    public void addMarkers(List<Marker> markers) {
        this.markers.addAll(markers);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog d = new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int dayOfMonth) {
                if (listener != null)
                    listener.onDateSet(DatePickerDialog.this, y, m, dayOfMonth);
            }
        }, year, month, day);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(minYear, Calendar.JANUARY, 1);
        d.getDatePicker().setMinDate(c.getTimeInMillis());
        c.set(maxYear, Calendar.DECEMBER, 31);
        d.getDatePicker().setMaxDate(c.getTimeInMillis());
        return d;
    }
}
