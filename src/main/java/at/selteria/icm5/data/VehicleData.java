/*
 * Keeps vehicles (title, license plate, odometer kilometers) in the local SQLite table "vehicle"
 * and refreshes them from server syncs. Load(Cursor) reads columns by position in the order the
 * Get queries request them, Load(JSONObject) reads a server object, and Save inserts or updates by
 * id. Both sync paths in Sync first fetch the stored row for each incoming id, overlay the server
 * values and save it back, so the local and remove values of existing rows are kept. The
 * ICatalogDisplay methods expose title, plate and id to a catalog list.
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
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonArray;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleData extends BaseData_Old implements ICatalogDisplay {
    private String title;
    private String licensePlate;
    private Integer kilometers;

    /**
     * Starts with an empty title and plate and 0 kilometers, which Get returns as is when no row
     * matches.
     */
    public VehicleData() {
        super();
        this.title = "";
        this.licensePlate = "";
        this.kilometers = 0;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Adds the plate to the title: "Van" with plate "AB-123" gives "Van (AB-123)", an empty title
     * gives just "AB-123", and an empty plate leaves the title unchanged.
     */
    public String getTitleWLP() {
        String title = this.title;

        if (!licensePlate.equals("")) {
            if (title.equals(""))
                title = licensePlate;
            else
                title += " (" + licensePlate + ")";
        }

        return title;
    }

    @Override
    public String getTitleForCatalog() {
        return title;
    }

    @Override
    public String getAdditionalForCatalog() {
        return licensePlate;
    }

    @Override
    public long getIdForReturn() {
        return getId();
    }

    public String getLicensePlate() {
        return this.licensePlate;
    }

    public Integer getKilometers() {
        return this.kilometers;
    }

    /**
     * Returns the larger of the stored kilometers and the stop kilometers of the vehicle's last
     * trip from TripData.GetLast, so stored 12000 and last stop 12350 give 12350. Any exception is
     * logged and the stored value is returned.
     */
    public Integer getKilometers(Context context) {
        int curKm = this.kilometers;
        try {
            TripData lastTrip = TripData.GetLast(context, this.getId());
            int other = lastTrip.getStopKm();

            if (other > curKm)
                curKm = other;
        } catch (Exception ex) {
            Log.e("ICM5", "VehicleData/getKilometers", ex);
        }
        return curKm;
    }

    /**
     * Reads by index, so positions 0 to 6 must stay id, last_sync, local, remove, title,
     * licenseplate, kilometers, the order both Get queries project.
     */
    public void Load(Cursor cl) {
        this.setId(cl.getLong(0));
        this.setLastSync(cl.getLong(1));
        this.setLocal(cl.getInt(2));
        this.setRemove(cl.getInt(3));

        this.title = cl.getString(4);
        this.licensePlate = cl.getString(5);
        this.kilometers = cl.getInt(6);
    }

    /**
     * ID and LAST_SYNC are required: getLong throws when they are missing, and the exception is
     * logged before the later fields are read. Missing title and plate fall back to "" and missing
     * kilometers to 0. Local and remove are not touched.
     */
    public void Load(JSONObject json) {
        try {
            this.setId(json.getLong("ID"));
            this.setLastSync(json.getLong("LAST_SYNC"));

            this.title = Functions.optString(json, "TITLE", "");
            this.licensePlate = Functions.optString(json, "LICENSE_PLATE", "");
            this.kilometers = json.optInt("KILOMETERS", 0);
        } catch (Exception ex) {
            Log.e("ICM5", "VehicleData/Load", ex);
        }
    }

    public void Save(SQLiteDatabase db) {
        // Holds every column; the insert branch writes all of them, including both times.
        ContentValues values = new ContentValues();
        values.put(VehicleDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put("remove", getRemove());
        values.put(VehicleDb.COLUMN_NAME_TITLE, getTitle());
        values.put(VehicleDb.COLUMN_NAME_LICENSEPLATE, getLicensePlate());
        values.put(VehicleDb.COLUMN_NAME_KILOMETER, getKilometers());

        // Inserts when the id is not yet stored, otherwise overwrites that row but keeps its stored times.
        if (!hasId(VehicleDb.TABLE_NAME, db))
            db.insert(VehicleDb.TABLE_NAME, null, values);
        else {
            values.remove("time_created");
            values.remove("time_modified");
            // The id is joined straight into the where clause rather than bound as an argument.
            db.update(VehicleDb.TABLE_NAME, values, VehicleDb._ID + " = " + getId(), null);
        }
    }

    public void Save(Context context) {
        SQLiteDatabase db = null;
        // Opens a writable database only for this save and closes it right after.
        db = DbHelper.getInstance(context).getWritableDatabase();
        Save(db);
        DbHelper.Close(db);
    }

    /**
     * Always returns an object: when no row has the id, the default instance comes back without
     * the id, which Sync then sets through Load(JSONObject), so the following Save inserts a new
     * row.
     */
    public static VehicleData Get(SQLiteDatabase db, long id) {
        Cursor cursor = null;

        String[] args = {String.valueOf(id)};
        VehicleData data = new VehicleData();
        try {
            cursor = db.query(VehicleDb.TABLE_NAME,
                    new String[]{VehicleDb._ID, "last_sync", "local"
                            , "remove", VehicleDb.COLUMN_NAME_TITLE, VehicleDb.COLUMN_NAME_LICENSEPLATE, VehicleDb.COLUMN_NAME_KILOMETER},
                    " " + VehicleDb._ID + " = ? ",
                    args,
                    null,
                    null,
                    "");

            if (cursor.moveToFirst()) {
                data.Load(cursor);
            }
        } catch (Exception ex) {
            Log.e("ICM5", "VehicleData/Get", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return data;
    }

    public static VehicleData Get(Context context, long id) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        VehicleData data = Get(db, id);
        DbHelper.Close(db);
        return data;
    }

    /**
     * Matches the search text anywhere in the title or the plate, sorted by lower-case title; an
     * empty search gives "%%", which matches every non-null value.
     */
    public static Vector<VehicleData> Get(Context context, String search) {
        Vector<VehicleData> items = new Vector<VehicleData>();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(VehicleDb.TABLE_NAME,
                new String[]{VehicleDb._ID, "last_sync", "local"
                        , "remove", VehicleDb.COLUMN_NAME_TITLE, VehicleDb.COLUMN_NAME_LICENSEPLATE, VehicleDb.COLUMN_NAME_KILOMETER},
                VehicleDb.COLUMN_NAME_TITLE + " LIKE ? " + "OR " + VehicleDb.COLUMN_NAME_LICENSEPLATE + " LIKE ? ",
                new String[]{"%" + search + "%", "%" + search + "%"},
                null,
                null,
                "LOWER(" + VehicleDb.COLUMN_NAME_TITLE + ")");

        // Walks the cursor from first to past-last; an empty result is already after last, so the
        // list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VehicleData data = new VehicleData();

            data.Load(cursor);
            items.add(data);

            cursor.moveToNext();
        }

        cursor.close();
        DbHelper.Close(db);
        return items;
    }

    /**
     * Defines the vehicle table's name, columns and its create, delete and drop statements; _ID
     * comes from BaseColumns.
     */
    public static abstract class VehicleDb implements BaseColumns {
        public static final String TABLE_NAME = "vehicle";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LICENSEPLATE = "licenseplate";
        public static final String COLUMN_NAME_KILOMETER = "kilometers";

        public static final String SQL_VERSION_UPDATE[] = {
                ""
        };

        /**
         * time_created and time_modified are written only when Save inserts a row, because the
         * update branch removes them.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + VehicleData.VehicleDb.TABLE_NAME + " (" +
                        VehicleDb._ID + " INTEGER PRIMARY KEY," +
                        "last_sync INTEGER," +
                        "local INTEGER," +
                        "remove INTEGER," +
                        "time_created INTEGER," +
                        "time_modified INTEGER," +
                        VehicleDb.COLUMN_NAME_TITLE + " TEXT," +
                        VehicleDb.COLUMN_NAME_LICENSEPLATE + " TEXT," +
                        VehicleDb.COLUMN_NAME_KILOMETER + " INTEGER )";

        public static final String SQL_DELETE_ENTRIES =
                "DELETE FROM " + VehicleData.VehicleDb.TABLE_NAME;

        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + VehicleData.VehicleDb.TABLE_NAME;
    }

    public static abstract class Sync {
        /**
         * Builds the request part for a combined sync with module, withdelete false and the last
         * sync time. It returns an empty object when Functions.ShouldAddLoadData declines.
         * getMultiSyncSetData always returns null here, so the flag passed is always false.
         * Exceptions are swallowed, returning what was built so far.
         */
        public static JSONObject getMultiSyncLoadData(Context context, boolean isSyncCalled) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("module", "Vehicles");
                obj.put("withdelete", false);
                obj.put("last_sync", LastSync(context));

                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Vehicle", isSyncCalled, getMultiSyncSetData(context) != null)) {
                    obj = new JSONObject();
                }
            } catch (Exception ex) {

            }

            return obj;
        }

        public static void setDataResult(Context context, JsonArray arrData) {
            // Hands the server's result array for the vehicle table to the inherited replaceIds,
            // with null as the last argument.
            replaceIds(context, VehicleDb.TABLE_NAME, arrData, null);
        }

        public static void setLoadResult(Context context, JSONObject obj) {
            // One writable database serves the whole batch and is closed in finally, even when
            // parsing fails.
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            try {
                // getJSONArray throws when "save" is missing. An exception on any item stops the
                // loop, but items already saved stay saved.
                JSONArray save = obj.getJSONArray("save");

                if (save != null) {
                    int len = save.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject temp = new JSONObject(save.get(i).toString());
                        long id = temp.getLong("ID");
                        // Uses the stored row as the base so fields absent from the server object
                        // keep their local values.
                        VehicleData data = VehicleData.Get(db, id);

                        data.Load(temp);
                        data.Save(db);
                    }
                }
            } catch (Exception ex) {
                Log.e("ICM5", "VehicleData/Load2 - save", ex);
            } finally {
                DbHelper.Close(db);
            }
        }

        public static JSONObject getMultiSyncSetData(Context context) {
            return null;
        }

        public static final long LastSync(Context context) {
            // Falls back to 0 on any failure, which Load treats as having no earlier sync.
            long ret = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                ret = getLastSync(VehicleDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception ex) {
                Log.e("ICM5", "VehicleData/LastSync", ex);
            }
            return ret;
        }

        /**
         * Requests vehicles from the server, sending last_sync only when it is above 0, so a first
         * run asks for everything. The callback runs asynchronously and always calls the caller's
         * callback with the result, whether or not an error occurred.
         */
        public static final void Load(final Context context, final Syncer.OnCallback callback) {
            SyncParameter param = new SyncParameter();
            param.add("module", "Vehicles");
            long lastSync = LastSync(context);
            if (lastSync > 0)
                param.add("last_sync", lastSync);

            Log.d("ICM5", "Sync-Start: VehicleData");
            Syncer.Sync(context, param, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    if (!ret.isError()) {
                        try {
                            // The response must be a JSON array of vehicle objects; each is merged
                            // into its stored row and saved, opening and closing the database once
                            // per item.
                            JSONArray array = new JSONArray(ret.getResponse());
                            int len = array.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jObj = new JSONObject(array.get(i).toString());

                                long id = jObj.getLong("ID");
                                VehicleData data = VehicleData.Get(context, id);
                                data.Load(jObj);
                                data.Save(context);
                            }
                        } catch (Exception ex) {
                            Log.e("ICM5", "VehicleData/Load2", ex);
                        }
                    }

                    Log.d("ICM5", "Sync-Stop: VehicleData");
                    callback.onCallback(ret);
                }
            });
        }
    }

    @Override
    public Object getAdditionalObject() {
        return null;
    }
}
