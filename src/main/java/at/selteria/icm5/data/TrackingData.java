/*
 * Stores location points in the SQLite table tracking and uploads them in batches. TrackingDb
 * holds the column names, the JSON keys, the create statement and ALTER statements for columns
 * added later. The instance fields mirror one row: Load fills them from a cursor in ALL_COLUMNS
 * order, and Save inserts or updates by id. For upload, GetSendData first assigns vehicles from
 * the trip table and then renders the oldest SEND_LIMIT rows as CSV. Sync sends that text and,
 * after success, DeleteSended removes the oldest SEND_LIMIT rows, so the select and the delete
 * must keep the same ordering.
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
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonArray;
import com.hypertrack.hyperlog.HyperLog;

import java.util.AbstractMap;
import java.util.Calendar;

import org.json.JSONObject;

public class TrackingData extends BaseData_Old {

    /**
     * Column, JSON key and SQL constants for the tracking table. The order of ALL_COLUMNS fixes
     * the cursor positions that Load reads.
     */
    public static abstract class TrackingDb implements BaseColumns {
        public static final String TABLE_NAME = "tracking";

        public static final String COLUMN_NAME_USERID = "user_id";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_SOURCE = "source";
        public static final String COLUMN_NAME_SAT_COUNT = "sat_count";
        public static final String COLUMN_NAME_HDOP = "hdop";
        public static final String COLUMN_NAME_VDOP = "vdop";
        public static final String COLUMN_NAME_PDOP = "pdop";
        public static final String COLUMN_NAME_VEHICLE_ID = "vehicle_id";
        public static final String COLUMN_NAME_ACCURACY = "accuracy";
        public static final String COLUMN_NAME_SPEED = "speed";

        public static final String JSON_NAME_ID = "ID";
        public static final String JSON_NAME_USER_ID = "USER_ID";
        public static final String JSON_NAME_TIMESTAMP = "TIMESTAMP";
        public static final String JSON_NAME_LATITUDE = "LATITUDE";
        public static final String JSON_NAME_LONGITUDE = "LONGITUDE";
        public static final String JSON_NAME_SOURCE = "SOURCE";
        public static final String JSON_NAME_SAT_COUNT = "SAT_COUNT";
        public static final String JSON_NAME_HDOP = "HDOP";
        public static final String JSON_NAME_VDOP= "VDOP";
        public static final String JSON_NAME_PDOP = "PDOP";
        public static final String JSON_NAME_VEHICLE_ID = "VEHICLE_ID";
        public static final String JSON_NAME_ACCURACY = "ACCURACY";
        public static final String JSON_NAME_SPEED = "SPEED";

        /**
         * Order matters: Load reads index 0 as _id through index 12 as speed, so a new column must
         * be appended here and read in Load at the same position.
         */
        public final static String[] ALL_COLUMNS = new String[]{
                TrackingData.TrackingDb._ID,
                TrackingData.TrackingDb.COLUMN_NAME_USERID,
                TrackingData.TrackingDb.COLUMN_NAME_TIMESTAMP,
                TrackingData.TrackingDb.COLUMN_NAME_LATITUDE,
                TrackingData.TrackingDb.COLUMN_NAME_LONGITUDE,
                TrackingData.TrackingDb.COLUMN_NAME_SOURCE,
                TrackingData.TrackingDb.COLUMN_NAME_SAT_COUNT,
                TrackingData.TrackingDb.COLUMN_NAME_HDOP,
                TrackingData.TrackingDb.COLUMN_NAME_VDOP,
                TrackingData.TrackingDb.COLUMN_NAME_PDOP,
                TrackingData.TrackingDb.COLUMN_NAME_VEHICLE_ID,
                TrackingData.TrackingDb.COLUMN_NAME_ACCURACY,
                TrackingData.TrackingDb.COLUMN_NAME_SPEED
        };

        /**
         * The static block below sets every one of the 128 slots to an empty string and then puts
         * ALTER statements into slots 44, 126 and 127, so no slot is null.
         */
        public final static String[] SQL_VERSION_UPDATE = new String[128];

        /**
         * Latitude, longitude and the dilution values are declared INTEGER. SQLite's INTEGER
         * affinity still keeps a non-integral value such as 48.21 as REAL, so Load reads it back
         * unchanged with getDouble.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TrackingData.TrackingDb.TABLE_NAME + " (" +
                        TrackingData.TrackingDb._ID + " INTEGER PRIMARY KEY," +
                        TrackingData.TrackingDb.COLUMN_NAME_USERID + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_LATITUDE + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_LONGITUDE + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_SOURCE + " TEXT," +
                        TrackingData.TrackingDb.COLUMN_NAME_SAT_COUNT + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_HDOP + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_VDOP + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_PDOP + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_VEHICLE_ID + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_ACCURACY + " INTEGER," +
                        TrackingData.TrackingDb.COLUMN_NAME_SPEED + " INTEGER" +
                        " )";

        /**
         * Removes every row but keeps the table, unlike SQL_DROP_TABLE.
         */
        public static final String SQL_DELETE_ENTRIES =
                "DELETE FROM " + TrackingData.TrackingDb.TABLE_NAME;

        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TrackingData.TrackingDb.TABLE_NAME;

        /**
         * Adds columns that SQL_CREATE_ENTRIES already contains, so these statements apply only to
         * tables created without them.
         */
        public static final String SQL_ADD_VEHICLE_ID =
                "ALTER TABLE " + TrackingData.TrackingDb.TABLE_NAME + " ADD COLUMN " +
                        COLUMN_NAME_VEHICLE_ID  + "  INTEGER";
    public static final String SQL_ADD_ACCURACY =
            "ALTER TABLE " + TrackingData.TrackingDb.TABLE_NAME + " ADD COLUMN " +
                    COLUMN_NAME_ACCURACY  + "  INTEGER";
    public static final String SQL_ADD_SPEED =
            "ALTER TABLE " + TrackingData.TrackingDb.TABLE_NAME + " ADD COLUMN " +
                    COLUMN_NAME_SPEED  + "  INTEGER";

        static {
        for (int i = 0; i < SQL_VERSION_UPDATE.length; i++) {
            SQL_VERSION_UPDATE[i] = "";
        }
            SQL_VERSION_UPDATE[44] = SQL_ADD_VEHICLE_ID;
    SQL_VERSION_UPDATE[126] = SQL_ADD_ACCURACY;
    SQL_VERSION_UPDATE[127] = SQL_ADD_SPEED;
    }
    }

    private long userId = 0;
    /**
     * Unix time in seconds: setTimestamp(Calendar) divides milliseconds by 1000, and the range
     * queries compare against seconds.
     */
    private long timestamp;
    private double latitude;
    private double longitude;
    private String source = "";
    private int satCount;
    private double hdop;
    private double vdop;
    private double pdop;
    /**
     * Starts at -1. GetSendData treats a vehicle id that is null, 0 or below as unassigned and
     * fills it from a matching trip.
     */
    private long vehicleId = -1;
    private double accuracy;
    private double speed;

    public long getUserId() {
        return userId;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getSource() {
        return source;
    }

    public int getSatCount() {
        return satCount;
    }

    public double getHdop() {
        return hdop;
    }

    public double getVdop() {
        return vdop;
    }

    public double getPdop() {
        return pdop;
    }

    public double getAccuracy() { return accuracy; }

    public double getSpeed() { return speed; }

    public void setUserId(long userId) {
        this.userId = userId;
    }
    public void setVehicleId(long vehicleId) { this.vehicleId = vehicleId; }

    /**
     * Drops the sub-second part, e.g. 12345678 ms becomes 12345 s.
     */
    public void setTimestamp(Calendar timestamp) { this.timestamp = timestamp.getTimeInMillis()/1000; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSatCount(int satCount) {
        this.satCount = satCount;
    }

    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    public void setVdop(double vdop) {
        this.vdop = vdop;
    }

    public void setPdop(double pdop) {
        this.pdop = pdop;
    }

    public void setAccuracy(double accuracy) { this.accuracy = accuracy; }

    public void setSpeed(double speed) { this.speed = speed; }

    /**
     * Reads by position, so the cursor must come from a query with TrackingDb.ALL_COLUMNS and
     * already be positioned on a row. The context is not used here.
     */
    public void Load(Context context, Cursor cursor) {
        setId(cursor.getLong(0));
        setUserId(cursor.getLong(1));
        setTimestamp(cursor.getLong(2));
        setLatitude(cursor.getDouble(3));
        setLongitude(cursor.getDouble(4));
        setSource(cursor.getString(5));
        setSatCount(cursor.getInt(6));
        setHdop(cursor.getDouble(7));
        setVdop(cursor.getDouble(8));
        setPdop(cursor.getDouble(9));
        setVehicleId(cursor.getLong(10));
        setAccuracy(cursor.getDouble(11));
        setSpeed(cursor.getDouble(12));
    }

    /**
     * Keys come from the JSON_NAME constants. Any exception while building is logged and null is
     * returned, so callers must handle null.
     */
    public JSONObject JSON() {
        try {
            JSONObject res = new JSONObject();
            res.put(TrackingData.TrackingDb.JSON_NAME_ID, getId());
            res.put(TrackingData.TrackingDb.JSON_NAME_USER_ID, getUserId());
            res.put(TrackingData.TrackingDb.JSON_NAME_TIMESTAMP, getTimestamp());
            res.put(TrackingData.TrackingDb.JSON_NAME_LATITUDE, getLatitude());
            res.put(TrackingData.TrackingDb.JSON_NAME_LONGITUDE, getLongitude());
            res.put(TrackingData.TrackingDb.JSON_NAME_SOURCE, getSource());
            res.put(TrackingData.TrackingDb.JSON_NAME_SAT_COUNT, getSatCount());
            res.put(TrackingData.TrackingDb.JSON_NAME_HDOP, getHdop());
            res.put(TrackingData.TrackingDb.JSON_NAME_VDOP, getVdop());
            res.put(TrackingData.TrackingDb.JSON_NAME_PDOP, getPdop());
            res.put(TrackingData.TrackingDb.JSON_NAME_VEHICLE_ID, getVehicleId());
            res.put(TrackingDb.JSON_NAME_ACCURACY, getAccuracy());
            res.put(TrackingDb.JSON_NAME_SPEED, getSpeed());
            return res;
        } catch(Exception ex) {
            Log.e("ICM5","TrackingData/JSON",ex);
        }
        return null;
    }

    public String CSV() {
        // Writes twelve fields separated by semicolons and ended by CRLF, without the row id:
        // user;timestamp;latitude;longitude;source;satCount;hdop;vdop;pdop;vehicleId;accuracy;speed.
        // For example, a point for user 7 at timestamp 1000 with source gps starts 7;1000; and
        // then continues with the coordinates and gps. GetSendData joins these lines into one
        // upload string.
        return getUserId() + ";" +
                getTimestamp() + ";" +
                getLatitude() + ";" +
                getLongitude() + ";" +
                getSource() + ";" +
                getSatCount() + ";" +
                getHdop() + ";" +
                getVdop() + ";" +
                getPdop() + ";" +
                getVehicleId() + ";" +
                getAccuracy() + ";" +
                getSpeed() + "\r\n";
    }

    /**
     * Looks up one row by _id. When none matches, moveToFirst leaves the cursor without a row, the
     * read in Load throws, and the catch returns null. The cursor and the database are closed in
     * either case.
     */
    public static TrackingData Get(Context context, long id) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = {String.valueOf(id)};
        String selection = " _id = ? ";
        String sortOrder = "";
        Cursor cursor = null;
        TrackingData save = new TrackingData();

        try {
            cursor = db.query(
                    TrackingDb.TABLE_NAME,          // The table to query
                    TrackingDb.ALL_COLUMNS,         // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );
            cursor.moveToFirst();
            save.Load(context, cursor);
            return save;
        } catch(Exception ex) {
            Log.e("ICM5","TrackingData/Get",ex);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
            DbHelper.Close(db);
        }
    }

    public void Save(Context context) {
        // _id is written as well, so an update keeps the object's id and an insert stores that
        // same id.
        ContentValues values = new ContentValues();
        values.put(TrackingDb._ID, getId());
        values.put(TrackingDb.COLUMN_NAME_USERID, getUserId());
        values.put(TrackingDb.COLUMN_NAME_TIMESTAMP, getTimestamp());
        values.put(TrackingDb.COLUMN_NAME_LATITUDE, getLatitude());
        values.put(TrackingDb.COLUMN_NAME_LONGITUDE, getLongitude());
        values.put(TrackingDb.COLUMN_NAME_SOURCE, getSource());
        values.put(TrackingDb.COLUMN_NAME_SAT_COUNT, getSatCount());
        values.put(TrackingDb.COLUMN_NAME_HDOP, getHdop());
        values.put(TrackingDb.COLUMN_NAME_VDOP, getVdop());
        values.put(TrackingDb.COLUMN_NAME_PDOP, getPdop());
        values.put(TrackingDb.COLUMN_NAME_VEHICLE_ID, getVehicleId());
        values.put(TrackingDb.COLUMN_NAME_ACCURACY, getAccuracy());
        values.put(TrackingDb.COLUMN_NAME_SPEED, getSpeed());

        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // hasId runs on the same database handle inside the transaction, which decides between
            // insert and update just before the write.
            if (!this.hasId(TrackingDb.TABLE_NAME, db)) {
                db.insert(TrackingDb.TABLE_NAME, null, values);
            } else {
                db.update(TrackingDb.TABLE_NAME, values, TrackingDb._ID + " = " + getId(), null);
            }
            // Reached only without an exception. Otherwise endTransaction rolls the write back,
            // and Save still returns normally.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            db.endTransaction();
            DbHelper.Close(db);
        }
    }

    public static  TrackingData GetFirstFor(Context context, Calendar timestamp) {
        // Ascending timestamp order makes the first row the earliest point at or after the given
        // time, compared in seconds.
        return GetRow(context, TrackingDb.COLUMN_NAME_TIMESTAMP,
                TrackingDb.COLUMN_NAME_TIMESTAMP + " >= " + timestamp.getTimeInMillis()/1000,
                null);
    }

    public static  TrackingData GetLastFor(Context context, Calendar min, Calendar max) {
        // Descending order makes the first row the latest point between min and max. Both ends are
        // included, so a point exactly at max qualifies.
        return GetRow(context, TrackingDb.COLUMN_NAME_TIMESTAMP + " desc",
                TrackingDb.COLUMN_NAME_TIMESTAMP + " >= " + min.getTimeInMillis()/1000 + " and "+
                TrackingDb.COLUMN_NAME_TIMESTAMP + " <= " + max.getTimeInMillis()/1000,
                null);
    }

    /**
     * Returns the first row of the query, or null. The query is run without selection arguments,
     * so callers put the values into selection itself, as GetFirstFor and GetLastFor do.
     */
    public static  TrackingData GetRow(Context context, String sortOrder, String selection, String[] selectionArgs) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        TrackingData save = null;

        try {
            cursor = db.query(
                    TrackingDb.TABLE_NAME,          // The table to query
                    TrackingDb.ALL_COLUMNS,         // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );
            // On an empty result the read in Load throws, and the catch below sets the result to
            // null.
            cursor.moveToFirst();
            save = new TrackingData();
            save.Load(context, cursor);
            return save;
        } catch(Exception ex) {
            Log.e("ICM5","TrackingData/GetRow",ex);
            save = null;
        } finally {
            if (cursor != null)
                cursor.close();
            DbHelper.Close(db);
        }

        return save;
    }

    /**
     * The key of the returned pair is the number of rows read and the value is their CSV text.
     */
    public static AbstractMap.SimpleEntry<Integer, String> GetSendData(Context context) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The vehicle assignment runs in its own write transaction. That handle is closed before a
        // readable one is opened for the select.
        db.beginTransaction();
        // Assign each coordinate without vehicle the vehicle of the trip it falls into
        String query = "update " + TrackingDb.TABLE_NAME +
                " set " + TrackingDb.COLUMN_NAME_VEHICLE_ID + " = (" +
                "   select tr.vehicle_id" +
                "    from trip tr" +
                "    where tr.employee_id = " + TrackingDb.TABLE_NAME + "." + TrackingDb.COLUMN_NAME_USERID +
                "      and " + TrackingDb.TABLE_NAME + "." + TrackingDb.COLUMN_NAME_TIMESTAMP + " >= tr.start_time" +
                "      and " + TrackingDb.TABLE_NAME + "." + TrackingDb.COLUMN_NAME_TIMESTAMP + " <= ifnull(tr.stop_time," + TrackingDb.TABLE_NAME + "." + TrackingDb.COLUMN_NAME_TIMESTAMP +
                ")) where ifnull(" + TrackingDb.COLUMN_NAME_VEHICLE_ID + ",0) <= 0";
        // A trip matches when its employee is the row's user and the row's timestamp lies between
        // start_time and stop_time; a trip with no stop_time matches any later point. If no trip
        // matches, the subquery yields NULL. If several match, SQLite takes the first row the
        // subquery produces.
        try {
            db.execSQL(query);
            // An exception in execSQL skips this line, rolls the update back and propagates to the
            // caller, because there is no catch here.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DbHelper.Close(db);
        }

        db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // LIMIT is appended to the sort order because this query overload has no limit
            // argument. Ordering by timestamp and then _id gives a fixed order, which DeleteSended
            // repeats. For example, with 4500 rows the 3000 oldest are read now and the other 1500
            // on a later call.
            String sortOrder = TrackingDb.COLUMN_NAME_TIMESTAMP + ", " + TrackingDb._ID + " limit " + Sync.SEND_LIMIT.toString() + " ";

            cursor = db.query(
                    TrackingDb.TABLE_NAME,          // The table to query
                    TrackingDb.ALL_COLUMNS,  // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );

            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the result is (0, "").
            cursor.moveToFirst();
            TrackingData save;
            String data = "";
            int count = 0;
            while (!cursor.isAfterLast()) {
                save = new TrackingData();
                save.Load(context, cursor);
                data += save.CSV();
                cursor.moveToNext();
                count += 1;
            }
            cursor.close();
            return new AbstractMap.SimpleEntry<>(count, data);
        } finally {
            DbHelper.Close(db);
        }
    }

    /**
     * Removes the batch that GetSendData selected, matching it again by ordering on timestamp and id with
     * the same SEND_LIMIT. The two counts are computed only for the log.
     */
    public static void DeleteSended(Context context) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The two counts and the delete share one transaction, and only a successful delete marks
        // it successful.
        db.beginTransaction();
        try {
            // A count that fails is ignored and leaves -1 in the log.
            int coordsToDeleteV1 = -1;
            int coordsToDeleteV2 = -1;
            Cursor c = null;
             try {
                 c =  db.rawQuery("select count(*) from "+TrackingDb.TABLE_NAME+" order by "+TrackingDb.COLUMN_NAME_TIMESTAMP+" limit "+Sync.SEND_LIMIT, null);
                 c.moveToFirst();
                 coordsToDeleteV1 = c.getInt(0);
             } catch(Exception ex) {
             } finally {
                 if (c!=null)
                     c.close();
             }

            try {
                 // Counts the rows sharing a timestamp with the oldest batch. This can exceed SEND_LIMIT: if
                 // rows 3000 and 3001 share a timestamp, both match and the count is 3001.
                 c =  db.rawQuery("select count(*) from "+TrackingDb.TABLE_NAME + " where "+TrackingDb.COLUMN_NAME_TIMESTAMP
                         +" in (select "+TrackingDb.COLUMN_NAME_TIMESTAMP+" from "+TrackingDb.TABLE_NAME+" order by "+TrackingDb.COLUMN_NAME_TIMESTAMP+" limit "+Sync.SEND_LIMIT+")", null);
                 c.moveToFirst();
                 coordsToDeleteV2 = c.getInt(0);
                 c.close();
            } catch(Exception ex) {
            }

            try {
                // Rows are deleted by id, so only the oldest SEND_LIMIT rows, in the same
                // order GetSendData uses, are deleted.
                db.execSQL(
                        "delete from "+TrackingDb.TABLE_NAME+" " +
                                "where "+TrackingDb._ID+" in (" +
                                "select "+TrackingDb._ID+" from "+TrackingDb.TABLE_NAME+" order by "+TrackingDb.COLUMN_NAME_TIMESTAMP+", "+TrackingDb._ID+" limit "+Sync.SEND_LIMIT+" )");

                HyperLog.d(
                        "TrackingSync",
                        new LH.Builder(context,"DeletedCoordinatesAfterSync")
                                .add("coordsToDeleteV1:"+String.valueOf(coordsToDeleteV1))
                                .add("coordsToDeleteV2:"+String.valueOf(coordsToDeleteV2))
                                .build()
                );
                db.setTransactionSuccessful();
            } catch(Exception ex) {
                // If the delete throws, the transaction is not marked successful, so
                // endTransaction rolls it back. The rows stay in the table, and the next
                // GetSendData returns them again.
                HyperLog.d(
                    "TrackingSync",
                    new LH.Builder(context,"DeleteSendedError")
                        .build(ex.getMessage())
                );
                Log.e("ICM5", "Deleted sended coordinates failed",ex);
            }
        } finally {
            db.endTransaction();
            DbHelper.Close(db);
        }
    }

    /**
     * Upload entry points. SEND_LIMIT sets the batch size used by GetSendData and by every query
     * in DeleteSended.
     */
    public static abstract class Sync {
        public static final Integer SEND_LIMIT = 3000;

        /**
         * Builds the Tracking part of a combined request, with the CSV text under "string". The
         * row count is dropped, and the rows stay until setDataResult deletes them.
         */
        public static JSONObject getMultiSyncSetData(Context context) {
            AbstractMap.SimpleEntry<Integer, String> data = TrackingData.GetSendData(context);
            JSONObject result = new JSONObject();
            try {
                result.put("module","Tracking");
                result.put("string",data.getValue());
            } catch(Exception ex) {
            }
            return result;
        }

        /**
         * results is not read; receiving any result is enough to delete the batch that GetSendData
         * selected.
         */
        public static void setDataResult(Context context, JsonArray results) {
            TrackingData.DeleteSended(context);
        }

        public static final void Send(Context context, Syncer.OnCallback callback) {
            Send(context,false,callback);
        }

        /**
         * Reads the batch once. If it has rows, posts method SetData, module Tracking and the CSV
         * text to Syncer.SetData. If it has none, calls back at once with F5Return(false, "") and
         * sends nothing.
         */
        public static final void Send(Context context, boolean delDouble, Syncer.OnCallback callback) {
            final AbstractMap.SimpleEntry<Integer, String> data = TrackingData.GetSendData(context);
            if (data.getKey() > 0) {
                final SyncParameter param = new SyncParameter();
                param.add("method", "SetData");
                param.add("module", "Tracking");
                param.add("string", data.getValue());
                // The anonymous callback below calls the caller's callback through this final
                // copy.
                final Syncer.OnCallback next = callback;
                Log.d("ICM5","Sync-Start: TrackingData");
                HyperLog.d(
                    "TrackingSync",
                    new LH.Builder(context,"before sync")
                        .add("coordinates:"+data.getKey().toString())
                        .build()
                );
                Syncer.SetData(context, param, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {
                        // The batch is deleted only after a response without an error. On an error
                        // the rows stay, and the next Send reads the same batch again.
                        if (!result.isError()) {
                            HyperLog.d("TrackingSync", new LH.Builder(context, "afterSync").add("resultOk").build());
                            TrackingData.DeleteSended(context);
                        } else {
                            HyperLog.d("TrackingSync", new LH.Builder(context, "afterSync").add("resultNOK "+result.getResponse()).build());
                        }
                        Log.d("ICM5","Sync-Stop: TrackingData");
                        // The caller's callback gets the server result in both cases, and only
                        // after any delete has finished.
                        if (next!=null) {
                            next.onCallback(result);
                        }
                    }
                });
            } else {
                if (callback!=null) {
                    callback.onCallback(new F5Return(false,""));
                }
            }
        }
    }

}
