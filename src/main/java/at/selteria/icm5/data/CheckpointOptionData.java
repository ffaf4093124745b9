/*
 * Keeps the rating levels for checkpoints in a local table; its Sync only loads them from the
 * server and builds no send data. Sync.setLoadResult stores loaded rows through Load(JSONObject)
 * and Save and fetches each level's image. The static Get methods read back levels not flagged
 * removed, ordered by NR: by id, by type, or just the first priority as the normal one. The
 * private Get runs the query on an open database, and each public overload opens and closes that
 * database around it.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.sync.Syncer;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A level a checkpoint can be rated with, kept in table "checkpointoption" and loaded under
 * module "Checkpointoptions". TYPE 0 are the quality levels, TYPE 1 the priorities; NR orders
 * them (a higher NR is a better quality), ATTACHMENT_ID is the image shown for the level.
 */
public class CheckpointOptionData extends BaseData_Old {
    /**
     * These are the values of the type column; Get(Context, int) and GetNormalId filter on them.
     */
    public static final int TYPE_QUALITY = 0;
    public static final int TYPE_PRIORITY = 1;

    /**
     * These defaults make up the blank option that Get(Context, long) returns for an unknown id.
     */
    private String title = "";
    private int type = 0;
    private int nr = 0;
    private Long attachmentId = 0L;

    public String getTitle() { return title; }
    public int getType() { return type; }
    public int getNr() { return nr; }
    public Long getAttachmentId() { return attachmentId; }

    /**
     * Column indexes follow CheckpointOptionDb.ALL_COLUMNS.
     */
    public void Load(Cursor cursor) {
        // ALL_COLUMNS here omits time_created and time_modified, so title is index 4 and the times
        // are not loaded.
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));
        setRemove(cursor.getInt(3));
        title = cursor.getString(4);
        type = cursor.getInt(5);
        nr = cursor.getInt(6);
        attachmentId = cursor.getLong(7);
    }

    /**
     * ID and LAST_SYNC are required; a missing one is logged and leaves the later fields unchanged.
     */
    public void Load(JSONObject json) {
        try {
            setId(json.getLong("ID"));
            setLastSync(json.getLong("LAST_SYNC"));
            title = Functions.optString(json, "TITLE", "");
            type = json.optInt("TYPE", 0);
            nr = json.optInt("NR", 0);
            // 0 means no image; setLoadResult fetches images only for positive ids.
            attachmentId = json.optLong("ATTACHMENT_ID", 0);
        } catch (Exception ex) {
            Log.e("ICM5", "CheckpointOptionData/Load", ex);
        }
    }

    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(CheckpointOptionDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("remove", getRemove());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put(CheckpointOptionDb.COLUMN_NAME_TITLE, title);
        values.put(CheckpointOptionDb.COLUMN_NAME_TYPE, type);
        values.put(CheckpointOptionDb.COLUMN_NAME_NR, nr);
        values.put(CheckpointOptionDb.COLUMN_NAME_ATTACHMENT_ID, attachmentId);

        // Inserts when hasId finds no row for this id, otherwise updates that row with every
        // column.
        if (!hasId(CheckpointOptionDb.TABLE_NAME, db))
            db.insert(CheckpointOptionDb.TABLE_NAME, null, values);
        else
            db.update(CheckpointOptionDb.TABLE_NAME, values, CheckpointOptionDb._ID + " = ? ", new String[]{String.valueOf(getId())});
    }

    private static List<CheckpointOptionData> Get(SQLiteDatabase db, String selection, String[] args, String limit) {
        List<CheckpointOptionData> list = new Vector<CheckpointOptionData>();
        Cursor cursor = null;
        try {
            // Callers pass a bare condition, and removed rows are filtered out here. Rows come
            // ordered by nr, with the id breaking ties, and a null limit returns all rows.
            cursor = db.query(CheckpointOptionDb.TABLE_NAME, CheckpointOptionDb.ALL_COLUMNS, selection + " AND IFNULL(remove,0) = 0",
                    args, null, null, CheckpointOptionDb.COLUMN_NAME_NR + ", " + CheckpointOptionDb._ID, limit);
            while (cursor.moveToNext()) {
                CheckpointOptionData data = new CheckpointOptionData();
                data.Load(cursor);
                list.add(data);
            }
        } catch (Exception ex) {
            // A query failure is logged and the rows read so far are returned, so callers get a
            // possibly empty list rather than an exception.
            Log.e("ICM5", "CheckpointOptionData/Get", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Never returns null: an unknown id gives a blank option (nr 0, attachment 0).
     */
    public static CheckpointOptionData Get(Context context, long id) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        List<CheckpointOptionData> list = Get(db, CheckpointOptionDb._ID + " = ? ", new String[]{String.valueOf(id)}, null);
        DbHelper.Close(db);
        return list.size() > 0 ? list.get(0) : new CheckpointOptionData();
    }

    /**
     * The options of one type, ordered by NR.
     */
    public static List<CheckpointOptionData> Get(Context context, int type) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        // Pass TYPE_QUALITY or TYPE_PRIORITY; a type with no rows gives an empty list.
        List<CheckpointOptionData> list = Get(db, CheckpointOptionDb.COLUMN_NAME_TYPE + " = ? ", new String[]{String.valueOf(type)}, null);
        DbHelper.Close(db);
        return list;
    }

    /**
     * The id of the normal priority, the priority with the lowest NR; 0 when there is none.
     */
    public static long GetNormalId(SQLiteDatabase db) {
        // Relies on the NR ordering of the private Get and a limit of 1. Priorities with NR 3, 1
        // and 2 give the id of the NR 1 row, and two rows with NR 1 give the smaller id.
        List<CheckpointOptionData> list = Get(db, CheckpointOptionDb.COLUMN_NAME_TYPE + " = ? ", new String[]{String.valueOf(TYPE_PRIORITY)}, "1");
        return list.size() > 0 ? list.get(0).getId() : 0;
    }

    /**
     * Gives the same result as GetNormalId(SQLiteDatabase) but opens and closes its own database.
     */
    public static long GetNormalId(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        long id = GetNormalId(db);
        DbHelper.Close(db);
        return id;
    }

    public static abstract class CheckpointOptionDb implements BaseColumns {
        public static final String TABLE_NAME = "checkpointoption";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_NR = "nr";
        public static final String COLUMN_NAME_ATTACHMENT_ID = "attachment_id";

        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE checkpointoption (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,type INTEGER,nr INTEGER,attachment_id INTEGER )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        /**
         * This order must match the indexes in Load(Cursor), and it differs from the create
         * statement, which also has the two time columns.
         */
        public static final String[] ALL_COLUMNS = {_ID, "last_sync", "local", "remove", COLUMN_NAME_TITLE, COLUMN_NAME_TYPE, COLUMN_NAME_NR, COLUMN_NAME_ATTACHMENT_ID};
    }

    public static abstract class Sync {
        private static final String JSON_MODULE = "Checkpointoptions";

        public static JSONObject getMultiSyncLoadData(Context context, boolean force) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("module", JSON_MODULE);
                obj.put("withdelete", true);
                obj.put("last_sync", LastSync(context));

                // false tells ShouldAddLoadData that nothing is waiting to be sent, since this
                // class builds no send data.
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Checkpointoption", force, false))
                    obj = new JSONObject();
            } catch (Exception ex) {
            }
            // Exceptions while building are ignored, so the object comes back as filled so far.
            return obj;
        }

        /**
         * Deletes run before saves; a failure ends only its own block. Each saved option's image
         * is fetched from the image service (SyncImage skips one already on the device).
         */
        public static void setLoadResult(Context context, JSONObject obj) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            try {
                JSONArray delete = obj.optJSONArray("delete");
                for (int i = 0; delete != null && i < delete.length(); i++)
                    Delete(db, CheckpointOptionDb.TABLE_NAME, delete.getJSONObject(i).getLong("ID"));
            } catch (Exception ex) {
                // Only the delete block ends here; the save block below still runs.
                Log.e("ICM5", "CheckpointOptionData/setLoadResult - delete", ex);
            }
            try {
                JSONArray save = obj.optJSONArray("save");
                for (int i = 0; save != null && i < save.length(); i++) {
                    CheckpointOptionData data = new CheckpointOptionData();
                    data.Load(save.getJSONObject(i));
                    data.Save(db);
                    // Rows without an attachment (0) fetch no image, and the fetch runs per row
                    // while the database is still open.
                    if (data.getAttachmentId() > 0)
                        Syncer.SyncImage(context, data.getAttachmentId());
                }
            } catch (Exception ex) {
                // A failing row ends the loop, and rows saved before it stay.
                Log.e("ICM5", "CheckpointOptionData/setLoadResult - save", ex);
            } finally {
                // Closed only here, after both blocks, so a failure in the delete block does not
                // leave the database open.
                DbHelper.Close(db);
            }
        }

        /**
         * Returns 0 when reading fails, and the load request then sends 0 as its last_sync.
         */
        public static final long LastSync(Context context) {
            long ret = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                ret = getLastSync(CheckpointOptionDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception ex) {
                Log.e("ICM5", "CheckpointOptionData/LastSync", ex);
            }
            return ret;
        }
    }
}
