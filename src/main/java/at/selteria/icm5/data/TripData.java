/*
 * Keeps a driver's-log trip in the "trip" table and moves it to and from the server. The two Load
 * methods fill the fields from a cursor row or a server JSON object. values() builds the one
 * column map that Save writes and JSON() sends, so table and payload share their keys. Delete and
 * setting the local flag mark rows that GetSendData collects. Sync sends them, applies the
 * server's answer through replaceIds, then loads changes since the last sync and writes them with
 * setLoadResult. Employee and vehicle objects are looked up by id while loading.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.Coordinate;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip of the driver's log, kept in table "trip". Changes are sent under module "Trip", rows
 * are loaded under "Trips"; JSON keys are the upper-case column names, times are epoch seconds.
 * private and done use -1 for yes; a trip with done 0 is still open. Stop time and the optional
 * entries (purpose, liters, costs, passengers, unpaved km) stay null while not given.
 */
public class TripData extends BaseData_Old {
    /**
     * Resolved rows for employeeId and vehicleId. They are only assigned together with the ids, by
     * setEmployee, setVehicle and the private id setters.
     */
    private EmployeeData employee = null;
    private VehicleData vehicle = null;
    // the ids stay as loaded, even while the employee or vehicle row is not yet loaded
    private long employeeId = 0;
    private long vehicleId = 0;
    private Calendar startTime = null;
    private Calendar stopTime = null;
    private Integer startKm = 0;
    private Integer stopKm = 0;
    private int privateTrip = 0;
    private int done = 0;
    /**
     * Can become null through setGpsDistanceMeter, which is why getGpsDistanceKm checks for null;
     * both Load methods always leave a number here.
     */
    private Integer gpsDistanceMeter = 0;
    private String startAddress = "";
    private String stopAddress = "";
    /**
     * After either Load these are never null, since both build a Coordinate even from zero values.
     * Only objects made in code and never loaded can hold null, which values() writes as 0.
     */
    private Coordinate startCoordinate = null;
    private Coordinate stopCoordinate = null;
    private String purpose = null;
    /**
     * Unlike the kilometres above, these stay null when the column or JSON entry is null, so an
     * empty entry is not mistaken for 0.
     */
    private Double liters = null;
    private Double costs = null;
    private Integer passengerCount = null;
    private String passengerName = null;
    private Integer unpavedKm = null;

    public EmployeeData getEmployee() { return employee; }
    public VehicleData getVehicle() { return vehicle; }
    public Calendar getStartTime() { return startTime; }
    public Calendar getStopTime() { return stopTime; }
    public Integer getStartKm() { return startKm; }
    public Integer getStopKm() { return stopKm; }
    public int getPrivateTrip() { return privateTrip; }
    public Integer getGpsDistanceMeter() { return gpsDistanceMeter; }
    public Coordinate getStartCoordinate() { return startCoordinate; }
    public String getPurpose() { return purpose; }
    public Double getLiters() { return liters; }
    public Double getCosts() { return costs; }
    public Integer getPassengerCount() { return passengerCount; }
    public String getPassengerName() { return passengerName; }
    public Integer getUnpavedKm() { return unpavedKm; }

    /**
     * The GPS distance in whole kilometres, cut down: 12999 m give 12.
     */
    public int getGpsDistanceKm() {
        // Integer division cuts toward zero, and a null distance gives 0 instead of throwing on
        // unboxing.
        return gpsDistanceMeter == null ? 0 : gpsDistanceMeter / 1000;
    }

    /**
     * The last stop coordinate, or the start coordinate while there is no stop coordinate.
     */
    public Coordinate getLastCoordinate() {
        // A stop of exactly (0, 0) counts as no stop, because Load builds a Coordinate even when
        // the stop columns hold 0. For example, stop (0, 0) and start (48.2, 16.3) return the
        // start, while stop (48.1, 0) is kept because one part is not zero. The result is null
        // only when the stop does not count and the start is null.
        if (stopCoordinate != null && (stopCoordinate.getLatitude() != 0 || stopCoordinate.getLongitude() != 0))
            return stopCoordinate;
        return startCoordinate;
    }

    /**
     * Passing null resets the id to 0, which values() then writes to employee_id; setVehicle does
     * the same for vehicle_id.
     */
    public void setEmployee(EmployeeData employee) { this.employee = employee; employeeId = employee != null ? employee.getId() : 0; }
    public void setVehicle(VehicleData vehicle) { this.vehicle = vehicle; vehicleId = vehicle != null ? vehicle.getId() : 0; }
    public void setStartTime(Calendar startTime) { this.startTime = startTime; }
    public void setStopTime(Calendar stopTime) { this.stopTime = stopTime; }
    public void setStartKm(Integer startKm) { this.startKm = startKm; }
    public void setStopKm(Integer stopKm) { this.stopKm = stopKm; }
    public void setPrivateTrip(int privateTrip) { this.privateTrip = privateTrip; }
    public void setDone(int done) { this.done = done; }
    public void setGpsDistanceMeter(Integer gpsDistanceMeter) { this.gpsDistanceMeter = gpsDistanceMeter; }
    public void setStartAddress(String startAddress) { this.startAddress = startAddress; }
    public void setStopAddress(String stopAddress) { this.stopAddress = stopAddress; }
    public void setStartCoordinate(Coordinate startCoordinate) { this.startCoordinate = startCoordinate; }
    public void setStopCoordinate(Coordinate stopCoordinate) { this.stopCoordinate = stopCoordinate; }
    public void setPurpose(String purpose) { this.purpose = purpose; }
    public void setLiters(Double liters) { this.liters = liters; }
    public void setCosts(Double costs) { this.costs = costs; }
    public void setPassengerCount(Integer passengerCount) { this.passengerCount = passengerCount; }
    public void setPassengerName(String passengerName) { this.passengerName = passengerName; }
    public void setUnpavedKm(Integer unpavedKm) { this.unpavedKm = unpavedKm; }

    /**
     * Used only by the Load methods. The id is stored as given, but a lookup through
     * EmployeeData.Get or VehicleData.Get runs only for positive ids, so 0 or a negative id leaves
     * the object null. Loading a list of trips therefore costs up to two extra lookups per row.
     */
    private void setEmployeeId(Context context, long id) { employeeId = id; employee = id > 0 ? EmployeeData.Get(context, id) : null; }
    private void setVehicleId(Context context, long id) { vehicleId = id; vehicle = id > 0 ? VehicleData.Get(context, id) : null; }

    /**
     * Zero or negative seconds mean no time, so an unset start or stop time loads as null instead
     * of the epoch start.
     */
    private static Calendar time(long seconds) { return seconds > 0 ? DF.FromLong(seconds) : null; }
    /**
     * These helpers check for NULL first, so an empty column or a missing or null JSON entry gives
     * null rather than 0 or an empty string. JSONObject.isNull is true both for a missing key and
     * for JSON null.
     */
    private static Integer optInteger(Cursor c, int i) { return c.isNull(i) ? null : c.getInt(i); }
    private static Double optDouble(Cursor c, int i) { return c.isNull(i) ? null : c.getDouble(i); }
    private static Integer optInteger(JSONObject o, String key) { return o.isNull(key) ? null : o.optInt(key); }
    private static Double optDouble(JSONObject o, String key) { return o.isNull(key) ? null : o.optDouble(key); }
    private static String optString(JSONObject o, String key) { return o.isNull(key) ? null : o.optString(key); }

    /**
     * Column indexes follow TripDb.ALL_COLUMNS.
     */
    public void Load(Context context, Cursor c) {
        // Each index is the position in TripDb.ALL_COLUMNS: 0 is _id, 6 is employee_id, 17 and 18
        // are the start latitude and longitude, and 26 is unpaved_km. Reordering ALL_COLUMNS
        // without changing these indexes shifts every later value into the wrong field.
        setId(c.getLong(0));
        setLastSync(c.getLong(1));
        setLocal(c.getInt(2));
        setRemove(c.getInt(3));
        setCreatedTime(c.getLong(4));
        setModifiedTime(c.getLong(5));
        setEmployeeId(context, c.getLong(6));
        setVehicleId(context, c.getLong(7));
        startTime = time(c.getLong(8));
        stopTime = time(c.getLong(9));
        // Kilometres, flags and GPS distance are read as plain ints, unlike liters or costs, so
        // these never load as null.
        startKm = c.getInt(10);
        stopKm = c.getInt(11);
        privateTrip = c.getInt(12);
        done = c.getInt(13);
        gpsDistanceMeter = c.getInt(14);
        startAddress = c.getString(15);
        stopAddress = c.getString(16);
        // Both coordinates are built from the raw columns even when they hold 0, which is why
        // getLastCoordinate tests for 0, 0.
        startCoordinate = new Coordinate(c.getDouble(17), c.getDouble(18));
        stopCoordinate = new Coordinate(c.getDouble(19), c.getDouble(20));
        purpose = c.getString(21);
        liters = optDouble(c, 22);
        costs = optDouble(c, 23);
        passengerCount = optInteger(c, 24);
        passengerName = c.getString(25);
        unpavedKm = optInteger(c, 26);
    }

    /**
     * ID and LAST_SYNC are required; a missing one is logged and leaves the later fields unchanged.
     */
    public void Load(Context context, JSONObject json) {
        // Only ID and LAST_SYNC use getLong, which throws on a missing or non-number entry; every
        // other entry falls back to a default. local and remove are not read here, so they keep
        // whatever the object held before.
        try {
            setId(json.getLong("ID"));
            setLastSync(json.getLong("LAST_SYNC"));
            setCreatedTime(json.optLong("TIME_CREATED", 0));
            setModifiedTime(json.optLong("TIME_MODIFIED", 0));
            // A missing EMPLOYEE_ID or VEHICLE_ID gives 0, so no lookup runs and the object stays
            // null.
            setEmployeeId(context, json.optLong("EMPLOYEE_ID", 0));
            setVehicleId(context, json.optLong("VEHICLE_ID", 0));
            startTime = time(json.optLong("START_TIME", 0));
            stopTime = time(json.optLong("STOP_TIME", 0));
            startKm = json.optInt("START_KM", 0);
            stopKm = json.optInt("STOP_KM", 0);
            privateTrip = json.optInt("PRIVATE", 0);
            done = json.optInt("DONE", 0);
            gpsDistanceMeter = json.optInt("GPS_DISTANCE_METER", 0);
            startAddress = Functions.optString(json, "START_ADDRESS", "");
            stopAddress = Functions.optString(json, "STOP_ADDRESS", "");
            startCoordinate = new Coordinate(json.optDouble("START_LATITUDE", 0), json.optDouble("START_LONGITUDE", 0));
            stopCoordinate = new Coordinate(json.optDouble("STOP_LATITUDE", 0), json.optDouble("STOP_LONGITUDE", 0));
            purpose = optString(json, "PURPOSE");
            liters = optDouble(json, "LITERS");
            costs = optDouble(json, "COSTS");
            passengerCount = optInteger(json, "PASSENGER_COUNT");
            // The JSON key PASSENGER_NAMES matches the upper-cased column passenger_names that
            // JSON() writes, so a sent trip reads back into passengerName.
            passengerName = optString(json, "PASSENGER_NAMES");
            unpavedKm = optInteger(json, "UNPAVED_KM");
        } catch (Exception ex) {
            Log.e("ICM5", "TripData/Load", ex);
        }
    }

    /**
     * The single column map for both the table and the sent JSON; keys are the column names, with
     * _id for the id. Null Integer, Double and String values go in as null, so optional entries
     * are stored as SQL NULL, while a null coordinate is written as 0, 0.
     */
    private ContentValues values() {
        ContentValues v = new ContentValues();
        v.put(TripDb._ID, getId());
        v.put("last_sync", getLastSync());
        v.put("local", getLocal());
        v.put("remove", getRemove());
        v.put("time_created", getCreatedTime());
        v.put("time_modified", getModifiedTime());
        // The stored ids are written, not employee.getId(), so an id whose row was not found
        // survives a load and save.
        v.put(TripDb.COLUMN_NAME_EMPLOYEE_ID, employeeId);
        v.put(TripDb.COLUMN_NAME_VEHICLE_ID, vehicleId);
        v.put(TripDb.COLUMN_NAME_START_TIME, DF.ToLong(startTime));
        v.put(TripDb.COLUMN_NAME_STOP_TIME, DF.ToLong(stopTime));
        v.put(TripDb.COLUMN_NAME_START_KM, startKm);
        v.put(TripDb.COLUMN_NAME_STOP_KM, stopKm);
        v.put(TripDb.COLUMN_NAME_PRIVATE, privateTrip);
        v.put(TripDb.COLUMN_NAME_DONE, done);
        v.put(TripDb.COLUMN_NAME_GPS_DISTANCE_METER, gpsDistanceMeter);
        v.put(TripDb.COLUMN_NAME_START_ADDRESS, startAddress);
        v.put(TripDb.COLUMN_NAME_STOP_ADDRESS, stopAddress);
        v.put(TripDb.COLUMN_NAME_START_LATITUDE, startCoordinate != null ? startCoordinate.getLatitude() : 0);
        v.put(TripDb.COLUMN_NAME_START_LONGITUDE, startCoordinate != null ? startCoordinate.getLongitude() : 0);
        v.put(TripDb.COLUMN_NAME_STOP_LATITUDE, stopCoordinate != null ? stopCoordinate.getLatitude() : 0);
        v.put(TripDb.COLUMN_NAME_STOP_LONGITUDE, stopCoordinate != null ? stopCoordinate.getLongitude() : 0);
        v.put(TripDb.COLUMN_NAME_PURPOSE, purpose);
        v.put(TripDb.COLUMN_NAME_LITERS, liters);
        v.put(TripDb.COLUMN_NAME_COSTS, costs);
        v.put(TripDb.COLUMN_NAME_PASSENGER_COUNT, passengerCount);
        v.put(TripDb.COLUMN_NAME_PASSENGER_NAMES, passengerName);
        v.put(TripDb.COLUMN_NAME_UNPAVED_KM, unpavedKm);
        return v;
    }

    /**
     * The row as sent: the columns under their upper-case names; null entries are left out.
     */
    public JSONObject JSON() {
        // Each column key is upper-cased, so start_km becomes START_KM and last_sync becomes
        // LAST_SYNC, matching what Load(JSONObject) reads. _id is mapped by hand because
        // upper-casing would give _ID. JSONObject.put with a null value removes the key, which is
        // how null entries are left out.
        try {
            JSONObject o = new JSONObject();
            ContentValues v = values();
            for (String key : v.keySet())
                o.put(key.equals(TripDb._ID) ? "ID" : key.toUpperCase(), v.get(key));
            return o;
        } catch (Exception ex) {
            Log.e("ICM5", "TripData/JSON", ex);
        }
        return null;
    }

    /**
     * hasId decides between insert and update, and values() is built inside each branch, so the
     * full column set is written either way. An update replaces every column, including local and
     * remove.
     */
    public void Save(SQLiteDatabase db) {
        if (!hasId(TripDb.TABLE_NAME, db))
            db.insert(TripDb.TABLE_NAME, null, values());
        else
            db.update(TripDb.TABLE_NAME, values(), TripDb._ID + " = ? ", new String[]{String.valueOf(getId())});
    }

    public void Save(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        Save(db);
        DbHelper.Close(db);
    }

    /**
     * A trip never sent is deleted at once; a sent one is marked removed so the removal is sent.
     */
    public void Delete(Context context) {
        // A negative id marks a trip with no server id yet. For example, id -3 is deleted from the
        // table at once. Id 120 instead gets remove and local -1 and is saved, so GetSendData
        // picks it up and GetLast and GetLastOpened skip it from then on.
        if (getId() < 0) {
            Delete(context, TripDb.TABLE_NAME, getId());
        } else {
            setRemove(-1);
            setLocal(-1);
            Save(context);
        }
    }

    /**
     * Shared by the single-trip getters. It reads at most one row (limit "1") and loads it
     * together with its employee and vehicle. It returns null, after logging, when nothing matches
     * or the query fails. The cursor closes in finally before the database is closed.
     */
    private static TripData GetFirst(Context context, String selection, String[] args, String orderBy) {
        TripData data = null;
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TripDb.TABLE_NAME, TripDb.ALL_COLUMNS, selection, args, null, null, orderBy, "1");
            if (cursor.moveToFirst()) {
                data = new TripData();
                data.Load(context, cursor);
            }
        } catch (Exception ex) {
            Log.e("ICM5", "TripData/Get", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return data;
    }

    /**
     * Returns null when no trip has this id.
     */
    public static TripData Get(Context context, long id) {
        // No order is needed, since the id selects at most one row.
        return GetFirst(context, TripDb._ID + " = ? ", new String[]{String.valueOf(id)}, null);
    }

    /**
     * The latest trip of the vehicle by start time, or null.
     */
    public static TripData GetLast(Context context, long vehicleId) {
        // IFNULL treats a NULL remove as 0, so rows never flagged count as present, while removed
        // rows (remove -1) are skipped.
        return GetFirst(context, TripDb.COLUMN_NAME_VEHICLE_ID + " = ? AND IFNULL(remove,0) = 0", new String[]{String.valueOf(vehicleId)},
                TripDb.COLUMN_NAME_START_TIME + " DESC");
    }

    /**
     * The latest trip not yet done, or null.
     */
    public static TripData GetLastOpened(Context context) {
        // A NULL done counts as open, like 0. The selection has no vehicle or user filter, so the
        // result is the open trip with the latest start time among all stored trips.
        return GetFirst(context, "IFNULL(" + TripDb.COLUMN_NAME_DONE + ",0) = 0 AND IFNULL(remove,0) = 0", null,
                TripDb.COLUMN_NAME_START_TIME + " DESC");
    }

    /**
     * Trips to send: rows with local or remove set to -1.
     */
    public static JSONArray GetSendData(Context context) {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Picks rows flagged for removal or marked local. There is no order clause, so trips
            // are sent in whatever order the query yields. Each row is loaded with its employee
            // and vehicle lookups before JSON() turns it into an object.
            cursor = db.query(TripDb.TABLE_NAME, TripDb.ALL_COLUMNS, "IFNULL(remove,0) = -1 OR IFNULL(local,0) = -1", null, null, null, null);
            while (cursor.moveToNext()) {
                TripData data = new TripData();
                data.Load(context, cursor);
                result.put(data.JSON());
            }
        } catch (Exception ex) {
            Log.e("ICM5", "TripData/GetSendData", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return result;
    }

    public static abstract class TripDb implements BaseColumns {
        public static final String TABLE_NAME = "trip";
        public static final String COLUMN_NAME_EMPLOYEE_ID = "employee_id";
        public static final String COLUMN_NAME_VEHICLE_ID = "vehicle_id";
        public static final String COLUMN_NAME_START_TIME = "start_time";
        public static final String COLUMN_NAME_STOP_TIME = "stop_time";
        public static final String COLUMN_NAME_START_KM = "start_km";
        public static final String COLUMN_NAME_STOP_KM = "stop_km";
        public static final String COLUMN_NAME_PRIVATE = "private";
        public static final String COLUMN_NAME_DONE = "done";
        public static final String COLUMN_NAME_GPS_DISTANCE_METER = "gps_distance_meter";
        public static final String COLUMN_NAME_START_ADDRESS = "start_address";
        public static final String COLUMN_NAME_STOP_ADDRESS = "stop_address";
        public static final String COLUMN_NAME_START_LATITUDE = "start_latitude";
        public static final String COLUMN_NAME_START_LONGITUDE = "start_longitude";
        public static final String COLUMN_NAME_STOP_LATITUDE = "stop_latitude";
        public static final String COLUMN_NAME_STOP_LONGITUDE = "stop_longitude";
        public static final String COLUMN_NAME_PURPOSE = "purpose";
        public static final String COLUMN_NAME_LITERS = "liters";
        public static final String COLUMN_NAME_COSTS = "costs";
        public static final String COLUMN_NAME_PASSENGER_COUNT = "passenger_count";
        public static final String COLUMN_NAME_PASSENGER_NAMES = "passenger_names";
        public static final String COLUMN_NAME_UNPAVED_KM = "unpaved_km";

        /**
         * Column order here matches ALL_COLUMNS and the cursor indexes in Load(Context, Cursor); a
         * new column needs all three, plus values(), kept in step.
         */
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE trip (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,employee_id INTEGER,vehicle_id INTEGER,start_time INTEGER,stop_time INTEGER,start_km INTEGER,stop_km INTEGER,private INTEGER,done INTEGER,gps_distance_meter INTEGER,start_address TEXT,stop_address TEXT,start_latitude INTEGER,start_longitude INTEGER,stop_latitude INTEGER,stop_longitude INTEGER,purpose TEXT,liters INTEGER,costs INTEGER,passenger_count INTEGER,passenger_names TEXT,unpaved_km INTEGER )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        /**
         * 27 names, indexes 0 to 26, in the order Load reads them.
         */
        public static final String[] ALL_COLUMNS = {_ID, "last_sync", "local", "remove", "time_created", "time_modified",
                COLUMN_NAME_EMPLOYEE_ID, COLUMN_NAME_VEHICLE_ID, COLUMN_NAME_START_TIME, COLUMN_NAME_STOP_TIME, COLUMN_NAME_START_KM,
                COLUMN_NAME_STOP_KM, COLUMN_NAME_PRIVATE, COLUMN_NAME_DONE, COLUMN_NAME_GPS_DISTANCE_METER, COLUMN_NAME_START_ADDRESS,
                COLUMN_NAME_STOP_ADDRESS, COLUMN_NAME_START_LATITUDE, COLUMN_NAME_START_LONGITUDE, COLUMN_NAME_STOP_LATITUDE,
                COLUMN_NAME_STOP_LONGITUDE, COLUMN_NAME_PURPOSE, COLUMN_NAME_LITERS, COLUMN_NAME_COSTS, COLUMN_NAME_PASSENGER_COUNT,
                COLUMN_NAME_PASSENGER_NAMES, COLUMN_NAME_UNPAVED_KM};
    }

    /**
     * Two ways to sync trips. The getMultiSync methods, setDataResult and setLoadResult serve a
     * combined request of several modules. Sync runs the send and the load as two calls of its
     * own. Sending uses module Trip, loading uses Trips.
     */
    public static abstract class Sync {
        private static final String JSON_MODULE_SET = "Trip";
        private static final String JSON_MODULE_LOAD = "Trips";

        /**
         * Returns null when nothing is pending.
         */
        public static JSONObject getMultiSyncSetData(Context context) {
            // Null means there is nothing to send or building the object failed, so a caller can
            // leave the module out of a combined request.
            try {
                JSONArray data = GetSendData(context);
                if (data.length() <= 0)
                    return null;

                JSONObject obj = new JSONObject();
                obj.put("module", JSON_MODULE_SET);
                obj.put("data", data);
                return obj;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Always asks with deletes included and with the value from LastSync, which is 0 after a
         * failed read.
         */
        public static JSONObject getMultiSyncLoadData(Context context, boolean force) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("module", JSON_MODULE_LOAD);
                obj.put("withdelete", true);
                obj.put("last_sync", LastSync(context));

                // getMultiSyncSetData runs here only to learn whether trips are waiting to be
                // sent. That answer and force go to Functions.ShouldAddLoadData with the key
                // SYNC_CALLED_Trip, and when it declines, an empty object replaces the request.
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Trip", force, getMultiSyncSetData(context) != null))
                    obj = new JSONObject();
            } catch (Exception ex) {
            }
            // An exception above leaves obj as far as it was filled and returns it.
            return obj;
        }

        public static void setDataResult(Context context, JsonArray arrData) {
            replaceIds(context, TripDb.TABLE_NAME, arrData, TripData.class);
        }

        /**
         * Deletes run before saves; a failure ends only its own block.
         */
        public static void setLoadResult(Context context, JSONObject obj) {
            // One writable database serves both blocks. The first block catches its own
            // exceptions, so control always reaches the second, whose finally closes the database.
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            try {
                JSONArray delete = obj.optJSONArray("delete");
                // A missing delete array skips the loop. Each entry must carry ID, and an entry
                // without it ends the loop, so later deletes in the array are skipped.
                for (int i = 0; delete != null && i < delete.length(); i++)
                    BaseData_Old.Delete(db, TripDb.TABLE_NAME, delete.getJSONObject(i).getLong("ID"));
            } catch (Exception ex) {
                Log.e("ICM5", "TripData/setLoadResult - delete", ex);
            }
            try {
                JSONArray save = obj.optJSONArray("save");
                for (int i = 0; save != null && i < save.length(); i++) {
                    TripData data = new TripData();
                    // Each saved row fully replaces a local row with the same id, since Save
                    // writes every column. local and remove come from the new object, which
                    // Load(JSONObject) leaves unread.
                    data.Load(context, save.getJSONObject(i));
                    data.Save(db);
                }
            } catch (Exception ex) {
                Log.e("ICM5", "TripData/setLoadResult - save", ex);
            } finally {
                DbHelper.Close(db);
            }
        }

        /**
         * Returns 0 when reading fails; the error is logged.
         */
        public static final long LastSync(Context context) {
            long ret = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                ret = getLastSync(TripDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception ex) {
                Log.e("ICM5", "TripData/LastSync", ex);
            }
            return ret;
        }

        /**
         * Sends pending trips, then loads the trips changed since the last sync. The callback
         * gets the load result.
         */
        public static final void Sync(final Context context, final Syncer.OnCallback callback) {
            // With nothing to send, Sync goes straight to loading. Otherwise the load starts only
            // in the send callback, so loaded rows are written after the send answer has been
            // applied.
            JSONArray data = GetSendData(context);
            if (data.length() <= 0) {
                Load(context, callback);
                return;
            }

            SyncParameter param = new SyncParameter();
            param.add("module", JSON_MODULE_SET);
            param.add("data", data);
            Syncer.SetData(context, param, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    // On a send error the answer is not applied, but the load still runs, so the
                    // caller's callback is still reached.
                    if (!ret.isError()) {
                        try {
                            // The response must parse as a JSON array; anything else throws and is
                            // logged, and the load follows anyway.
                            setDataResult(context, new Gson().fromJson(ret.getResponse(), JsonArray.class));
                        } catch (Exception ex) {
                            Log.e("ICM5", "TripData/Send", ex);
                        }
                    }
                    Load(context, callback);
                }
            });
        }

        private static void Load(final Context context, final Syncer.OnCallback callback) {
            SyncParameter param = new SyncParameter();
            param.add("module", JSON_MODULE_LOAD);
            long lastSync = LastSync(context);
            // last_sync is sent only when positive, so a first sync asks without it, unlike
            // getMultiSyncLoadData, which always sends the value.
            if (lastSync > 0)
                param.add("last_sync", lastSync);

            Syncer.SyncWithDelete(context, param, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    if (!ret.isError()) {
                        try {
                            setLoadResult(context, new JSONObject(ret.getResponse()));
                        } catch (Exception ex) {
                            Log.e("ICM5", "TripData/Load", ex);
                        }
                    }
                    // The callback receives the load result, whether it succeeded or failed. The
                    // send result is not passed on, and callback must not be null, since it is
                    // called unconditionally.
                    callback.onCallback(ret);
                }
            });
        }
    }
}
