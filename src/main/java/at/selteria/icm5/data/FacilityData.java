/*
 * Maps one facility row between an SQLite table, a cursor and JSON, and provides the lookups and
 * the server synchronisation for that table. Facilities form a tree through master_id: a row with
 * master 0 sits at the top level, and tree_type marks a row as a facility, a group or none. The
 * static readers open a database from DbHelper, query with FacilityDb.ALL_COLUMNS, fill instances
 * through Load(Cursor) and close the database again, so the column order of ALL_COLUMNS and the
 * indexes in Load(Cursor) must stay in step. The nested Sync class builds the upload and download
 * requests. Its setLoadResult applies a server response by deleting the listed ids first and then
 * inserting or updating the saved records through Load(JSONObject) and Save.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.async.F5SimpleTask;
import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.SyncInfo;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.interfaces.ICatalogDisplay;
import at.selteria.icm5.interfaces.IOnTaskFinishedListener;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one facility's fields on top of the id, sync and removal state kept by BaseData_Old, and
 * exposes title, address and id to catalog displays through ICatalogDisplay.
 */
public class FacilityData extends BaseData_Old implements ICatalogDisplay
{
    // region Declares

    public enum TreeType
    {
        /**
         * Numeric codes stored in the tree_type column. Save writes value as it is, and
         * setTreeType turns the stored number back into a constant.
         */
        NONE(-1),
        FACILITY(0),
        GROUP(1);

        private int value;

        TreeType(int i) {
            this.value = i;
        }
    }

    private String title;

    /**
     * Stays null until Load or setTreeType runs.
     */
    private TreeType treeType;
    /**
     * Id of the parent row. A value of 0 marks a top-level entry, which is how GetFirstByTitle()
     * and the title search treat it.
     */
    private long masterId;
    private long assignmentId;
    private String zip;
    private String city;
    private String street;

    /**
     * Defaults to 0 and is otherwise taken over from the row or from JSON; nothing in this class
     * computes it.
     */
    private int calculatedCheckpoints = 0;
    private int calculatedPriorCheckpoints = 0;

    private String typeIdent;
    private String path;

    public boolean CHOOSEME = false;

    // endregion

    // region Get
    public String getTitle()
    {
        return title;
    }
    /// <summary>
    /// Titel ausgeben mit links stehendem Parent
    /// </summary>
    public String getTitleUntilMasterObjectHtml(final Context context, final String delimiter)
    {
        // Starts the recursion with an empty accumulator, so this title is written without a
        // leading delimiter.
        return getTitleUntilMasterObjectHtml(context, delimiter, "");
    }
    /**
     * Prepends each ancestor's title to the accumulated text. Example with delimiter " / ": "Room
     * 1" under "Floor 2" (FACILITY), which lies under "Building" (GROUP), gives "Room 1", then
     * "Floor 2 / Room 1", and stops there. The result is plain concatenation.
     */
    private String getTitleUntilMasterObjectHtml(final Context context, final String delimiter, String value)
    {
        if (value.equals("")) {
            value = getTitle();
        }
        else {
            value = getTitle() + delimiter + value;
        }

        // Climbing stops at a master of type GROUP, so group titles never enter the chain; a
        // master id of 0 or less ends it as well.
        if (getMasterId()>0) {
            // Each step reads the master through Get(context, id), so a chain of n ancestors opens
            // and closes the database n times.
            FacilityData masterFacility = getMasterFacility(context);
            if (masterFacility.getTreeType() != TreeType.GROUP) {
                value = masterFacility.getTitleUntilMasterObjectHtml(context, delimiter, value);
            }
        }

        return value;

    }

    public long getMasterId()
    {
        return masterId;
    }
    public long getAssignmentId()
    {
        return assignmentId;
    }
    /**
     * Returns null for a top-level entry. Otherwise it returns Get(context, id), which yields an
     * unloaded instance when no row has that id.
     */
    public FacilityData getMasterFacility(final Context context)
    {
        if (this.getMasterId() > 0) {
            return FacilityData.Get(context, this.getMasterId());
        }
        return null;
    }
    public TreeType getTreeType()
    {
        return treeType;
    }
    public String getZip()
    {
        return zip;
    }
    public String getCity()
    {
        return city;
    }
    public String getStreet()
    {
        return street;
    }
    public int getCalculatedCheckpoints()
    {
        return calculatedCheckpoints;
    }
    public int getCalculatedPriorCheckpoints()
    {
        return calculatedPriorCheckpoints;
    }
    public String getPath()
    {
        return path;
    }
    public String getTypeIdent()
    {
        return typeIdent;
    }
    // endregion

    // region Set
    public void setTitle(String value)
    {
        this.title = value;
    }
    public void setMasterId(long value)
    {
        this.masterId = value;
    }
    public void setAssignmentId(long value)
    {
        this.assignmentId = value;
    }
    /**
     * Maps the stored code back: -1 gives NONE, 0 gives FACILITY, and every other value, such as 1
     * or 5, gives GROUP.
     */
    public void setTreeType(int value)
    {
        if (value == -1) {
            this.treeType = TreeType.NONE;
        }
        else if (value == 0) {
            this.treeType = TreeType.FACILITY;
        }
        else {
            this.treeType = TreeType.GROUP;
        }
    }
    public void setZip(String value)
    {
        this.zip = value;
    }
    public void setCity(String value)
    {
        this.city = value;
    }
    public void setStreet(String value)
    {
        this.street = value;
    }
    public void setCalculatedCheckpoints(int value)
    {
        this.calculatedCheckpoints = value;
    }
    public void setCalculatedPriorCheckpoints(int value)
    {
        this.calculatedPriorCheckpoints = value;
    }
    public void setPath(String value)
    {
        this.path = value;
    }
    public void setTypeIdent(String value)
    {
        this.typeIdent = value;
    }
    // endregion

    // region Load / JSON / Database

    public void Load(Cursor cursor)
    {
        // Reads by column position, so the cursor must come from a query with
        // FacilityDb.ALL_COLUMNS: index 0 is _id, 4 is master_id, 9 is tree_type and 14 is path.
        // That array holds no time columns, so the creation and modification times are left as
        // they were.
        setId(cursor.getLong(0));
        setLastSync(cursor.getLong(1));
        setLocal(cursor.getInt(2));

        setRemove(cursor.getInt(3));

        setMasterId(cursor.getLong(4));
        setTitle(cursor.getString(5));
        setZip(cursor.getString(6));
        setCity(cursor.getString(7));
        setStreet(cursor.getString(8));
        setTreeType(cursor.getInt(9));
        setAssignmentId(cursor.getLong(10));

        setCalculatedCheckpoints(cursor.getInt(11));
        setCalculatedPriorCheckpoints(cursor.getInt(12));

        setTypeIdent(cursor.getString(13));
        setPath(cursor.getString(14));
    }

    /**
     * Fills the fields from a server record. ID and LAST_SYNC are required; the rest fall back to
     * 0, an empty string, or -1 (NONE) for the tree type. A missing required key throws inside the
     * try, is logged, and leaves the fields set so far in place. The local flag is never read, so
     * an instance loaded from the database keeps its own value.
     */
    public void Load(JSONObject j)
    {
        try {
            setId(j.getLong("ID"));
            setRemove(j.optInt("REMOVE"));
            setLastSync(j.getLong("LAST_SYNC"));

            setMasterId(j.optLong(FacilityDb.JSON_NAME_MASTER_ID, 0));
            setTitle(Functions.optString(j, FacilityDb.JSON_NAME_TITLE, ""));
            setZip(Functions.optString(j, FacilityDb.JSON_NAME_ZIP, ""));
            setCity(Functions.optString(j, FacilityDb.JSON_NAME_CITY, ""));
            setStreet(Functions.optString(j, FacilityDb.JSON_NAME_STREET, ""));
            setTreeType(j.optInt(FacilityDb.JSON_NAME_TREETYPE, -1));
            setAssignmentId(j.optLong(FacilityDb.JSON_NAME_ASSIGNMENT_ID, 0));

            setCalculatedCheckpoints(j.optInt(FacilityDb.JSON_NAME_CALCULATED_CHECKPOINTS, 0));
            setCalculatedPriorCheckpoints(j.optInt(FacilityDb.JSON_NAME_CALCULATED_PRIOR_CHECKPOINTS, 0));

            setTypeIdent(Functions.optString(j, FacilityDb.JSON_NAME_TYPE_IDENT, ""));
            setPath(Functions.optString(j, FacilityDb.JSON_NAME_PATH, ""));

        }
        catch (Exception ex) {
            Log.e("ICM5", "FacilityData/Load", ex);
        }
    }

    /**
     * Builds the upload record with the keys Load(JSONObject) reads, plus TIME_MODIFIED and
     * TIME_CREATED; the tree type is not part of it. A JSONException is logged and null is
     * returned.
     */
    public JSONObject JSON()
    {
        try {
            JSONObject j = new JSONObject();
            j.put("ID", getId());
            j.put("LAST_SYNC", getLastSync());
            j.put("TIME_MODIFIED", getModifiedTime());
            j.put("TIME_CREATED", getCreatedTime());
            j.put("REMOVE", getRemove());

            j.put(FacilityDb.JSON_NAME_TITLE, getTitle());
            j.put(FacilityDb.JSON_NAME_MASTER_ID, getMasterId());
            j.put(FacilityDb.JSON_NAME_ASSIGNMENT_ID, getAssignmentId());
            j.put(FacilityDb.JSON_NAME_STREET, getStreet());
            j.put(FacilityDb.JSON_NAME_ZIP, getZip());
            j.put(FacilityDb.JSON_NAME_CITY, getCity());
            j.put(FacilityDb.JSON_NAME_CALCULATED_CHECKPOINTS, getCalculatedCheckpoints());
            j.put(FacilityDb.JSON_NAME_CALCULATED_PRIOR_CHECKPOINTS, getCalculatedPriorCheckpoints());
            j.put(FacilityDb.JSON_NAME_TYPE_IDENT, getTypeIdent());
            j.put(FacilityDb.JSON_NAME_PATH, getPath());

            return j;
        }
        catch (Exception ex) {
            Log.e("ICM5", "TagsData/JSON", ex);
            return null;
        }


    }

    /**
     * Does nothing for id 0. Otherwise it opens a writable database for this one write and closes
     * it afterwards.
     */
    public void Save(Context context)
    {
        if (getId() != 0) {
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
     * Writes nothing when the id is 0. The flag forces an insert. Without it, the row is inserted
     * when hasId finds no row for this id in the table, and updated by id otherwise. getTreeType()
     * must not be null here because its value is read; Load and setTreeType set it.
     */
    public void Save(SQLiteDatabase db, boolean insertWithReplaceIds)
    {
        if (getId() != 0) {

            ContentValues values = new ContentValues();
            values.put(FacilityDb._ID, getId());
            values.put("last_sync", getLastSync());
            values.put("local", getLocal());
            values.put("time_created", getCreatedTime());
            values.put("time_modified", getModifiedTime());
            values.put("remove", getRemove());

            values.put(FacilityDb.COLUMN_NAME_MASTER_ID, getMasterId());
            values.put(FacilityDb.COLUMN_NAME_TITLE, getTitle());
            values.put(FacilityDb.COLUMN_NAME_ZIP, getZip());
            values.put(FacilityDb.COLUMN_NAME_CITY, getCity());
            values.put(FacilityDb.COLUMN_NAME_STREET, getStreet());
            values.put(FacilityDb.COLUMN_NAME_TREETYPE, getTreeType().value);
            values.put(FacilityDb.COLUMN_NAME_ASSIGNMENT_ID, getAssignmentId());

            values.put(FacilityDb.COLUMN_NAME_CALCULATED_CHECKPOINTS, getCalculatedCheckpoints());
            values.put(FacilityDb.COLUMN_NAME_CALCULATED_PRIOR_CHECKPOINTS, getCalculatedPriorCheckpoints());
            values.put(FacilityDb.COLUMN_NAME_TYPE_IDENT, getTypeIdent());
            values.put(FacilityDb.COLUMN_NAME_PATH, getPath());


            if ( (insertWithReplaceIds) ||
                 (!hasId(FacilityDb.TABLE_NAME, db)) )
            {
                db.insert(
                        FacilityDb.TABLE_NAME,
                        null,
                        values);
            }
            else {
                // The where clause embeds the id as a number, which a long keeps to digits and an
                // optional sign.
                db.update(
                        FacilityDb.TABLE_NAME,
                        values,
                        FacilityDb._ID + " = " + getId(),
                        null);
            }

        }
    }

    // endregion

    // region Static

    public static FacilityData GetFirstByTitle(Context context)
    {
        // Starts at the top level (master 0) and looks for a facility.
        return GetFirstByTitle(context, 0, TreeType.FACILITY);
    }
    /**
     * Returns the first row with the given master and tree type, in whatever order SQLite yields,
     * since the order clause is empty. If no FACILITY matches, it takes the first GROUP under the
     * same master and searches for a FACILITY under that group, descending again when that group
     * holds only groups. Example: masterId 0, no top-level facility, and top-level group 7 holding
     * facility 12 gives facility 12. When nothing matches, the result is an unloaded instance.
     */
    public static FacilityData GetFirstByTitle(Context context, long masterId, TreeType treeType)
    {
        boolean found = false;
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        // masterId and the tree code are concatenated into the selection as numbers, so
        // selectionArgs stays empty.
        String selection = FacilityDb.COLUMN_NAME_MASTER_ID + "  = " + masterId + " AND " + FacilityDb.COLUMN_NAME_TREETYPE + " = " + treeType.value;
        String[] selectionArgs = {};

        Cursor cursor = null;
        FacilityData rt = new FacilityData();
        try {
            cursor = db.query(FacilityDb.TABLE_NAME, FacilityDb.ALL_COLUMNS, selection, selectionArgs, null, null, "");
            if (cursor.moveToFirst()) {
                rt.Load(cursor);
                found = true;
            }
        }
        catch (Exception ex) {
            Log.e("ICM5", "FacilityData/GetFirstByTitle", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DbHelper.Close(db);

        // The GROUP lookup inside the fallback never falls back itself, because the fallback runs
        // only for FACILITY.
        if (!found) {
            if (treeType == TreeType.FACILITY) {
                FacilityData phantomData = GetFirstByTitle(context, masterId, TreeType.GROUP);
                if (phantomData.getId() > 0) {
                    rt = GetFirstByTitle(context, phantomData.getId(), TreeType.FACILITY);
                }
            }
        }


        return rt;
    }

    /**
     * Loads the facility whose id is stored under the shared key FM_Last_Facility. A stored 0
     * defers to GetFirstByTitle(context).
     */
    public static FacilityData GetLastChoosen(final Context context)
    {
        long lastFacility = Functions.getSharedLong(context, "FM_Last_Facility");

        if (lastFacility == 0) {
            return GetFirstByTitle(context);
        }
        else {
            boolean found = false;
            SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

            String selection = FacilityDb._ID + "  = " + lastFacility;
            String[] selectionArgs = {};

            Cursor cursor = null;
            FacilityData rt = new FacilityData();
            try {
                cursor = db.query(FacilityDb.TABLE_NAME, FacilityDb.ALL_COLUMNS, selection, selectionArgs, null, null, "");
                if (cursor.moveToFirst()) {
                    rt.Load(cursor);
                    found = true;
                }
            }
            catch (Exception ex) {
                Log.e("ICM5", "FacilityData/GetLastChoosen", ex);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            DbHelper.Close(db);

            // A stored id with no row falls back to the first facility in the first top-level
            // group. Unlike GetFirstByTitle(context), it does not try a top-level facility first.
            // With no group at all, the unloaded instance is returned.
            if (!found) {
                FacilityData phantomData = GetFirstByTitle(context, 0, TreeType.GROUP);
                if (phantomData.getId() > 0) {
                    rt = GetFirstByTitle(context, phantomData.getId(), TreeType.FACILITY);
                }
            }

            return rt;

        }
    }

    /**
     * Opens and closes the database around the database overload.
     */
    public static List<FacilityData> GetSubFacilities(final Context context, long masterId)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        List<FacilityData> rt = GetSubFacilities(db, masterId);
        DbHelper.Close(db);

        return rt;
    }
    /**
     * Filters an already loaded list in memory and keeps its order, so no query runs when the list
     * already holds the rows.
     */
    public static List<FacilityData> GetSubFacilities(final List<FacilityData> one, long masterId)
    {
        List<FacilityData> rt = new Vector<FacilityData>();
        for(FacilityData data : one) {
            if (data.getMasterId() == masterId) {
                rt.add(data);
            }
        }
        return rt;
    }
    /**
     * Binds masterId as a query argument and sorts by lowercased title, so the order ignores case.
     * A query error is logged, and the rows read until then are returned.
     */
    public static List<FacilityData> GetSubFacilities(SQLiteDatabase db, long masterId)
    {
        String[] selectionArgs = {String.valueOf(masterId)};

        Cursor cursor = null;
        List<FacilityData> rt = new Vector<FacilityData>();

        try {
            cursor = db.query(FacilityDb.TABLE_NAME, FacilityDb.ALL_COLUMNS, " " + FacilityDb.COLUMN_NAME_MASTER_ID + " = ? ", selectionArgs, null, null, "LOWER(" + FacilityDb.COLUMN_NAME_TITLE + ")");
            while (cursor.moveToNext()) {
                FacilityData w = new FacilityData();
                w.Load(cursor);
                rt.add(w);
            }
        }
        catch(Exception ex) {
            Log.e("ICM5", "FacilityData/Get", ex);
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return rt;
    }

    public static List<FacilityData> GetAllFacilities(final Context context)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        List<FacilityData> rt = GetAllFacilities(db);
        DbHelper.Close(db);

        return rt;
    }
    public static List<FacilityData> GetAllFacilities(SQLiteDatabase db)
    {
        Cursor cursor = null;
        List<FacilityData> rt = new Vector<FacilityData>();

        try {
            // An empty selection matches every row, including rows flagged for removal and rows of
            // every tree type.
            cursor = db.query(FacilityDb.TABLE_NAME, FacilityDb.ALL_COLUMNS, "", null, null, null, "LOWER(" + FacilityDb.COLUMN_NAME_TITLE + ")");
            while (cursor.moveToNext()) {
                FacilityData w = new FacilityData();
                w.Load(cursor);
                rt.add(w);
            }
        }
        catch(Exception ex) {
            Log.e("ICM5", "FacilityData/Get", ex);
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return rt;
    }

    /**
     * Searches top-level rows (master_id null or 0) whose title contains the search text. The text
     * is wrapped as %text%, so searching "ab" matches "Lab 1", and a % or _ inside it acts as a
     * wildcard. SQLite's LIKE ignores case only for ASCII letters.
     */
    public static Vector<FacilityData> Get(Context context, String search)
    {
        Vector<FacilityData> rt = new  Vector<FacilityData>();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(
                FacilityDb.TABLE_NAME,
                FacilityDb.ALL_COLUMNS,
                FacilityDb.COLUMN_NAME_TITLE + " LIKE ? AND IFNULL(" + FacilityDb.COLUMN_NAME_MASTER_ID + ",0) = 0 ",
                new String[] { "%" + search + "%"},
                null,
                null,
                "LOWER(" + FacilityDb.COLUMN_NAME_TITLE + ")"
        );

        // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FacilityData w = new FacilityData();
            w.Load(cursor);
            rt.add(w);
            cursor.moveToNext();
        }
        cursor.close();
        DbHelper.Close(db);

        return rt;
    }

    /**
     * Matches the search text in title, city, street or zip and keeps only rows with a non-empty
     * title whose tree type is FACILITY, where a null tree type counts as 0. It also drops every
     * facility that a tags row with remove null or 0 references through ref_id.
     */
    public static Vector<FacilityData> GetForTagToObject(Context context, String search)
    {
        Vector<FacilityData> rt = new  Vector<FacilityData>();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        String[] selection = FacilityDb.ALL_COLUMNS;
        String where = "(" + FacilityDb.COLUMN_NAME_TITLE + " LIKE ? ";
        where += " OR " + FacilityDb.COLUMN_NAME_CITY + " LIKE ? ";
        where += " OR " + FacilityDb.COLUMN_NAME_STREET + " LIKE ? ";
        where += " OR " + FacilityDb.COLUMN_NAME_ZIP + " LIKE ? ";
        where += ") ";
        where += "AND IFNULL(" + FacilityDb.COLUMN_NAME_TITLE + ",'')!='' ";
        where += "AND IFNULL(" + FacilityDb.COLUMN_NAME_TREETYPE + ",0) = " + TreeType.FACILITY.value + " ";

        // One pattern per ? placeholder, in the order title, city, street, zip.
        String[] params = new String[] { "%" + search + "%", "%" + search + "%", "%" + search + "%", "%" + search + "%"};
        // The tag check is appended as a correlated NOT EXISTS subquery on the tags table. A tag
        // whose remove is non-zero no longer hides the facility.
        Cursor cursor = db.query(
                FacilityDb.TABLE_NAME,
                selection,
                where + " and not exists (select * from tags where ifnull(tags.remove,0)=0 and tags.ref_id = " + FacilityDb.TABLE_NAME + "." + FacilityDb._ID + ")",
                params,
                null,
                null,
                "LOWER(" + FacilityDb.COLUMN_NAME_TITLE + ")"
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FacilityData w = new FacilityData();
            w.Load(cursor);
            rt.add(w);
            cursor.moveToNext();
        }
        cursor.close();
        DbHelper.Close(db);

        return rt;
    }

    /**
     * Uses the same search and filters as GetForTagToObject but does not exclude tagged
     * facilities.
     */
    public static Vector<FacilityData> GetForObjectControl(Context context, String search)
    {
        Vector<FacilityData> rt = new  Vector<FacilityData>();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        String where = "(" + FacilityDb.COLUMN_NAME_TITLE + " LIKE ? ";
        where += " OR " + FacilityDb.COLUMN_NAME_CITY + " LIKE ? ";
        where += " OR " + FacilityDb.COLUMN_NAME_STREET + " LIKE ? ";
        where += " OR " + FacilityDb.COLUMN_NAME_ZIP + " LIKE ? ";
        where += ") ";
        where += "AND IFNULL(" + FacilityDb.COLUMN_NAME_TITLE + ",'')!='' ";
        where += "AND IFNULL(" + FacilityDb.COLUMN_NAME_TREETYPE + ",0) = " + TreeType.FACILITY.value + " ";

        Cursor cursor = db.query(
                FacilityDb.TABLE_NAME,
                FacilityDb.ALL_COLUMNS,
                where,
                new String[] { "%" + search + "%", "%" + search + "%", "%" + search + "%", "%" + search + "%"},
                null,
                null,
                "LOWER(" + FacilityDb.COLUMN_NAME_TITLE + ")"
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FacilityData w = new FacilityData();
            w.Load(cursor);
            rt.add(w);
            cursor.moveToNext();
        }
        cursor.close();
        DbHelper.Close(db);

        return rt;
    }



    /**
     * With no match or a query error, the result is a fresh unloaded instance rather than null, so
     * callers such as GetFirstByTitle test getId() instead.
     */
    public static FacilityData Get(final Context context, long id)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        FacilityData rt = Get(db, id);
        DbHelper.Close(db);

        return rt;
    }

    public static FacilityData Get(SQLiteDatabase db, long id)
    {
        String[] selectionArgs = { String.valueOf(id) };

        Cursor cursor = null;
        FacilityData rt = new FacilityData();
        try {
            cursor = db.query(FacilityDb.TABLE_NAME, FacilityDb.ALL_COLUMNS, " " + FacilityDb._ID + " = ? ", selectionArgs, null, null, "");
            if (cursor.moveToFirst()) {
                rt.Load(cursor);
            }
        }
        catch (Exception ex) {
            Log.e("ICM5", "FacilityData/Get", ex);
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return rt;
    }

    // endregion

    // region - interface ICatalogDisplay methods

    @Override
    public String getTitleForCatalog()
    {
        return title;
    }
    @Override
    public String getAdditionalForCatalog()
    {
        // Hands street, zip and city to Functions.getAddress to produce the secondary line of a
        // catalog entry.
        return Functions.getAddress(street, zip, city);
    }
    @Override
    public long getIdForReturn()
    {
        return getId();
    }
    @Override
    public Object getAdditionalObject()
    {
        return null;
    }

    // endregion

    // region Database Names
    public abstract static class FacilityDb implements BaseColumns
    {
        /**
         * Table and column names for SQL; _ID comes from BaseColumns.
         */
        public static final String TABLE_NAME = "facility";
        public static final String COLUMN_NAME_MASTER_ID = "master_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_ZIP = "zip";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_STREET = "street";
        public static final String COLUMN_NAME_TREETYPE = "tree_type";
        public static final String COLUMN_NAME_ASSIGNMENT_ID = "assignment_id";
        public static final String COLUMN_NAME_CALCULATED_CHECKPOINTS = "calculated_checkpoints";
        public static final String COLUMN_NAME_CALCULATED_PRIOR_CHECKPOINTS = "calculated_prior_checkpoints";
        public static final String COLUMN_NAME_TYPE_IDENT = "type_ident";
        public static final String COLUMN_NAME_PATH = "path";

        /**
         * Upper-case keys of the server's JSON records, shared by Load(JSONObject), JSON() and
         * setLoadResult.
         */
        public static final String JSON_NAME_MASTER_ID = "MASTER_ID";
        public static final String JSON_NAME_TITLE = "TITLE";
        public static final String JSON_NAME_ZIP = "ZIP";
        public static final String JSON_NAME_CITY = "CITY";
        public static final String JSON_NAME_STREET = "STREET";
        public static final String JSON_NAME_TREETYPE = "TREE_TYPE";
        public static final String JSON_NAME_ASSIGNMENT_ID = "ASSIGNMENT_ID";
        public static final String JSON_NAME_CALCULATED_CHECKPOINTS = "CALCULATED_CHECKPOINTS";
        public static final String JSON_NAME_CALCULATED_PRIOR_CHECKPOINTS = "CALCULATED_PRIOR_CHECKPOINTS";
        public static final String JSON_NAME_TYPE_IDENT = "TYPE_IDENT";
        public static final String JSON_NAME_PATH = "PATH";

        /**
         * Empties the table but keeps its definition.
         */
        public static final String SQL_DELETE_ENTRIES = "DELETE FROM " + FacilityDb.TABLE_NAME;
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + FacilityDb.TABLE_NAME;

        /**
         * Schema for a fresh table. It already contains every column that SQL_VERSION_UPDATE adds
         * later: tree_type, assignment_id, both checkpoint counts, type_ident and path.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " +
                        FacilityDb.TABLE_NAME
                        + " (" +
                        FacilityDb._ID + " INTEGER PRIMARY KEY," +
                        "last_sync INTEGER," +
                        "local INTEGER," +
                        "remove INTEGER," +
                        "time_created INTEGER," +
                        "time_modified INTEGER," +

                        FacilityDb.COLUMN_NAME_MASTER_ID + " INTEGER," +
                        FacilityDb.COLUMN_NAME_TITLE + " TEXT," +
                        FacilityDb.COLUMN_NAME_ZIP + " TEXT," +
                        FacilityDb.COLUMN_NAME_CITY + " TEXT," +
                        FacilityDb.COLUMN_NAME_STREET + " TEXT," +
                        FacilityDb.COLUMN_NAME_TREETYPE + " INTEGER," +
                        FacilityDb.COLUMN_NAME_ASSIGNMENT_ID + " INTEGER," +
                        FacilityDb.COLUMN_NAME_CALCULATED_CHECKPOINTS + " INTEGER," +
                        FacilityDb.COLUMN_NAME_CALCULATED_PRIOR_CHECKPOINTS + " INTEGER," +
                        FacilityDb.COLUMN_NAME_TYPE_IDENT + " TEXT," +
                        FacilityDb.COLUMN_NAME_PATH + " TEXT" +
                        " )";


        // Index = database version; empty entries need no migration
        public static final String[] SQL_VERSION_UPDATE = {
                "", "", "", "", "", "", "", "", "",
                "DELETE FROM " + FacilityDb.TABLE_NAME + ";ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_TREETYPE + "  INTEGER",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ASSIGNMENT_ID + "  INTEGER",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CALCULATED_CHECKPOINTS + "  INTEGER",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CALCULATED_PRIOR_CHECKPOINTS + "  INTEGER",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_TYPE_IDENT + "  TEXT",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PATH + "  TEXT"
        };
        /**
         * The order fixes the positions Load(Cursor) reads. A new column added here must get the
         * matching index there.
         */
        public static final String[] ALL_COLUMNS = {
                _ID,
                "last_sync",
                "local",
                "remove",
                COLUMN_NAME_MASTER_ID,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_ZIP,
                COLUMN_NAME_CITY,
                COLUMN_NAME_STREET,
                COLUMN_NAME_TREETYPE,
                COLUMN_NAME_ASSIGNMENT_ID,
                COLUMN_NAME_CALCULATED_CHECKPOINTS,
                COLUMN_NAME_CALCULATED_PRIOR_CHECKPOINTS,
                COLUMN_NAME_TYPE_IDENT,
                COLUMN_NAME_PATH
        };


    }
    // endregion

    // region Sync

    public static JSONArray GetSendData(final Context context)
    {
        // Collects the rows marked for upload, where remove or local equals -1, and serializes
        // each with JSON(). Null flags count as 0 and are not sent.
        JSONArray rt = new JSONArray();

        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(FacilityDb.TABLE_NAME, FacilityDb.ALL_COLUMNS, "ifnull(remove,0) = -1 OR (ifnull(local,0) = -1)", null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FacilityData w = new FacilityData();
            w.Load(cursor);
            rt.put(w.JSON());
            cursor.moveToNext();
        }
        cursor.close();
        DbHelper.Close(db);

        return rt;
    }

    /**
     * Static entry points for exchanging this table with the server under the module name
     * Facilities.
     */
    public abstract static class Sync
    {
        static public JSONObject getMultiSyncSetData(final Context context)
        {
            JSONObject j = new JSONObject();
            try {
                JSONArray a = FacilityData.GetSendData(context);
                // Returns null when nothing is pending, so the Facilities module is left out of
                // the upload. An exception returns null too.
                if (a.length() > 0) {
                    j.put("module", "Facilities");
                    j.put("data", a);
                }
                else {
                    return null;
                }
            }
            catch (Exception ignored) {
                j = null;
            }

            return j;
        }
        /**
         * Builds the download request with deletes included and the table's last sync value. It
         * then replaces the request with an empty object when Functions.ShouldAddLoadData declines
         * for the key SYNC_CALLED_Facility. Whether upload data is pending is passed along, which
         * runs the upload query once more. An exception leaves the object filled up to that point.
         */
        static public JSONObject getMultiSyncLoadData(final Context context, boolean forceLoading)
        {
            JSONObject j = new JSONObject();

            try {
                j.put("module", "Facilities");
                j.put("withdelete", true);
                j.put("last_sync", FacilityData.Sync.LastSync(context));

                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Facility", forceLoading, (FacilityData.Sync.getMultiSyncSetData(context)!= null))) {
                    j = new JSONObject();
                }

            }
            catch (Exception ignored) {
            }
            return j;
        }
        /**
         * Passes the server's answer to an upload to replaceIds from BaseData_Old, for this table.
         */
        public static void setDataResult(Context context, JsonArray result)
        {
            FacilityData.replaceIds(context, FacilityDb.TABLE_NAME, result, null);
        }
        /**
         * Applies a download in two separate transactions, deletes first and then inserts and
         * updates, closing and reopening the database in between.
         */
        public static void setLoadResult(final Context context, JSONObject data)
        {
            try {
                DbHelper requestHelper = DbHelper.getInstance(context);
                SQLiteDatabase db = requestHelper.getReadableDatabase();

                //*********************************************************************************************************************************
                // Zuerst DELETE
                //*********************************************************************************************************************************
                try {
                    // A missing delete key makes getJSONArray throw. The error is logged and rolls
                    // back only the delete phase; the save phase still runs.
                    db.beginTransaction();

                    JSONArray deletes = data.getJSONArray("delete");

                    if (deletes != null) {
                        if (deletes.length() > 0) {
                            int countDeletes = deletes.length();
                            JSONObject json;
                            for (int i = 0; i < countDeletes; i++) {
                                // Each element is parsed again from its string form into a new
                                // JSONObject. An entry without ID throws and rolls back every
                                // delete of this response.
                                json = new JSONObject(deletes.get(i).toString());
                                FacilityData.Delete(db, FacilityDb.TABLE_NAME, json.getLong("ID"));
                            }
                        }
                    }

                    db.setTransactionSuccessful();
                }
                catch (Exception ex) {
                    Log.e("ICM5", "FacilityData/Load2 - delete", ex);
                }
                finally {
                    db.endTransaction();
                }
                DbHelper.Close(db);

                //*********************************************************************************************************************************
                // Hinzufügen und Update
                //*********************************************************************************************************************************
                db = requestHelper.getReadableDatabase();
                try {

                    db.beginTransaction();
                    JSONArray saves = data.getJSONArray("save");

                    if (saves != null) {
                        int countSaves = saves.length();
                        if (countSaves > 0) {
                            // Emptiness is checked once, before the loop, so every record of this
                            // response takes the same path.
                            boolean tableIsEmpty = false;

                            String sCount = "select count(*) from " + FacilityDb.TABLE_NAME;
                            Cursor cursor = db.rawQuery(sCount, null);
                            cursor.moveToFirst();

                            if (cursor.getInt(0) == 0) {
                                tableIsEmpty = true;
                            }
                            cursor.close();
                            JSONObject json;
                            for (int i = 0; i < countSaves; i++) {
                                json = new JSONObject(saves.get(i).toString());
                                // Into an empty table, records are inserted straight from JSON
                                // with local and remove set to 0, which skips the lookup-then-save
                                // round trip; no time columns are written. A repeated ID makes
                                // insert return -1 instead of throwing, so the first copy stays.
                                if (tableIsEmpty) {
                                    ContentValues values = new ContentValues();
                                    values.put(FacilityDb._ID, json.getLong("ID"));
                                    values.put("last_sync", json.getLong("LAST_SYNC"));
                                    values.put("local", 0);
                                    values.put("remove", 0);

                                    values.put(FacilityDb.COLUMN_NAME_MASTER_ID, json.optLong(FacilityDb.JSON_NAME_MASTER_ID, 0));
                                    values.put(FacilityDb.COLUMN_NAME_TITLE, Functions.optString(json, FacilityDb.JSON_NAME_TITLE, ""));
                                    values.put(FacilityDb.COLUMN_NAME_ZIP, Functions.optString(json, FacilityDb.JSON_NAME_ZIP, ""));
                                    values.put(FacilityDb.COLUMN_NAME_CITY, Functions.optString(json, FacilityDb.JSON_NAME_CITY, ""));
                                    values.put(FacilityDb.COLUMN_NAME_STREET, Functions.optString(json, FacilityDb.JSON_NAME_STREET, ""));
                                    values.put(FacilityDb.COLUMN_NAME_TREETYPE, json.optInt(FacilityDb.JSON_NAME_TREETYPE, -1));
                                    values.put(FacilityDb.COLUMN_NAME_ASSIGNMENT_ID, json.optLong(FacilityDb.JSON_NAME_ASSIGNMENT_ID, 0));
                                    values.put(FacilityDb.COLUMN_NAME_CALCULATED_CHECKPOINTS, json.optInt(FacilityDb.JSON_NAME_CALCULATED_CHECKPOINTS, 0));
                                    values.put(FacilityDb.COLUMN_NAME_CALCULATED_PRIOR_CHECKPOINTS, json.optInt(FacilityDb.JSON_NAME_CALCULATED_PRIOR_CHECKPOINTS, 0));
                                    values.put(FacilityDb.COLUMN_NAME_TYPE_IDENT, Functions.optString(json, FacilityDb.JSON_NAME_TYPE_IDENT, ""));
                                    values.put(FacilityDb.COLUMN_NAME_PATH, Functions.optString(json, FacilityDb.JSON_NAME_PATH, ""));

                                    db.insert(FacilityData.FacilityDb.TABLE_NAME, null, values);
                                }
                                else {

                                    // Get returns an unloaded instance for an unknown id.
                                    // Load(json) then sets the id, and Save inserts because no row
                                    // exists. A known row is updated and keeps its local flag,
                                    // since Load(json) does not touch it.
                                    FacilityData w = FacilityData.Get(db, json.getLong("ID"));
                                    w.Load(json);
                                    w.Save(db);
                                }
                            }
                        }
                    }

                    // Reached only when every record succeeded. Any exception skips it, and
                    // endTransaction rolls back the whole save phase.
                    db.setTransactionSuccessful();

                }
                catch (Exception ex) {
                    Log.e("ICM5", "FacilityData/Load2 - save", ex);
                }
                finally {
                    db.endTransaction();
                }
                DbHelper.Close(db);
            }
            catch (Exception ex) {
                Log.e("ICM5", "FacilityData/Load2", ex);
            }
        }
        /**
         * Reads the table's last sync value through BaseData_Old.getLastSync. An error is logged
         * and yields 0.
         */
        public static final long LastSync(final Context context)
        {
            try {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                long rt = BaseData_Old.getLastSync(FacilityDb.TABLE_NAME, db);
                DbHelper.Close(db);
                return rt;
            }
            catch(Exception ex) {
                Log.e("ICM5", "FacilityData/LastSync", ex);
            }
            return 0;
        }
        /**
         * Synchronising this table consists only of the download in Load.
         */
        public static final void Sync(final Context context, final Syncer.OnCallback callback)
        {
            Load(context, callback);
        }
        /**
         * Requests the Facilities module with deletes included. last_sync is added only when it is
         * positive, so a table without a sync value sends no last_sync at all.
         */
        public static final void Load(final Context context, final Syncer.OnCallback callback)
        {
            SyncParameter parameter = new SyncParameter();
            parameter.add("module", "Facilities");
            long lastSync = LastSync(context);
            if (lastSync > 0) {
                parameter.add("last_sync", lastSync);
            }

            Syncer.SyncWithDelete(context, parameter, new Syncer.OnCallback()
            {
                @Override
                public void onCallback(final F5Return sr)
                {
                    // On success, the response is parsed and applied inside an F5SimpleTask
                    // listener, and a parse or apply failure is only logged. The callback receives
                    // the same result on every path.
                    if (!sr.isError()) {
                        new F5SimpleTask(context, new IOnTaskFinishedListener()
                        {
                            @Override
                            public void onTaskFinished(String msg)
                            {
                                try {
                                    JSONObject data = new JSONObject(sr.getResponse());
                                    Sync.setLoadResult(context, data);
                                }
                                catch (Exception ex) {
                                    Log.e("ICM5", "FacilityData/Load2", ex);
                                }
                                callback.onCallback(sr);
                            } // onTaskFinished
                        }).execute();
                    } // if (!sr.isError())
                    else {
                        // Fehler in Sync
                        callback.onCallback(sr);
                    }
                }
            });
        }

        /**
         * Reports the row count, the rows awaiting upload and the last sync value under the module
         * label facilitymanagement, which differs from the Facilities name used in requests.
         */
        public static SyncInfo getSyncInfo(SQLiteDatabase db)
        {
            SyncInfo w = new SyncInfo();
            w.setModule("facilitymanagement");
            w.setTableName(FacilityDb.TABLE_NAME);
            w.setRows(BaseData_Old.rows(db, FacilityDb.TABLE_NAME));
            w.setRowsToSync(BaseData_Old.rowsToSync(db, FacilityDb.TABLE_NAME));
            w.setLastSync(BaseData_Old.getLastSync(FacilityDb.TABLE_NAME, db));
            return w;
        }

    }

    // endregion


}
