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
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notice record built on BaseData_Old, which supplies the id, last_sync, local, remove and
 * timestamp accessors used below. The fields hold the notice's own columns.
 */
public class NoticeData extends BaseData_Old {

    private String text = null;
    private Calendar date = null;
    private long assignmentId = 0;
    private long userId = 0;
    private String username = null;
    private String attachmentIds = "";
    /**
     * Neither Load reads it and neither Save nor JSON writes it. Only setAttachmentcount changes
     * it, so it is 0 for every notice loaded here.
     */
    private int attachmentcount = 0;
    /**
     * Held as a boolean. getDone and setDone(int) translate to and from the -1/0 form used in the
     * table and in JSON.
     */
    private boolean done = false;
    private String zip = null;
    private String street = null;
    private String city = null;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * refId is the value GetInventoryTodos(db, refId) matches against the refid column. refTable
     * is stored and sent alongside it.
     */
    private long refId = 0;
    private String refTable = null;
    /**
     * The table stores this as the 1/0 a Java boolean becomes, while JSON reads and writes it as
     * -1/0.
     */
    private boolean hasDownloadableAttachments = false;


    public String getText() {
        return text;
    }

    public Calendar getDate() {
        return date;
    }

    public long getAssignmentId() {
        return assignmentId;
    }

    public long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    // -1 stands for true in the database and the server data
    public int getDone() {
        return done ? -1 : 0;
    }

    public boolean isDone() {
        return done;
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
     * Same test as the first sort key in GetForAssignment: a date is set and done is false.
     * Example: a dated but done notice gives false, and an undated open notice also gives false.
     */
    public boolean isTodo() {
        return date != null && !done;
    }

    public Long getRefId() {
        return refId;
    }

    public String getRefTable() {
        return refTable;
    }

    public String getAttachmentIds() {
        return attachmentIds;
    }

    public int getAttachmentCount() {
        return attachmentcount;
    }

    public boolean hasDownloadableAttachments() {
        return hasDownloadableAttachments;
    }


    public void setText(String text) {
        this.text = text;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setAssignmentId(long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAttachmentIds(String attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public void setAttachmentcount(int attachmentcount) {
        this.attachmentcount = attachmentcount;
    }

    /**
     * Only -1 counts as done; 0, 1 or any other value gives false. Example: setDone(1) leaves
     * isDone() false.
     */
    public void setDone(int done) {
        this.done = done == -1;
    }

    public void setDone(boolean done) {
        this.done = done;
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

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public void setHasDownloadableAttachments(boolean hasDownloadableAttachments) {
        this.hasDownloadableAttachments = hasDownloadableAttachments;
    }

    /**
     * Reads by position, so the cursor must come from a query over NoticeDb.ALL_COLUMNS in that
     * order: index 0 is _id, 5 is text, 6 is notice_date and 19 is has_downloadable_attachments.
     * time_modified is not in that list and is not loaded.
     */
    public void Load(Cursor cursor) {
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));
        setRemove(cursor.getInt(3));
        setCreatedTime(cursor.getLong(4));
        setText(cursor.getString(5));
        // A stored 0 means no date. The NULL that Save writes for a missing date also
        // reads back as 0 here.
        if (cursor.getLong(6) != 0) {
            Calendar cal = Calendar.getInstance();
            // The column holds seconds and Calendar takes milliseconds, so a stored 1000 becomes
            // 1,000,000 ms.
            cal.setTimeInMillis(cursor.getLong(6) * 1000);
            setDate(cal);
            if(cursor.getString(5).toLowerCase().contains("globale mailmaske")){
                long dateLong = cursor.getLong(6);
            }
        } else {
            setDate(null);
        }

        setAssignmentId(cursor.getLong(7));
        setUserId(cursor.getLong(8));
        setUsername(cursor.getString(9));
        setAttachmentIds(cursor.getString(10));
        // done is an int column in -1/0 form; see setDone(int).
        setDone(cursor.getInt(11));
        setZip(cursor.getString(12));
        setCity(cursor.getString(13));
        setStreet(cursor.getString(14));
        setLatitude(cursor.getDouble(15));
        setLongitude(cursor.getDouble(16));
        setRefId(cursor.getLong(17));
        setRefTable(cursor.getString(18));
        // Here true is 1, which matches how Save writes the boolean through ContentValues.
        setHasDownloadableAttachments(cursor.getInt(19) == 1);
    }

    /**
     * Fills the object from one server record. ID, TIME_CREATED and LAST_SYNC are required: if one
     * is missing, getLong throws, the catch only logs, and every field after it keeps its earlier
     * value. The remaining keys are optional. local and remove are never touched, so when
     * setLoadResult lays a record over a row read by Get, that row's flags stay.
     */
    public void Load(JSONObject json) {
        try {
            setId(json.getLong("ID"));
            setCreatedTime(json.getLong("TIME_CREATED"));
            setLastSync(json.getLong("LAST_SYNC"));

            setText(Functions.optString(json, NoticeDb.JSON_NAME_TEXT, ""));
            // A missing or 0 date leaves the current date as it is rather than clearing it, so a
            // notice first filled from its stored row keeps that row's date.
            if (json.optLong(NoticeDb.JSON_NAME_DATE, 0) != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(json.optLong(NoticeDb.JSON_NAME_DATE, 0) * 1000);
                setDate(cal);
            }

            setAssignmentId(json.optLong(NoticeDb.JSON_NAME_ASSIGNMENT_ID));
            setUserId(json.optLong(NoticeDb.JSON_NAME_USERID));
            setUsername(Functions.optString(json, NoticeDb.JSON_NAME_USERNAME, ""));
            setAttachmentIds(json.optString(NoticeDb.JSON_NAME_ATTACHMENT_IDS, ""));
            // optInt gives 0 when DONE is absent, and setDone(int) maps 0 to not done.
            setDone(json.optInt(NoticeDb.JSON_NAME_DONE));
            setZip(Functions.optString(json, NoticeDb.JSON_NAME_ZIP, ""));
            setCity(Functions.optString(json, NoticeDb.JSON_NAME_CITY, ""));
            setStreet(Functions.optString(json, NoticeDb.JSON_NAME_STREET, ""));
            // optDouble without a fallback gives NaN when the key is absent.
            setLatitude(json.optDouble(NoticeDb.JSON_NAME_LATITUDE));
            setLongitude(json.optDouble(NoticeDb.JSON_NAME_LONGITUDE));
            setRefId(json.optLong(NoticeDb.JSON_NAME_REFID));
            setRefTable(Functions.optString(json, NoticeDb.JSON_NAME_REFTABLE, ""));
            // The server marks true as -1, so a value of 1 or a missing key both give false.
            setHasDownloadableAttachments(json.optLong(NoticeDb.JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, 0) == -1);
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/Load", e);
        }
    }

    /**
     * Builds the upload form of the notice. Unlike Save, it includes TIME_MODIFIED and REMOVE but
     * not USERNAME or local. The date key is left out entirely when no date is set, and done and
     * the download flag go out as -1/0. Any exception is logged and null is returned.
     */
    public JSONObject JSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("ID", this.getId());
            json.put("LAST_SYNC", this.getLastSync());
            json.put("TIME_MODIFIED", this.getModifiedTime());
            json.put("TIME_CREATED", this.getCreatedTime());
            json.put(NoticeDb.JSON_NAME_TEXT, this.getText());
            if (this.getDate() != null) {
                // Milliseconds are turned back into seconds. Integer division drops the remainder,
                // so 1,000,999 ms is sent as 1000.
                json.put(NoticeDb.JSON_NAME_DATE, this.getDate().getTimeInMillis() / 1000);
            }
            json.put("REMOVE", this.getRemove());
            json.put(NoticeDb.JSON_NAME_ASSIGNMENT_ID, this.getAssignmentId());
            json.put(NoticeDb.JSON_NAME_USERID, this.getUserId());
            json.put(NoticeDb.JSON_NAME_ZIP, this.getZip());
            json.put(NoticeDb.JSON_NAME_CITY, this.getCity());
            json.put(NoticeDb.JSON_NAME_STREET, this.getStreet());
            json.put(NoticeDb.JSON_NAME_LATITUDE, this.getLatitude());
            json.put(NoticeDb.JSON_NAME_LONGITUDE, this.getLongitude());
            json.put(NoticeDb.JSON_NAME_DONE, this.getDone());
            json.put(NoticeDb.JSON_NAME_REFID, this.getRefId());
            json.put(NoticeDb.JSON_NAME_REFTABLE, this.getRefTable());
            json.put(NoticeDb.JSON_NAME_ATTACHMENT_IDS, this.getAttachmentIds());
            json.put(NoticeDb.JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, hasDownloadableAttachments() ? -1 : 0);

            return json;
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/JSON", e);
            return null;
        }
    }

    /**
     * Opens the writable database, saves and closes it. Use Save(SQLiteDatabase) when several
     * notices share one handle, as setLoadResult does.
     */
    public void Save(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        this.Save(db);
        DbHelper.Close(db);
    }

    public void Save(SQLiteDatabase db) {
        // An id of 0 marks an object that was never filled, such as what Get returns when no row
        // matches. Such an object is never written.
        if (this.getId() == 0) return;

        ContentValues values = new ContentValues();
        values.put("_id", this.getId());
        values.put("last_sync", this.getLastSync());
        values.put("local", this.getLocal());
        values.put("time_created", this.getCreatedTime());
        values.put("remove", this.getRemove());
        values.put(NoticeDb.COLUMN_NAME_TEXT, this.getText());
        if (this.getDate() != null) {
            // Stored in seconds, the unit Load(Cursor) multiplies back by 1000.
            values.put(NoticeDb.COLUMN_NAME_DATE, this.getDate().getTimeInMillis() / 1000);
        } else {
            // A null date is written as NULL.
            values.putNull(NoticeDb.COLUMN_NAME_DATE);
        }

        values.put(NoticeDb.COLUMN_NAME_ASSIGNMENT_ID, this.getAssignmentId());
        values.put(NoticeDb.COLUMN_NAME_USERID, this.getUserId());
        values.put(NoticeDb.COLUMN_NAME_USERNAME, this.getUsername());
        values.put(NoticeDb.COLUMN_NAME_ATTACHMENT_IDS, this.getAttachmentIds());
        values.put(NoticeDb.COLUMN_NAME_DONE, this.getDone());
        values.put(NoticeDb.COLUMN_NAME_ZIP, this.getZip());
        values.put(NoticeDb.COLUMN_NAME_CITY, this.getCity());
        values.put(NoticeDb.COLUMN_NAME_STREET, this.getStreet());
        values.put(NoticeDb.COLUMN_NAME_LATITUDE, this.getLatitude());
        values.put(NoticeDb.COLUMN_NAME_LONGITUDE, this.getLongitude());
        values.put(NoticeDb.COLUMN_NAME_REFID, this.getRefId());
        values.put(NoticeDb.COLUMN_NAME_REFTABLE, this.getRefTable());
        // ContentValues receives the Java boolean here, and the row then holds it as 1 or 0, the
        // form Load(Cursor) checks for.
        values.put(NoticeDb.COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS, this.hasDownloadableAttachments());

        // hasId, from BaseData_Old, chooses between updating the row with this _id and inserting a
        // new one, so Save acts as an upsert keyed on _id.
        if (hasId(NoticeDb.TABLE_NAME, db)) {
            db.update(NoticeDb.TABLE_NAME, values, "_id = " + this.getId(), null);
        } else {
            db.insert(NoticeDb.TABLE_NAME, null, values);
        }
    }

    /**
     * Removes only this notice's row, matched by _id with the id bound as a parameter.
     */
    public void Delete(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        db.delete(NoticeDb.TABLE_NAME, "_id=?", new String[]{String.valueOf(this.getId())});
        DbHelper.Close(db);
    }

    public static NoticeData Get(Context context, long id) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        NoticeData obj = Get(db, id);
        DbHelper.Close(db);
        return obj;
    }

    /**
     * Always returns an object. If no row has this id, or the query fails, the result is a blank
     * NoticeData with id 0, which Save ignores. Callers that need to know whether the row exists
     * must check getId().
     */
    public static NoticeData Get(SQLiteDatabase db, long id) {
        Cursor cursor = null;
        String selection = " _id = ? ";
        String[] selectionArgs = {String.valueOf(id)};

        NoticeData obj = new NoticeData();

        try {
            cursor = db.query(
                    NoticeDb.TABLE_NAME,
                    NoticeDb.ALL_COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    ""
            );

            // _id is the primary key, so at most one row matches.
            if (cursor.moveToFirst()) {
                obj.Load(cursor);
            }
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/Get", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return obj;
    }

    public static Vector<NoticeData> GetForAssignment(Context context, long id_assignment) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Vector<NoticeData> res = GetForAssignment(db, id_assignment);
        DbHelper.Close(db);
        return res;
    }

    /**
     * Returns every notice with this assignment id, each filled by Load(Cursor). On a query error
     * the list holds the rows read so far, and the error is only logged.
     */
    public static Vector<NoticeData> GetForAssignment(SQLiteDatabase db, long id_assignment) {
        Vector<NoticeData> ret = new Vector<NoticeData>();
        Cursor cursor = null;

        String selection = NoticeDb.COLUMN_NAME_ASSIGNMENT_ID + "  = ? ";
        String[] selectionArgs = {String.valueOf(id_assignment)};

        String sortOrder = "CASE WHEN IFNULL(notice_date,0) != 0 AND done = 0 THEN 1 ELSE 0 END DESC";
        sortOrder += ", CASE WHEN IFNULL(notice_date,0) != 0 AND done = 0 THEN notice_date ELSE 99999999999999999 END ASC";
        sortOrder += ", IFNULL(notice_date,time_created) DESC";

        try {
            cursor = db.query(
                    NoticeDb.TABLE_NAME,
                    NoticeDb.ALL_COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            while (cursor.moveToNext()) {
                NoticeData obj = new NoticeData();
                obj.Load(cursor);

                ret.add(obj);
            }
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/GetForAssignment", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public static Vector<NoticeData> GetInventoryTodos(SQLiteDatabase db, long refId) {
        Vector<NoticeData> ret = new Vector<NoticeData>();
        Cursor cursor = null;

        String selection = NoticeDb.COLUMN_NAME_REFID + "  = ? AND  IFNULL(notice_date,0) != 0";
        String[] selectionArgs = {String.valueOf(refId)};

        String sortOrder = NoticeDb.COLUMN_NAME_DATE;

        try {
            cursor = db.query(
                    NoticeDb.TABLE_NAME,
                    NoticeDb.ALL_COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            while (cursor.moveToNext()) {
                NoticeData obj = new NoticeData();
                obj.Load(cursor);

                ret.add(obj);
            }
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/GetInventoryTodos", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Same query as the other overload but across all refids: every dated notice, ordered by date
     * ascending. It opens and closes its own database handle.
     */
    public static Vector<NoticeData> GetInventoryTodos(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        Vector<NoticeData> ret = new Vector<NoticeData>();
        Cursor cursor = null;

        // IFNULL turns both NULL and a stored 0 into 0, so either counts as no date, matching
        // Load(Cursor).
        String selection = "" + " IFNULL(" + NoticeDb.COLUMN_NAME_DATE + ",0) != 0 ";
        String[] selectionArgs = {};

        String sortOrder = NoticeDb.COLUMN_NAME_DATE;

        try {
            cursor = db.query(
                    NoticeDb.TABLE_NAME,
                    NoticeDb.ALL_COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            while (cursor.moveToNext()) {
                NoticeData obj = new NoticeData();
                obj.Load(cursor);

                ret.add(obj);
            }
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/GetInventoryTodos", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DbHelper.Close(db);
        return ret;
    }

    /**
     * Collects the rows whose remove or local flag is -1. Each row goes through Load(Cursor) and
     * then JSON(), so the array holds upload objects. Send and getMultiSyncSetData both build
     * their payload from it, and an empty array means nothing is waiting.
     */
    public static JSONArray GetSendData(Context context) {
        JSONArray data = new JSONArray();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(
                NoticeDb.TABLE_NAME,
                NoticeDb.ALL_COLUMNS,
                "ifnull(remove,0) = -1 OR (ifnull(local,0) = -1)",
                null,
                null,
                null,
                null
        );

        // On an empty result, isAfterLast is already true, so the loop body never runs and an
        // empty array is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NoticeData note = new NoticeData();
            note.Load(cursor);
            data.put(note.JSON());
            cursor.moveToNext();
        }

        cursor.close();
        DbHelper.Close(db);

        data.toString();

        return data;
    }


    /**
     * Returns the notices whose attachment_ids column is not empty. A NULL attachment_ids makes
     * the SQL comparison NULL, so those rows are left out as well.
     */
    public static Vector<NoticeData> getListWithAttachments(Context context) {
        Vector<NoticeData> ret = new Vector<NoticeData>();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        String selection = NoticeDb.COLUMN_NAME_ATTACHMENT_IDS + "  != \"\"";
        Cursor cursor = null;
        try {
            cursor = db.query(NoticeDb.TABLE_NAME, NoticeDb.ALL_COLUMNS, selection, null, null, null, null);
            while (cursor.moveToNext()) {
                NoticeData obj = new NoticeData();
                obj.Load(cursor);

                ret.add(obj);
            }
        } catch (Exception e) {
            Log.e("ICM5", "NoticeData/GetForAssignment", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DbHelper.Close(db);
        return ret;
    }

    /**
     * Empties the notices table. The empty where clause adds no WHERE, so every row matches.
     */
    public static void DeleteAll(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        db.delete(NoticeDb.TABLE_NAME, "", new String[]{});

        DbHelper.Close(db);
    }

    /**
     * Schema constants. Each field has a JSON_NAME_ for the server's upper-case key and a
     * COLUMN_NAME_ for the SQLite column. Load, Save, JSON and the queries all use these names, so
     * renaming one changes that field's storage or wire format.
     */
    public static abstract class NoticeDb implements BaseColumns {
        public final static String TABLE_NAME = "notices";
        public final static String JSON_NAME_TEXT = "TEXT";
        public final static String COLUMN_NAME_TEXT = "text";

        public final static String JSON_NAME_DATE = "NOTICE_DATE";
        public final static String COLUMN_NAME_DATE = "notice_date";

        public final static String JSON_NAME_ASSIGNMENT_ID = "ASSIGNMENTID";
        public final static String COLUMN_NAME_ASSIGNMENT_ID = "assignmentId";

        public final static String JSON_NAME_USERID = "USERID";
        public final static String COLUMN_NAME_USERID = "userId";

        public final static String JSON_NAME_USERNAME = "USERNAME";
        public final static String COLUMN_NAME_USERNAME = "username";

        public final static String JSON_NAME_ATTACHMENT_IDS = "ATTACHMENT_IDS";
        public final static String COLUMN_NAME_ATTACHMENT_IDS = "attachment_ids";

        public final static String JSON_NAME_DONE = "DONE";
        public final static String COLUMN_NAME_DONE = "done";

        public final static String JSON_NAME_ZIP = "ZIP";
        public final static String COLUMN_NAME_ZIP = "zip";

        public final static String JSON_NAME_CITY = "CITY";
        public final static String COLUMN_NAME_CITY = "city";

        public final static String JSON_NAME_STREET = "STREET";
        public final static String COLUMN_NAME_STREET = "street";

        public final static String JSON_NAME_LATITUDE = "LATITUDE";
        public final static String COLUMN_NAME_LATITUDE = "latitude";

        public final static String JSON_NAME_LONGITUDE = "LONGITUDE";
        public final static String COLUMN_NAME_LONGITUDE = "longitude";

        public final static String JSON_NAME_REFID = "REFID";
        public final static String COLUMN_NAME_REFID = "refid";

        public final static String JSON_NAME_REFTABLE = "REFTABLE";
        public final static String COLUMN_NAME_REFTABLE = "reftable";

        public final static String JSON_NAME_HAS_DOWNLOADABLE_ATTACHMENTS = "HAS_DOWNLOADABLE_ATTACHMENTS";
        public final static String COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS = "has_downloadable_attachments";

        /**
         * The full table layout. It includes the columns that SQL_ADD1 to SQL_ADD13 add to an
         * existing table, plus time_modified, which ALL_COLUMNS does not read.
         */
        public final static String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + TABLE_NAME
                        + " ("
                        + "_id"
                        + " INTEGER PRIMARY KEY,"
                        + "last_sync"
                        + " INTEGER,"
                        + "local"
                        + " INTEGER,"
                        + "remove"
                        + " INTEGER,"
                        + "time_created"
                        + " INTEGER,"
                        + "time_modified"
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_TEXT
                        + " TEXT,"
                        + NoticeDb.COLUMN_NAME_DATE
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_ASSIGNMENT_ID
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_USERID
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_USERNAME
                        + " TEXT,"
                        + NoticeDb.COLUMN_NAME_ATTACHMENT_IDS
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_DONE
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_ZIP
                        + " TEXT,"
                        + NoticeDb.COLUMN_NAME_CITY
                        + " TEXT,"
                        + NoticeDb.COLUMN_NAME_STREET
                        + " TEXT,"
                        + NoticeDb.COLUMN_NAME_LATITUDE
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_LONGITUDE
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_REFID
                        + " INTEGER,"
                        + NoticeDb.COLUMN_NAME_REFTABLE
                        + " TEXT,"
                        + NoticeDb.COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS
                        + " INTEGER"
                        + " )";

        public static final String SQL_DELETE_ENTRIES =
                "DELETE FROM " + TABLE_NAME;
        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Each SQL_ADDn adds a single column to an existing notices table. SQL_VERSION_UPDATE
         * places each one at its version index.
         */
        public static final String SQL_ADD1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ASSIGNMENT_ID + "  INTEGER";
        public static final String SQL_ADD2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_USERID + "  INTEGER";
        public static final String SQL_ADD3 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_USERNAME + "  TEXT";
        public static final String SQL_ADD4 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ATTACHMENT_IDS + "  INTEGER";
        public static final String SQL_ADD5 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DONE + "  INTEGER";
        public static final String SQL_ADD6 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ZIP + "  TEXT";
        public static final String SQL_ADD7 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CITY + "  TEXT";
        public static final String SQL_ADD8 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_STREET + "  TEXT";
        public static final String SQL_ADD9 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LATITUDE + "  INTEGER";
        public static final String SQL_ADD10 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_LONGITUDE + "  INTEGER";
        public static final String SQL_ADD11 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_REFID + "  INTEGER";
        public static final String SQL_ADD12 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_REFTABLE + "  TEXT";
        public static final String SQL_ADD13 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS + "  INTEGER";

        /**
         * Indexed by schema version, as the trailing numbers show. Index 11 creates the table; 18
         * to 27 add the assignment, user, attachment, done, address and coordinate columns; 88 and
         * 89 add refid and reftable; 141 adds has_downloadable_attachments. Every other entry is
         * empty.
         */
        public static final String[] SQL_VERSION_UPDATE = {
                "", // 0
                "", // 1
                "", // 2
                "", // 3
                "", // 4
                "", // 5
                "", // 6
                "", // 7
                "", // 8
                "", // 9
                "", // 10
                SQL_CREATE_ENTRIES, // 11
                "", // 12
                "", // 13
                "", // 14
                "", // 15
                "", // 16
                "", // 17
                SQL_ADD1, // 18
                SQL_ADD2, // 19
                SQL_ADD3, // 20
                SQL_ADD4, // 21
                SQL_ADD5, // 22
                SQL_ADD6, // 23
                SQL_ADD7, // 24
                SQL_ADD8, // 25
                SQL_ADD9, // 26
                SQL_ADD10, // 27
                "", // 28
                "", // 29
                "", // 30
                "", // 31
                "", // 32
                "", // 33
                "", // 34
                "", // 35
                "", // 36
                "", // 37
                "", // 38
                "", // 39
                "", // 40
                "", // 41
                "", // 42
                "", // 43
                "", // 44
                "", // 45
                "", // 46
                "", // 47
                "", // 48
                "", // 49
                "", // 50
                "", // 51
                "", // 52
                "", // 53
                "", // 54
                "", // 55
                "", // 56
                "", // 57
                "", // 58
                "", // 59
                "", // 60
                "", // 61
                "", // 62
                "", // 63
                "", // 64
                "", // 65
                "", // 66
                "", // 67
                "", // 68
                "", // 69
                "", // 70
                "", // 71
                "", // 72
                "", // 73
                "", // 74
                "", // 75
                "", // 76
                "", // 77
                "", // 78
                "", // 79
                "", // 80
                "", // 81
                "", // 82
                "", // 83
                "", // 84
                "", // 85
                "", // 86
                "", // 87
                SQL_ADD11, // 88
                SQL_ADD12, // 89
                "", // 90
                "", // 91
                "", // 92
                "", // 93
                "", // 94
                "", // 95
                "", // 96
                "", // 97
                "", // 98
                "", // 99
                "", // 100
                "", // 101
                "", // 102
                "", // 103
                "", // 104
                "", // 105
                "", // 106
                "", // 107
                "", // 108
                "", // 109
                "", // 110
                "", // 111
                "", // 112
                "", // 113
                "", // 114
                "", // 115
                "", // 116
                "", // 117
                "", // 118
                "", // 119
                "", // 120
                "", // 121
                "", // 122
                "", // 123
                "", // 124
                "", // 125
                "", // 126
                "", // 127
                "", // 128
                "", // 129
                "", // 130
                "", // 131
                "", // 132
                "", // 133
                "", // 134
                "", // 135
                "", // 136
                "", // 137
                "", // 138
                "", // 139
                "", // 140
                SQL_ADD13, // 141
        };

        /**
         * The projection used by every query in this class. Load(Cursor) reads it by index, so
         * inserting or reordering an entry shifts every later field. time_modified is not in it.
         */
        public final static String[] ALL_COLUMNS = {
                "_id",
                "last_sync",
                "local",
                "remove",
                "time_created",
                COLUMN_NAME_TEXT,
                COLUMN_NAME_DATE,
                COLUMN_NAME_ASSIGNMENT_ID,
                COLUMN_NAME_USERID,
                COLUMN_NAME_USERNAME,
                COLUMN_NAME_ATTACHMENT_IDS,
                COLUMN_NAME_DONE,
                COLUMN_NAME_ZIP,
                COLUMN_NAME_CITY,
                COLUMN_NAME_STREET,
                COLUMN_NAME_LATITUDE,
                COLUMN_NAME_LONGITUDE,
                COLUMN_NAME_REFID,
                COLUMN_NAME_REFTABLE,
                COLUMN_NAME_HAS_DOWNLOADABLE_ATTACHMENTS,
        };
    }

    /**
     * Static entry points for the notice exchange: upload through Send, download through Load,
     * attachment transfer, and the data for sync status and combined multi-module requests.
     */
    public abstract static class Sync {

        /**
         * Reads the table's last_sync through BaseData_Old. Any failure is logged and reported as
         * 0, which Load then treats as no previous sync.
         */
        public static final long LastSync(Context context) {
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                long res = BaseData_Old.getLastSync(NoticeDb.TABLE_NAME, db);
                DbHelper.Close(db);
                return res;
            } catch (Exception e) {
                Log.e("ICM5", "NoticeData/LastSync", e);
            }
            return 0;
        }

        /**
         * Only forwards to Send, and callback receives Send's result unchanged. callback must be
         * non-null here, because the wrapper calls it without a check.
         */
        public static final void Sync(final Context context, final Syncer.OnCallback callback) {
            Send(context, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    callback.onCallback(result);
                }
            });
        }

        /**
         * Posts the GetSendData rows as a SetData request for module Notice. When the reply is not
         * an error, the response is parsed as a JSON array and applied through setDataResult
         * before the callback runs, so the callback sees the table already updated. With nothing
         * to send, no request is made and the callback receives an F5Return built from false and
         * an empty string.
         */
        public static final void Send(final Context context, final Syncer.OnCallback callback) {
            JSONArray data = NoticeData.GetSendData(context);

            if (data != null && data.length() > 0) {
                SyncParameter params = new SyncParameter();
                params.add("method", "SetData");
                params.add("module", "Notice");
                params.add("data", data);

                Syncer.SetData(context, params, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {
                        // A parse or replace failure is only logged, and the callback still
                        // receives the original result.
                        if (!result.isError()) {
                            try {
                                Gson gson = new Gson();
                                JsonArray res = gson.fromJson(result.getResponse(), JsonArray.class);
                                setDataResult(context, res);
                            } catch (Exception e) {
                                Log.e("ICM5", "NoticeData/Send", e);
                            }
                        }
                        if (callback != null) {
                            callback.onCallback(result);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onCallback(new F5Return(false, ""));
                }
            }
        }

        /**
         * Passes the server's reply array to replaceIds from BaseData_Old, together with the
         * notice attachment folder, which is the same folder UploadAttachment reads from.
         */
        public static void setDataResult(Context context, JsonArray res) {
            final String image_path = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/Notices");
            replaceIds(context, NoticeDb.TABLE_NAME, res, image_path, NoticeData.class);
        }

        /**
         * Requests notices from the server. A projectId above 0 is sent as projectId; last_sync is
         * sent only when projectId is -1 and a previous sync exists. Example: projectId 5 sends
         * projectId only; -1 with a last sync of 1200 sends last_sync 1200; 0 sends neither.
         * callback must be non-null.
         */
        public static final void Load(final Context context, long projectId, final Syncer.OnCallback callback) {
            SyncParameter params = new SyncParameter();
            params.add("module", "Notices");
            if (projectId > 0) {
                params.add("projectId", projectId);
            }
            long lastSync = LastSync(context);
            if (lastSync > 0 && projectId == -1) {
                params.add("last_sync", lastSync);
            }

            Syncer.SyncWithDelete(context, params, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    if (!result.isError()) {
                        try {
                            // The response must be an object holding delete and save arrays; see
                            // setLoadResult.
                            JSONObject json_res = new JSONObject(result.getResponse());
                            setLoadResult(context, json_res);
                        } catch (Exception e) {
                            Log.e("ICM5", "AssignmentData/Load2", e);
                        }
                    }
                    callback.onCallback(result);
                }
            });
        }

        /**
         * Applies a server reply in two steps. First each ID in delete is removed, then each
         * record in save is merged into its stored row through Get, Load(JSONObject) and Save, so
         * columns the JSON does not carry, such as local and remove, keep their stored values. The
         * lists sit in separate try blocks: a missing or broken delete list does not stop the
         * saves, but one bad record ends the rest of its own list.
         */
        public static void setLoadResult(Context context, JSONObject json_res) {
            SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

            try {
                JSONArray data_deleted = null;
                data_deleted = json_res.getJSONArray("delete");

                if (data_deleted != null) {
                    for (int i = 0, count = data_deleted.length(); i < count; i++) {
                        JSONObject jsonobject = new JSONObject(data_deleted.get(i).toString());
                        BaseData_Old.Delete(db, NoticeDb.TABLE_NAME, jsonobject.getLong("ID"));
                    }
                }
            } catch (Exception e) {
                Log.e("ICM5", "NoticeData/Load2 - delete", e);
            }

            try {
                JSONArray data_save = null;
                data_save = json_res.getJSONArray("save");

                if (data_save != null) {
                    for (int i = 0, count = data_save.length(); i < count; i++) {
                        JSONObject jsonobject = new JSONObject(data_save.get(i).toString());
                        // Get returns a blank object when the ID is new. Load then sets the id
                        // from the record, so Save inserts the row instead of skipping it.
                        NoticeData obj = NoticeData.Get(db, jsonobject.getLong("ID"));
                        obj.Load(jsonobject);
                        obj.Save(db);
                    }
                }
            } catch (Exception e) {
                Log.e("ICM5", "AssignmentData/Load2 - save", e);
            }

            DbHelper.Close(db);
        }

        /**
         * Fetches one attachment image by id into ICM5/Images/<id>.jpg under the app's files
         * directory, unless that file already exists. The download runs in the finished listener
         * of an F5SimpleTask. callback receives null in every case: file already present, download
         * written, or failure. On failure the partly written file is deleted, so a later call
         * finds no file and downloads again.
         */
        public static final void DownloadAttachment(final Context context, final String id, final Syncer.OnCallback callback) {
            String imageDir = BaseApplication.getAppContext().getFilesDir().toString() + "/ICM5/Images";
            String filename = imageDir + "/" + id + ".jpg";

            File f = new File(filename);

            if (!f.exists()) {
                (new File(imageDir)).mkdirs();

                final File file = new File(filename);

                F5SimpleTask task = new F5SimpleTask(context, new IOnTaskFinishedListener() {
                    @Override
                    public void onTaskFinished(String s) {
                        try {
                            // The request carries the hash from Globals and the attachment id as
                            // query parameters.
                            String path = Globals.ServerSetting.IMAGE_SERVICE_URL + "?hash=" + Globals.getHash() + "&id=" + id;

                            URL imageUrl = new URL(path);
                            InputStream in = (InputStream) imageUrl.getContent();

                            try {
                                if (!file.exists()) {
                                    file.createNewFile();
                                }

                                OutputStream out = new FileOutputStream(file);
                                try {
                                    try {
                                        // Copies the stream in 1 KB chunks until read returns -1
                                        // at the end of the stream.
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) != -1) {
                                            out.write(buf, 0, len);
                                        }

                                        out.flush();
                                    } finally {
                                        out.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Rethrown so the outer catch deletes the file and still calls
                                    // back.
                                    throw e;
                                }
                            } finally {
                                in.close();
                            }
                            if (callback != null) {
                                callback.onCallback(null);
                            }
                        } catch (Exception e) {
                            Log.e("ICM5", "Syncer/SyncAttachment", e);

                            try {
                                file.delete();
                            } catch (Exception ex) {
                            }
                            if (callback != null) {
                                callback.onCallback(null);
                            }
                        }
                    }
                });

                task.execute();
            } else {
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        }

        public static final void UploadAttachment(final Context context, final Syncer.OnCallback callback) {
            // The upload reads from the folder where Notice2's camera stores the photos (the same
            // that setDataResult passes on), not from the Images folder used for downloads.
            String imageDir = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/Notices");
            Syncer.UploadImage(context, imageDir, "Notices", true, callback);
        }

        /**
         * Counts rows flagged local = -1 that are not marked for removal. Unlike GetSendData, it
         * does not count rows with remove = -1. getSyncInfo passes the table name as when_clause.
         */
        public static Integer rowsToSync(final SQLiteDatabase db, final String when_clause) {
            String where = "IFNULL(remove,0)!=-1 AND IFNULL(local,0)=-1";
            return DbHelper.getCount(db, when_clause, where, null);
        }

        /**
         * Gathers the notice table's status for the sync overview: module notice under myicm,
         * total rows, rows waiting for upload and the latest last_sync.
         */
        public static SyncInfo getSyncInfo(final SQLiteDatabase db) {
            SyncInfo info = new SyncInfo();
            info.setModule("notice");
            info.setMasterModule("myicm");
            info.setTableName(NoticeDb.TABLE_NAME);
            info.setRows(BaseData_Old.rows(db, NoticeDb.TABLE_NAME));
            info.setRowsToSync(rowsToSync(db, NoticeDb.TABLE_NAME));
            info.setLastSync(BaseData_Old.getLastSync(NoticeDb.TABLE_NAME, db));
            return info;
        }

        /**
         * Builds this module's entry for a combined load request: module Notices with deletes,
         * last_sync, and forassignments -1 when asked. Functions.ShouldAddLoadData decides from a
         * per-flag key (SYNC_CALLED_Notice_true or SYNC_CALLED_Notice_false), force, and whether
         * upload data is pending. When it declines, an empty object is returned. Checking for
         * pending data runs the full GetSendData query. An exception returns the object as far as
         * it was built.
         */
        public static JSONObject getMultiSyncLoadData(Context context, boolean for_assignments, boolean force) {
            JSONObject data = new JSONObject();

            try {
                data.put("module", "Notices");
                data.put("withdelete", true);
                if (for_assignments) {
                    data.put("forassignments", -1);
                }
                data.put("last_sync", LastSync(context));
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Notice_" + for_assignments, force, getMultiSyncSetData(context) != null)) {
                    data = new JSONObject();
                }
            } catch (Exception e) {
            }

            return data;
        }

        /**
         * Returns the upload entry for a combined request, holding module Notice and the
         * GetSendData array. It returns null when nothing is waiting or the query fails, and
         * getMultiSyncLoadData reads that null as no pending data.
         */
        public static JSONObject getMultiSyncSetData(Context context) {
            JSONObject data = new JSONObject();

            try {
                JSONArray jsonData = NoticeData.GetSendData(context);
                if (jsonData.length() > 0) {
                    data.put("module", "Notice");
                    data.put("data", jsonData);
                } else {
                    data = null;
                }
            } catch (Exception e) {
                data = null;
            }

            return data;
        }
    }
}
