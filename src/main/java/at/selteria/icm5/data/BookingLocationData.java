package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * A place a booking can be made at (bookings refer to it by location_id), kept in table
 * "bookinglocation" and loaded under module "BookingLocations".
 */
public class BookingLocationData extends BaseData {
    public static final Parcelable.Creator<BookingLocationData> CREATOR = new Parcelable.Creator<BookingLocationData>() {
        public BookingLocationData createFromParcel(Parcel parcel) { return new BookingLocationData(parcel); }
        public BookingLocationData[] newArray(int size) { return new BookingLocationData[size]; }
    };
    private static final String MODULE_NAME = "BookingLocations";
    private static final String TABLE_NAME = "bookinglocation";
    public static final String TITLE = "title";
    public static final String ASSIGNMENT_ID = "assignment_id";

    public BookingLocationData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public BookingLocationData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TITLE, String.class);
        addField(ASSIGNMENT_ID, Long.class);
    }
}
