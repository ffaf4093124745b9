package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

import java.util.Vector;

/**
 * Links a dispo position to an effort booking made for it, kept in table "dpeb" under module
 * "DispoPositionEffortBookingReferences". BOOKINGS_GROUPED (-1 true, 0 false) tells whether the
 * position's bookings were booked as one group.
 */
public class DispoPositionEffortBookingReferenceData extends BaseData {
    public static final Parcelable.Creator<DispoPositionEffortBookingReferenceData> CREATOR = new Parcelable.Creator<DispoPositionEffortBookingReferenceData>() {
        public DispoPositionEffortBookingReferenceData createFromParcel(Parcel parcel) { return new DispoPositionEffortBookingReferenceData(parcel); }
        public DispoPositionEffortBookingReferenceData[] newArray(int size) { return new DispoPositionEffortBookingReferenceData[size]; }
    };
    private static final String MODULE_NAME = "DispoPositionEffortBookingReferences";
    private static final String TABLE_NAME = "dpeb";
    public static final String DISPO_POSITION_ID = "dispo_position_id";
    public static final String BOOKING_ID = "booking_id";
    public static final String BOOKINGS_GROUPED = "bookings_grouped";

    public DispoPositionEffortBookingReferenceData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public DispoPositionEffortBookingReferenceData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(DISPO_POSITION_ID, Long.class);
        addField(BOOKING_ID, Long.class);
        addField(BOOKINGS_GROUPED, Integer.class);
    }

    public long getBookingId() { return (Long) getValue(BOOKING_ID); }
    public boolean areBookingsGrouped() { Integer v = getValue(BOOKINGS_GROUPED); return v != null && v != 0; }

    /**
     * The references of a dispo position, in the order they were made.
     */
    public static Vector<DispoPositionEffortBookingReferenceData> getList(Context context, DispoPositionData dispoPosition) {
        return getList(DispoPositionEffortBookingReferenceData.class, context, DISPO_POSITION_ID + " = ?", new String[]{String.valueOf(dispoPosition.getId())}, TIME_CREATED_FIELDNAME + ", " + ID_DBNAME);
    }
}
