/*
 * Stores one recorded tracking activity, an activity id stamped with a time, the current user and
 * an optional location, in the BaseData field map for table trackingactivityrecorded. init
 * registers the eight fields that getValue and setValue later read and write. getNew fills them
 * for a new row, while getLast and getList query the current user's rows newest first. The
 * timestamp is kept as a long and converted back through DF for the date and time strings and for
 * the isToday check. Instances move between Android components as Parcelables via CREATOR and the
 * Parcel constructor.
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

public class TrackingActivityRecordedData extends BaseData {

    private static final String MODULE_NAME = "TrackingActivitiesRecorded";
    private static final String TABLE_NAME = "trackingactivityrecorded";

    /**
     * Reserved negative activity ids. Within this class only ACTIVITY_STOP is read, by isStopped.
     */
    public static final Long ACTIVITY_START = new Long(-2);
    public static final Long ACTIVITY_STOP = new Long(-3);
    public static final Long ACTIVITY_NFC = new Long(-9);



    public static final String TIMESTAMP = "timestamp";
    public static final String ACTIVITY_ID = "activity_id";
    public static final String USERID = "userid";
    /**
     * Creation time in milliseconds, set by getNew. Both queries sort by it after TIMESTAMP, so
     * rows with an equal timestamp come out newest-created first.
     */
    public static final String TSLONG = "tslong";
    public static final String LOCATION_ID = "location_id";
    public static final String LOCATION_TITLE = "location_title";
    public static final String ASSIGNMENT_TITLE = "assignment_title";
    public static final String COMMENT = "comment";

    public TrackingActivityRecordedData() {
        super(TABLE_NAME,MODULE_NAME);
    }

    public TrackingActivityRecordedData(Parcel parcel) {
        super(TABLE_NAME,MODULE_NAME);
        super.fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(TIMESTAMP,Long.class);
        addField(ACTIVITY_ID,Long.class);
        addField(USERID,Long.class);
        addField(TSLONG,Long.class);
        addField(LOCATION_ID,Long.class);
        addField(LOCATION_TITLE,String.class);
        addField(ASSIGNMENT_TITLE,String.class);
        addField(COMMENT,String.class);
    }

    /**
     * Android needs this static CREATOR to rebuild instances sent in a Parcel; each instance is
     * built through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TrackingActivityRecordedData createFromParcel(Parcel parcel) {
            return new TrackingActivityRecordedData(parcel);
        }

        @Override
        public TrackingActivityRecordedData[] newArray(int size) {
            return new TrackingActivityRecordedData[size];
        }
    };

    public long getActivityId() {
        return (long)getValue(ACTIVITY_ID);
    }

    public long getLocationId() {
        return (long)getValue(LOCATION_ID);
    }

    public Calendar getTimestamp() {
        return DF.FromLong((Long) getValue(TIMESTAMP));
    }

    public String getLocationTitle() {
        return (String) getValue(LOCATION_TITLE);
    }

    public String getAssignmentTitle() {
        return (String) getValue(ASSIGNMENT_TITLE);
    }

    public String getComment() {
        return (String) getValue(COMMENT);
    }

    public boolean isStopped() {
        // Comparing the primitive long with the Long constant unboxes the constant, so this is a
        // numeric test: a stored id of -3 gives true.
        return (getActivityId() == ACTIVITY_STOP);
    }

    public boolean isToday() {
        // Both the record's timestamp and the current time go through DF.Trunc before
        // DF.CompareCalendarDate, and a result of 0 counts as the same day.
        return DF.CompareCalendarDate(DF.Trunc(getTimestamp()),DF.Trunc(DF.Now())) == 0;
    }

    public void setComment(String comment) {
        setValue(COMMENT, comment);
    }

    public String getTime() {
        return DF.CalendarToString(getTimestamp(), "HH:mm");
    }

    public String getDate() {
        return DF.CalendarToString(getTimestamp(), "dd.MM.yyyy");
    }

    public String getDateShort() {
        return DF.CalendarToString(getTimestamp(), "dd.MM.");
    }

    public static TrackingActivityRecordedData getNew(Context context, Calendar timestamp, long activity_id) {
        return TrackingActivityRecordedData.getNew(context, timestamp, activity_id,null);
    }

    public static TrackingActivityRecordedData getNew(Context context, Calendar timestamp, long activity_id, DataStoreLocation location) {
        // Starts from newForDb and fills user, activity and timestamp. TSLONG records the moment
        // of creation in milliseconds, so rows sharing a timestamp keep their creation order. The
        // three location fields stay unset when location is null, which is what the three-argument
        // overload passes.
        TrackingActivityRecordedData result = newForDb(TrackingActivityRecordedData.class);
        result.setValue(USERID, Globals.getUserId(context));
        result.setValue(ACTIVITY_ID, activity_id);
        result.setValue(TIMESTAMP, DF.ToLong(timestamp));
        result.setValue(TSLONG, DF.Now().getTimeInMillis());
        if (location != null) {
            result.setValue(LOCATION_ID, location.getId());
            result.setValue(LOCATION_TITLE, location.getTitle());
            result.setValue(ASSIGNMENT_TITLE, location.getAssignmentTitle());
        }

        return result;
    }

    public static TrackingActivityRecordedData getLast(Context context) {
        // Sorts the current user's rows by TIMESTAMP and then TSLONG, both descending, and returns
        // the first one, i.e. the newest. Returns null when the user has no rows.
        Vector<TrackingActivityRecordedData> list = BaseData.getList(TrackingActivityRecordedData.class, context, USERID + " = ?", new String[]{String.valueOf(Globals.getUserId(context))}, TIMESTAMP + " desc, " + TSLONG + " desc");

        if (list.size() > 0)
            return list.get(0);

        return null;

    }

    public static Vector<TrackingActivityRecordedData> getList(Context context, Calendar day) {
        // The query treats TIMESTAMP as Unix seconds. SQLite's date() turns both that value and
        // the day (milliseconds divided by 1000) into local calendar dates, so any time on the day
        // selects all of that day's rows; e.g. passing 09:00 or 14:30 on the same local date
        // returns the same list.
        return BaseData.getList(TrackingActivityRecordedData.class, context, USERID + " = ? AND date(" + TIMESTAMP + ",'unixepoch','localtime') = date(?,'unixepoch','localtime')", new String[]{String.valueOf(Globals.getUserId(context)), String.valueOf(day.getTimeInMillis() / 1000)}, TIMESTAMP + " desc, " + TSLONG + " desc");
    }

}
