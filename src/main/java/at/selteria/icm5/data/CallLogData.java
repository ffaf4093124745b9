/*
 * Holds one call-log record in memory and moves it between the call_log SQLite table, a JSON
 * object and the server. Rows come in through Load, which reads columns by position in the order
 * of ALL_COLUMNS. Save inserts or updates by id, and Get and GetLastOpened build instances from
 * queries. Sync.Send gathers every row whose local flag is -1 through GetSendData and posts them
 * as a SetData call for the CallLog module. It then hands the server's reply to the inherited
 * replaceIds before calling back. CallLogDb holds the table, column and JSON key names plus the
 * create and upgrade SQL.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogData extends BaseData_Old {
    private long userId;
    private String state;
    private String ownNumber;
    private String phoneNumber;
    /**
     * Seconds since the epoch when set through the Calendar overload; the long overload and Load
     * store whatever number they are given.
     */
    private long callStart;
    private long callEnd;
    /**
     * The boolean setters store true as -1 and false as 0; Load copies the raw integer from the
     * row unchanged.
     */
    private int incoming;
    private int connected;

    /**
     * Every field starts at zero or an empty string, so an instance that Get fails to fill carries
     * these values rather than nulls.
     */
    public CallLogData() {
        super();
        this.userId = 0;
        this.state = "";
        this.ownNumber = "";
        this.phoneNumber = "";
        this.callStart = 0;
        this.callEnd = 0;
        this.incoming = 0;
        this.connected = 0;
    }

    public long getUserId() {
        return this.userId;
    }

    /**
     * Passes through to the base class; Save writes it to the local column, and GetSendData
     * selects only rows where it is -1.
     */
    public int getLocal() {
        return super.getLocal();
    }

    public String getState() {
        return this.state;
    }

    public String getOwnNumber() {
        return this.ownNumber;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public long getCallStart() {
        return this.callStart;
    }

    public long getCallEnd() {
        return this.callEnd;
    }

    public int getIncoming() {
        return this.incoming;
    }

    public int getConnected() {
        return this.connected;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setLocal(int local) {
        super.setLocal(local);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setOwnNumber(String ownNumber) {
        this.ownNumber = ownNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    public void setCallStart(Calendar v) {
        // Integer division drops the milliseconds, e.g. 1700000000999 ms is stored as 1700000000.
        this.callStart = v.getTimeInMillis() / 1000;
    }

    public void setCallEnd(long callEnd) {
        this.callEnd = callEnd;
    }

    public void setCallEnd(Calendar v) {
        this.callEnd = v.getTimeInMillis() / 1000;
    }

    public void setIncoming(int incoming) {
        this.incoming = incoming;
    }

    public void setIncoming(boolean v) {
        // True becomes -1 and false 0, the same -1 value GetSendData matches on the local column.
        this.incoming = (v ? -1 : 0);
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public void setConnected(boolean v) {
        this.connected = (v ? -1 : 0);
    }

    /**
     * Reads by index, so the cursor must be queried with ALL_COLUMNS or the same order: 0 is _id,
     * 1 local, 2 user id, and so on up to 9 connected.
     */
    public void Load(Context context, Cursor c) {
        setId(c.getLong(0));
        setLocal(c.getInt(1));
        setUserId(c.getLong(2));
        setState(c.getString(3));
        setOwnNumber(c.getString(4));
        setPhoneNumber(c.getString(5));
        setCallStart(c.getLong(6));
        setCallEnd(c.getLong(7));
        setIncoming(c.getInt(8));
        setConnected(c.getInt(9));
    }

    /**
     * Builds the upload payload for one record under the upper-case JSON_NAME keys; the local flag
     * is not part of it.
     */
    public JSONObject JSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put(CallLogDb.JSON_NAME_ID, getId());
            obj.put(CallLogDb.JSON_NAME_USERID, getUserId());
            obj.put(CallLogDb.JSON_NAME_STATE, getState());
            obj.put(CallLogDb.JSON_NAME_OWN_NUMBER, getOwnNumber());
            obj.put(CallLogDb.JSON_NAME_PHONE_NUMBER, getPhoneNumber());
            obj.put(CallLogDb.JSON_NAME_CALL_START, getCallStart());
            obj.put(CallLogDb.JSON_NAME_CALL_END, getCallEnd());
            obj.put(CallLogDb.JSON_NAME_INCOMING, getIncoming());
            obj.put(CallLogDb.JSON_NAME_CONNECTED, getConnected());

            return obj;
        }
        catch (Exception ex) {
            // A failure while filling the object is logged and null is returned instead of
            // throwing to the caller.
            Log.e("ICM5", "CallLogData/JSON", ex);
            return null;
        }
    }

    /**
     * Writes every field including _id, then asks the inherited hasId whether that id already
     * exists in call_log, so an existing row is updated in place rather than inserted a second
     * time.
     */
    public void Save(Context context) {
        SQLiteDatabase Db = DbHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CallLogDb._ID, getId());
        values.put("local", getLocal());
        values.put(CallLogDb.COLUMN_NAME_USERID, getUserId());
        values.put(CallLogDb.COLUMN_NAME_STATE, getState());
        values.put(CallLogDb.COLUMN_NAME_OWN_NUMBER, getOwnNumber());
        values.put(CallLogDb.COLUMN_NAME_PHONE_NUMBER, getPhoneNumber());
        values.put(CallLogDb.COLUMN_NAME_CALL_START, getCallStart());
        values.put(CallLogDb.COLUMN_NAME_CALL_END, getCallEnd());
        values.put(CallLogDb.COLUMN_NAME_INCOMING, getIncoming());
        values.put(CallLogDb.COLUMN_NAME_CONNECTED, getConnected());

        if (!hasId(CallLogDb.TABLE_NAME, Db)) {
            Db.insert(CallLogDb.TABLE_NAME, null, values);
        }
        else {
            Db.update(CallLogDb.TABLE_NAME, values, CallLogDb._ID + " = " + getId(), null);
        }

        // Each database method in this class opens its own handle through DbHelper and closes it
        // before returning.
        DbHelper.Close(Db);
    }

    /**
     * Removes only the row whose _id equals this object's id, passed as a bound argument; if no
     * row matches, nothing is deleted.
     */
    public void Delete(Context context) {
        SQLiteDatabase Db =DbHelper.getInstance(context).getWritableDatabase();

        String selection = CallLogDb._ID + "=?";
        String[] selectionArgs = new String[] {String.valueOf(this.getId())};

        Db.delete(CallLogDb.TABLE_NAME, selection, selectionArgs);
        DbHelper.Close(Db);
    }

    /**
     * Returns an object in every case: when no row matches, Load fails on the empty cursor, the
     * error is logged and the default-valued instance from the constructor is returned, so callers
     * cannot detect a missing row by a null check.
     */
    public static CallLogData Get(Context context, long id_) {
        SQLiteDatabase Db = DbHelper.getInstance(context).getReadableDatabase();

        String selection = CallLogDb._ID + " = ? ";
        String[] selectionArgs = new String[] {String.valueOf(id_)};

        Cursor cursor = null;
        CallLogData mObj = new CallLogData();
        try {
            cursor = Db.query(CallLogDb.TABLE_NAME, CallLogDb.ALL_COLUMNS, selection, selectionArgs, null, null, "");

            cursor.moveToFirst();

            mObj.Load(context, cursor);
        }
        catch (Exception ex)
        {
            Log.e("ICM5", "CallLogData/Get", ex);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            DbHelper.Close(Db);
        }

        return mObj;
    }

    /**
     * Collects every row flagged local = -1; ifnull makes a NULL local count as 0, so such rows
     * are skipped. Each row is turned into JSON through Load and JSON. If an exception stops the
     * loop, the rows gathered so far are still returned, and the array itself is never null.
     */
    public static JSONArray GetSendData(Context context) {
        JSONArray result = new JSONArray();
        SQLiteDatabase Db = DbHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = Db.query(CallLogDb.TABLE_NAME, CallLogDb.ALL_COLUMNS, "ifnull(local,0) = -1", null, null, null, null);

            cursor.moveToFirst();
            // On an empty cursor moveToFirst leaves the position after the last row, so the loop
            // body never runs and an empty array comes back.
            while (!cursor.isAfterLast()) {
                CallLogData mObj = new CallLogData();
                mObj.Load(context, cursor);
                result.put(mObj.JSON());
                cursor.moveToNext();
            }
        }
        catch (Exception ex)
        {
            // whatever was collected so far is returned
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            DbHelper.Close(Db);
        }

        result.toString();
        return result;
    }

    /**
     * Finds the newest call that has not ended: rows whose call_end is 0 or NULL, sorted by
     * call_start descending, with only the first loaded.
     */
    public static CallLogData GetLastOpened(Context context) {
        SQLiteDatabase Db = DbHelper.getInstance(context).getReadableDatabase();

        CallLogData result = new CallLogData();
        Cursor cursor = null;
        try {
            cursor = Db.query(CallLogDb.TABLE_NAME, CallLogDb.ALL_COLUMNS, "ifnull(" + CallLogDb.COLUMN_NAME_CALL_END + ",0) = 0 ", null,
                    null, null, "call_start DESC");
            if (cursor.moveToFirst()) {
                result.Load(context, cursor);
            }
            else
            {
                // Null here means no open call exists; a failed query also ends in null through
                // the catch block.
                result = null;
            }
        }
        catch (Exception ex)
        {
            Log.e("ICM5", "CallLogData/GetLastOpened", ex);
            DbHelper.Close(Db);
            result = null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            DbHelper.Close(Db);
        }

        return  result;
    }

    /**
     * Column names are snake_case for SQLite and JSON keys are upper-case for the server; local
     * has no constant and is written as a literal in Save, the schema and ALL_COLUMNS.
     */
    public static abstract class CallLogDb implements BaseColumns {
        public static final String TABLE_NAME = "call_log";

        public static final String COLUMN_NAME_USERID = "user_id";
        public static final String COLUMN_NAME_STATE = "call_state";
        public static final String COLUMN_NAME_OWN_NUMBER = "own_number";
        public static final String COLUMN_NAME_PHONE_NUMBER = "phone_number";
        public static final String COLUMN_NAME_CALL_START = "call_start";
        public static final String COLUMN_NAME_CALL_END = "call_end";
        public static final String COLUMN_NAME_INCOMING = "incoming";
        public static final String COLUMN_NAME_CONNECTED = "connected";

        public static final String JSON_NAME_ID = "ID";
        public static final String JSON_NAME_USERID = "USER_ID";
        public static final String JSON_NAME_STATE = "CALL_STATE";
        public static final String JSON_NAME_OWN_NUMBER = "OWN_NUMBER";
        public static final String JSON_NAME_PHONE_NUMBER = "PHONE_NUMBER";
        public static final String JSON_NAME_CALL_START = "CALL_START";
        public static final String JSON_NAME_CALL_END = "CALL_END";
        public static final String JSON_NAME_INCOMING = "INCOMING";
        public static final String JSON_NAME_CONNECTED = "CONNECTED";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + CallLogDb._ID + " INTEGER PRIMARY KEY,"

                        + "local" + " INTEGER,"

                        + CallLogDb.COLUMN_NAME_USERID + " INTEGER,"
                        + CallLogDb.COLUMN_NAME_STATE + " TEXT,"
                        + CallLogDb.COLUMN_NAME_OWN_NUMBER + " TEXT,"
                        + CallLogDb.COLUMN_NAME_PHONE_NUMBER + " TEXT,"
                        + CallLogDb.COLUMN_NAME_CALL_START + " INTEGER,"
                        + CallLogDb.COLUMN_NAME_CALL_END + " INTEGER,"
                        + CallLogDb.COLUMN_NAME_INCOMING + " INTEGER,"
                        + CallLogDb.COLUMN_NAME_CONNECTED + " INTEGER "
                        + ")";

        public static final String SQL_ADD_LOCAL = "ALTER TABLE " + CallLogDb.TABLE_NAME + " ADD COLUMN " + "local" + "  INTEGER";

        /**
         * Fourteen entries, of which only the last, at index 13, carries SQL: the ALTER that adds
         * local to a table created without it.
         */
        public static final String SQL_VERSION_UPDATE[] = {"", "", "", "", "", "", "", "", "", "", "", "", "", SQL_ADD_LOCAL};

        /**
         * This order is what Load reads by index, so adding or moving a column here means changing
         * Load to match.
         */
        public static final String[] ALL_COLUMNS = new String[] {
                CallLogDb._ID,

                "local",

                CallLogDb.COLUMN_NAME_USERID,
                CallLogDb.COLUMN_NAME_STATE,
                CallLogDb.COLUMN_NAME_OWN_NUMBER,
                CallLogDb.COLUMN_NAME_PHONE_NUMBER,
                CallLogDb.COLUMN_NAME_CALL_START,
                CallLogDb.COLUMN_NAME_CALL_END,
                CallLogDb.COLUMN_NAME_INCOMING,
                CallLogDb.COLUMN_NAME_CONNECTED
        };

        public static final String SQL_DELETE_ENTRIES = "DELETE FROM " + TABLE_NAME;
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static abstract class Sync
    {
        /**
         * When nothing is flagged for upload, the caller gets F5Return(false, "") straight away
         * and no request is made.
         */
        public static final void Send(final Context context, final Syncer.OnCallback callback)
        {
            Log.d("ICM5", "CallLogData/Sync");

            JSONArray values = GetSendData(context);
            if (values == null || values.length() <= 0) {
                Log.d("ICM5", "CallLogData/Sync; no_data");
                callback.onCallback(new F5Return(false, ""));
                return;
            }

            Log.d("ICM5", "CallLogData/Sync; length: " + String.valueOf(values.length()));

            SyncParameter parameter = new SyncParameter();
            parameter.add("method", "SetData");
            parameter.add("module", "CallLog");
            parameter.add("data", values);

            Log.d("ICM5", "Sync-Start: CallLogData");
            // On success the reply is parsed with Gson as a JSON array and passed to replaceIds
            // together with the table name and this class; a parse or replace failure is only
            // logged.
            Syncer.SetData(context, parameter, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return fr) {
                    if (!fr.isError()) {
                        try {
                            Gson gson = new Gson();

                            JsonArray QuestSet = gson.fromJson(fr.getResponse(), JsonArray.class);

                            CallLogData.replaceIds(
                                    context,
                                    CallLogDb.TABLE_NAME,
                                    QuestSet,
                                    CallLogData.class
                            );
                        }
                        catch (Exception ex) {
                            Log.e("ICM5", "CallLogData/Send", ex);
                        }
                    }
                    else {
                        Log.d("ICM5", "CallLogData/Error: " + fr.getResponse());
                    }
                    Log.d("ICM5", "Sync-Stop: CallLogData");
                    // Runs after both the success and the error branch, so the caller's callback
                    // always receives the server's original result.
                    callback.onCallback(fr);
                }
            });
        }
    }
}
