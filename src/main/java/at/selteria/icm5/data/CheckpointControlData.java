/*
 * Stores quality controls of checkpoints on the device and moves them to and from the server.
 * Load(Cursor) and Save read and write the local table through the column list in
 * CheckpointControlDb, while Load(JSONObject) and JSON convert to the server's field names.
 * GetLast picks the current control of a checkpoint, and GetSendData collects rows flagged local
 * or remove. The Sync class wraps these into multi-sync requests, stores loaded rows, maps server
 * ids back onto rows and photo folders, and uploads photos.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.SyncInfo;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One control of a checkpoint: the quality found, a comment, a to-do date and the defect flag
 * (-1 set, 0 not). Kept in table "checkpointcontrol" and sent under module "Checkpoints_Control";
 * its photos lie in ICM5/Images/Checkpoints/<control id>.
 */
public class CheckpointControlData extends BaseData_Old {
    /**
     * The defaults describe a control with no comment, no checkpoint, no quality and no defect,
     * which is what GetLast returns when none is stored.
     */
    private String comment = "";
    private long checkpointId = 0;
    /**
     * 0 means no quality is chosen; getQuality treats any value not above 0 as none.
     */
    private Long qualityId = 0L;
    private long dateTodo = 0;
    private int isDefect = 0;

    public String getComment() { return comment; }
    public long getCheckpointId() { return checkpointId; }
    public Long getQualityId() { return qualityId; }
    public long getDateTodo() { return dateTodo; }
    public int getIsDefect() { return isDefect; }

    public void setComment(String comment) { this.comment = comment; }
    public void setCheckpointId(long checkpointId) { this.checkpointId = checkpointId; }
    public void setQualityId(long qualityId) { this.qualityId = qualityId; }
    public void setDateTodo(long dateTodo) { this.dateTodo = dateTodo; }
    public void setIsDefect(int isDefect) { this.isDefect = isDefect; }

    /**
     * The chosen quality level, or null while none is chosen.
     */
    public CheckpointOptionData getQuality(Context context) {
        // Reads the option table on each call, so callers that use the quality repeatedly should
        // keep the result.
        return qualityId != null && qualityId > 0 ? CheckpointOptionData.Get(context, qualityId) : null;
    }

    /**
     * Column indexes follow CheckpointControlDb.ALL_COLUMNS.
     */
    public void Load(Cursor cursor) {
        // The order matters: a new column must be appended to ALL_COLUMNS and SQL_CREATE_ENTRIES
        // and read here at the matching index, or every later field shifts.
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));
        setRemove(cursor.getInt(3));
        setCreatedTime(cursor.getLong(4));
        setModifiedTime(cursor.getLong(5));
        comment = cursor.getString(6);
        checkpointId = cursor.getLong(7);
        qualityId = cursor.getLong(8);
        dateTodo = cursor.getLong(9);
        isDefect = cursor.getInt(10);
    }

    /**
     * A control loaded from the server; fields named as in JSON().
     */
    public void Load(JSONObject json) throws Exception {
        // getLong throws when ID or LAST_SYNC is missing. The exception reaches the caller, and in
        // setLoadResult it ends the save loop while keeping the rows already saved.
        setId(json.getLong("ID"));
        setLastSync(json.getLong("LAST_SYNC"));
        setCreatedTime(json.optLong("TIME_CREATED", 0));
        setModifiedTime(json.optLong("TIME_MODIFIED", 0));
        // Rows from the server are stored as not pending, so GetSendData does not send them back.
        setLocal(0);
        comment = Functions.optString(json, "COMMENT", "");
        checkpointId = json.optLong("CHECKPOINT_ID", 0);
        qualityId = json.optLong("QUALITY_ID", 0);
        dateTodo = json.optLong("DATE_TODO", 0);
        isDefect = json.optInt("IS_DEFECT", 0);
    }

    /**
     * Returns null after logging when a put fails. The keys match those Load(JSONObject) reads,
     * plus REMOVE, which carries the delete flag.
     */
    public JSONObject JSON() {
        try {
            JSONObject o = new JSONObject();
            o.put("ID", getId());
            o.put("LAST_SYNC", getLastSync());
            o.put("TIME_CREATED", getCreatedTime());
            o.put("TIME_MODIFIED", getModifiedTime());
            o.put("REMOVE", getRemove());
            o.put("COMMENT", comment);
            o.put("CHECKPOINT_ID", checkpointId);
            o.put("QUALITY_ID", qualityId);
            o.put("DATE_TODO", dateTodo);
            o.put("IS_DEFECT", isDefect);
            return o;
        } catch (Exception ex) {
            Log.e("ICM5", "CheckpointControlData/JSON", ex);
        }
        return null;
    }

    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(CheckpointControlDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("remove", getRemove());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put(CheckpointControlDb.COLUMN_NAME_COMMENT, comment);
        values.put(CheckpointControlDb.COLUMN_NAME_CHECKPOINT_ID, checkpointId);
        values.put(CheckpointControlDb.COLUMN_NAME_QUALITY_ID, qualityId);
        values.put(CheckpointControlDb.COLUMN_NAME_DATE_TODO, dateTodo);
        values.put(CheckpointControlDb.COLUMN_NAME_IS_DEFECT, isDefect);

        // Upserts by id: inserts when hasId finds no row for this id, otherwise updates that row.
        // Every column is written each time, so unset fields overwrite stored values with their
        // defaults.
        if (!hasId(CheckpointControlDb.TABLE_NAME, db))
            db.insert(CheckpointControlDb.TABLE_NAME, null, values);
        else
            db.update(CheckpointControlDb.TABLE_NAME, values, CheckpointControlDb._ID + " = ? ", new String[]{String.valueOf(getId())});
    }

    /**
     * Opens and closes the database for this single row; for many rows use Save(SQLiteDatabase)
     * with one open database, as setLoadResult does.
     */
    public void Save(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        Save(db);
        DbHelper.Close(db);
    }

    /**
     * The newest control of the checkpoint. Without one, a new unsaved control of the checkpoint
     * (local id, no quality) comes back, so a first rating is stored as a new row.
     */
    public static CheckpointControlData GetLast(Context context, long checkpointId) {
        CheckpointControlData data = new CheckpointControlData();
        data.setCheckpointId(checkpointId);
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Skips rows flagged removed and takes the newest by time_created, with the larger id
            // winning a tie, limited to one row.
            cursor = db.query(CheckpointControlDb.TABLE_NAME, CheckpointControlDb.ALL_COLUMNS,
                    CheckpointControlDb.COLUMN_NAME_CHECKPOINT_ID + " = ? AND IFNULL(remove,0) = 0", new String[]{String.valueOf(checkpointId)},
                    null, null, "time_created DESC, " + CheckpointControlDb._ID + " DESC", "1");
            if (cursor.moveToFirst())
                data.Load(cursor);
        } catch (Exception ex) {
            // A failed query is logged and the blank control built above is returned, the same as
            // when no row exists.
            Log.e("ICM5", "CheckpointControlData/GetLast", ex);
        } finally {
            // The cursor is closed in finally, and the database is closed after the try, so both
            // the normal and the failing path reach DbHelper.Close.
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return data;
    }

    /**
     * Controls to send: rows with local or remove set to -1.
     */
    public static JSONArray GetSendData(Context context) {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Changed rows (local -1) and deleted rows (remove -1) go out in one list, and each
            // JSON carries REMOVE so the two can be told apart. No order is given.
            cursor = db.query(CheckpointControlDb.TABLE_NAME, CheckpointControlDb.ALL_COLUMNS,
                    "IFNULL(remove,0) = -1 OR IFNULL(local,0) = -1", null, null, null, null);
            while (cursor.moveToNext()) {
                CheckpointControlData data = new CheckpointControlData();
                data.Load(cursor);
                result.put(data.JSON());
            }
        } catch (Exception ex) {
            // On failure the rows read so far are still returned.
            Log.e("ICM5", "CheckpointControlData/GetSendData", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return result;
    }

    public static abstract class CheckpointControlDb implements BaseColumns {
        public static final String TABLE_NAME = "checkpointcontrol";
        public static final String COLUMN_NAME_COMMENT = "comment";
        public static final String COLUMN_NAME_CHECKPOINT_ID = "checkpoint_id";
        public static final String COLUMN_NAME_QUALITY_ID = "quality_id";
        public static final String COLUMN_NAME_DATE_TODO = "date_todo";
        public static final String COLUMN_NAME_IS_DEFECT = "is_defect";

        /**
         * The column order here matches ALL_COLUMNS and Load(Cursor).
         */
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE checkpointcontrol (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,comment TEXT,checkpoint_id INTEGER,quality_id INTEGER,date_todo INTEGER,is_defect INTEGER )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        public static final String[] ALL_COLUMNS = {_ID, "last_sync", "local", "remove", "time_created", "time_modified", COLUMN_NAME_COMMENT,
                COLUMN_NAME_CHECKPOINT_ID, COLUMN_NAME_QUALITY_ID, COLUMN_NAME_DATE_TODO, COLUMN_NAME_IS_DEFECT};
    }

    public static abstract class Sync {
        private static final String JSON_MODULE = "Checkpoints_Control";

        private static String getImageDirectory() {
            // Built from the app's private files directory on each call; each control's photo
            // folder lies beneath it.
            return BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images/Checkpoints";
        }

        /**
         * Returns null when nothing is pending.
         */
        public static JSONObject getMultiSyncSetData(Context context) {
            try {
                JSONArray data = GetSendData(context);
                // An empty send list gives null, which lets callers leave this module out of the
                // request.
                if (data.length() <= 0)
                    return null;

                JSONObject obj = new JSONObject();
                obj.put("module", JSON_MODULE);
                obj.put("data", data);
                return obj;
            } catch (Exception ex) {
                return null;
            }
        }

        public static JSONObject getMultiSyncLoadData(Context context, boolean force) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("module", JSON_MODULE);
                obj.put("withdelete", true);
                // Requests only changes since the newest last_sync in the local table, with
                // deletions included.
                obj.put("last_sync", LastSync(context));

                // Pending send data is passed in so ShouldAddLoadData can weigh it; when it
                // declines, an empty object replaces the request. A caught exception returns the
                // object as filled so far.
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_CheckpointControl", force, getMultiSyncSetData(context) != null))
                    obj = new JSONObject();
            } catch (Exception ex) {
            }
            return obj;
        }

        /**
         * Stores the loaded controls: deletions first, then the rows (as controls already sent).
         */
        public static void setLoadResult(Context context, JSONObject obj) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            try {
                // Deletes come before saves inside one try, so a bad delete entry also skips every
                // save.
                JSONArray delete = obj.optJSONArray("delete");
                for (int i = 0; delete != null && i < delete.length(); i++)
                    Delete(db, CheckpointControlDb.TABLE_NAME, delete.getJSONObject(i).getLong("ID"));
                JSONArray save = obj.optJSONArray("save");
                for (int i = 0; save != null && i < save.length(); i++) {
                    CheckpointControlData data = new CheckpointControlData();
                    data.Load(save.getJSONObject(i));
                    // Each row goes through Save(db), which inserts or updates by id on the one
                    // open database; that database is closed in finally.
                    data.Save(db);
                }
            } catch (Exception ex) {
                Log.e("ICM5", "CheckpointControlData/setLoadResult", ex);
            } finally {
                DbHelper.Close(db);
            }
        }

        /**
         * The new ids also rename the photo folders of the controls.
         */
        public static void setDataResult(Context context, JsonArray arrData) {
            replaceIds(context, CheckpointControlDb.TABLE_NAME, arrData, getImageDirectory(), CheckpointControlData.class);
        }

        /**
         * Uploads the photos of controls the server knows (folders with a server id).
         */
        public static void UploadImage(Context context, Syncer.OnCallback callback) {
            Syncer.UploadImage(context, getImageDirectory(), JSON_MODULE, false, callback);
        }

        /**
         * Asks the server to send the control report of the user's controls.
         */
        public static void SendReport(Context context, Syncer.OnCallback callback) {
            Syncer.QueryOrFunction(context, "", "Checkpoints_Control_SendReport", new SyncParameter(), callback);
        }

        /**
         * Counts the rows and pending rows of this table into a SyncInfo record. It uses the
         * caller's open database and leaves closing it to the caller.
         */
        public static SyncInfo getSyncInfo(SQLiteDatabase db) {
            SyncInfo info = new SyncInfo();
            info.setMasterModule("facilitymanagement");
            info.setModule("checkpointcontrol");
            info.setTableName(CheckpointControlDb.TABLE_NAME);
            info.setRows(rows(db, CheckpointControlDb.TABLE_NAME));
            info.setRowsToSync(rowsToSync(db, CheckpointControlDb.TABLE_NAME));
            info.setLastSync(getLastSync(CheckpointControlDb.TABLE_NAME, db));
            return info;
        }

        /**
         * Returns 0 when reading fails, and getMultiSyncLoadData then sends 0 as its last_sync.
         */
        public static final long LastSync(Context context) {
            long ret = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                ret = getLastSync(CheckpointControlDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception ex) {
                Log.e("ICM5", "CheckpointControlData/LastSync", ex);
            }
            return ret;
        }
    }
}
