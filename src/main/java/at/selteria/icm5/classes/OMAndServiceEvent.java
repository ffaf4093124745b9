/*
 * Wraps either a ServiceData or a DispoPositionData as one calendar entry with start, end, title
 * and signed flag, so both kinds can be listed and filtered by day together. The source is kept in
 * the public field object and its kind in mode. Day membership and display text are computed
 * through DF from the two Calendar values.
 */
package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;

import java.util.Calendar;
import java.util.Vector;

public class OMAndServiceEvent {
    private Calendar dateFrom;
    private Calendar dateTo;
    private String title;
    /**
     * ServiceData sets "om" and DispoPositionData sets "service"; getMode lets callers tell the
     * two kinds apart.
     */
    private String mode = "om";
    /**
     * Holds the wrapped ServiceData or DispoPositionData; callers cast it according to mode.
     */
    public Object object;
    private Boolean isSigned;

    public OMAndServiceEvent(ServiceData p_oData) {
        dateFrom = DF.FromLong(p_oData.getServiceFrom());
        dateTo = DF.FromLong(p_oData.getServiceTo());
        title = p_oData.getTitle();
        mode = "om";
        object = p_oData;
        isSigned = p_oData.isSigned();
    }
    public OMAndServiceEvent(DispoPositionData p_oData) {
        dateFrom = DF.FromLong(p_oData.getDateFrom());
        dateTo = DF.FromLong(p_oData.getDateTo());
        title = p_oData.getTitle();
        mode = "service";
        object = p_oData;
        isSigned = p_oData.isSigned();
    }

    public Boolean getSigned() {
        return isSigned;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public OMAndServiceEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMode() {
        return mode;
    }

    public OMAndServiceEvent setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public Calendar getDateFrom() {
        return dateFrom;
    }

    public OMAndServiceEvent setDateFrom(Calendar dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Calendar getDateTo() {
        return dateTo;
    }

    public OMAndServiceEvent setDateTo(Calendar dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    public Vector<Calendar> getDayList() {
        return DF.GetDays(dateFrom, dateTo);
    }

    /**
     * Expands the range into its days and returns true at the first one that
     * DF.CompareCalendarDate reports as the same date as p_cDay.
     */
    public boolean isOnDay(Calendar p_cDay) {
        Vector<Calendar> days = getDayList();

        for (Calendar cDay: days) {
            if (DF.CompareCalendarDate(cDay, p_cDay) == 0)
                return true;
        }

        return false;
    }

    /**
     * Compares the truncated start and end: a start and end on the same date give a time-only
     * text, and different dates give a date-and-time text.
     */
    public String getFromToFormatted(Context p_context) {
        if (DF.CompareCalendarDate(DF.Trunc(dateFrom), DF.Trunc(dateTo)) == 0)
            return DF.CalendarToText(dateFrom, dateTo, DF.TextMode.TIME_SHORTEST);
        else
            return DF.CalendarToText(dateFrom, dateTo, DF.TextMode.DATETIME_SHORTEST);
    }
}
