package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;

import java.util.Calendar;
import java.util.Vector;

/**
 * A stay at a location recorded by GPS: when it was entered and, once left, when it was exited,
 * with the location's assignment. Kept in table "geolocationentries" and loaded under module
 * "GeoLocationEntries".
 */
public class GeoLocationEntriesData extends BaseData {
    public static final Parcelable.Creator<GeoLocationEntriesData> CREATOR = new Parcelable.Creator<GeoLocationEntriesData>() {
        public GeoLocationEntriesData createFromParcel(Parcel parcel) { return new GeoLocationEntriesData(parcel); }
        public GeoLocationEntriesData[] newArray(int size) { return new GeoLocationEntriesData[size]; }
    };
    private static final String MODULE_NAME = "GeoLocationEntries";
    private static final String TABLE_NAME = "geolocationentries";
    public static final String ENTRY_TIME = "entry_time";
    public static final String EXIT_TIME = "exit_time";
    public static final String LOCATION = "location";
    public static final String ASSIGNMENT_ID = "assignment_id";

    /**
     * Marks the entry in a choose list; not stored.
     */
    private boolean checked = false;

    public GeoLocationEntriesData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public GeoLocationEntriesData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(ENTRY_TIME, Long.class);
        addField(EXIT_TIME, Long.class);
        addField(LOCATION, String.class);
        addField(ASSIGNMENT_ID, Long.class);
    }

    public Calendar getEntry() { return DF.FromLong((Long) getValue(ENTRY_TIME)); }
    public boolean hasExit() { Long v = getValue(EXIT_TIME); return v != null && v > 0; }
    /**
     * Null while the location has not been left.
     */
    public Calendar getExit() { return hasExit() ? DF.FromLong((Long) getValue(EXIT_TIME)) : null; }
    public String getLocation() { return (String) getValue(LOCATION); }
    public Long getAssignmentId() { Long v = getValue(ASSIGNMENT_ID); return v != null ? v : Long.valueOf(0L); }
    public AssignmentData getAssignment(Context context) { return AssignmentData.Get(context, getAssignmentId(), true); }
    public boolean getChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }

    /**
     * The entries made on the given day, oldest first.
     */
    public static Vector<GeoLocationEntriesData> getList(Context context, Calendar day) {
        return getList(GeoLocationEntriesData.class, context, "date(" + ENTRY_TIME + ",'unixepoch','localtime') = date(?,'unixepoch','localtime')", new String[]{String.valueOf(day.getTimeInMillis() / 1000)}, ENTRY_TIME);
    }
}
