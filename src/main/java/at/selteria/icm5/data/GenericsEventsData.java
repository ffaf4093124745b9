package at.selteria.icm5.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.functions.DF;

import java.util.Calendar;
import java.util.Vector;

/**
 * A time event of an employee at the NFC terminal (checkin, checkout, pause_start/pause_stop,
 * action_start/action_stop with the action in GENERICS_ID), kept in table "genericsevents" and
 * synced under module "GenericsEvents". EVENT_USERID is the employee, USERID the user of the
 * device that recorded it.
 */
public class GenericsEventsData extends BaseData {
    public static final Parcelable.Creator<GenericsEventsData> CREATOR = new Parcelable.Creator<GenericsEventsData>() {
        public GenericsEventsData createFromParcel(Parcel parcel) { return new GenericsEventsData(parcel); }
        public GenericsEventsData[] newArray(int size) { return new GenericsEventsData[size]; }
    };
    private static final String MODULE_NAME = "GenericsEvents";
    private static final String TABLE_NAME = "genericsevents";
    public static final String EVENT_TIMESTAMP = "event_timestamp";
    public static final String EVENT_TYPE = "event_type";
    public static final String USERID = "userid";
    public static final String ASSIGNMENT_USERID = "assignment_userid";
    public static final String EVENT_USERID = "event_userid";
    public static final String NFC_ID = "nfc_id";
    public static final String GENERICS_ID = "generics_id";

    public GenericsEventsData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public GenericsEventsData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(EVENT_TIMESTAMP, Long.class);
        addField(EVENT_TYPE, String.class);
        addField(USERID, Long.class);
        addField(ASSIGNMENT_USERID, Long.class);
        addField(EVENT_USERID, Long.class);
        addField(NFC_ID, Long.class);
        addField(GENERICS_ID, Long.class);
    }

    public Calendar getEventTimestamp() { return DF.FromLong((Long) getValue(EVENT_TIMESTAMP)); }
    public String getEventType() { return (String) getValue(EVENT_TYPE); }
    public Long getGenericsId() { Long v = getValue(GENERICS_ID); return v != null ? v : Long.valueOf(0L); }

    public void setEventTimestamp(Calendar timestamp) { setValue(EVENT_TIMESTAMP, DF.ToLong(timestamp)); }
    public void setEventType(String eventType) { setValue(EVENT_TYPE, eventType); }
    public void setUserId(Long userId) { setValue(USERID, userId); }
    public void setTabletUserIdForAssignment(Long userId) { setValue(ASSIGNMENT_USERID, userId); }
    public void setEventUserId(long employeeId) { setValue(EVENT_USERID, employeeId); }
    public void setNfcId(long nfcId) { setValue(NFC_ID, nfcId); }
    public void setGenericsId(Long genericsId) { setValue(GENERICS_ID, genericsId); }

    private static final String DAY_OF_EMPLOYEE = EVENT_USERID + " = ? AND date(" + EVENT_TIMESTAMP + ",'unixepoch','localtime') = date(?,'unixepoch','localtime')";

    private static String[] dayArgs(long employeeId, Calendar day) {
        return new String[]{String.valueOf(employeeId), String.valueOf(day.getTimeInMillis() / 1000)};
    }

    /**
     * The employee's events on the given day, oldest first.
     */
    public static Vector<GenericsEventsData> getList(Context context, long employeeId, Calendar day) {
        return getList(GenericsEventsData.class, context, DAY_OF_EMPLOYEE, dayArgs(employeeId, day), EVENT_TIMESTAMP + ", " + TIME_CREATED_FIELDNAME);
    }

    /**
     * The employee's latest event on the given day, or null when there is none.
     */
    public static GenericsEventsData getLastEventOfUser(Context context, long employeeId, Calendar day) {
        Vector<GenericsEventsData> list = getList(GenericsEventsData.class, context, true, DAY_OF_EMPLOYEE, dayArgs(employeeId, day), EVENT_TIMESTAMP + " DESC, " + TIME_CREATED_FIELDNAME + " DESC", 1);
        return list.size() > 0 ? list.get(0) : null;
    }

    public static boolean isFirstScanOfTheDay(Context context, long employeeId, Calendar day) {
        return getLastEventOfUser(context, employeeId, day) == null;
    }

    /**
     * The id of a stored event with the same employee, time, type and tag, or 0 when there is none.
     */
    public static Long isEntryAlreadyInDB(Context context, long employeeId, Calendar when, String eventType, long nfcId) {
        Long id = getValue(GenericsEventsData.class, Long.class, context, "IFNULL(MAX(" + ID_DBNAME + "),0)",
                EVENT_USERID + " = ? AND " + EVENT_TIMESTAMP + " = ? AND " + EVENT_TYPE + " = ? AND " + NFC_ID + " = ? AND IFNULL(" + REMOVE_FIELDNAME + ",0) = 0",
                new String[]{String.valueOf(employeeId), String.valueOf(DF.ToLong(when)), eventType, String.valueOf(nfcId)});
        return id != null ? id : 0L;
    }

    /**
     * Deletes every event that repeats an older one in employee, time, type, tag and action; the
     * first stored of each stays.
     */
    public static void deleteDuplicates(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        try {
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE rowid NOT IN (SELECT MIN(rowid) FROM " + TABLE_NAME
                    + " GROUP BY " + EVENT_USERID + ", " + EVENT_TIMESTAMP + ", " + EVENT_TYPE + ", " + NFC_ID + ", " + GENERICS_ID + ")");
        } catch (Exception e) {
            Log.e("ICM5", "GenericsEventsData/deleteDuplicates", e);
        } finally {
            DbHelper.Close(db);
        }
    }
}
