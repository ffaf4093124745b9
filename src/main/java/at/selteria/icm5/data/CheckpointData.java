/*
 * Stores checkpoint records in a local SQLite table named "checkpoint", loads them from cursors or
 * server JSON, and writes them back. It rolls per-facility counters up the facility hierarchy and
 * exchanges changed rows with a server through Syncer. Cursor readers depend on the column order
 * of CheckpointDb.ALL_COLUMNS. Server sync first sends locally flagged rows, then loads deletions
 * and saves for one facility. The statistics helpers share static maps, which GetStatCounters
 * resets on every call.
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
import at.selteria.icm5.classes.FacilityManagementTree;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A checkpoint row with title, number, facility, quality, priority, external control count and
 * status; it can also be listed in catalogs through ICatalogDisplay.
 */
public class CheckpointData extends BaseData_Old implements ICatalogDisplay {

    /**
     * Catalog display uses the title with no extra text or object, and returns the row id as the
     * picked value.
     */
    @Override
    public String getTitleForCatalog() { return getTitle(); }
    @Override
    public String getAdditionalForCatalog() { return ""; }
    @Override
    public Object getAdditionalObject() { return null; }
    @Override
    public long getIdForReturn() { return getId(); }

    private String title;
    public String getTitle() { return title; }

    private Integer nr;
    public Integer getNr() { return nr; }

    private Long facilityId;
    public Long getFacilityId() { return facilityId; }

    private Long syncFacilityId;
    public Long getSyncFacilityId() { return syncFacilityId; }

    private Long qualityId;
    public Long getQualityId() { return qualityId; }

    private Long priorityId;
    public Long getPriorityId() { return priorityId; }

    /**
     * An id of zero or below yields null without querying the option table.
     */
    public CheckpointOptionData getPriority(Context context)
    {
        return getPriorityId() > 0L ? CheckpointOptionData.Get(context, getPriorityId()) : null;
    }

    public CheckpointOptionData getQuality(Context context)
    {
        return getQualityId() > 0L ? CheckpointOptionData.Get(context, getQualityId()) : null;
    }

    /**
     * Same zero-or-below rule as getPriority: no facility lookup is made for such ids.
     */
    public FacilityData getFacility(Context context)
    {
        return getFacilityId() > 0L ? FacilityData.Get(context, getFacilityId()) : null;
    }

    /**
     * Takes the most recent control of this checkpoint and returns its quality; yields null when
     * no control is found or the control has id 0.
     */
    public CheckpointOptionData getControlledQuality(Context context)
    {
        CheckpointControlData ccd = CheckpointControlData.GetLast(context, getId());
        return ccd != null && ccd.getId() != 0L ? ccd.getQuality(context) : null;
    }

    private Integer controlCountExternal;
    public Integer getControlCountExternal() { return controlCountExternal; }

    private Integer statusId;
    public Integer getStatusId() { return statusId; }

    /**
     * Adds the locally stored control rows for this checkpoint to the external count, e.g.
     * external 3 plus 2 checkpointcontrol rows gives 5. If the query fails, only the external
     * count is returned.
     */
    public Integer getControlCountAll(Context context)
    {
        int ret = getControlCountExternal();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM checkpointcontrol WHERE checkpoint_id = " + String.valueOf(getId()), null);
            if (cursor.moveToFirst()) {
                ret += cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("ICM5", "CheckpointData/GetFacilityCheckpointCountWithSub", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);

        return ret;
    }

    public void setTitle(String title) { this.title = title; }
    public void setNr(Integer nr) { this.nr = nr; }
    public void setFacilityId(Long facilityId) { this.facilityId = facilityId; }
    public void setSyncFacilityId(Long syncFacilityId) { this.syncFacilityId = syncFacilityId; }
    public void setQualityId(Long qualityId) { this.qualityId = qualityId; }
    public void setPriorityId(Long priorityId) { this.priorityId = priorityId; }
    public void setControlCountExternal(Integer controlCountExternal) { this.controlCountExternal = controlCountExternal; }
    public void setStatusId(Integer statusId) { this.statusId = statusId; }

    /**
     * Table schema, column names and the matching upper-case JSON keys used for server exchange.
     */
    public static abstract class CheckpointDb implements BaseColumns {

        public static final String TABLE_NAME = "checkpoint";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String JSON_NAME_TITLE = "TITLE";

        public static final String COLUMN_NAME_NR = "nr";
        public static final String JSON_NAME_NR = "NR";

        public static final String COLUMN_NAME_FACILITY_ID = "facility_id";
        public static final String JSON_NAME_FACILITY_ID = "FACILITY_ID";

        public static final String COLUMN_NAME_SYNC_FACILITY_ID = "sync_facility_id";

        public static final String COLUMN_NAME_QUALITY_ID = "quality_id";
        public static final String JSON_NAME_QUALITY_ID = "QUALITY_ID";

        public static final String COLUMN_NAME_PRIORITY_ID = "priority_id";
        public static final String JSON_NAME_PRIORITY_ID = "PRIORITY_ID";

        public static final String COLUMN_NAME_CONTROL_COUNT_EXTERNAL = "control_count_external";
        public static final String JSON_NAME_CONTROL_COUNT_EXTERNAL = "CONTROL_COUNT_EXTERNAL";

        public static final String COLUMN_NAME_STATUS_ID = "status_id";
        public static final String JSON_NAME_STATUS_ID = "STATUS_ID";

        /**
         * Migration statements: the non-empty entries create the table and later add
         * sync_facility_id, control_count_external and status_id. The empty strings keep the later
         * entries at their positions.
         */
        public static final String[] SQL_VERSION_UPDATE = new String[] {
                "",
                "",
                "",
                "",
                "",
                "",
                CheckpointDb.SQL_CREATE_ENTRIES,
                "",
                "",
                "",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SYNC_FACILITY_ID + "  INTEGER", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CONTROL_COUNT_EXTERNAL + "  INTEGER",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_STATUS_ID + "  INTEGER"
        };

        /**
         * Besides the checkpoint fields, the table holds the sync bookkeeping columns (last_sync,
         * local, remove, times) that the base class reads and writes.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        "last_sync INTEGER," +
                        "local INTEGER," +
                        "remove INTEGER," +
                        "time_created INTEGER," +
                        "time_modified INTEGER," +
                        COLUMN_NAME_TITLE + " TEXT," +
                        COLUMN_NAME_NR + " INTEGER," +
                        COLUMN_NAME_FACILITY_ID + " INTEGER," +
                        COLUMN_NAME_QUALITY_ID + " INTEGER," +
                        COLUMN_NAME_PRIORITY_ID + " INTEGER," +
                        COLUMN_NAME_SYNC_FACILITY_ID + " INTEGER," +
                        COLUMN_NAME_CONTROL_COUNT_EXTERNAL + " INTEGER," +
                        COLUMN_NAME_STATUS_ID + " INTEGER" +
                        " )";

        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String SQL_ADD_SFID =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SYNC_FACILITY_ID + "  INTEGER";

        public static final String SQL_ADD_CONTROL_COUNT_EXTERNAL =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CONTROL_COUNT_EXTERNAL + "  INTEGER";

        public static final String SQL_ADD_STATUS_ID =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_STATUS_ID + "  INTEGER";

        public static final String SQL_DELETE_ENTRIES =
                "DELETE FROM " + TABLE_NAME;


        /**
         * The order here fixes the cursor indexes used by Load and LoadMinimal (0 = _id … 11 =
         * status_id). time_created and time_modified are not selected, so loaded objects do not
         * carry them from the row.
         */
        public static final String[] ALL_COLUMNS = new String[]
                {
                        _ID,
                        "last_sync",
                        "local",
                        "remove",
                        COLUMN_NAME_TITLE,
                        COLUMN_NAME_NR,
                        COLUMN_NAME_FACILITY_ID,
                        COLUMN_NAME_QUALITY_ID,
                        COLUMN_NAME_PRIORITY_ID,
                        COLUMN_NAME_SYNC_FACILITY_ID,
                        COLUMN_NAME_CONTROL_COUNT_EXTERNAL,
                        COLUMN_NAME_STATUS_ID
                };
    }

    /**
     * Reads by position, so the cursor must have been queried with ALL_COLUMNS or the same column
     * order. An example is the SELECT built by GetAllCheckpointsCursor.
     */
    public void Load(Cursor cursor)
    {
        this.setId(cursor.getLong(0));
        this.setLastSync(cursor.getLong(1));
        this.setLocal(cursor.getInt(2));
        this.setRemove(cursor.getInt(3));
        this.setTitle(cursor.getString(4));
        this.setNr(cursor.getInt(5));
        this.setFacilityId(cursor.getLong(6));
        this.setQualityId(cursor.getLong(7));
        this.setPriorityId(cursor.getLong(8));
        this.setSyncFacilityId(cursor.getLong(9));
        this.setControlCountExternal(cursor.getInt(10));
        this.setStatusId(cursor.getInt(11));
    }

    /**
     * Reads only id, title, facility, quality, priority and status, using the same ALL_COLUMNS
     * positions. The other fields are left as they were.
     */
    public void LoadMinimal(Cursor cursor)
    {
        this.setId(cursor.getLong(0));
        this.setTitle(cursor.getString(4));
        this.setFacilityId(cursor.getLong(6));
        this.setQualityId(cursor.getLong(7));
        this.setPriorityId(cursor.getLong(8));
        this.setStatusId(cursor.getInt(11));
    }

    /**
     * Missing optional keys become "" or 0, but status defaults to 1. The sync facility comes from
     * the caller, not the JSON. A missing ID or LAST_SYNC throws inside the try, is logged, and
     * stops the remaining fields from being set.
     */
    public void Load(JSONObject data, long facility_id)
    {
        try
        {
            this.setId(data.getLong("ID"));
            this.setLastSync(data.getLong("LAST_SYNC"));
            this.setTitle(Functions.optString(data, CheckpointDb.JSON_NAME_TITLE, ""));
            this.setNr(data.optInt(CheckpointDb.JSON_NAME_NR, 0));
            this.setFacilityId(data.optLong(CheckpointDb.JSON_NAME_FACILITY_ID, 0));
            this.setQualityId(data.optLong(CheckpointDb.JSON_NAME_QUALITY_ID, 0));
            this.setPriorityId(data.optLong(CheckpointDb.JSON_NAME_PRIORITY_ID, 0));
            this.setSyncFacilityId(facility_id);
            this.setControlCountExternal(data.optInt(CheckpointDb.JSON_NAME_CONTROL_COUNT_EXTERNAL, 0));
            this.setStatusId(data.optInt(CheckpointDb.JSON_NAME_STATUS_ID, 1));
        }
        catch (Exception ex)
        {
            Log.e("ICM5", "CheckpointData/Load", ex);
        }
    }

    /**
     * Only id, sync time, timestamps, status and remove flag go into the upload object. Title,
     * number and facility are not sent.
     */
    public JSONObject JSON()
    {
        try {
            JSONObject ret = new JSONObject();
            ret.put("ID", getId());
            ret.put("LAST_SYNC", getLastSync());
            ret.put("TIME_MODIFIED", getModifiedTime());
            ret.put("TIME_CREATED", getCreatedTime());
            ret.put(CheckpointDb.JSON_NAME_STATUS_ID, getStatusId());
            ret.put("REMOVE", getRemove());

            return ret;
        }
        catch (Exception ex) {
            Log.e("ICM5", "CheckpointData/JSON", ex);
            return null;
        }
    }

    /**
     * Does nothing for id 0; otherwise opens a writable database for this single save and closes
     * it afterwards.
     */
    public void Save(Context context)
    {
        if (getId() != 0L)
        {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            Save(db);
            DbHelper.Close(db);
        }
    }

    public void Save(SQLiteDatabase db)
    {
        Save(db, false);
    }

    /**
     * Rows with id 0 are skipped. An insert with REPLACE is used when insertOnly is set or no row
     * with this id exists yet; otherwise the existing row is updated by _id.
     */
    public void Save(SQLiteDatabase db, boolean insertOnly)
    {
        if (getId() != 0L)
        {
            ContentValues cv = new ContentValues();
            cv.put(CheckpointDb._ID, getId());
            cv.put("last_sync", getLastSync());
            cv.put("local", getLocal());
            cv.put("time_created", getCreatedTime());
            cv.put("time_modified", getModifiedTime());
            cv.put("remove", getRemove());
            cv.put(CheckpointDb.COLUMN_NAME_TITLE, getTitle());
            cv.put(CheckpointDb.COLUMN_NAME_NR, getNr());
            cv.put(CheckpointDb.COLUMN_NAME_FACILITY_ID, getFacilityId());
            cv.put(CheckpointDb.COLUMN_NAME_QUALITY_ID, getQualityId());
            cv.put(CheckpointDb.COLUMN_NAME_PRIORITY_ID, getPriorityId());
            cv.put(CheckpointDb.COLUMN_NAME_SYNC_FACILITY_ID, getSyncFacilityId());
            cv.put(CheckpointDb.COLUMN_NAME_CONTROL_COUNT_EXTERNAL, getControlCountExternal());
            cv.put(CheckpointDb.COLUMN_NAME_STATUS_ID, getStatusId());

            // insertOnly skips the per-row existence check, which setLoadResult uses when the
            // facility has no checkpoints yet.
            if (insertOnly == true || !hasId(CheckpointDb.TABLE_NAME, db)) {
                db.insertWithOnConflict(CheckpointDb.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            else {
                db.update(CheckpointDb.TABLE_NAME, cv, CheckpointDb._ID + " = " + getId(), null);
            }
        }
    }

    /**
     * Static working maps for GetStatCounters and its two recursive helpers. ids maps facility to
     * master; countsC/countsCC hold direct per-facility numbers; retC/retCC hold totals
     * accumulated up the hierarchy.
     */
    private static Hashtable<Long, Long> ids = new Hashtable<>();
    private static Hashtable<Long, Integer> countsC = new Hashtable<>();
    private static Hashtable<Long, Integer> countsCC = new Hashtable<>();
    private static Hashtable<Long, Integer> retC = new Hashtable<>();
    private static Hashtable<Long, Integer> retCC = new Hashtable<>();
    private static Vector<Long> alreadyIn = new Vector();

    // Key = Facility Id, Wert = Entry(CheckpointControl Count von heute, Checkpoint Count), jeweils inkl. Unter-Facilities
    public static Hashtable<Long, AbstractMap.SimpleEntry<Integer, Integer>> GetStatCounters(Context context)
    {
        // All shared maps are replaced so that totals from a previous call do not add up.
        Hashtable<Long, AbstractMap.SimpleEntry<Integer, Integer>> ret = new Hashtable<>();
        countsC = new Hashtable<>();
        countsCC = new Hashtable<>();
        ids = new Hashtable<>();
        retC = new Hashtable<>();
        retCC = new Hashtable<>();
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        // Loads the whole facility hierarchy as child-to-master pairs; a master_id of 0 marks a
        // top-level facility for the roll-up.
        Cursor cursor = db.rawQuery("select _id, master_id from facility", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long _id = cursor.getLong(0);
                long master_id = cursor.getLong(1);
                ids.put(_id, master_id);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Current time in Unix seconds, matching the 'unixepoch' conversion in the next query.
        Long today = Calendar.getInstance().getTimeInMillis() / 1000;
        // For each facility with status-1 checkpoints, counts those checkpoints (column 0). It
        // also sums their controls created today in local time with a quality above 0 (column 3).
        // Facilities without such checkpoints produce no row.
        cursor = db.rawQuery(" select count(*), c.facility_id, f.master_id, sum(( select count(*) from checkpointcontrol cc where c._id = cc.checkpoint_id and cc.quality_id > 0 and date(cc.time_created,'unixepoch','localtime') = date(?,'unixepoch','localtime') ))  from checkpoint c join facility f on f._id = c.facility_id  where c.status_id = '1' group by c.facility_id, f.master_id ", new String[] { String.valueOf(today) });
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long fid = cursor.getLong(1);
                long fmid = cursor.getLong(2);
                int controlcount = cursor.getInt(0);
                int countcontrolcount = cursor.getInt(3);
                countsC.put(fid, controlcount);
                countsCC.put(fid, countcontrolcount);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DbHelper.Close(db);

        // Each facility's direct checkpoint count is added to itself and to every master above it.
        Enumeration<Long> keys = countsC.keys();
        while (keys.hasMoreElements()) {
            Long key = keys.nextElement();
            AddCountToFacility(countsC.get(key), key);
        }

        // The same roll-up for today's control counts.
        keys = countsCC.keys();
        while (keys.hasMoreElements()) {
            Long key = keys.nextElement();
            AddControlCountToFacility(countsCC.get(key), key);
        }

        // Every facility gets an entry: key = today's controls, value = checkpoint count, both
        // including sub-facilities. A facility with no counted descendants gets null for both
        // numbers.
        keys = ids.keys();
        while (keys.hasMoreElements()) {
            Long key = keys.nextElement();
            Integer valcount = retC.get(key);
            Integer valcountcount = retCC.get(key);
            ret.put(key, new AbstractMap.SimpleEntry<Integer, Integer>(valcountcount, valcount));
        }

        return ret;
    }

    /**
     * Recursively walks the master chain. For example, with 3→2→1→0 and count 5, retC gains 5 at
     * 3, 2 and 1, and stops at master 0.
     */
    private static void AddCountToFacility(int count, long facilityId) {
        int prevCount = retC.containsKey(facilityId) ? retC.get(facilityId) : 0;
        int newCount = (prevCount + count);
        retC.put(facilityId, newCount);
        if (ids.containsKey(facilityId) && ids.get(facilityId) > 0L) AddCountToFacility(count, ids.get(facilityId));
    }

    /**
     * Same walk as AddCountToFacility but accumulates into retCC.
     */
    private static void AddControlCountToFacility(int count, long facilityId) {
        int prevCount = retCC.containsKey(facilityId) ? retCC.get(facilityId) : 0;
        int newCount = prevCount + count;
        retCC.put(facilityId, newCount);
        if (ids.containsKey(facilityId) && ids.get(facilityId) > 0L) AddControlCountToFacility(count, ids.get(facilityId));
    }

    static class CountDummy {
        long facilityId;
        long masterFacilityId;
        int checkpointCount;
        int controlCount;
    }

    /**
     * Returns checkpoints of the given facility and of all its descendants, found by a recursive
     * query over master_id. Columns follow ALL_COLUMNS, so Load(cursor) can read each row. The
     * caller must close the cursor; it is null if the query fails. There is no status filter.
     */
    public static Cursor GetAllCheckpointsCursor(SQLiteDatabase db, long facilityId)
    {
        // The two helper indexes are dropped and recreated on every call; errors, such as dropping
        // an index that does not exist yet, are swallowed.
        try { db.execSQL("drop index idx_checkpoint_test"); } catch(Exception e) { }
        try { db.execSQL("create index idx_checkpoint_test on checkpoint (facility_id)"); } catch (Exception e) { e.getMessage(); }
        try { db.execSQL("drop index idx_facility_test"); } catch(Exception e) { }
        try { db.execSQL("create index idx_facility_test on facility (master_id)"); } catch (Exception e) { e.getMessage(); }

        Vector<Long> selected = new Vector<>();

        String sAllCols = "";
        // Builds " c._id,  c.last_sync, …, " and the substring below cuts the trailing ", ".
        for (String k : CheckpointDb.ALL_COLUMNS) sAllCols += " c." + k + ", ";
        Cursor cursor = null;
        String sql = "with recursive my_tree as ( " +
                "   select * from  " + "facility" + " where _id = ? " +
                "   union all " +
                "     select x.* from " + "facility" + " x join my_tree t on t._id = x.master_id " +
                ") " +
                "select " + sAllCols.substring(0, sAllCols.length() - 2) + " from " + CheckpointDb.TABLE_NAME + " c join my_tree t ON t._id = c.facility_id order by c." + CheckpointDb.COLUMN_NAME_NR + ", lower(c." + CheckpointDb.COLUMN_NAME_TITLE + ") ";
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(facilityId)});
        }
        catch (Exception ex) {
            Log.e("ICM5", "CheckpointData/GetFacilityCheckpoints", ex);
        } finally {

        }
        return cursor;
    }

    /**
     * Only status 1 rows of this one facility, ordered by number and then case-insensitive title.
     * With only_control, rows whose priority equals priority_id are left out. On a query error,
     * the rows read so far are returned.
     */
    public static List<CheckpointData> GetFacilityCheckpoints(SQLiteDatabase db, long facilityId, boolean only_control, long priority_id)
    {
        String selection = " " + CheckpointDb.COLUMN_NAME_FACILITY_ID + " = ? AND " + CheckpointDb.COLUMN_NAME_STATUS_ID + " = ? ";
        String[] selectionArgs = { String.valueOf(facilityId), "1" };

        if (only_control) {
            selection += " AND " + CheckpointDb.COLUMN_NAME_PRIORITY_ID + " != ? ";
            selectionArgs = new String[] { String.valueOf(facilityId), "1", String.valueOf(priority_id) };
        }

        List<CheckpointData> ret = new Vector<>();
        Cursor cursor = null;
        try {
            cursor = db.query(CheckpointDb.TABLE_NAME, CheckpointDb.ALL_COLUMNS, selection, selectionArgs, null, null, "" + CheckpointDb.COLUMN_NAME_NR + ", LOWER(" + CheckpointDb.COLUMN_NAME_TITLE + ")");

            while (cursor.moveToNext()) {
                CheckpointData cptdata = new CheckpointData();
                cptdata.Load(cursor);
                ret.add(cptdata);
            }
        }
        catch (Exception ex) {
            Log.e("ICM5", "CheckpointData/GetFacilityCheckpoints", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }

    /**
     * Filters an in-memory list by facility and the same only_control rule as the database
     * variant, without a status check, keeping the list order.
     */
    public static List<CheckpointData> GetFacilityCheckpoints(List<CheckpointData> cpts, long facilityId, boolean only_control, long priority_id)
    {
        List<CheckpointData> ret = new Vector<>();
        for (CheckpointData cpt : cpts)
            if (cpt.getFacilityId() == facilityId && (!only_control || cpt.getPriorityId() != priority_id)) ret.add(cpt);

        return ret;
    }

    /**
     * Appends the checkpoints mapped to reffacility_id as tree items at the given level. Nothing
     * is added when the map has no entry for that facility.
     */
    public static void GetFacilityCheckpoints(List<FacilityManagementTree.Item> list, HashMap<Long, List<CheckpointData>> mapCheckpoints, long reffacility_id, boolean only_control, long priority_id, int level)
    {
        if (mapCheckpoints.containsKey(reffacility_id)) {
            for (CheckpointData checkpointData : mapCheckpoints.get(reffacility_id)) {
                if (only_control && checkpointData.getPriorityId() == priority_id) continue;
                list.add(new FacilityManagementTree.Item(FacilityManagementTree.ItemType.CHECKPOINT, checkpointData, level));
            }
        }
    }

    public static CheckpointData Get(Context context, long _id)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        CheckpointData cptdata = Get(db, _id);
        DbHelper.Close(db);
        return cptdata;
    }

    /**
     * Returns a new object with nothing loaded when no row matches or the query fails, never null.
     */
    public static CheckpointData Get(SQLiteDatabase db, long _id)
    {
        String selection = " " + CheckpointDb._ID + " = ? ";
        String[] selectionArgs = { String.valueOf(_id) };
        CheckpointData ret = new CheckpointData();
        Cursor cursor = null;
        try {
            cursor = db.query(CheckpointDb.TABLE_NAME, CheckpointDb.ALL_COLUMNS, selection, selectionArgs, null, null, "");

            if (cursor.moveToFirst()) {
                ret.Load(cursor);
            }
        }
        catch (Exception ex) {
            Log.e("ICM5", "CheckpointData/Get", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return ret;
    }

    /**
     * Collects rows flagged for upload, meaning remove or local set to -1 (NULL counts as 0), as
     * JSON() objects. An empty table yields an empty array because isAfterLast is true right after
     * moveToFirst.
     */
    public static JSONArray GetSendData(Context context)
    {
        JSONArray ret = new JSONArray();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            String select = "ifnull(remove,0) = -1 OR (ifnull(local,0) = -1)";
            cursor = db.query(CheckpointDb.TABLE_NAME, CheckpointDb.ALL_COLUMNS, select, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CheckpointData cpdata = new CheckpointData();
                cpdata.Load(cursor);
                ret.put(cpdata.JSON());
                cursor.moveToNext();
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);

        ret.toString();
        return ret;
    }

    /**
     * Server sync for the checkpoint module: Sync runs Send and then Load, and Load applies
     * results through setLoadResult.
     */
    public static abstract class Sync
    {
        /**
         * Request descriptor for a combined load: module name, this facility's last sync time, and
         * the facility id.
         */
        public static JSONObject getMultiSyncLoadData(Context context, long facility_id)
        {
            JSONObject ret = new JSONObject();
            try
            {
                ret.put("module", "Checkpoints");
                ret.put("last_sync", LastSync(context, facility_id));
                ret.put("facilityId", facility_id);
            }
            catch (Exception ex) {}

            return ret;
        }

        /**
         * Returns null when nothing is flagged for upload or building the object fails, so a
         * caller can skip the module.
         */
        public static JSONObject getMultiSyncSetData(Context context)
        {
            JSONObject ret = new JSONObject();
            try {
                JSONArray data = GetSendData(context);
                if (data.length() <= 0) return null;

                ret.put("module", "Checkpoints");
                ret.put("data", data);
            }
            catch (Exception ex) { ret = null; }

            return ret;
        }

        /**
         * Hands the server's response array to the base class replaceIds for the checkpoint table.
         */
        public static void setDataResult(Context context, JsonArray result)
        {
            replaceIds(context, CheckpointDb.TABLE_NAME, result, null);
        }

        /**
         * Newest sync time among rows stored for this sync facility, as computed by the base
         * getLastSync; 0 if reading fails.
         */
        public static final long LastSync(Context context, long facility_id)
        {
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                long ret = getLastSync(CheckpointDb.TABLE_NAME, db, CheckpointDb.COLUMN_NAME_SYNC_FACILITY_ID + " = ?", new String [] { String.valueOf(facility_id) });
                DbHelper.Close(db);
                return ret;
            } catch (Exception ex) {
                Log.e("ICM5", "CheckpointData/LastSync", ex);
                return 0L;
            }
        }

        /**
         * Load runs after Send reports back whether or not the send succeeded, and only Load's
         * result reaches the caller's callback.
         */
        public static final void Sync(Context context, long facility_id, Syncer.OnCallback callback)
        {
            Send(context, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    Load(context, facility_id, callback);
                }
            });
        }

        /**
         * Uploads flagged rows with method SetData. A successful reply is parsed as a JSON array
         * and applied via setDataResult. The callback runs on every path, including a failed
         * parse; with nothing to send it gets a new F5Return at once.
         */
        public static final void Send(Context context, Syncer.OnCallback callback)
        {
            JSONArray data = GetSendData(context);
            if (data != null && data.length() > 0) {
                SyncParameter sp = new SyncParameter();
                sp.add("method", "SetData");
                sp.add("module", "Checkpoints");
                sp.add("data", data);

                Syncer.SetData(context, sp, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {
                        if (!result.isError()) {
                            try {
                                JsonArray jarr = new Gson().fromJson(result.getResponse(), JsonArray.class);
                                setDataResult(context, jarr);
                            } catch (Exception ex) {
                                Log.e("ICM5", "CheckpointData/Send", ex);
                            }
                        }
                        if (callback != null) callback.onCallback(result);
                    }
                });
            } else {
                if (callback != null) callback.onCallback(new F5Return(false, ""));
            }
        }

        /**
         * Deletions and saves run in two separate transactions, deletes first. A failure rolls
         * back only the batch it occurs in. A missing "delete" or "save" key throws, is logged,
         * and skips that batch.
         */
        public static void setLoadResult(Context context, JSONObject result, long facilityId)
        {
            SQLiteDatabase db;
            DbHelper dbHelper = DbHelper.getInstance(context);

            // Zuerst Löschungen durchführen
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try
            {
                JSONArray toDelete = result.getJSONArray("delete");
                if (toDelete != null) {
                    for (int i = 0, j = toDelete.length(); i < j; i++)
                    {
                        JSONObject del = new JSONObject(toDelete.get(i).toString());
                        Delete(db, CheckpointDb.TABLE_NAME, del.getLong("ID"));
                    }
                }
                db.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                Log.e("ICM5", "CheckpointData/Load2 - delete", ex);
            }
            finally {
                db.endTransaction();
            }
            DbHelper.Close(db);

            // Danach Speichern durchführen
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try
            {
                JSONArray toDelete = result.getJSONArray("save");
                if (toDelete != null) {
                    int j = toDelete.length();
                    if (j > 0) {
                        // The insert-only mode is chosen once per batch: when no local checkpoint
                        // has this facility_id, every saved object is inserted without checking
                        // for an existing row.
                        Cursor cursor = db.rawQuery("select count(*) from " + CheckpointData.CheckpointDb.TABLE_NAME + " where " + CheckpointData.CheckpointDb.COLUMN_NAME_FACILITY_ID + " = ?", new String[]{String.valueOf(facilityId)});
                        cursor.moveToFirst();
                        boolean insertOnly = cursor.getInt(0) == 0 ? true : false;
                        cursor.close();
                        for (int i = 0; i < j; i++) {
                            JSONObject dataToInsert = new JSONObject(toDelete.get(i).toString());
                            if (insertOnly == true) {
                                CheckpointData newData = new CheckpointData();
                                newData.Load(dataToInsert, facilityId);
                                newData.Save(db, true);
                            } else {
                                // An existing row is read first so that its local and remove flags
                                // survive. The JSON fields then overwrite the rest, including
                                // defaults for keys the server omitted.
                                long checkpointId = dataToInsert.getLong("ID");
                                CheckpointData existingData = CheckpointData.Get(db, checkpointId);
                                existingData.Load(dataToInsert, facilityId);
                                existingData.Save(db);
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                Log.e("ICM5", "CheckpointData/Load2 - save", ex);
            }
            finally {
                db.endTransaction();
            }
            DbHelper.Close(db);
        }

        /**
         * last_sync is only sent when a previous sync is stored, so the first load asks for the
         * full data. The callback is invoked without a null check, after the result has been
         * applied.
         */
        public static final void Load(Context context, long facilityId, Syncer.OnCallback callback)
        {
            SyncParameter sp = new SyncParameter();
            sp.add("module", "Checkpoints");
            sp.add("facilityId", facilityId);
            long lsync = LastSync(context, facilityId);
            if (lsync > 0L) sp.add("last_sync", lsync);
            Syncer.SyncWithDelete(context, sp, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return result) {
                        if (!result.isError())
                        {
                            // Löschungen und Änderungen durchführen
                            try
                            {
                                JSONObject jobj = new JSONObject(result.getResponse());
                                setLoadResult(context, jobj, facilityId);
                            }
                            catch (Exception ex)
                            {
                                Log.e("ICM5", "CheckpointData/Load2", ex);
                            }
                        }
                        callback.onCallback(result);
                    }
            });
        }
    }
}
