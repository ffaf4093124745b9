/*
 * Maps one report between an SQLite row, the JSON exchanged with a sync server and a plain object,
 * and drives syncing of the reports table and its image attachments. Instance methods load from a
 * cursor or JSON, serialize to JSON, save by insert-or-update, and delete the row together with
 * its attachment files. The static Get methods query rows not marked as removed, and ReportDb
 * holds the table, column and JSON key names, the schema statements and the fixed column order
 * that the cursor loader reads by index. Sync runs Send, which uploads locally changed or removed
 * rows, before Load, which fetches server changes since the last sync and then downloads missing
 * attachment images one at a time.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.SyncInfo;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportData extends BaseData_Old {
    private long userId;
    private String comment;
    private String zip;
    private String street;
    private String city;
    private double latitude;
    private double longitude;
    /**
     * Kept as a boolean in memory but stored in the database and JSON as -1 for true and 0 for
     * false; see getDone and setDone(int).
     */
    private boolean done = false;
    private String title;
    private String tagId;
    /**
     * Boxed so JSON() can carry a missing value, but the cursor and JSON loaders both go through
     * getLong/optLong, so after a load it holds a number (0 when absent) rather than null.
     */
    private Long inventoryId;

    /**
     * Comma-separated attachment ids; Delete and DownloadAttachments split it on commas, and an
     * empty string means the report has no attachments.
     */
    private String attachmentIds = "";

    public long getUserId() {
        return userId;
    }

    public String getComment() {
        return comment;
    }

    public String getZip() {
        return zip;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Encodes the flag as -1 or 0, the form written by Save into the done column, by JSON(), and
     * matched by the done filter in Get.
     */
    public int getDone() {
        return done ? -1 : 0;
    }

    public boolean isDone() {
        return done;
    }

    public String getAttachmentIds() {
        return attachmentIds;
    }

    public String getTitle() {
        return title;
    }

    public String getTagId() {
        return tagId;
    }

    public Long getInventoryId() {
        return inventoryId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Only -1 counts as done: 0, 1 or any other value yields false, so a source that sent 1 for
     * true would load as not done.
     */
    public void setDone(int d) {
        done = d == -1;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setAttachmentIds(String attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setInventoryId(Long inventoryId) {
        this.inventoryId = inventoryId;
    }

    /**
     * Stamps the current user and a creation time in whole seconds, e.g. 5,999 ms becomes 5
     * through integer division, which matches the second-based values the other time columns hold.
     */
    public void initNew(Context context) {
        setUserId(Globals.getUserId(context));
        setCreatedTime(Calendar.getInstance().getTimeInMillis() / 1000);
    }


    // LOAD
    public void Load(Context context, Cursor cursor) {
        // The cursor overload below never reads its db argument, so this handle is opened and
        // closed only to satisfy the signature.
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Load(db, cursor);
        DbHelper.Close(db);
    }

    /**
     * Reads by position, so the index of each getter must match the order of ReportDb.ALL_COLUMNS;
     * reordering or inserting a column there shifts every field after it.
     */
    public void Load(SQLiteDatabase db, Cursor cursor) {
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));
        setRemove(cursor.getInt(3));
        setCreatedTime(cursor.getLong(4));
        setModifiedTime(cursor.getLong(5));
        setUserId(cursor.getLong(6));
        setComment(cursor.getString(7));
        setStreet(cursor.getString(8));
        setZip(cursor.getString(9));
        setCity(cursor.getString(10));
        setLatitude(cursor.getDouble(11));
        setLongitude(cursor.getDouble(12));
        setDone(cursor.getInt(13));
        setAttachmentIds(cursor.getString(14));
        setTitle(cursor.getString(15));
        setTagId(cursor.getString(16));
        // getLong turns a NULL inventoryId column into 0, so a null set through setInventoryId
        // does not survive a save and reload.
        setInventoryId(cursor.getLong(17));
    }

    public void Load(Context context, JSONObject json) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Load(db, json);
        DbHelper.Close(db);
    }

    /**
     * Any field already set on this object stays when a key is missing from the JSON, except those
     * overwritten here with defaults; Sync.Load relies on this by calling Get first and then
     * overlaying the server JSON.
     */
    public void Load(SQLiteDatabase db, JSONObject json) {
        try {
            // ID, LAST_SYNC and TIME_CREATED are required: getLong throws when one is missing or
            // not numeric, the catch below logs it, and the fields after the failing line are left
            // unchanged.
            this.setId(json.getLong("ID"));
            this.setLastSync(json.getLong("LAST_SYNC"));
            this.setCreatedTime(json.getLong("TIME_CREATED"));

            // optLong yields 0 for a missing user id, and optInt below yields 0 for a missing done
            // flag, which setDone reads as not done.
            this.setUserId(json.optLong(ReportDb.JSON_NAME_USERID));
            this.setComment(Functions.optString(json, ReportDb.JSON_NAME_COMMENT, ""));
            this.setStreet(Functions.optString(json, ReportDb.JSON_NAME_STREET, ""));
            this.setZip(Functions.optString(json, ReportDb.JSON_NAME_ZIP, ""));
            this.setCity(Functions.optString(json, ReportDb.JSON_NAME_CITY, ""));
            this.setDone(json.optInt(ReportDb.JSON_NAME_DONE));
            this.setAttachmentIds(Functions.optString(json, ReportDb.JSON_NAME_ATTACHMENTIDS, ""));

            // optDouble yields NaN when the key is missing, and that NaN is kept in the object and
            // later makes JSON() fail on put.
            this.setLatitude(json.optDouble(ReportDb.JSON_NAME_LATITUDE));
            this.setLongitude(json.optDouble(ReportDb.JSON_NAME_LONGITUDE));
            this.setTitle(Functions.optString(json, ReportDb.JSON_NAME_TITLE, ""));
            this.setTagId(Functions.optString(json, ReportDb.JSON_NAME_TAGID, ""));
            this.setInventoryId(json.optLong(ReportDb.JSON_NAME_INVENTORYID));
        } catch (Exception e) {
            Log.e("ICM5", "ReportData/Load", e);
        }
    }

    // JSON
    public JSONObject JSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("ID", getId());
            json.put("LAST_SYNC", getLastSync());
            json.put("TIME_MODIFIED", getModifiedTime());
            json.put("TIME_CREATED", getCreatedTime());
            json.put(ReportDb.JSON_NAME_USERID, getUserId());
            json.put(ReportDb.JSON_NAME_COMMENT, getComment());
            json.put(ReportDb.JSON_NAME_STREET, getStreet());
            json.put(ReportDb.JSON_NAME_ZIP, getZip());
            json.put(ReportDb.JSON_NAME_CITY, getCity());
            json.put(ReportDb.JSON_NAME_LATITUDE, getLatitude());
            json.put(ReportDb.JSON_NAME_LONGITUDE, getLongitude());
            json.put(ReportDb.JSON_NAME_DONE, getDone());
            // REMOVE lets the server see deletions, since GetSendData also picks rows with remove
            // = -1.
            json.put("REMOVE", getRemove());
            json.put(ReportDb.JSON_NAME_TITLE, getTitle());
            json.put(ReportDb.JSON_NAME_TAGID, getTagId());
            // org.json drops the key when the value is null, so a null inventory id is simply
            // absent from the output.
            json.put(ReportDb.JSON_NAME_INVENTORYID, getInventoryId());
            return json;
        } catch (Exception e) {
            Log.e("ICM5", "ReportData/JSON", e);
        }
        return null;
    }

    // SAVE
    public void Save(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        Save(db);
        DbHelper.Close(db);
    }

    public void Save(SQLiteDatabase db) {
        // A row with id 0 is never written, so an object returned empty from Get or one never
        // given an id cannot create a stray row.
        if (getId() == 0)
            return;
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        // The id is written explicitly, so the row keeps the id it already carries instead of
        // receiving an autoincrement value.
        values.put(ReportDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put("remove", getRemove());
        values.put(ReportDb.COLUMN_NAME_USERID, getUserId());
        values.put(ReportDb.COLUMN_NAME_COMMENT, getComment());
        values.put(ReportDb.COLUMN_NAME_STREET, getStreet());
        values.put(ReportDb.COLUMN_NAME_ZIP, getZip());
        values.put(ReportDb.COLUMN_NAME_CITY, getCity());
        values.put(ReportDb.COLUMN_NAME_LATITUDE, getLatitude());
        values.put(ReportDb.COLUMN_NAME_LONGITUDE, getLongitude());
        values.put(ReportDb.COLUMN_NAME_DONE, getDone());
        values.put(ReportDb.COLUMN_NAME_ATTACHMENTIDS, getAttachmentIds());
        values.put(ReportDb.COLUMN_NAME_TITLE, getTitle());
        values.put(ReportDb.COLUMN_NAME_TAGID, getTagId());
        values.put(ReportDb.COLUMN_NAME_INVENTORYID, getInventoryId());
        // Insert the row if it is new, otherwise update the existing one
        if (!hasId(ReportDb.TABLE_NAME, db)) {
            db.insert(ReportDb.TABLE_NAME, null, values);
        } else {
            // The id is concatenated rather than bound, which is valid here only because getId
            // returns a number.
            db.update(ReportDb.TABLE_NAME, values, ReportDb._ID + " = " + String.valueOf(getId()), null);
        }
    }

    /**
     * Removes the database row first, then deletes each attachment file under the report's own
     * folder; BlockUpload is set to true for the duration of the file deletion and reset to false
     * afterwards.
     */
    public void Delete(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        String[] secArgs = {String.valueOf(getId())};
        db.delete(ReportDb.TABLE_NAME, ReportDb._ID + "=?", secArgs);
        DbHelper.Close(db);

        Functions.setSharedBoolean(context, "BlockUpload", true);

        String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Attachments/Reports/" + String.valueOf(getId());
        // A null attachment list yields no ids; an empty string still yields one empty id, whose
        // path resolves to the folder itself and so fails isInsideFolder below and is left alone.
        String[] aIds = getAttachmentIds() != null ? getAttachmentIds().split(",") : new String[0];
        for (String s : aIds) {
            try {
                String cPath = path + "/" + s;
                File f = new File(cPath);
                // An id such as ../x whose canonical path leaves the report folder is skipped, so
                // only files inside that folder are deleted.
                if (f.exists() && isInsideFolder(new File(path), f))
                    f.delete();
            } catch (Exception ignored) {
            }
        }

        Functions.setSharedBoolean(context, "BlockUpload", false);
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so /a/Reports12/f does
     * not pass as inside /a/Reports1, and the base folder itself does not count as inside; any
     * IOException while resolving returns false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    // Static
    public static ReportData Get(Context context, long id) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        ReportData entry = Get(db, id);
        DbHelper.Close(db);
        return entry;
    }

    /**
     * Never returns null: when no row has the id, or the query throws, the caller gets a fresh
     * ReportData with nothing loaded.
     */
    public static ReportData Get(SQLiteDatabase db, long id) {
        ReportData entry = new ReportData();
        Cursor cursor = null;

        try {
            // How you want the results sorted in the resulting Cursor
            String sortOrder = "";

            String selection = " " + ReportDb._ID + " = ? ";
            String[] selectionArgs = {String.valueOf(id)};
            cursor = db.query(ReportDb.TABLE_NAME, ReportDb.ALL_COLUMNS, selection, selectionArgs, null, null, sortOrder);
            if (cursor.moveToFirst())
                entry.Load(db, cursor);
        } catch (Exception e) {
            Log.e("ICM5", "ReportData/Get", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return entry;
    }

    /**
     * Convenience for a filtered list without the attachment restriction.
     */
    public static Vector<ReportData> Get(Context context, ReportType rType) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Vector<ReportData> entries = Get(db, rType, false);
        DbHelper.Close(db);
        return entries;
    }

    /**
     * Returns every non-removed report whose attachment list is not empty, whatever its done
     * state.
     */
    public static Vector<ReportData> GetWithAttachments(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Vector<ReportData> entries = Get(db, ReportType.ALL, true);
        DbHelper.Close(db);
        return entries;
    }

    /**
     * Rows flagged remove = -1 are always excluded, with NULL treated as 0, and the result is
     * newest first by time_created; on a query error the list holds whatever was read before the
     * failure.
     */
    public static Vector<ReportData> Get(SQLiteDatabase db, ReportType rType, boolean attachmentsOnly) {
        Vector<ReportData> entries = new Vector<ReportData>();
        Cursor cursor = null;

        try {
            // How you want the results sorted in the resulting Cursor
            String sortOrder = "time_created DESC";

            String selection = " ifnull(remove,0) = 0";
            String[] selectionArgs = null;
            if (rType != ReportType.ALL) {
                selection += " AND " + ReportDb.COLUMN_NAME_DONE + " = ?";
                // DONE selects done = -1; OPENED and LONGASSIGNMENT both select done = 0, so those
                // two types return the same rows here.
                String done = (rType == ReportType.DONE) ? "-1" : "0";
                selectionArgs = new String[]{done};
            }
            if (attachmentsOnly) {
                // Only rows whose attachment text compares unequal to the empty literal pass; in
                // SQL a NULL comparison is not true, so rows with NULL attachmentids drop out as
                // well.
                selection += " AND " + ReportDb.COLUMN_NAME_ATTACHMENTIDS + " != \"\"";
            }
            cursor = db.query(ReportDb.TABLE_NAME, ReportDb.ALL_COLUMNS, selection, selectionArgs, null, null, sortOrder);
            while (cursor.moveToNext()) {
                ReportData entry = new ReportData();
                entry.Load(db, cursor);
                entries.add(entry);
            }
        } catch (Exception e) {
            Log.e("ICM5", "ReportData/Get2", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return entries;
    }

    /**
     * Collects every row waiting for upload, either flagged for removal or marked local, and
     * serializes each with JSON(); with none pending it returns an empty array, never null.
     */
    public static JSONArray GetSendData(Context context) {
        JSONArray data = new JSONArray();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        // Both flags use -1 for set and NULL counts as 0, the same convention done uses.
        String selection = "ifnull(remove,0) = -1" + " OR (ifnull(local,0) = -1)";
        Cursor cursor = db.query(ReportDb.TABLE_NAME, ReportDb.ALL_COLUMNS, selection, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ReportData entry = new ReportData();
            // The Context overload opens and closes a separate database handle for every row while
            // this cursor's handle stays open.
            entry.Load(context, cursor);
            data.put(entry.JSON());
            cursor.moveToNext();
        }
        cursor.close();
        DbHelper.Close(db);

        data.toString();

        return data;
    }

    // DATABASE
    public enum ReportType {OPENED, LONGASSIGNMENT, DONE, ALL}

    /**
     * Holds the SQL and JSON naming for the reports table; the base columns last_sync, local,
     * remove, time_created and time_modified are written as literals in Save, Get and the create
     * statement rather than as constants here.
     */
    public static abstract class ReportDb implements BaseColumns {
        public static final String TABLE_NAME = "reports";

        public static final String COLUMN_NAME_USERID = "userid";
        public static final String COLUMN_NAME_COMMENT = "report_comment";
        public static final String COLUMN_NAME_STREET = "street";
        public static final String COLUMN_NAME_ZIP = "zip";
        public static final String COLUMN_NAME_CITY = "city";
        /**
         * Declared INTEGER, but SQLite keeps a real value that has a fractional part as REAL under
         * integer affinity, so coordinates read back through getDouble without being rounded.
         */
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_DONE = "done";
        public static final String COLUMN_NAME_ATTACHMENTIDS = "attachmentids";
        public static final String COLUMN_NAME_TITLE = "title";
        /**
         * Cursor columns, insert keys and create statement all use this exact mixed-case spelling.
         */
        public static final String COLUMN_NAME_TAGID = "tagId";
        public static final String COLUMN_NAME_INVENTORYID = "inventoryId";

        public static final String JSON_NAME_USERID = "USERID";
        public static final String JSON_NAME_COMMENT = "REPORT_COMMENT";
        public static final String JSON_NAME_STREET = "STREET";
        public static final String JSON_NAME_ZIP = "ZIP";
        public static final String JSON_NAME_CITY = "CITY";
        public static final String JSON_NAME_LATITUDE = "LATITUDE";
        public static final String JSON_NAME_LONGITUDE = "LONGITUDE";
        public static final String JSON_NAME_DONE = "DONE";
        public static final String JSON_NAME_ATTACHMENTIDS = "ATTACHMENTIDS";
        public static final String JSON_NAME_TITLE = "TITLE";
        public static final String JSON_NAME_TAGID = "TAGID";
        public static final String JSON_NAME_INVENTORYID = "INVENTORYID";

        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME +
                " ("
                + _ID + " INTEGER PRIMARY KEY,"
                + "last_sync INTEGER,"
                + "local INTEGER,"
                + "remove INTEGER,"
                + "time_created INTEGER,"
                + "time_modified INTEGER,"
                + COLUMN_NAME_USERID + " INTEGER,"
                + COLUMN_NAME_COMMENT + " TEXT,"
                + COLUMN_NAME_STREET + " TEXT,"
                + COLUMN_NAME_ZIP + " TEXT,"
                + COLUMN_NAME_CITY + " TEXT,"
                + COLUMN_NAME_LATITUDE + " INTEGER,"
                + COLUMN_NAME_LONGITUDE + " INTEGER,"
                + COLUMN_NAME_DONE + " INTEGER,"
                + COLUMN_NAME_ATTACHMENTIDS + " TEXT,"
                + COLUMN_NAME_TITLE + " TEXT,"
                + COLUMN_NAME_TAGID + " TEXT,"
                + COLUMN_NAME_INVENTORYID + " INTEGER"
                + " )";
        /**
         * Each ALTER adds one column later than the original create statement; they are referenced
         * from SQL_VERSION_UPDATE below.
         */
        public static final String SQL_ADD_DONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DONE + "  INTEGER";
        public static final String SQL_ADD_ATTACHMENTIDS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ATTACHMENTIDS + "  TEXT";
        public static final String SQL_ADD_TITLE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_TITLE + "  TEXT";
        public static final String SQL_ADD_TAGID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_TAGID + "  TEXT";
        public static final String SQL_ADD_INVENTORYID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_INVENTORYID + "  INTEGER";

        public static final String SQL_DELETE_ENTRIES =
                "DELETE FROM " + TABLE_NAME;
        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * The single value 28 equals the index at which SQL_ADD_DONE sits in SQL_VERSION_UPDATE.
         */
        public static final Integer[] RESET_LAST_SYNC_WITH_VERSION = new Integer[]{28};
        /**
         * Entries are positional: the create statement sits at index 14, SQL_ADD_DONE and
         * SQL_ADD_ATTACHMENTIDS at 28 and 29, and SQL_ADD_TITLE, SQL_ADD_TAGID and
         * SQL_ADD_INVENTORYID at 66 to 68, with empty strings at every other index; adding an
         * entry means keeping these counts of filler exact.
         */
        public static final String[] SQL_VERSION_UPDATE = new String[]{
                "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                SQL_CREATE_ENTRIES,
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                SQL_ADD_DONE, SQL_ADD_ATTACHMENTIDS,
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                SQL_ADD_TITLE, SQL_ADD_TAGID, SQL_ADD_INVENTORYID};

        /**
         * This order defines the cursor indexes 0 to 17 that Load(SQLiteDatabase, Cursor) reads,
         * so both must change together.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                "last_sync",
                "local",
                "remove",
                "time_created",
                "time_modified",
                COLUMN_NAME_USERID,
                COLUMN_NAME_COMMENT,
                COLUMN_NAME_STREET,
                COLUMN_NAME_ZIP,
                COLUMN_NAME_CITY,
                COLUMN_NAME_LATITUDE,
                COLUMN_NAME_LONGITUDE,
                COLUMN_NAME_DONE,
                COLUMN_NAME_ATTACHMENTIDS,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_TAGID,
                COLUMN_NAME_INVENTORYID};
    }

    // SYNC
    public abstract static class Sync {
        /**
         * Returns 0 when reading the stored sync time throws, which makes Load request without a
         * last_sync value and so fetch from the start.
         */
        public static final long LastSync(Context context) {
            long lastSync = 0;
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                lastSync = getLastSync(ReportDb.TABLE_NAME, db);
                DbHelper.Close(db);
            } catch (Exception e) {
                Log.e("ICM5", "ReportData/LastSync", e);
            }
            return lastSync;
        }

        /**
         * Load runs from Send's callback whether or not the upload failed, so a failed send still
         * pulls server changes, and the caller's callback is only reached through Load.
         */
        public static final void Sync(Context context, Syncer.OnCallback syncCallback) {
            final Context c = context;
            final Syncer.OnCallback sc = syncCallback;
            // Send first than load
            Send(context, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    Load(c, sc);
                }
            });
        }

        /**
         * With nothing pending, the callback is called at once with a fresh F5Return built from
         * false and an empty string, so callers always hear back.
         */
        public static final void Send(Context context, Syncer.OnCallback sc) {
            JSONArray data = ReportData.GetSendData(context);
            if (data != null && data.length() > 0) {
                final SyncParameter parameter = new SyncParameter();
                parameter.add("method", "SetData");
                parameter.add("module", "Report");
                parameter.add("data", data);

                final Context c = context;
                final Syncer.OnCallback sync = sc;
                Syncer.SetData(context, parameter, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {
                        // Only a successful response is parsed; the array is handed with the table
                        // name and attachment folder to replaceIds, and a parse or replace error
                        // is logged without stopping the callback.
                        if (!result.isError()) {
                            try {
                                JsonArray jArray = new Gson().fromJson(result.getResponse(), JsonArray.class);

                                replaceIds(c, ReportDb.TABLE_NAME, jArray, CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/Reports"), ReportData.class);
                            } catch (Exception e) {
                                Log.e("ICM5", "ReportData/Send", e);
                            }
                        }
                        // The caller's callback gets the raw server result in both the success and
                        // error cases.
                        if (sync != null)
                            sync.onCallback(result);
                    }
                });
            } else {
                if (sc != null)
                    sc.onCallback(new F5Return(false, ""));
            }
        }

        /**
         * Saves today's date as dd.MM.yyyy under the table name, requests changes from the Reports
         * module, applies deletes before saves, then notifies the caller and starts the attachment
         * download.
         */
        public static final void Load(Context context, Syncer.OnCallback syncCallback) {
            final Syncer.OnCallback sync = syncCallback;

            Functions.setSharedString(context, ReportDb.TABLE_NAME, DF.CalendarToString("dd.MM.yyyy"));

            final SyncParameter parameter = new SyncParameter();
            parameter.add("module", "Reports");
            long lastSync = LastSync(context);
            // last_sync is sent only when it is above 0, so a table that has never synced asks
            // without it.
            if (lastSync > 0)
                parameter.add("last_sync", lastSync);
            final Context c = context;

            Syncer.SyncWithDelete(context, parameter, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    if (!result.isError()) {
                        try {
                            JSONObject jObject = new JSONObject(result.getResponse());
                            SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
                            JSONArray jArray;
                            // DELETE
                            try {
                                jArray = jObject.getJSONArray("delete");
                                if (jArray != null) {
                                    int len = jArray.length();
                                    for (int i = 0; i < len; ++i) {
                                        JSONObject json = new JSONObject(jArray.get(i).toString());
                                        BaseData_Old.Delete(db, ReportDb.TABLE_NAME, json.getLong("ID"));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("ICM5", "ReportData/Load2 - delete", e);
                            }

                            // SAVE
                            try {
                                jArray = jObject.getJSONArray("save");
                                if (jArray != null) {
                                    int len = jArray.length();
                                    for (int i = 0; i < len; ++i) {
                                        JSONObject json = new JSONObject(jArray.get(i).toString());
                                        // Get returns an empty object when the id is new, so Load
                                        // fills it from JSON and Save inserts it; an existing row
                                        // is updated with the JSON fields laid over its stored
                                        // values.
                                        ReportData entry = ReportData.Get(db, json.getLong("ID"));
                                        entry.Load(db, json);
                                        entry.Save(db);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("ICM5", "ReportData/Load2 - save", e);
                            }

                            // Reached only if neither inner block rethrows; a failure parsing the
                            // outer response skips this close.
                            DbHelper.Close(db);

                        } catch (Exception e) {
                            Log.e("ICM5", "ReportData/Load2", e);
                        }
                    }
                    // Runs even after an error response, and the image download is started
                    // afterwards with no callback, so the caller is not told when it finishes.
                    sync.onCallback(result);
                    DownloadAttachments(c, null);
                }
            });
        }

        // attachments
        public static final void DownloadAttachments(Context context, Syncer.OnCallback syncCallback) {
            // Covers every report not marked removed, done or not; the same id in two reports is
            // added twice, but the next method drops ids whose file already exists once it is
            // downloaded.
            Vector<ReportData> entries = ReportData.Get(context, ReportType.ALL);

            Vector<String> fileIds = new Vector<String>();
            for (ReportData e : entries) {
                if (e.getAttachmentIds() != null && !e.getAttachmentIds().equals("")) {
                    String[] aIds = e.getAttachmentIds().split(",");
                    for (String id : aIds) {
                        fileIds.add(id);
                    }
                }
            }

            DownloadAttachments(context, fileIds, syncCallback);
        }

        /**
         * Each pass recomputes which ids still lack an image file, downloads only the first of
         * them, and then calls itself again with the list, leaving out an id whose download
         * failed. A successful download creates the
         * file, so that id drops out on the next pass. When nothing is missing, the callback
         * receives null.
         */
        public static final void DownloadAttachments(Context context, Vector<String> idList, Syncer.OnCallback syncCallback) {
            // Builds the list of ids still missing from the Images folder, as <id>.jpg there, and
            // returns through the callback with null once this list is empty.
            Vector<String> fileIds = new Vector<String>();

            for (String id : idList) {
                String cPath = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
                String fullPath = cPath + "/" + String.valueOf(id.toString()) + ".jpg";

                File f = new File(fullPath);
                // An id whose path resolves outside the Images folder is never queued, so such ids
                // end the run instead of being fetched.
                if (!f.exists() && isInsideFolder(new File(cPath), f)) {
                    fileIds.add(id);
                }
            }
            if (fileIds.size() > 0) {
                final Context c = context;
                // Only the first missing id is fetched per pass; the rest are handled by the
                // recursive call once this one finishes.
                final String attId = fileIds.get(0);
                final String fullPath = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images" + "/" + String.valueOf(attId.toString()) + ".jpg";
                // Creates the Images folder on the first download so the file can be written.
                new File(fullPath).getParentFile().mkdirs();
                final File file = new File(fullPath);
                final Syncer.OnCallback sync = syncCallback;

                // The listener is handed to an F5SimpleTask and executed, and the whole download,
                // write and recursion run inside onTaskFinished.
                final IOnTaskFinishedListener task = new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String response) {
                        try {
                            // The server is asked for the image by the stored hash and attachment
                            // id.
                            String urlStr = Globals.ServerSetting.IMAGE_SERVICE_URL + "?hash=" + Globals.getHash() + "&id=" + attId;
                            URL url = new URL(urlStr);
                            InputStream input = (InputStream) url.getContent();
                            try {

                                if (!file.exists()) {
                                    //we have to create the file before using it
                                    file.createNewFile();
                                }

                                OutputStream output = new FileOutputStream(file);
                                // write errors are passed on, so the file is removed below
                                try {
                                    try {
                                        byte buffer[] = new byte[1024];
                                        int bytesRead;
                                        while ((bytesRead = input.read(buffer)) != -1) {
                                            output.write(buffer, 0, bytesRead);
                                        }
                                        output.flush();
                                    } finally {
                                        output.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Rethrown so the outer catch deletes the partial file and
                                    // drops this id from the list.
                                    throw e;
                                }
                            } finally {
                                input.close();
                            }

                            // The same list is passed again; this id no longer counts as missing
                            // because its file now exists.
                            DownloadAttachments(c, idList, sync);
                        } catch (Exception e) {
                            Log.e("ICM5", "Syncer/SyncAttachment", e);
                            // A failed download removes any partial file, and the id is skipped
                            // for the rest of this run.
                            try {
                                file.delete();
                            } catch (Exception ee) {
                            }
                            Vector<String> remaining = new Vector<String>(idList);
                            remaining.removeAll(Collections.singleton(attId));
                            DownloadAttachments(c, remaining, sync);
                        }
                    }
                };

                F5SimpleTask ml = new F5SimpleTask(context, task);
                ml.execute();
            } else {
                if (syncCallback != null) syncCallback.onCallback(null);
            }
        }


        /**
         * Hands the Reports attachment folder to Syncer.UploadImage with the module name Reports
         * and the flag true; the upload itself happens there.
         */
        public static final void UploadAttachment(Context context, Syncer.OnCallback syncCallback) {

            String path = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Attachments/Reports";
            Syncer.UploadImage(context, path, "Reports", true, syncCallback);
        }

        /**
         * Counts rows marked local that are not flagged for removal, so pending deletions are left
         * out of this count even though GetSendData uploads them.
         */
        public static Integer rowsToSync(SQLiteDatabase db, String tableName) {
            String selection = "IFNULL(remove,0)" + "!=" + "-1" +
                    " AND IFNULL(local,0)" + "=" + "-1";
            return DbHelper.getCount(db, tableName, selection, null);
        }

        /**
         * Gathers the reports table's row count, pending count and last sync time into one
         * SyncInfo, using the table name as both the module and the table name.
         */
        public static SyncInfo getSyncInfo(SQLiteDatabase db) {
            SyncInfo syncInfo = new SyncInfo();
            syncInfo.setModule(ReportDb.TABLE_NAME);
            syncInfo.setTableName(ReportDb.TABLE_NAME);
            syncInfo.setRows(rows(db, ReportDb.TABLE_NAME));
            syncInfo.setRowsToSync(rowsToSync(db, ReportDb.TABLE_NAME));
            syncInfo.setLastSync(getLastSync(ReportDb.TABLE_NAME, db));
            return syncInfo;
        }
    }
}
