/*
 * Keeps assignment resources in plain fields on top of BaseData_Old and maps them by hand between
 * database rows, server JSON and ContentValues. Sync.Sync is the direct path: GetSendData collects
 * pending rows, Syncer.SetData posts them and setDataResult applies the reply. Load then always
 * fetches the assignment's rows and writes them through setLoadResult before the caller's callback
 * runs. getMultiSyncSetData and getMultiSyncLoadData build the same two requests as objects for a
 * batched sync instead. Each database use takes a database from DbHelper and releases it with
 * DbHelper.Close.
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
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A resource used on an assignment (user, quantity, price), kept in table "assignmentresource".
 * Changes are sent under module "AssignmentResource", rows are loaded under "AssignmentResources".
 */
public class AssignmentResourceData extends BaseData_Old {
    /**
     * All values start at 0, which is also what Load(JSONObject) falls back to for a missing
     * optional key.
     */
    private long userId = 0;
    private long assignmentId = 0;
    private long resourceId = 0;
    private double quantity = 0;
    private double price = 0;

    /**
     * Column indexes follow AssignmentResourceDb.ALL_COLUMNS.
     */
    public void Load(Cursor cursor) {
        // Positions 2 and 3 are the local and remove flags that GetSendData filters on; any change
        // to the ALL_COLUMNS order shifts every index below.
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));
        setRemove(cursor.getInt(3));
        setCreatedTime(cursor.getLong(4));
        setModifiedTime(cursor.getLong(5));
        userId = cursor.getLong(6);
        assignmentId = cursor.getLong(7);
        resourceId = cursor.getLong(8);
        quantity = cursor.getDouble(9);
        price = cursor.getDouble(10);
    }

    /**
     * ID and LAST_SYNC are required; a missing one is logged and leaves the later fields unchanged.
     */
    public void Load(JSONObject json) {
        try {
            // getLong throws when the key is absent, while the optLong and optDouble reads below
            // turn an absent value into 0. Local, remove and the two time stamps are not read, so
            // rows saved from a load keep what a new object holds for them.
            setId(json.getLong("ID"));
            setLastSync(json.getLong("LAST_SYNC"));
            userId = json.optLong("USERID", 0);
            assignmentId = json.optLong("ASSIGNMENT_ID", 0);
            resourceId = json.optLong("RESOURCE_ID", 0);
            quantity = json.optDouble("QUANTITY", 0);
            price = json.optDouble("PRICE", 0);
        } catch (Exception ex) {
            Log.e("ICM5", "AssignmentResourceData/Load", ex);
        }
    }

    public JSONObject JSON() {
        try {
            // Keys are the upper-case names Load(JSONObject) reads, plus the time stamps and
            // REMOVE; the local flag is not sent. Any failure yields null instead of an object.
            JSONObject o = new JSONObject();
            o.put("ID", getId());
            o.put("LAST_SYNC", getLastSync());
            o.put("TIME_CREATED", getCreatedTime());
            o.put("TIME_MODIFIED", getModifiedTime());
            o.put("REMOVE", getRemove());
            o.put("USERID", userId);
            o.put("ASSIGNMENT_ID", assignmentId);
            o.put("RESOURCE_ID", resourceId);
            o.put("QUANTITY", quantity);
            o.put("PRICE", price);
            return o;
        } catch (Exception ex) {
            Log.e("ICM5", "AssignmentResourceData/JSON", ex);
        }
        return null;
    }

    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(AssignmentResourceDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("remove", getRemove());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put(AssignmentResourceDb.COLUMN_NAME_USERID, userId);
        values.put(AssignmentResourceDb.COLUMN_NAME_ASSIGNMENT_ID, assignmentId);
        values.put(AssignmentResourceDb.COLUMN_NAME_RESOURCE_ID, resourceId);
        values.put(AssignmentResourceDb.COLUMN_NAME_QUANTITY, quantity);
        values.put(AssignmentResourceDb.COLUMN_NAME_PRICE, price);

        // Insert or update is chosen by whether hasId finds this id in the table, so a row the
        // server sends again replaces the stored one rather than adding a second.
        if (!hasId(AssignmentResourceDb.TABLE_NAME, db))
            db.insert(AssignmentResourceDb.TABLE_NAME, null, values);
        else
            db.update(AssignmentResourceDb.TABLE_NAME, values, AssignmentResourceDb._ID + " = ? ", new String[]{String.valueOf(getId())});
    }

    /**
     * Rows to send: local or remove set to -1.
     */
    public static JSONArray GetSendData(Context context) {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // IFNULL makes a null flag count as 0, so only rows with a flag explicitly at -1 are
            // sent; a row with both flags at -1 is still sent once.
            cursor = db.query(AssignmentResourceDb.TABLE_NAME, AssignmentResourceDb.ALL_COLUMNS,
                    "IFNULL(remove,0) = -1 OR IFNULL(local,0) = -1", null, null, null, null);
            while (cursor.moveToNext()) {
                AssignmentResourceData data = new AssignmentResourceData();
                data.Load(cursor);
                result.put(data.JSON());
            }
        } catch (Exception ex) {
            Log.e("ICM5", "AssignmentResourceData/GetSendData", ex);
        } finally {
            // The cursor is closed even when a row fails to load; rows read before the failure
            // stay in the result.
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return result;
    }

    public static abstract class AssignmentResourceDb implements BaseColumns {
        public static final String TABLE_NAME = "assignmentresource";
        public static final String COLUMN_NAME_USERID = "userid";
        public static final String COLUMN_NAME_ASSIGNMENT_ID = "assignment_id";
        public static final String COLUMN_NAME_RESOURCE_ID = "resource_id";
        public static final String COLUMN_NAME_QUANTITY = "quantity";
        public static final String COLUMN_NAME_PRICE = "price";

        /**
         * quantity and price are declared INTEGER; SQLite's integer affinity still keeps a
         * non-whole value such as 1.5 as REAL, so getDouble reads it back.
         */
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE assignmentresource (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,userid INTEGER,assignment_id INTEGER,resource_id INTEGER,quantity INTEGER,price INTEGER )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        /**
         * This order is the index order Load(Cursor) reads: _ID at 0 through price at 10.
         */
        public static final String[] ALL_COLUMNS = {_ID, "last_sync", "local", "remove", "time_created", "time_modified",
                COLUMN_NAME_USERID, COLUMN_NAME_ASSIGNMENT_ID, COLUMN_NAME_RESOURCE_ID, COLUMN_NAME_QUANTITY, COLUMN_NAME_PRICE};
    }

    public static abstract class Sync {
        private static final String JSON_MODULE_SET = "AssignmentResource";
        private static final String JSON_MODULE_LOAD = "AssignmentResources";

        /**
         * Returns null when nothing is pending.
         */
        public static JSONObject getMultiSyncSetData(Context context) {
            try {
                // An exception while collecting also ends in null, so a failed read looks the same
                // as having nothing to send.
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

        public static JSONObject getMultiSyncLoadData(Context context, boolean force) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("module", JSON_MODULE_LOAD);
                // withdelete pairs with the delete array that setLoadResult reads. last_sync comes
                // from LastSync, which gives 0 when the read fails.
                obj.put("withdelete", true);
                obj.put("last_sync", LastSync(context));

                // ShouldAddLoadData decides from the key, force and whether rows are pending; when
                // it declines, an empty object goes back instead of null. An exception above
                // leaves obj partly filled, and that object is returned as is.
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_AssignmentResource", force, getMultiSyncSetData(context) != null))
                    obj = new JSONObject();
            } catch (Exception ex) {
            }
            return obj;
        }

        public static void setDataResult(Context context, JsonArray arrData) {
            // The server's reply to the sent rows is handed, with this table and class, to
            // replaceIds.
            replaceIds(context, AssignmentResourceDb.TABLE_NAME, arrData, AssignmentResourceData.class);
        }

        /**
         * Deletes run before saves; a failure ends only its own block.
         */
        public static void setLoadResult(Context context, JSONObject obj) {
            // Both blocks share one writable database, closed in the save block's finally. Within
            // a block the first bad entry stops the rest: if the third of five saves throws, saves
            // four and five are skipped, while the deletes have already run.
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            try {
                JSONArray delete = obj.optJSONArray("delete");
                for (int i = 0; delete != null && i < delete.length(); i++)
                    Delete(db, AssignmentResourceDb.TABLE_NAME, delete.getJSONObject(i).getLong("ID"));
            } catch (Exception ex) {
                Log.e("ICM5", "AssignmentResourceData/setLoadResult - delete", ex);
            }
            try {
                JSONArray save = obj.optJSONArray("save");
                for (int i = 0; save != null && i < save.length(); i++) {
                    AssignmentResourceData data = new AssignmentResourceData();
                    data.Load(save.getJSONObject(i));
                    data.Save(db);
                }
            } catch (Exception ex) {
                Log.e("ICM5", "AssignmentResourceData/setLoadResult - save", ex);
            } finally {
                DbHelper.Close(db);
            }
        }

        /**
         * Returns 0 when reading the stamp throws.
         */
        public static final long LastSync(Context context) {
            long ret = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                ret = getLastSync(AssignmentResourceDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception ex) {
                Log.e("ICM5", "AssignmentResourceData/LastSync", ex);
            }
            return ret;
        }

        /**
         * Sends pending rows, then loads the rows of the assignment. The callback gets the load
         * result.
         */
        public static final void Sync(final Context context, final long assignmentId, final Syncer.OnCallback callback) {
            // With nothing pending the send step is skipped. A failed send still goes on to Load,
            // and the callback only ever sees the load's result, so a send error reaches the
            // caller only if the load also fails.
            JSONArray data = GetSendData(context);
            if (data.length() <= 0) {
                Load(context, assignmentId, callback);
                return;
            }

            SyncParameter param = new SyncParameter();
            param.add("module", JSON_MODULE_SET);
            param.add("data", data);
            Syncer.SetData(context, param, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    if (!ret.isError()) {
                        try {
                            // setDataResult takes a Gson JsonArray, so the reply is parsed with
                            // Gson here rather than with org.json.
                            setDataResult(context, new Gson().fromJson(ret.getResponse(), JsonArray.class));
                        } catch (Exception ex) {
                            Log.e("ICM5", "AssignmentResourceData/Send", ex);
                        }
                    }
                    Load(context, assignmentId, callback);
                }
            });
        }

        private static void Load(final Context context, long assignmentId, final Syncer.OnCallback callback) {
            SyncParameter param = new SyncParameter();
            param.add("module", JSON_MODULE_LOAD);
            // The assignment id goes out under the key projectId.
            param.add("projectId", assignmentId);

            Syncer.SyncWithDelete(context, param, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    if (!ret.isError()) {
                        try {
                            setLoadResult(context, new JSONObject(ret.getResponse()));
                        } catch (Exception ex) {
                            Log.e("ICM5", "AssignmentResourceData/Load", ex);
                        }
                    }
                    // The callback runs whether or not the load failed; a failure while writing
                    // the rows is only logged.
                    callback.onCallback(ret);
                }
            });
        }
    }
}
