/*
 * Declares the columns of one location event row and makes it parcelable; storage and sync come
 * from BaseData under the names below.
 */
package at.selteria.icm5.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;

/**
 * An event of a user at a location (e.g. arrival or departure scanned at the location's tag),
 * kept in table "locationsevents" and synced under module "LocationsEvents".
 */
public class LocationsEventsData extends BaseData {
    /**
     * Android uses this to rebuild events sent through a Parcel.
     */
    public static final Parcelable.Creator<LocationsEventsData> CREATOR = new Parcelable.Creator<LocationsEventsData>() {
        public LocationsEventsData createFromParcel(Parcel parcel) { return new LocationsEventsData(parcel); }
        public LocationsEventsData[] newArray(int size) { return new LocationsEventsData[size]; }
    };
    private static final String MODULE_NAME = "LocationsEvents";
    private static final String TABLE_NAME = "locationsevents";
    public static final String LOCATION_ID = "location_id";
    public static final String USERID = "userid";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_TIMESTAMP = "event_timestamp";

    public LocationsEventsData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public LocationsEventsData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(LOCATION_ID, Long.class);
        addField(USERID, Long.class);
        // EVENT_TYPE is free text, so the kinds of event are whatever strings the writers of these
        // rows use; nothing here checks them.
        addField(EVENT_TYPE, String.class);
        // EVENT_TIMESTAMP is kept as a Long rather than a Calendar field.
        addField(EVENT_TIMESTAMP, Long.class);
    }
}
