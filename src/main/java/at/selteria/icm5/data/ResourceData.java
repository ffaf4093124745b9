/*
 * Keeps resources (an id, sync bookkeeping flags and a title) in the local SQLite table
 * "resource", fills them from server sync replies, and shows them in catalog lists. Sync.Load and
 * Sync.setLoadResult share one pattern: for each JSON element, Get fetches the stored row or a
 * blank object, Load(JSONObject) overlays the server values, and Save inserts or updates by id.
 * LastSync supplies the newest stored sync time so requests can ask only for changes. The filtered
 * Get lists the resources a given assignment does not use yet, for picking new ones.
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

public class ResourceData extends BaseData_Old implements ICatalogDisplay
{
    /**
     * Resource title, stored in the "title" column and shown as the catalog title.
     */
    private String name;

    public String getName()
    {
        return name;
    }

    /**
     * Holds the table name, the column names and the SQL that creates, empties and drops the
     * resource table.
     */
    public abstract static class ResourceDb implements BaseColumns
    {
        public static final String TABLE_NAME = "resource";
        public static final String COLUMN_NAME_NAME = "title";
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + ResourceDb.TABLE_NAME + " (" + "_id" + " INTEGER PRIMARY KEY," + "last_sync" + " INTEGER," + "local" + " INTEGER," + "remove INTEGER,time_created INTEGER,time_modified INTEGER,title TEXT )";
        public static final String SQL_DELETE_ENTRIES = "DELETE FROM resource";
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS resource";
        // one entry per database version; the table is created with the last one
        public static final String[] SQL_VERSION_UPDATE = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                ResourceDb.SQL_CREATE_ENTRIES};
    }

    @Override
    public String getTitleForCatalog()
    {
        return this.name;
    }

    @Override
    public String getAdditionalForCatalog() {
        return "";
    }

    @Override
    public Object getAdditionalObject()
    {
        return null;
    }

    /**
     * The row id is the value handed back when a resource is picked from the catalog.
     */
    @Override
    public long getIdForReturn() {
        return getId();
    }


    /**
     * Reads by position, not by column name: 0 _id, 1 last_sync, 2 local, 3 remove, 4 title. Any
     * query feeding this must list its columns in that order, as both Get methods do. The
     * time_created and time_modified columns are not read here.
     */
    public void Load(Context context, Cursor cur)
    {
        int i = 0;
        setId(cur.getLong(i++));
        setLastSync(cur.getLong(i++));
        setLocal(cur.getInt(i++));
        setRemove(cur.getInt(i++));
        name = cur.getString(i++);
    }

    /**
     * ID and LAST_SYNC are required, since getLong throws when they are missing. The exception is
     * logged and swallowed, so fields set before the failure keep their new values. For example, a
     * missing LAST_SYNC leaves the new id in place but name unchanged. TITLE is read with ""
     * passed as the default.
     */
    public void Load(Context context, JSONObject elem)
    {
        try
        {
            setId(elem.getLong("ID"));
            setLastSync(elem.getLong("LAST_SYNC"));
            name = Functions.optString(elem,"TITLE", "");
        }
        catch (Exception e) {
            Log.e("ICM5", "ResourceData/Load3", e);
        }

    }

    public abstract static class Sync
    {
        /**
         * Builds this module's part of a combined sync request. If Functions.ShouldAddLoadData
         * says no, an empty object is returned instead. Because getMultiSyncSetData always returns
         * null, the fourth argument is always false. Any exception is swallowed, and whatever res
         * held at that point is returned.
         */
        public static JSONObject getMultiSyncLoadData(Context context, boolean force)
        {
            JSONObject res = new JSONObject();
            try
            {
                res.put("module", "Resources");
                res.put("withdelete", true);
                res.put("last_sync", LastSync(context));
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Resource", force, getMultiSyncSetData(context) != null))
                {
                    res = new JSONObject();
                }
            }
            catch (Exception e)
            {

            }
            return res;
        }

        /**
         * Resources have no local changes to upload, so there is never any set data.
         */
        public static JSONObject getMultiSyncSetData(Context context)
        {
            return null;
        }

        /**
         * Expects the reply to hold a "save" array; getJSONArray throws if that key is missing.
         * One exception ends the whole loop, but elements already saved stay in the table. Each
         * element is turned into a fresh JSONObject through its string form before use.
         */
        public static void setLoadResult(Context context, JSONObject jo)
        {
            JSONArray array = null;
            JSONObject elem;
            int i = 0;
            long id = 0;
            ResourceData obj;

            try
            {
                array = jo.getJSONArray("save");
                if (array != null)
                {
                    for (i = 0, id = 0; i < array.length(); i++)
                    {
                        elem = new JSONObject(array.get(i).toString());
                        id = elem.getLong("ID");
                        // Get never returns null; an unknown id yields a blank object, and Load
                        // then gives it the server's id.
                        obj = ResourceData.Get(context, id);
                        obj.Load(context, elem);
                        obj.Save(context);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("ICM5", "ResourceData/setLoadResult", e);
            }
        }

        /**
         * Returns 0 when the read fails, the same value as an empty table, so callers then ask
         * without a last_sync limit.
         */
        public static final long LastSync(Context context)
        {
            long res = 0;
            try
            {
                SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
                res = BaseData_Old.getLastSync("resource", db);
                DbHelper.Close(db);
            }
            catch (Exception e)
            {
                Log.e("ICM5", "ResourceData/LastSync", e);
                res = 0;
            }

            return res;
        }

        /**
         * Asks the server for the "Resources" module and stores every element of the reply. The
         * caller's callback always runs, whether the sync succeeds or fails.
         */
        public static final void Load(Context context, final Syncer.OnCallback callback)
        {
            SyncParameter par = new SyncParameter();
            par.add("module", "Resources");

            long lastSync = LastSync(context);
            // With no earlier sync, the last_sync parameter is left out of the request.
            if (lastSync > 0L)
            {
                par.add("last_sync", lastSync);
            }

            Log.d("ICM5", "Sync-Start: ResourceData");

            Syncer.Sync(context, par, new Syncer.OnCallback()
            {

                @Override
                public void onCallback(F5Return ret)
                {

                    // On error the response is not parsed, but the callback below still receives
                    // ret.
                    if (!ret.isError())
                    {
                        JSONArray array = null;
                        JSONObject elem;
                        int i = 0;
                        long id = 0;
                        ResourceData obj;

                        try {
                            // Here the response body itself must be a JSON array, unlike
                            // setLoadResult, which reads the "save" key of an object.
                            array = new JSONArray(ret.getResponse());
                            if (array != null)
                            {
                                for (i = 0, id = 0; i < array.length(); i++)
                                {
                                    elem = new JSONObject(array.get(i).toString());
                                    id = elem.getLong("ID");
                                    obj = Get(context, id);
                                    obj.Load(context, elem);
                                    obj.Save(context);
                                }
                            }
                        }
                        catch(Exception e) {
                            Log.e("ICM5", "ResourceData/Load4", e);
                        }
                    }

                    Log.d("ICM5", "Sync-Stop: ResourceData");

                    callback.onCallback(ret);
                }
            });
        }

        /**
         * Ignores its input; resources take no data result.
         */
        public static void setDataResult(Context context, JsonArray jsonArray)
        {

        }
    }

    /**
     * Upsert keyed on the id: hasId decides between insert and update. All seven columns are
     * written, including the created and modified times held by the base class.
     */
    public void Save(Context context)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ResourceDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put("remove", getRemove());

        values.put(ResourceDb.COLUMN_NAME_NAME, getName());

        if (!hasId(ResourceDb.TABLE_NAME, db))
        {
            db.insert(ResourceDb.TABLE_NAME, null, values);
        } else
        {
            // The id is a long, so it is joined into the WHERE clause as a plain number.
            db.update(ResourceDb.TABLE_NAME, values, ResourceDb._ID + " = " + getId(), null);
        }

        DbHelper.Close(db);
    }


    /**
     * Always returns an object, never null. If the id is missing or the query fails, the fields
     * stay at their defaults. This lets sync code call Load on the result without a check.
     */
    public static ResourceData Get(Context context, long id)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        final String[] columns = {"_id", "last_sync", "local", "remove", ResourceDb.COLUMN_NAME_NAME};
        final String selection = " " + ResourceDb._ID + " = ? ";
        final String[] selectionArgs = {String.valueOf(id)};
        final String orderBy = "";
        final String groupBy = null;
        ResourceData res = new ResourceData();
        Cursor cur = null;

        try
        {
            cur = db.query(ResourceDb.TABLE_NAME, columns, selection, selectionArgs, groupBy, null, orderBy);
            if (cur.moveToFirst())
            {
                res.Load(context, cur);
            }
        }
        catch (Exception e)
        {
            Log.e("ICM5", "ResourceData/Get", e);
        } finally
        {
            // The cursor is closed in finally, even after an exception; the database is closed
            // afterwards.
            if (cur != null) cur.close();
        }

        DbHelper.Close(db);
        return res;
    }


    /**
     * Returns resources whose title contains the filter and that are not linked to the assignment
     * by a live assignmentresource row. For example, filter "dr" becomes LIKE '%dr%', which
     * matches "Drill" because SQLite LIKE ignores ASCII case. An empty filter matches every
     * non-null title.
     */
    public static Vector<ResourceData> Get(Context context, long assignmentid, String filter) {
        Vector<ResourceData> liRes = new Vector<ResourceData>();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();

        // resources matching the filter that are not yet assigned to the assignment
        final String[] columns = {"_id", "last_sync", "local", "remove", ResourceDb.COLUMN_NAME_NAME};
        String selection = "";
        String[] selectionArgs = null;

            selection += ResourceDb.COLUMN_NAME_NAME + " LIKE ? AND ";
            selection += ResourceDb._ID
                    + " NOT IN (" + "SELECT ar.resource_id";
                        selection += " FROM assignmentresource ar ";
                        selection +=" WHERE ar.assignment_id = ?";

            // IFNULL makes a NULL remove count as 0, so link rows with no remove flag still
            // exclude their resource.
            selection += "   AND IFNULL(ar.remove,0) = 0" + ")";
            // This condition sits outside the subquery, so it tests resource.remove and leaves out
            // removed resources.
            selection += "   AND IFNULL(remove,0) = 0";

            // The arguments follow the placeholder order: the LIKE pattern first, then the
            // assignment id.
            selectionArgs = new String[]{"%" + filter + "%", String.valueOf(assignmentid)};

        final String orderBy = "LOWER(title)";
        final String groupBy = null;

        Cursor cur = db.query(ResourceDb.TABLE_NAME, columns, selection, selectionArgs, groupBy, null, orderBy);
        // On an empty result isAfterLast is already true, so the loop is skipped and an empty
        // Vector is returned.
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ResourceData elem = new ResourceData();
            elem.Load(context, cur);
            liRes.add(elem);
            cur.moveToNext();
        }
        cur.close();

        DbHelper.Close(db);

        return liRes;
    }



}
