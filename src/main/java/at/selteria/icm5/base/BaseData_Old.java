/*
 * Base record for rows in SQLite tables keyed by "_id": each instance holds a local id,
 * created/modified/last-sync times in seconds, and remove/local flags. Static helpers act on a
 * table named by the caller: existence and id lookups, deletes, reading or resetting the newest
 * last_sync, and counting rows by their remove/local flags. replaceIds applies a server reply that
 * maps old local ids to new ones or marks them deleted. It updates the table, the "dpeb" rows that
 * point at it, and per-id files under a directory. A subclass turns on transactions for that step
 * by overriding the instance useTransaction(), which the static overload reads by creating an
 * instance.
 */
package at.selteria.icm5.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.LH;

import com.google.gson.JsonArray;
import com.hypertrack.hyperlog.HyperLog;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class BaseData_Old {

    private static final String TAG = "BaseData_Old";

    /**
     * The -1 default is always replaced by the constructor.
     */
    private long    id          = -1;
    private long    createdTime = 0;
    private long    modifiedTime = 0;
    /**
     * Newest sync time for this row; the table-wide maximum is read back by the static getLastSync
     * helpers.
     */
    private long    lastSync    = 0;
    /**
     * Flag where -1 marks the row as removed; the count queries treat NULL as 0.
     */
    private int     remove      = 0;
    /**
     * Flag where -1 marks the row as pending sync; replaceIds sets it to 0 once the server has
     * assigned a new id.
     */
    private int     local      = 0;


    /**
     * Column and JSON key names shared by subclasses; the type strings start with a space so they
     * can follow a column name in a table definition.
     */
    public static abstract class BaseDb {

        public static final String
            TEXT_TYPE       = " TEXT",
            NUMBER_TYPE     = " INTEGER",
            COMMA_SEP       = ",";

        public static final String
            COLUMN_NAME_CREATED      = "time_created",
            COLUMN_NAME_MODIFIED    = "time_modified",
            COLUMN_NAME_LAST_SYNC   = "last_sync",
            COLUMN_NAME_REMOVE      = "remove",
            COLUMN_NAME_LOCAL       = "local";

        public static final String
            JSON_NAME_ID            = "ID",
            JSON_NAME_CREATED       = "TIME_CREATED",
            JSON_NAME_MODIFIED      = "TIME_MODIFIED",
            JSON_NAME_LAST_SYNC     = "LAST_SYNC",
            JSON_NAME_REMOVE        = "REMOVE";

    };

    /**
     * A new instance gets the negated result of Functions.GenerateId() as its id.
     */
    public BaseData_Old(){
        // also set the default Id setted with negative lfd.nr.
        setId(Functions.GenerateId() * -1);
    }

    /**
     * @params id Local Unique generated Id.
     */
    public void setId(long id){this.id = id;}
    /**
     * @params createdTime creation time in seconds
     */
    public void setCreatedTime(long createdTime){this.createdTime=createdTime;}
    /**
     * @params modifiedTime modification time in seconds
     */
    public void setModifiedTime(long modifiedTime){this.modifiedTime=modifiedTime;}
    /**
     * @params lastSync The timestamp of the last sync.
     */
    public void setLastSync(long lastSync){
        try {
            this.lastSync = lastSync;
        } catch (Exception ex) {
            Log.e("ICM5", "BaseData_Old/setLastSync", ex);
            this.lastSync = 0;
        }
    }
    /**
     * @params removed remove flag
     */
    public void setRemove(int removed){
        try {
            this.remove = removed;
        } catch (Exception ex) {
            Log.e("ICM5", "BaseData_Old/setRemove", ex);
            this.remove = 0;
        }
    }

    public void setLocal(int local){
        try {
            this.local = local;
        } catch (Exception ex) {
            Log.e("ICM5", "BaseData_Old/setLocal", ex);
            this.remove = 0;
        }
    }

    public long getId(){return this.id;}
    public long getCreatedTime(){return this.createdTime;}
    public long getModifiedTime() { return this.modifiedTime; }
    public long getLastSync(){return this.lastSync;}
    public int getRemove(){return this.remove;}
    public int getLocal(){return this.local;}

    /**
     * Epoch milliseconds are divided by 1000 to get whole seconds, e.g. 1234567 ms becomes 1234 s.
     */
    public long generateCreatedTime(){this.setCreatedTime(Calendar.getInstance().getTimeInMillis() / 1000);return this.getCreatedTime();}
    public long generateModifiedTime(){this.setModifiedTime(Calendar.getInstance().getTimeInMillis() / 1000);return this.getModifiedTime();}

    /**
     * Hook for subclasses; returning true makes replaceIds wrap all its updates for that type in
     * one transaction.
     */
    protected boolean useTransaction() {return false;}

    /**
     * Counts the rows whose _id equals this instance's id; any query error is logged and the
     * result is false.
     */
    public boolean hasId (String tableName, SQLiteDatabase db){
        boolean ret = false;
        String[] projection = {"COUNT(*)"};
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(getId())};
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, "");
            cursor.moveToFirst();
            ret = cursor.getInt(0) > 0;
        } catch (Exception ex){
            Log.e("ICM5", "BaseData_Old/hasId", ex);
        } finally {
            if(cursor !=null) cursor.close();
        }
        return ret;
    }

    /**
     * Collects every _id in the order the cursor returns them; any error yields the ids gathered
     * so far, which is often an empty list.
     */
    public static List<Long> getIds (String TableName, SQLiteDatabase db){
        List<Long> ids = new Vector<Long>();
        String[] projection = {"_id"};
        Cursor cursor = null;
        try {
            cursor = db.query(TableName, projection, "", null, null, null, "");
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    ids.add(cursor.getLong(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex){
        } finally {
            if(cursor !=null) cursor.close();
        }
        return ids;
    }

    /**
     * Opens a writable database from DbHelper, deletes the row, then hands the database back
     * through DbHelper.Close.
     */
    public static void Delete(Context _context, String TableName, long id){
        SQLiteDatabase db = DbHelper.getInstance(_context).getWritableDatabase();
        BaseData_Old.Delete(db, TableName, id);
        DbHelper.Close(db);
    };

    /**
     * Errors from the delete are caught and dropped, so the caller gets no signal when nothing is
     * removed.
     */
    public static void Delete(SQLiteDatabase _db, String TableName, long id){
        try {
            String where = "_id = ?";
            String[] args = {String.valueOf(id)};
            _db.delete(TableName, where, args);
        } catch (Exception e){

        }
    }

    /**
     * Zeroes last_sync on every row, so getLastSync afterwards returns 0; the table name is placed
     * into the SQL text as is.
     */
    public static final void ResetLastSync(String TableName, SQLiteDatabase db){
        try {
            db.execSQL("UPDATE " + TableName + " SET last_sync = 0");
        } catch (Exception ex){}
    }

    /**
     * Reads MAX(last_sync) over the whole table; on any error it logs and returns 0.
     */
    public static long getLastSync(String TableName, SQLiteDatabase db){
        String[] projections = {"MAX(last_sync)"};
        long ret = 0;

        Cursor cursor = null;
        try {
            cursor = db.query(TableName, projections, null, null, null, null, "");
            cursor.moveToFirst();
            ret = cursor.getLong(0);
        } catch (Exception ex){
            Log.e("ICM5", "BaseData_Old/getLastSync", ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Same as the table-wide version, but only rows matching the selection count toward the
     * maximum.
     */
    public static long getLastSync(String tableName, SQLiteDatabase db, String selection, String[] selectionArgs){
        String[] projections = {"MAX(last_sync)"};
        long ret = 0;

        Cursor cursor = null;
        try {
            cursor = db.query(tableName, projections, selection, selectionArgs, null, null, "");
            cursor.moveToFirst();
            ret = cursor.getLong(0);
        } catch (Exception ex){
            Log.e("ICM5", "BaseData_Old/getLastSync", ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Passes an empty dir, so no files are renamed or deleted.
     */
    public static <T extends BaseData_Old> void replaceIds(Context context, String TableName, JsonArray jsonTableIds, Class<T> type){
        replaceIds(context, TableName, jsonTableIds, "", type);
    }

    /**
     * Example entry {"status":"OK","oldId":-42,"newId":1001}: row -42 becomes row 1001 with local
     * 0, dpeb rows with booking_id -42 point to 1001, and dir/-42 is renamed to dir/1001. With
     * "delete":true, row -42 and file dir/-42 are removed instead. Entries whose status is not
     * "OK" are skipped.
     */
    public static <T extends BaseData_Old> void replaceIds(Context context, String TableName, JsonArray jsonTableIds, String dir, Class<T> type){
        if(jsonTableIds != null) {

            // Decided before the database is opened, so beginTransaction and endTransaction stay
            // paired in the finally block.
            boolean isTransaction = useTransaction(type);
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

            if(isTransaction){
                db.beginTransaction();
            }

            try {
                // Reused on each pass; both keys are put again every time, so no value carries
                // over.
                ContentValues values = new ContentValues();
                int idx = 0;
                int cnt = jsonTableIds.size();

                JSONObject json = null;
                long newId = 0;
                long oldId = 0;

                while(idx < cnt) {
                    try {

                        // Each element is converted to its string and reparsed with org.json. A
                        // failure in one entry is logged by the inner catch, and the loop moves on
                        // to the next.
                        json = new JSONObject(jsonTableIds.get(idx).toString());
                        if (json.getString("status").equals("OK")) {
                            oldId = json.getLong("oldId");

                            String where = " _id = ? ";
                            String[] args = {String.valueOf(oldId)};
                            Boolean delete = json.optBoolean("delete", false);

                            if(!delete) {
                                // Read before any update, so an entry without newId throws here
                                // and changes nothing.
                                newId = json.getLong("newId");
                                values.put("_id", newId);
                                values.put("local", 0);
                                db.update(TableName, values, where, args);

                                ContentValues vals = new ContentValues();
                                vals.put("booking_id", newId);

                                String[] dpebArgs = {String.valueOf(oldId)};
                                // The dpeb table is updated whichever table is being processed.
                                db.update("dpeb",vals,"booking_id = ? ", dpebArgs);

                                // A null dir skips file handling in this branch.
                                if (dir != null) {
                                    try {
                                        if (!dir.isEmpty()) {
                                            File oldPath = new File(dir + "/" + String.valueOf(oldId));
                                            if (oldPath.exists()) {
                                                File newPath = new File(dir + "/" + String.valueOf(newId));
                                                try {
                                                    oldPath.renameTo(newPath);
                                                } catch (Exception ex) {
                                                    Log.e("ICM5", "BaseData_Old/replaceIds", ex);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                // Here dir is not checked for null; isEmpty then throws, the empty
                                // catch swallows it, and only the row is deleted.
                                db.delete(TableName, where, args);
                                try {
                                    if (!dir.isEmpty()) {
                                        File file = new File(dir + "/" + String.valueOf(oldId));
                                        if (file.exists()) {
                                            try {
                                                file.delete();
                                            } catch (Exception ex) {
                                                Log.e("ICM5", "BaseData_Old/replaceIds2", ex);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("ICM5", "BaseData_Old/replaceIdsOuter", ex);
                    }

                    idx++;
                }

                // Logs the class name and the number of entries processed.
                HyperLog.i("BaseData_Old", new LH.Builder(context, "replaceIds").add("Class", type.getName()).add("len", String.valueOf(cnt)).build());
                // Reached only if the loop finishes. Per-entry failures are caught inside the
                // loop, so they do not stop the commit.
                if(isTransaction){
                    db.setTransactionSuccessful();
                }
            }
            catch (Exception ex){
                HyperLog.exception("BaseData_Old", "replaceIds", ex);
            }
            finally {
                if(isTransaction){
                    db.endTransaction();
                }
                DbHelper.Close(db);
            }
        }
    }

    /**
     * Counts the rows not marked removed, with a NULL remove counted as 0.
     */
    public static Integer rows(SQLiteDatabase db, String TableName){
        return DbHelper.getCount(db, TableName, "IFNULL(remove,0)!=-1",null);
    }

    /**
     * Counts the rows that are not removed and are flagged local = -1.
     */
    public static Integer rowsToSync(SQLiteDatabase db, String TableName){
        return DbHelper.getCount(db, TableName, "IFNULL(remove,0)!=-1 AND IFNULL(local,0)=-1", null);
    }


    /**
     * Counts the rows that are either removed or local. An empty result leaves ret at -1 and any
     * error is logged; both end as 0 after the clamp below.
     */
    public static <T extends BaseData_Old> Integer CountLocal(String TableName, Class<T> type, SQLiteDatabase db){
        int ret = -1;
        try {
            BaseData_Old obj = type.newInstance();
            String[] projection = {"_id"};
            String selection = "ifnull(remove,0) = -1 OR ifnull(local,0) = -1";
            Cursor cursor = db.query(TableName, projection, selection, null, null, null, null);
            try {
                if(cursor.moveToFirst()){
                    ret = cursor.getCount();
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex){
            Log.e("ICM5", "CountLocal", ex);
        }
        if(ret<0) ret = 0;
        return ret;
    }

    /**
     * Creates a throwaway instance with the no-arg constructor, which also generates an id, and
     * asks it. A failure to instantiate gives false.
     */
    public static <T extends BaseData_Old> boolean useTransaction(Class<T> type){
        boolean ret =false;
        try {
            BaseData_Old obj = type.newInstance();
            ret = obj.useTransaction();
        } catch (Exception ex){
            ret = false;
        }
        return ret;
    }
}
