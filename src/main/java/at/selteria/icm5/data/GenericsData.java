/*
 * Keeps generic booking kinds in SQLite through the older BaseData_Old base. A sync answer feeds
 * Sync.setLoadResult, which deletes listed ids and then fills each saved row with Load(JSONObject)
 * and writes it with Save, inserting or updating by id. All reads go through the private Get,
 * which skips rows flagged for removal, sorts by lowercase title and fills each object with
 * Load(Cursor), whose column indexes depend on the order of GenericsDb.ALL_COLUMNS.
 * Sync.getMultiSyncLoadData builds the request for module "Generics" from the newest stored sync
 * stamp.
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

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A generic booking kind (e.g. a terminal action with VIEW_TYPE "action"), kept in table
 * "generics" and loaded under module "Generics". GLOBAL -1 offers it for every assignment,
 * otherwise only for ASSIGNMENT_ID; ABSENCETYPE_ID other than 0 turns its bookings into absences.
 */
public class GenericsData extends BaseData_Old {
    /**
     * Defaults apply to a fresh object and to the blank entry Get(context, id) returns for an
     * unknown id.
     */
    private String title = "";
    private String viewType = "";
    private long attachmentId = 0;
    /**
     * Stored as an int; -1 marks an entry offered for every assignment.
     */
    private int global = 0;
    private long absenceTypeId = 0;
    private int balanceHour = 0;
    private Long assignmentId = 0L;
    private String assignmentTitle = "";

    public String getTitle() { return title; }
    public long getAttachmentId() { return attachmentId; }
    public long getAbsenceTypeId() { return absenceTypeId; }
    /**
     * Any non-zero stored value counts as true.
     */
    public boolean isBalance_hour() { return balanceHour != 0; }
    public Long getAssignmentId() { return assignmentId; }
    public String getAssignmentTitle() { return assignmentTitle; }

    /**
     * Column indexes follow GenericsDb.ALL_COLUMNS.
     */
    public void Load(Cursor cursor) {
        // Indexes 0 to 3 are the base columns _id, last_sync, local and remove, in ALL_COLUMNS
        // order.
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));
        setRemove(cursor.getInt(3));
        title = cursor.getString(4);
        viewType = cursor.getString(5);
        attachmentId = cursor.getLong(6);
        global = cursor.getInt(7);
        absenceTypeId = cursor.getLong(8);
        balanceHour = cursor.getInt(9);
        // A NULL assignment_id column comes back as 0 from getLong, not as null.
        assignmentId = cursor.getLong(10);
        assignmentTitle = cursor.getString(11);
    }

    /**
     * ID and LAST_SYNC are required; a missing one is logged and leaves the later fields unchanged.
     */
    public void Load(JSONObject json) {
        try {
            // getLong throws when ID is missing, so the catch skips every field below and the
            // object keeps its defaults.
            setId(json.getLong("ID"));
            setLastSync(json.getLong("LAST_SYNC"));
            title = Functions.optString(json, "TITLE", "");
            viewType = Functions.optString(json, "VIEW_TYPE", "");
            // Optional keys fall back to 0 or an empty string instead of failing the load.
            attachmentId = json.optLong("ATTACHMENT_ID", 0);
            global = json.optInt("GLOBAL", 0);
            absenceTypeId = json.optLong("ABSENCETYPE_ID", 0);
            balanceHour = json.optInt("BALANCE_HOUR", 0);
            assignmentId = json.optLong("ASSIGNMENT_ID", 0);
            assignmentTitle = Functions.optString(json, "ASSIGNMENT_TITLE", "");
        } catch (Exception ex) {
            Log.e("ICM5", "GenericsData/Load", ex);
        }
    }

    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // The server id is written as _id, so local rows keep the ids used by sync deletes and
        // lookups.
        values.put(GenericsDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("remove", getRemove());
        // The time columns are written here but are not in ALL_COLUMNS, so Load(Cursor) never
        // reads them back.
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put(GenericsDb.COLUMN_NAME_TITLE, title);
        values.put(GenericsDb.COLUMN_NAME_VIEW_TYPE, viewType);
        values.put(GenericsDb.COLUMN_NAME_ATTACHMENT_ID, attachmentId);
        values.put(GenericsDb.COLUMN_NAME_GLOBAL, global);
        values.put(GenericsDb.COLUMN_NAME_ABSENCETYPE_ID, absenceTypeId);
        values.put(GenericsDb.COLUMN_NAME_BALANCE_HOUR, balanceHour);
        values.put(GenericsDb.COLUMN_NAME_ASSIGNMENT_ID, assignmentId);
        values.put(GenericsDb.COLUMN_NAME_ASSIGNMENT_TITLE, assignmentTitle);

        // hasId decides between insert and update, so saving the same id twice leaves one row.
        if (!hasId(GenericsDb.TABLE_NAME, db))
            db.insert(GenericsDb.TABLE_NAME, null, values);
        else
            db.update(GenericsDb.TABLE_NAME, values, GenericsDb._ID + " = ? ", new String[]{String.valueOf(getId())});
    }

    private static Vector<GenericsData> Get(Context context, String selection, String[] args) {
        Vector<GenericsData> list = new Vector<GenericsData>();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // The caller's selection is wrapped in parentheses so an OR inside it, as in
            // GetForBooking, cannot bypass the removal check.
            cursor = db.query(GenericsDb.TABLE_NAME, GenericsDb.ALL_COLUMNS, "(" + selection + ") AND IFNULL(remove,0) = 0", args,
                    null, null, "LOWER(" + GenericsDb.COLUMN_NAME_TITLE + ")");
            while (cursor.moveToNext()) {
                GenericsData data = new GenericsData();
                data.Load(cursor);
                list.add(data);
            }
        } catch (Exception ex) {
            Log.e("ICM5", "GenericsData/Get", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return list;
    }

    /**
     * Never returns null: an unknown id gives a blank entry (no assignment, no absence type).
     */
    public static GenericsData Get(Context context, long id) {
        Vector<GenericsData> list = Get(context, GenericsDb._ID + " = ?", new String[]{String.valueOf(id)});
        // Returns the first match, which for a primary key is the only one.
        return list.size() > 0 ? list.get(0) : new GenericsData();
    }

    /**
     * The entries of one view type, ordered by title.
     */
    public static Vector<GenericsData> Get(Context context, String viewType) {
        return Get(context, GenericsDb.COLUMN_NAME_VIEW_TYPE + " = ?", new String[]{viewType});
    }

    /**
     * The entries a booking of the assignment may take: the global ones and those of the
     * assignment. A null assignment gives the global ones only.
     */
    public static Vector<GenericsData> GetForBooking(Context context, Long assignmentId) {
        // IFNULL treats a NULL global as not global; a null assignment binds 0, so only global
        // entries and entries stored with assignment 0 match, while assignment 12 gives the global
        // ones plus those of 12.
        return Get(context, "IFNULL(" + GenericsDb.COLUMN_NAME_GLOBAL + ",0) = -1 OR " + GenericsDb.COLUMN_NAME_ASSIGNMENT_ID + " = ?",
                new String[]{String.valueOf(assignmentId == null ? 0 : assignmentId)});
    }

    public static abstract class GenericsDb implements BaseColumns {
        public static final String TABLE_NAME = "generics";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_VIEW_TYPE = "view_type";
        public static final String COLUMN_NAME_ATTACHMENT_ID = "attachment_id";
        public static final String COLUMN_NAME_GLOBAL = "global";
        public static final String COLUMN_NAME_ABSENCETYPE_ID = "absencetype_id";
        public static final String COLUMN_NAME_BALANCE_HOUR = "balance_hour";
        public static final String COLUMN_NAME_ASSIGNMENT_ID = "assignment_id";
        public static final String COLUMN_NAME_ASSIGNMENT_TITLE = "assignment_title";

        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE generics (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT,view_type TEXT,attachment_id INTEGER,global INTEGER,absencetype_id INTEGER,balance_hour INTEGER,assignment_id INTEGER,assignment_title TEXT )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        /**
         * Order matters: Load(Cursor) reads these columns by position, so a change here must be
         * matched there.
         */
        public static final String[] ALL_COLUMNS = {_ID, "last_sync", "local", "remove", COLUMN_NAME_TITLE, COLUMN_NAME_VIEW_TYPE,
                COLUMN_NAME_ATTACHMENT_ID, COLUMN_NAME_GLOBAL, COLUMN_NAME_ABSENCETYPE_ID, COLUMN_NAME_BALANCE_HOUR,
                COLUMN_NAME_ASSIGNMENT_ID, COLUMN_NAME_ASSIGNMENT_TITLE};
    }

    public static abstract class Sync {
        private static final String JSON_MODULE = "Generics";

        /**
         * Builds one module entry for a combined sync request, asking for changes since the newest
         * stored sync stamp.
         */
        public static JSONObject getMultiSyncLoadData(Context context, boolean force) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("module", JSON_MODULE);
                obj.put("withdelete", true);
                obj.put("last_sync", LastSync(context));

                // When no load is due, an empty object replaces the filled one, so this module
                // sends no request.
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Generics", force, false))
                    obj = new JSONObject();
            } catch (Exception ex) {
            }
            return obj;
        }

        /**
         * Deletes run before saves; a failure ends only its own block.
         */
        public static void setLoadResult(Context context, JSONObject obj) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            try {
                JSONArray delete = obj.optJSONArray("delete");
                // The null check inside the condition makes a missing delete array a no-op; a bad
                // element ends the remaining deletes, but the save block below still runs.
                for (int i = 0; delete != null && i < delete.length(); i++)
                    Delete(db, GenericsDb.TABLE_NAME, delete.getJSONObject(i).getLong("ID"));
            } catch (Exception ex) {
                Log.e("ICM5", "GenericsData/setLoadResult - delete", ex);
            }
            try {
                JSONArray save = obj.optJSONArray("save");
                // Each saved row overwrites or adds its id; a non-object element ends the
                // remaining saves.
                for (int i = 0; save != null && i < save.length(); i++) {
                    GenericsData data = new GenericsData();
                    data.Load(save.getJSONObject(i));
                    data.Save(db);
                }
            } catch (Exception ex) {
                Log.e("ICM5", "GenericsData/setLoadResult - save", ex);
            } finally {
                // The database is closed only after both blocks have run.
                DbHelper.Close(db);
            }
        }

        public static final long LastSync(Context context) {
            long ret = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                ret = getLastSync(GenericsDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception ex) {
                // Any failure is logged and the stamp stays 0.
                Log.e("ICM5", "GenericsData/LastSync", ex);
            }
            return ret;
        }
    }
}
