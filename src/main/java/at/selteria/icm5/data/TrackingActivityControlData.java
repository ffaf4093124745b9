/*
 * Stores a user's confirmation of one tracking day in the generic BaseData layer. init registers
 * user, day, status and text. The typed getters and setters wrap getValue and setValue. getForDay
 * finds the record of the current user for a calendar day.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.global.Globals;

import java.util.Calendar;
import java.util.Vector;

/**
 * A user's confirmation of one tracking day (status and comment), kept in table
 * "trackingactivitycontrol" and synced under module "TrackingActivityControls".
 */
public class TrackingActivityControlData extends BaseData {
    public static final Parcelable.Creator<TrackingActivityControlData> CREATOR = new Parcelable.Creator<TrackingActivityControlData>() {
        public TrackingActivityControlData createFromParcel(Parcel parcel) { return new TrackingActivityControlData(parcel); }
        public TrackingActivityControlData[] newArray(int size) { return new TrackingActivityControlData[size]; }
    };
    private static final String MODULE_NAME = "TrackingActivityControls";
    private static final String TABLE_NAME = "trackingactivitycontrol";
    public static final String USERID = "userid";
    public static final String DAY = "day";
    public static final String STATUS = "status";
    public static final String TEXT = "text";

    /**
     * Status codes stored in STATUS; a record without a status reads as STATUS_UNKNOWN through
     * getStatus.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_USEROK = 1;
    public static final int STATUS_USERNOK = 2;
    public static final int STATUS_BACKOFFICEOK = 3;

    public TrackingActivityControlData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public TrackingActivityControlData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(DAY, Long.class);
        addField(STATUS, Integer.class);
        addField(TEXT, String.class);
    }

    /**
     * A null STATUS maps to STATUS_UNKNOWN (0) instead of failing when the Integer is unboxed.
     */
    public int getStatus() { Integer v = getValue(STATUS); return v != null ? v : STATUS_UNKNOWN; }
    public String getText() { return (String) getValue(TEXT); }

    public void setStatus(int status) { setValue(STATUS, status); }
    public void setText(String text) { setValue(TEXT, text); }
    public void setDay(Calendar day) { setValue(DAY, DF.ToLong(day)); }
    public void setUserId(Long userId) { setValue(USERID, userId); }

    /**
     * The current user's record for the day, or null when there is none.
     */
    public static TrackingActivityControlData getForDay(Context context, Calendar day) {
        // The query reads both DAY and the argument as epoch seconds and compares only their local
        // calendar dates. Any time of the day therefore matches: a record stored at 08:00 and a
        // day value of 22:00 on the same date give the same date(). When several records share the
        // day, TIME_CREATED DESC puts the newest first, and only that one is returned.
        Vector<TrackingActivityControlData> list = getList(TrackingActivityControlData.class, context,
                USERID + " = ? AND date(" + DAY + ",'unixepoch','localtime') = date(?,'unixepoch','localtime')",
                new String[]{String.valueOf(Globals.getUserId(context)), String.valueOf(day.getTimeInMillis() / 1000)}, TIME_CREATED_FIELDNAME + " DESC");
        return list.size() > 0 ? list.get(0) : null;
    }
}
