/*
 * Pairs each effort booking of a dispo position with at most one correction, so screens can show
 * and edit corrected times without writing the booking row. getList loads the position, finds its
 * bookings through the sub-assignment and attaches the first matching correction; the getters then
 * prefer the correction's values, and saveCorrection writes them.
 */
package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.BookingCorrectionData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.functions.DF;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Eine Aufwandsbuchung einer Dispo-Position mit ihrer Korrektur (falls vorhanden). Die Korrektur
 * gewinnt bei Beginn, Ende und Stunden.
 */
public class BookingAndCorrection {

    private final BookingData bookingData;
    private BookingCorrectionData correction;
    private final long dispoPositionId;

    public BookingAndCorrection(BookingData bookingData, BookingCorrectionData correction, long dispoPositionId) {
        this.bookingData = bookingData;
        this.correction = correction;
        this.dispoPositionId = dispoPositionId;
    }

    /**
     * Buchungen werden über die Unterauftrags-Id der Position gefunden.
     */
    public static List<BookingAndCorrection> getList(Context context, Long dispoPositionId) {
        List<BookingAndCorrection> ret = new Vector<>();
        DispoPositionData dispoPositionData = BaseData.load(DispoPositionData.class, context, dispoPositionId);
        // An unknown position id yields an empty list rather than null.
        if (dispoPositionData == null) return ret;

        for (BookingData booking : BookingData.GetForAssignment(context, dispoPositionData.getSubAssignmentId())) {
            // Only the first correction per booking is used; none leaves the pair uncorrected.
            Vector<BookingCorrectionData> corrections = BaseData.getList(BookingCorrectionData.class, context,
                    BookingCorrectionData.BOOKING_ID + " = ?", new String[]{String.valueOf(booking.getId())}, "");
            ret.add(new BookingAndCorrection(booking, corrections.isEmpty() ? null : corrections.get(0), dispoPositionId));
        }
        return ret;
    }

    public BookingData getBookingData() { return bookingData; }

    public boolean isCorrected() { return correction != null; }

    public Calendar getBegin() {
        // The correction keeps begin as a long, turned back into a Calendar here; a null value
        // falls back to the booking's own begin.
        Long begin = correction != null ? (Long) correction.getValue(BookingCorrectionData.BOOKING_BEGIN) : null;
        return begin != null ? DF.FromLong(begin) : bookingData.getBegin();
    }

    public Calendar getEnd() {
        Long end = correction != null ? (Long) correction.getValue(BookingCorrectionData.BOOKING_END) : null;
        return end != null ? DF.FromLong(end) : bookingData.getEnd();
    }

    public double getHours() {
        Double hours = correction != null ? (Double) correction.getValue(BookingCorrectionData.HOURS) : null;
        // Hours fall back to the booking only when the correction has no hours value.
        return hours != null ? hours : bookingData.getHours();
    }

    public String getUserName() { return bookingData.getUsername(); }

    public String getComment() {
        // No fallback here: with a correction present, its comment is returned even if null.
        return correction != null ? (String) correction.getValue(BookingCorrectionData.COMMENT) : bookingData.getComment();
    }

    /**
     * Speichert die Korrektur (neu angelegt, wenn es noch keine gibt) zum Senden an den Server.
     */
    public void saveCorrection(Context context, Calendar begin, Calendar end, String comment) {
        // Booking, position and user ids are copied only on first creation; every later call just
        // overwrites the editable values.
        if (correction == null) {
            correction = BaseData.newForDb(BookingCorrectionData.class);
            correction.setValue(BookingCorrectionData.BOOKING_ID, bookingData.getId());
            correction.setValue(BookingCorrectionData.DISPO_POSITION_ID, dispoPositionId);
            correction.setValue(BookingCorrectionData.USERID, bookingData.getUserId());
        }
        correction.setValue(BookingCorrectionData.BOOKING_BEGIN, DF.ToLong(begin));
        correction.setValue(BookingCorrectionData.BOOKING_END, DF.ToLong(end));
        // Hours are derived from begin and end on each save instead of being passed in, so the
        // stored hours always match the stored times.
        correction.setValue(BookingCorrectionData.HOURS, DF.GetHours(begin, end));
        correction.setValue(BookingCorrectionData.COMMENT, comment);
        correction.setTimeModified();
        correction.setLocal(true);
        correction.save(context);
    }
}
