/*
 * Writes each log line twice: first to Android's log, then as a row of table log_data through
 * BaseData. The level methods d, i, w and e differ only in the Android call and the one-letter
 * level they store; all of them funnel into write, which builds and saves the row.
 */
package at.selteria.icm5.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import at.selteria.icm5.base.BaseData;

import java.util.Calendar;

/**
 * The app's own log, kept in table "log_data" (level, tag, message, timestamp) beside Android's
 * log. It is never sent by itself; the server reads it through a RequestData query. Module "Log".
 */
public class LogData extends BaseData {
    /**
     * Raw Parcelable.Creator; its methods still return LogData through covariant return types.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LogData createFromParcel(Parcel parcel) {
            return new LogData(parcel);
        }
        @Override
        public LogData[] newArray(int i) {
            return new LogData[i];
        }
    };
    private static final String MODULE_NAME = "Log";
    private static final String TABLE_NAME = "log_data";
    public static final String LEVEL = "level";
    public static final String TAG = "tag";
    public static final String MESSAGE = "message";
    public static final String TIMESTAMP = "timestamp";

    public LogData() {
        super(TABLE_NAME, MODULE_NAME);
    }
    public LogData(Parcel in) {
        super(TABLE_NAME, MODULE_NAME);

        fromParcel(in);
    }

    protected void init() {
        addField(LEVEL, String.class);
        addField(TAG, String.class);
        addField(MESSAGE, String.class);
        addField(TIMESTAMP, Calendar.class);
    }

    public static void d(Context context, String tag, String message) {
        // String.valueOf turns a null message into the text "null" for Android's log, while the
        // row gets the message as passed.
        Log.d(tag, String.valueOf(message));
        write(context, "D", tag, message);
    }

    public static void i(Context context, String tag, String message) {
        Log.i(tag, String.valueOf(message));
        write(context, "I", tag, message);
    }

    public static void w(Context context, String tag, String message) {
        Log.w(tag, String.valueOf(message));
        write(context, "W", tag, message);
    }

    public static void e(Context context, String tag, String message) {
        Log.e(tag, String.valueOf(message));
        write(context, "E", tag, message);
    }

    public static void e(Context context, String tag, Throwable ex) {
        Log.e(tag, String.valueOf(ex), ex);
        // For a Throwable the Android line carries the exception itself, but the row stores the
        // full stack trace text from Log.getStackTraceString.
        write(context, "E", tag, Log.getStackTraceString(ex));
    }

    /**
     * Logging never throws: without a context or database only Android's log gets the line.
     */
    private static void write(Context context, String level, String tag, String message) {
        try {
            LogData log = newForDb(LogData.class);
            log.setValue(LEVEL, level);
            log.setValue(TAG, tag);
            log.setValue(MESSAGE, message);
            log.setValue(TIMESTAMP, Calendar.getInstance());
            // Local 0 leaves the row unmarked for sending, unlike rows saved with setLocal(true)
            // elsewhere; remove is set to 0 as well.
            log.setLocal(0);
            log.setRemove(0);
            log.save(context);
        } catch (Exception ex) {
            // The failure goes straight to Android's log, not through LogData.e, since that would
            // call write again and could loop on the same failing save.
            Log.e("ICM5", "LogData/write", ex);
        }
    }
}
