/*
 * Holds one booking correction on top of BaseData: its booking, dispo position and user, the
 * corrected begin and end, the hours and a comment. Both constructors give BaseData the same table
 * and module. The Parcel one then restores the fields through fromParcel, and CREATOR calls it on
 * unpacking.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * A correction of a booking of a dispo position (corrected begin, end and hours), kept in table
 * "bookingcorrection" and synced under module "BookingCorrections".
 */
public class BookingCorrectionData extends BaseData {
    public static final Parcelable.Creator<BookingCorrectionData> CREATOR = new Parcelable.Creator<BookingCorrectionData>() {
        public BookingCorrectionData createFromParcel(Parcel parcel) { return new BookingCorrectionData(parcel); }
        public BookingCorrectionData[] newArray(int size) { return new BookingCorrectionData[size]; }
    };
    private static final String MODULE_NAME = "BookingCorrections";
    private static final String TABLE_NAME = "bookingcorrection";
    public static final String BOOKING_ID = "booking_id";
    public static final String DISPO_POSITION_ID = "dispo_position_id";
    public static final String USERID = "userid";
    public static final String BOOKING_BEGIN = "booking_begin";
    public static final String BOOKING_END = "booking_end";
    public static final String HOURS = "hours";
    public static final String COMMENT = "comment";

    public BookingCorrectionData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public BookingCorrectionData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    /**
     * Begin and end are registered as Long values and hours as a Double such as 7.5. Nothing here
     * ties the hours to the span between begin and end. The comment is a free String.
     */
    @Override
    protected void init() {
        addField(BOOKING_ID, Long.class);
        addField(DISPO_POSITION_ID, Long.class);
        addField(USERID, Long.class);
        addField(BOOKING_BEGIN, Long.class);
        addField(BOOKING_END, Long.class);
        addField(HOURS, Double.class);
        addField(COMMENT, String.class);
    }
}
