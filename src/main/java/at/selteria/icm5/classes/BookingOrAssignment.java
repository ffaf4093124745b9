/*
 * Holds one row of the effort list, either a booking or an assignment; each constructor sets only
 * its own field and leaves the other null, and isBooking tells the two apart.
 */
package at.selteria.icm5.classes;

import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;

/**
 * Eine Zeile der Aufwandsliste: entweder eine Buchung oder ein Auftrag.
 */
public class BookingOrAssignment {

    private BookingData bookingData;
    private AssignmentData assignmentData;

    public BookingOrAssignment(BookingData bookingData) {
        this.bookingData = bookingData;
    }

    public BookingOrAssignment(AssignmentData assignmentData) {
        this.assignmentData = assignmentData;
    }

    public boolean isBooking() {
        return bookingData != null;
    }

    public BookingData getBookingData() {
        return bookingData;
    }

    public AssignmentData getAssignmentData() {
        return assignmentData;
    }
}
