/*
 * Describes when a user's photo was taken, plus its info text, as three typed fields registered in
 * init. The getters read DATE_SHOOTED through DF helpers, with "HH:mm" for the time and "dd.MM."
 * for the short date. getList narrows the stored rows to the current user and to one local
 * calendar day.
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
 * When a user's photo was taken and its info text, kept in table "userfotosmeta" and loaded under
 * module "UserFotosMeta".
 */
public class UserFotosMetaData extends BaseData {
    /**
     * Rebuilds a row from a Parcel through the Parcel constructor, which reads the field values
     * with fromParcel.
     */
    public static final Parcelable.Creator<UserFotosMetaData> CREATOR = new Parcelable.Creator<UserFotosMetaData>() {
        public UserFotosMetaData createFromParcel(Parcel parcel) { return new UserFotosMetaData(parcel); }
        public UserFotosMetaData[] newArray(int size) { return new UserFotosMetaData[size]; }
    };
    private static final String MODULE_NAME = "UserFotosMeta";
    private static final String TABLE_NAME = "userfotosmeta";
    public static final String USERID = "userid";
    public static final String DATE_SHOOTED = "date_shooted";
    public static final String INFO = "info";

    public UserFotosMetaData() {
        super(TABLE_NAME, MODULE_NAME);
    }

    public UserFotosMetaData(Parcel parcel) {
        super(TABLE_NAME, MODULE_NAME);
        fromParcel(parcel);
    }

    @Override
    protected void init() {
        // The casts in the getters below rely on these types: DATE_SHOOTED is read back as a Long
        // and INFO as a String.
        addField(USERID, Long.class);
        addField(DATE_SHOOTED, Long.class);
        addField(INFO, String.class);
    }

    public Calendar getDateShooted() { return DF.FromLong((Long) getValue(DATE_SHOOTED)); }
    public String getInfo() { return (String) getValue(INFO); }
    public String getTime() { return DF.CalendarToString(getDateShooted(), "HH:mm"); }
    public String getDateShort() { return DF.CalendarToString(getDateShooted(), "dd.MM."); }
    public boolean isToday() { return DF.CompareCalendarDate(DF.Trunc(getDateShooted()), DF.Trunc(DF.Now())) == 0; }

    /**
     * The current user's photos of the given day, newest first.
     */
    public static Vector<UserFotosMetaData> getList(Context context, Calendar day) {
        // SQLite's date(...,'unixepoch','localtime') reads both sides as seconds since the epoch
        // and compares only their local calendar day, so any moment of the wanted day matches. For
        // that reason the millisecond value of day is divided by 1000: 90000 ms becomes 90 s.
        return getList(UserFotosMetaData.class, context, USERID + " = ? AND date(" + DATE_SHOOTED + ",'unixepoch','localtime') = date(?,'unixepoch','localtime')",
                new String[]{String.valueOf(Globals.getUserId(context)), String.valueOf(day.getTimeInMillis() / 1000)}, DATE_SHOOTED + " DESC");
    }
}
