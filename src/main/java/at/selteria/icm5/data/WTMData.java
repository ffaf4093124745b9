package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.global.Globals;

import java.util.Calendar;
import java.util.Vector;

/**
 * A user's working time model for one weekday (1 Monday .. 7 Sunday): START1 is when the first
 * working block begins, as "HH:mm". Kept in table "wtm" and loaded under module "WTMs".
 */
public class WTMData extends BaseData {
    public static final Parcelable.Creator<WTMData> CREATOR = new Parcelable.Creator<WTMData>() {
        public WTMData createFromParcel(Parcel parcel) { return new WTMData(parcel); }
        public WTMData[] newArray(int size) { return new WTMData[size]; }
    };
    private static final String MODULE_NAME = "WTMs";
    private static final String TABLE_NAME = "wtm";
    public static final String USERID = "userid";
    public static final String WEEKDAY = "weekday";
    public static final String START1 = "start1";

    public WTMData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public WTMData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        addField(USERID, Long.class);
        addField(WEEKDAY, Integer.class);
        addField(START1, String.class);
    }

    /**
     * Null when the model has no start for this day.
     */
    public String getStart1() {
        String start = getValue(START1);
        return start == null || start.isEmpty() ? null : start;
    }

    /**
     * The current user's model for the weekday of day, or null when there is none.
     */
    public static WTMData GetWTM(Context context, Calendar day) {
        int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        Vector<WTMData> list = getList(WTMData.class, context, USERID + " = ? AND " + WEEKDAY + " = ?",
                new String[]{String.valueOf(Globals.getUserId(context)), String.valueOf(weekday)}, ID_DBNAME);
        return list.size() > 0 ? list.get(0) : null;
    }
}
