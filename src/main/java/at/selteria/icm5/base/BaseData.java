/*
 * Maps one database table row to an object: each subclass registers named fields, typed and
 * optionally sent or encrypted, and those fields drive the table schema, the SQLite reads and
 * writes, the JSON export and import, and Parcel transport. Every instance always carries seven
 * bookkeeping fields: server id, local negative id, last sync, creation and modification times,
 * and the remove and local flags. Sync runs through the static helpers: getSendData gathers rows
 * flagged remove or local, replaceIds swaps local negative ids for server ids, and getLoadData and
 * setLoadResult request and apply server changes. The static helpers create instances
 * reflectively, so each subclass needs a public no-argument constructor.
 */
package at.selteria.icm5.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.LogData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseData implements Parcelable {

    public static final String ID_FIELDNAME = "id";
    public static final String ID_DBNAME = "_id";
    public static final String NEGATIVE_ID_FIELDNAME = "negativeId";
    public static final String NEGATIVE_ID_DBNAME = "_negativeId";
    public static final String LAST_SYNC_FIELDNAME = "last_sync";
    public static final String TIME_CREATED_FIELDNAME = "time_created";
    public static final String TIME_MODIFIED_FIELDNAME = "time_modified";
    public static final String REMOVE_FIELDNAME = "remove";
    public static final String LOCAL_FIELDNAME = "local";

    /**
     * Every constructor assigns this; the static helpers read it from a throwaway instance to find
     * the table to query.
     */
    private String tableName = "";
    private String moduleName = "";
    /**
     * Relative directory handed to CameraHelper.getDirectory; replaceIds uses it to find the
     * per-record attachment folder named after the record id.
     */
    private String attachmentDirectoryPath = "";
    /**
     * Only loadFromCursor sets this to true, so it also reports rows that came through getList or
     * getListBySql.
     */
    private Boolean loadedFromDb = false;
    /**
     * When true, getLoadData adds "withdelete": true to the request for this module.
     */
    private Boolean syncWithDelete = true;


    /**
     * Subclasses override this to make setLoadResult wrap its delete and save phases in database
     * transactions; the static useTransaction(Class) reads it from a new instance.
     */
    protected boolean useTransaction()
    {
        return false;
    }

    /**
     * Keyed by the field name, not the column name, so registering a name a second time replaces
     * the earlier definition, including a base field.
     */
    private HashMap<String, BaseDataField> fields = new HashMap<>();

    /**
     * Database versions at which callers should reset this table's last_sync; it is filled through
     * addDbVersionToResetLastSync.
     */
    private Vector<Integer> resetLastSyncWithDbVersion = new Vector<Integer>();

    public void addDbVersionToResetLastSync(Integer dbVersion)
    {
        this.resetLastSyncWithDbVersion.add(dbVersion);
    }

    public Boolean isResetLastSyncVersion(Integer dbVersion)
    {
        return this.resetLastSyncWithDbVersion.contains(dbVersion);
    }

    public Boolean isSyncWithDelete() {
        return syncWithDelete;
    }

    public void setSyncWithDelete(Boolean syncWithDelete) {
        this.syncWithDelete = syncWithDelete;
    }

    protected abstract void init();

    /**
     * Base fields are registered before init(), so a subclass's init can add its own columns and
     * can redefine a base field by reusing its name.
     */
    public BaseData(String tableName)
    {
        this.tableName = tableName;
        this.addFields();
        this.init();
    }

    public BaseData(String tableName, String moduleName)
    {
        this.tableName = tableName;
        this.moduleName = moduleName;
        this.addFields();
        this.init();
    }

    public BaseData(String tableName, String moduleName, Boolean syncWithDelete)
    {
        this.tableName = tableName;
        this.moduleName = moduleName;
        this.syncWithDelete = syncWithDelete;
        this.addFields();
        this.init();
    }



    public BaseData(String tableName, String moduleName, String attachmentDirectory)
    {
        this.tableName = tableName;
        this.moduleName = moduleName;
        this.attachmentDirectoryPath = attachmentDirectory;
        this.addFields();
        this.init();
    }

    /**
     * Gives every subclass at least seven columns, so getColumns, getColumnsCsv and createDb
     * always have something to build from. Id and negative id use a column name that differs from
     * the field name; the rest use the field name for both.
     */
    private void addFields()
    {
        this.addField(ID_FIELDNAME, ID_DBNAME, Long.class);
        this.addField(NEGATIVE_ID_FIELDNAME, NEGATIVE_ID_DBNAME, Long.class);
        this.addField(LAST_SYNC_FIELDNAME, Long.class);
        this.addField(TIME_CREATED_FIELDNAME, Long.class);
        this.addField(TIME_MODIFIED_FIELDNAME, Long.class);
        this.addField(REMOVE_FIELDNAME, Integer.class);
        this.addField(LOCAL_FIELDNAME, Integer.class);
    }

    private void setAttachmentDirectoryPath(String attachmentDirectoryPath)
    {
        this.attachmentDirectoryPath = attachmentDirectoryPath;
    }

    /**
     * All the overloads end in the five-argument form; when left out, send is true, encrypted is
     * false and the column name equals the field name.
     */
    public void addField(String fieldName, Class<?> fieldType)
    {
        this.addField(fieldName, true, fieldType, false);
    }

    public void addField(String fieldName, String dbName, Class<?> fieldType)
    {
        this.addField(fieldName, dbName, true, fieldType, false);
    }

    public void addField(String fieldName, boolean send, Class<?> fieldType)
    {
        this.addField(fieldName, fieldName, send, fieldType, false);
    }

    public void addField(String fieldName, Class<?> fieldType, boolean encrypted)
    {
        this.addField(fieldName, true, fieldType, encrypted);
    }

    public void addField(String fieldName, String dbName, Class<?> fieldType, boolean encrypted)
    {
        this.addField(fieldName, dbName, true, fieldType, encrypted);
    }

    public void addField(String fieldName, boolean send, Class<?> fieldType, boolean encrypted)
    {
        this.addField(fieldName, fieldName, send, fieldType, encrypted);
    }

    public void addField(String fieldName, String dbName, boolean send, Class<?> fieldType, boolean encrypted)
    {
        BaseDataField baseDataField = new BaseDataField(fieldName, dbName, send, fieldType, encrypted);
        this.fields.put(fieldName, baseDataField);
    }

    /**
     * Any exception, including the one from an unregistered field name, is swallowed, so a wrong
     * name silently stores nothing.
     */
    public void setValue(String fieldName, Object value)
    {
        try {
            this.fields.get(fieldName).setValue(value);
        } catch(Exception ignore) {

        }
    }

    /**
     * The cast is unchecked, so the caller's target type must match what was stored; a mismatch
     * only shows as a ClassCastException at the call site. An unregistered name makes fields.get
     * return null and this line throw.
     */
    public <T> T getValue(String fieldName)
    {
        Object returnValue = this.fields.get(fieldName).getValue();

        if (returnValue == null)
        {
            return null;
        }

        return ((T) returnValue);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * All fields go into one Bundle, which is written as a single parcel entry; fromParcel reads
     * it back the same way.
     */
    @Override
    public void writeToParcel(Parcel destination, int flags)
    {
        Bundle source = new Bundle();

        for (BaseDataField baseDataField : this.fields.values())
        {
            baseDataField.writeToBundle(source);
        }

        destination.writeBundle(source);
    }

    /**
     * Must run on an instance that has the same fields registered, because each registered field
     * reads its own value from the Bundle and nothing else is restored.
     */
    public void fromParcel(Parcel source)
    {
        Bundle bundle = source.readBundle();

        for (BaseDataField baseDataField : this.fields.values())
        {
            baseDataField.writeFromBundle(bundle);
        }
    }


    public void setId(long id)
    {
        this.setValue(ID_FIELDNAME, id);
    }

    public void setTimeCreated(long id)
    {
        this.setValue(TIME_CREATED_FIELDNAME, id);
    }

    public void setTimeCreated(Calendar timeCreated)
    {
        this.setValue(TIME_CREATED_FIELDNAME, DF.ToLong(timeCreated));
    }

    public void setTimeCreated()
    {
        this.setValue(TIME_CREATED_FIELDNAME, DF.ToLong(Calendar.getInstance()));
    }

    public void setTimeModified(long id)
    {
        this.setValue(TIME_MODIFIED_FIELDNAME, id);
    }

    public void setTimeModified(Calendar timeModified)
    {
        this.setValue(TIME_MODIFIED_FIELDNAME, DF.ToLong(timeModified));
    }

    public void setTimeModified()
    {
        this.setValue(TIME_MODIFIED_FIELDNAME, DF.ToLong(Calendar.getInstance()));
    }

    public void setLocal(int local)
    {
        this.setValue(LOCAL_FIELDNAME, local);
    }

    /**
     * Flags are stored as -1 for true and 0 for false; the sync queries test for exactly -1.
     */
    public void setLocal(Boolean isLocal)
    {
        this.setValue(LOCAL_FIELDNAME, isLocal ? -1 : 0);
    }

    public void setRemove(int id)
    {
        this.setValue(REMOVE_FIELDNAME, id);
    }

    public void setRemove(Boolean remove)
    {
        this.setValue(REMOVE_FIELDNAME, remove ? -1 : 0);
    }

    public Long getId()
    {
        return this.getValue(ID_FIELDNAME);
    }

    /**
     * Any nonzero value counts as local. The cast unboxes, so the local field must hold a value
     * before this is called.
     */
    public Boolean isLocal()
    {
        return ((Integer) this.getValue(LOCAL_FIELDNAME) != 0);
    }

    public boolean isLoadedFromDb() {
        return loadedFromDb;
    }

    public String getTableName() {
        return tableName;
    }

    public String getModuleName() {
        return moduleName;
    }



    /**
     * The order follows the HashMap's iteration order. loadFromCursor walks the same map to match
     * column positions, so the field set must not change between building a query and reading its
     * cursor.
     */
    public String[] getColumns()
    {
        List<String> names = new Vector<String>();

        for (BaseDataField baseDataField : this.fields.values())
        {
            names.add(baseDataField.getDbName());
        }

        return names.toArray(new String[names.size()]);
    }



    public String getColumnsCsv()
    {
        return getColumnsCsv("");
    }

    /**
     * Prefixes each column with tableKey, adding a dot unless the key is empty or already ends
     * with one. For example, "t" gives "t._id,t.local,..." and "" gives "_id,local,...". The final
     * substring drops the trailing comma, which is always there because at least seven columns
     * exist.
     */
    public String getColumnsCsv(String tableKey)
    {
        StringBuilder sb = new StringBuilder();
        for (String col : this.getColumns())
        {
            sb.append(tableKey)
                    .append(tableKey.isEmpty() || tableKey.endsWith(".") ? "" : ".")
                    .append(col)
                    .append(",");
        }

        return sb.toString().substring(0, sb.length() - 1);
    }

    public String getAttachmentDirectoryPath()
    {
        return this.attachmentDirectoryPath;
    }

    /**
     * Builds CREATE TABLE from every field's column name and type, then cuts off the last ", ".
     * For example, "CREATE TABLE x (_id INTEGER, local INTEGER, " becomes "... local INTEGER)".
     * Failures are only logged.
     */
    public void createDb(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE " + tableName + " (";

        for (BaseDataField baseDataField : this.fields.values())
        {
            sql = sql + baseDataField.getDbName() + " " + baseDataField.getDbType() + ", ";
        }

        sql = sql.substring(0, sql.length() - 2) + ")";

        try
        {
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            Log.e("ICM5", "BaseData/createDb", e);
        }
    }

    public void compareDb(SQLiteDatabase db)
    {
        Vector<String> dbFieldNames = new Vector<String>();
        Cursor tableCursor = db.rawQuery("PRAGMA table_info(" + this.tableName + ")", null);
        if (!tableCursor.moveToFirst())
        {
            tableCursor.close();
            this.createDb(db);
            return;
        }

        // The same cursor is rewound for each field. Names are compared case-insensitively, so
        // "_ID" in the database matches "_id". Columns in the database that no field covers are
        // left alone.
        for (BaseDataField baseDataField : this.fields.values())
        {
            boolean isInDb = false;
            Cursor dbField = tableCursor;

            if (dbField.moveToFirst())
            {
                do
                {
                    String dbName = dbField.getString(1).toUpperCase();

                    if (baseDataField.getDbName().toUpperCase().equals(dbName))
                    {
                        isInDb = true;
                    }

                } while (dbField.moveToNext());
            }

            if (!isInDb)
            {
                String sql = "ALTER TABLE " + this.tableName + " ADD COLUMN " + baseDataField.getDbName() + " " + baseDataField.getDbType();
                try {
                    db.execSQL(sql);
                }  catch (Exception e)
                {
                    Log.e("ICM5", "BaseData/compareDb", e);
                }
            }
        }
        tableCursor.close();
    }

    /**
     * Opens and closes its own database handle. Callers that already hold one should use the
     * SQLiteDatabase overload.
     */
    public void loadFromDb(Context context, long id)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        this.loadFromDb(db, id);
        DbHelper.Close(db);
    }

    public void loadFromDb(SQLiteDatabase db, long id)
    {
        // Matches either column, so a record is found both by its server id and by the negative id
        // it had before replaceIds.
        this.loadFromDb(db, BaseData.ID_DBNAME + "=? OR " + BaseData.NEGATIVE_ID_DBNAME + "=?", new String[]{ String.valueOf(id), String.valueOf(id) });
    }

    /**
     * Loads only the first matching row. When nothing matches, or the query fails, the fields keep
     * their current values and loadedFromDb stays unchanged.
     */
    public void loadFromDb(SQLiteDatabase db, String selection, String[] selectionArgs)
    {
        Cursor c = null;
        try
        {
            c = db.query(this.getTableName(), this.getColumns(), selection, selectionArgs, null, null, null);

            if (c.moveToFirst())
            {
                this.loadFromCursor(c);
            }
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Reads by position. Column i must be the column of the i-th field in the map's iteration
     * order, which holds for queries built from getColumns(). Raw SQL passed to getListBySql must
     * select its columns in that same order.
     */
    public void loadFromCursor(Cursor cursor)
    {
        int i = 0;

        for (BaseDataField field : this.fields.values())
        {
            field.setValueFromCursor(cursor, i);
            i++;
        }

        this.loadedFromDb = true;
    }

    /**
     * Each field pulls its own value from the JSON object. Fields are processed in the same way
     * for both the org.json and the Gson object types.
     */
    public void loadFromJSONObject(JSONObject jsonObject)
    {
        for (BaseDataField field : this.fields.values())
        {
            field.setValueFromJSONObject(jsonObject);
        }
    }

    public void loadFromJSONObject(JsonObject jsonObject)
    {
        for (BaseDataField field : this.fields.values())
        {
            field.setValueFromJSONObject(jsonObject);
        }
    }

    /**
     * Counts rows whose _id or _negativeId equals the current id. Any error is logged and treated
     * as "not present", which makes save insert.
     */
    private boolean hasId(SQLiteDatabase db)
    {
        String[] columns = new String[] { "COUNT(*)" };

        boolean result = false;
        Cursor c = null;
        try
        {
            String[] params = {String.valueOf(this.getId()), String.valueOf(this.getId())};
            c = db.query(this.tableName, columns, ID_DBNAME + " = ? OR " + NEGATIVE_ID_DBNAME + " = ?", params, null, null, "");
            c.moveToFirst();

            result = (c.getInt(0) > 0);
        }
        catch (Exception e)
        {
            Log.e("ICM5", "BaseData/hasId", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;
    }

    public void save(Context context)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        this.save(db, context);
        DbHelper.Close(db);
    }


    /**
     * An id of 0 is never written. The id is unboxed here, so it must be set before saving.
     */
    public void save(SQLiteDatabase db, Context context)
    {
        if (this.getId() == 0)
        {
            return;
        }

        ContentValues cv = new ContentValues();

        for (BaseDataField field : this.fields.values())
        {
            field.writeToContentValues(cv);
        }

        // A negative id is a local record that has not been synced yet; it is copied into
        // _negativeId so the row can still be found by it after replaceIds changes _id.
        if (this.getId().toString().startsWith("-"))
        {
            cv.put(BaseData.NEGATIVE_ID_DBNAME, this.getId());
        }

        // A null or zero negative id is dropped from the values, so an update never overwrites a
        // negative id already stored in the row.
        if (cv.containsKey(BaseData.NEGATIVE_ID_DBNAME))
        {
            if (cv.get(BaseData.NEGATIVE_ID_DBNAME) == null || cv.getAsLong(BaseData.NEGATIVE_ID_DBNAME) == 0) {
                cv.remove(BaseData.NEGATIVE_ID_DBNAME);
            }
        }

        // Upsert: insert when no row matches by either id, otherwise update every row matching
        // either id.
        if (!this.hasId(db))
        {
            db.insert(this.tableName, null, cv);
        }
        else
        {
            db.update(this.tableName, cv, ID_DBNAME + " = " + this.getId() + " OR " + NEGATIVE_ID_DBNAME + " = " + this.getId(), null);
        }
    }


    /**
     * A negative id has never reached the server, so the row is deleted outright. A synced record
     * is only flagged remove=-1 and local=-1 and saved, so getSendData will pick it up and report
     * the deletion.
     */
    public void delete(Context context)
    {
        if (this.getId() < 0)
        {
            BaseData.delete(this.getClass(), context, this.getId());
        }
        else
        {
            this.setRemove(-1);
            this.setLocal(true);
            this.save(context);
        }
    }

    /**
     * Hook called by setLoadResult before a server-ordered delete; the instance has already been
     * loaded from the database with the deleted id. It does nothing by default.
     */
    protected void deleteAfterSync(Context context, SQLiteDatabase db, Long id)
    {
    }

    /**
     * With every last_sync set to 0, getLastSync returns 0, so the next load request asks the
     * server for everything.
     */
    public void resetLastSync(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("UPDATE " + this.tableName + " SET " + LAST_SYNC_FIELDNAME + " = 0");
        }
        catch (Exception ignore) { }
    }



    /**
     * Only fields registered with send=true are included. Any exception is logged and null is
     * returned.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject data = new JSONObject();
            for (BaseDataField baseDataField : this.fields.values())
            {
                if (baseDataField.isSend())
                {
                    baseDataField.writeToJSONObject(data);

                }
            }

            return data;
        }
        catch (Exception e)
        {
            Log.e("ICM5", "BaseData/toJson", e);
        }

        return null;
    }

    /**
     * Builds a throwaway instance only to ask its override. If instantiation fails, it returns
     * false and no transaction is used.
     */
    public static <T extends BaseData> boolean useTransaction(Class<T> tableClass)
    {
        try
        {
            T table = tableClass.newInstance();
            return table.useTransaction();
        }
        catch (Exception ignore)
        {

        }

        return false;
    }

    public static <T extends BaseData> Vector<T> getList(Class<T> tableClass, Context context) {
        return BaseData.getList(tableClass, context, true, null, null, null);
    }

    public static <T extends BaseData> Vector<T> getList(Class<T> tableClass, Context context, String where) {
        return BaseData.getList(tableClass, context, true, null, null, where);
    }

    public static <T extends BaseData> Vector<T> getList(Class<T> tableClass, Context context, String where, String[] whereArgs, String order)
    {
        return BaseData.getList(tableClass, context, true, where, whereArgs, order);
    }


    /**
     * A limit of -1 means no LIMIT clause.
     */
    public static <T extends BaseData> Vector<T> getList(Class<T> tableClass, Context context, boolean include_deleted, String where, String[] whereArgs, String order)
    {
        return BaseData.getList(tableClass, context, include_deleted, where, whereArgs, order, -1);
    }

    public static <T extends BaseData> Vector<T> getList(Class<T> tableClass, Context context, boolean include_deleted, String where, String[] whereArgs, String order, int limit)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Vector<T> list = new Vector<T>();
        Cursor c = null;
        try
        {
            T data = tableClass.newInstance();
            // When include_deleted is true, IFNULL(remove,0)=0 is ANDed onto the where clause, or
            // used alone when where is null, so rows flagged for removal are left out. When it is
            // false, where is passed through unchanged.
            String _where = where == null && include_deleted ? "" : where;

            if (_where != null && include_deleted)
            {
                _where = _where.equals("") ? _where : _where + " AND ";
                _where += "IFNULL(" + BaseData.REMOVE_FIELDNAME + ",0)=0";
            }

            // SQLiteDatabase.query takes no limit argument here, so LIMIT is appended to the
            // order-by text. For example, order "time_created" with limit 50 becomes "time_created
            // LIMIT 50".
            if (limit > -1)
            {
                order += " LIMIT " + limit;
            }

            // A new instance is created per row, and each one is filled positionally from a cursor
            // built with getColumns(). Errors are logged and whatever rows were read so far are
            // returned.
            c = db.query(data.getTableName(), data.getColumns(), _where, whereArgs, null, null, order);
            while (c.moveToNext())
            {
                T tmpData = tableClass.newInstance();
                tmpData.loadFromCursor(c);

                list.add(tmpData);
            }
        }
        catch (Exception e)
        {
            e.getMessage();
            Log.e("ICM5", "BaseData/getVehicleUsers", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        DbHelper.Close(db);

        return list;
    }


    /**
     * The raw SQL must return this class's columns in getColumns() order, because loadFromCursor
     * reads by position.
     */
    public static <T extends BaseData> Vector<T> getListBySql(Class<T> tableClass, Context context, String sql)
    {
        return getListBySql(tableClass, context, sql, null);
    }


    public static <T extends BaseData> Vector<T> getListBySql(Class<T> tableClass, Context context, String sql, String[] arguments)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Vector<T> list = new Vector<T>();
        Cursor c = null;
        try
        {
            T data = tableClass.newInstance();

            c = db.rawQuery(sql, arguments);
            while (c.moveToNext())
            {
                T tmpData = tableClass.newInstance();
                tmpData.loadFromCursor(c);

                list.add(tmpData);
            }
        }
        catch (Exception e)
        {
            e.getMessage();
            Log.e("ICM5", "BaseData/getVehicleUsers", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        DbHelper.Close(db);

        return list;
    }


    /**
     * Counts the rows still waiting to be sent: those flagged remove or local with -1, treating
     * NULL as 0. An empty result or an error gives 0.
     */
    public static <T extends BaseData> Integer CountLocal(Class<T> tableClass, SQLiteDatabase db)
    {
        int count = -1;

        try {

            T instance = tableClass.newInstance();

            Cursor c = db.query(instance.getTableName(), instance.getColumns(), "ifnull(" + REMOVE_FIELDNAME + ",0) = -1 OR ifnull(" + LOCAL_FIELDNAME + ",0) = -1", null, null, null, null);

            if (c.moveToFirst()) {
                count = c.getCount();
            }
            c.close();

        }
        catch (Exception e)
        {
            Log.e("ICM5", "CountLocal", e);
        }

        return count >= 0 ? count : 0;
    }

    /**
     * Reads a single scalar, such as an aggregate, from the first row of the class's table. Only
     * Integer, String and Long results are read from the cursor; for any other class the result
     * stays whatever newInstance produced, or null. Any query error returns null.
     */
    public static <T extends BaseData, U> U getValue(Class<T> tableClass, Class<U> resultClass, Context context, String select, String where, String[] whereArg)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor c = null;
        U result = null;
        try
        {
            result = resultClass.newInstance();
        }
        catch (Exception ignore) { }

        try
        {
            T data = tableClass.newInstance();
            String[] columns = new String[] { select };
            c = db.query(data.getTableName(), columns, where, whereArg, null, null, null);
            if (c.moveToFirst())
            {
                if (resultClass == Integer.class)
                {
                    result = resultClass.cast(c.getInt(0));
                }
                else if (resultClass == String.class)
                {
                    result = resultClass.cast(c.getString(0));
                }
                else if (resultClass == Long.class)
                {
                    result = resultClass.cast(c.getLong(0));
                }
            }

            DbHelper.Close(db);
        }
        catch (Exception ignore)
        {
            return null;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;
    }


    /**
     * Creates a record ready for a first save: the creation time is set to now and the id is the
     * negated value of Functions.GenerateId(). The negative id is what save, delete and replaceIds
     * use to recognise records the server has not assigned an id to.
     */
    public static <T extends BaseData> T newForDb(Class<T> tableClass) {
        try
        {
            T data = tableClass.newInstance();
            data.setTimeCreated();
            data.setId(Functions.GenerateId() * -1L);
            return data;
        }
        catch (Exception ignore)
        {

        }

        return null;
    }

    public static <T extends BaseData> JSONObject getSendData(Class<T> tableClass, Context context) {
        return getSendData(tableClass, context, null);
    }

    public static <T extends BaseData> JSONObject getSendData(Class<T> tableClass, Context context, String order) {

        return getSendData(tableClass, context, order, 50);
    }

    /**
     * Builds the upload payload: {"module": ..., "data": [toJson of each row with remove or local
     * equal to -1]}, up to limit rows. It returns null when there is nothing to send, and callers
     * use that null as the "no pending changes" signal.
     */
    public static <T extends BaseData> JSONObject getSendData(Class<T> tableClass, Context context, String order, int limit)
    {
        JSONObject result = new JSONObject();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        try
        {
            T data = tableClass.newInstance();
            result.put("module", data.getModuleName());

            JSONArray data_objects = new JSONArray();

            String where = "ifnull(" + REMOVE_FIELDNAME + ",0) = -1 OR ifnull(" + LOCAL_FIELDNAME + ",0) = -1 ";
            // include_deleted is false here, so rows flagged remove=-1 are included and deletions
            // are sent.
            Vector<T> list = limit > 0 ? BaseData.getList(tableClass, context, false, where, null, order, limit) : BaseData.getList(tableClass, context, false, where, null, order);

            for (T item : list)
            {
                data_objects.put(item.toJson());
            }

            if (data_objects.length() > 0)
            {
                result.put("data", data_objects);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception ignore)
        {

        }

        DbHelper.Close(db);

        return result;
    }

    /**
     * Builds the download request: module, an optional withdelete flag, the table's highest
     * last_sync, and each reference key and value. The same keys and values are appended to a
     * "SYNC_CALLED_" + module string, which Functions.ShouldAddLoadData receives along with force
     * and whether unsent data exists. When it returns false, an empty JSON object is returned
     * instead.
     */
    public static <T extends BaseData> JSONObject getLoadData(Class<T> tableClass, Context context, boolean force, AbstractMap.SimpleEntry<String, Object>... reference) {
        JSONObject result = new JSONObject();
        try
        {
            T data = tableClass.newInstance();
            String id = "SYNC_CALLED_" + data.getModuleName();
            result.put("module", data.getModuleName());
            if (data.isSyncWithDelete()) result.put("withdelete", true);
            result.put("last_sync", BaseData.getLastSync(tableClass, context).longValue());
            if (reference != null && reference.length > 0)
            {
                for (AbstractMap.SimpleEntry<String, Object> item : reference)
                {
                    result.put(item.getKey(), item.getValue());
                    id += item.getKey() + "," + item.getValue();
                }
            }

            // Runs the full send query once, only to learn whether any pending rows exist.
            Boolean haveSendData = BaseData.getSendData(tableClass, context) == null ? false : true;
            if (!Functions.ShouldAddLoadData(context, id, force, haveSendData)) {
                result = new JSONObject();
            }

        }
        catch (Exception e)
        {
            LogData.e(context, "BaseData.getLoadData", e);
        }

        return result;
    }

    public static <T extends BaseData> Long getLastSync(Class<T> tableClass, Context context)
    {
        return getValue(tableClass, Long.class, context, "MAX(" + BaseData.LAST_SYNC_FIELDNAME + ")", null, null);
    }

    /**
     * Applies a server response in two phases, each with its own database handle and, if the class
     * asks for it, its own transaction. The "delete" array is processed first and then the "save"
     * array. Ids are read from the upper-case key "ID". An exception in one phase rolls back that
     * phase only when a transaction is used.
     */
    public static <T extends BaseData> void setLoadResult(Class<T> tableClass, Context context, JsonObject data)
    {
        boolean useTransaction = BaseData.useTransaction(tableClass);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (useTransaction) {
            db.beginTransaction();
        }
        try
        {
            JsonArray delete = data.getAsJsonArray("delete");
            if (delete != null) {
                int count = delete.size();
                for (int i = 0; i < count; i++) {
                    JSONObject item = new JSONObject(delete.get(i).toString());

                    long id = item.getLong(ID_FIELDNAME.toUpperCase());

                    // Loads the doomed record first so the deleteAfterSync hook can read its old
                    // values. A failure there is ignored and the row is deleted anyway.
                    try {
                        T elem = tableClass.newInstance();
                        elem.loadFromDb(context, id);
                        elem.deleteAfterSync(context, db, id);
                    } catch (Exception ignore) {

                    }

                    BaseData.delete(tableClass, db, id);
                }
            }

            if (useTransaction) {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Log.e("ICM5", "BaseData/setLoadResult - delete", e);
        }
        finally
        {
            if (useTransaction) {
                db.endTransaction();
            }
            DbHelper.Close(db);
        }

        db = dbHelper.getReadableDatabase();
        if (useTransaction) {
            db.beginTransaction();
        }
        try
        {
            JsonArray save = data.getAsJsonArray("save");
            if (save != null) {
                int count =  save.size();
                for (int i = 0; i < count; i++)
                {
                    JsonObject item = save.get(i).getAsJsonObject();
                    BaseData.jsonToDb(tableClass, db, item, context);
                }
            }
            if (useTransaction) {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Log.e("ICM5", "BaseData/setLoadResult - save", e);
        }
        finally
        {
            if (useTransaction) {
                db.endTransaction();
            }
            DbHelper.Close(db);
        }
    }


    /**
     * Every element is upserted through jsonToDb, within one transaction if the class uses
     * transactions. An exception stops the loop; without a transaction, the rows already saved
     * stay saved.
     */
    public static <T extends BaseData> void setLoadResult(Class<T> tableClass, Context context, JsonArray data)
    {
        boolean useTransaction = BaseData.useTransaction(tableClass);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (useTransaction) {
            db.beginTransaction();
        }
        try {

            if (data != null) {
                int count = data.size();
                for (int i = 0; i < count; i++) {
                    JSONObject item = new JSONObject(data.get(i).toString());
                    BaseData.jsonToDb(tableClass, db, item, context);
                }
            }
            if (useTransaction) {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            LogData.e(context, "BaseData.setLoadResult", e);
        }
        finally
        {
            if (useTransaction) {
                db.endTransaction();
            }
            DbHelper.Close(db);
        }
    }


    /**
     * Merges one server record: the id comes from "ID", any existing row with that id is loaded so
     * fields absent from the JSON keep their local values, the JSON values are laid on top, and
     * save inserts or updates. Errors are logged with the application context.
     */
    public static <T extends BaseData> void jsonToDb(Class<T> tableClass, SQLiteDatabase db, JSONObject item, Context context)
    {
        try
        {
            T elem = tableClass.newInstance();
            elem.setId(item.getLong(ID_FIELDNAME.toUpperCase()));
            elem.loadFromDb(db, item.getLong(ID_FIELDNAME.toUpperCase()));
            elem.loadFromJSONObject(item);
            elem.save(db, context);
        }
        catch (Exception e)
        {
            LogData.e(BaseApplication.getAppContext(), "BaseData.jsonToDb", e);
        }
    }

    public static <T extends BaseData> void jsonToDb(Class<T> tableClass, SQLiteDatabase db, JsonObject item, Context context)
    {
        try
        {
            T elem = tableClass.newInstance();
            elem.setId(item.get(ID_FIELDNAME.toUpperCase()).getAsLong());
            elem.loadFromDb(db, item.get(ID_FIELDNAME.toUpperCase()).getAsLong());
            elem.loadFromJSONObject(item);
            elem.save(db, context);
        }
        catch (Exception e)
        {
            LogData.e(BaseApplication.getAppContext(), "BaseData.jsonToDb", e);
        }
    }

    /**
     * Physically removes every row whose _id or _negativeId equals id. Errors are ignored.
     */
    public static <T extends BaseData> void delete(Class<T> tableClass, SQLiteDatabase db, Long id)
    {
        try
        {
            db.delete(tableClass.newInstance().getTableName(), ID_DBNAME + "=" + id + " OR " + NEGATIVE_ID_DBNAME + "=" + id, null);
        }
        catch (Exception ignore)
        {
        }
    }

    public static <T extends BaseData> void delete(Class<T> tableClass, Context context, Long id)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        BaseData.delete(tableClass, db, id);
        DbHelper.Close(db);
    }


    /**
     * Deletes children first, because File.delete fails on a directory that is not empty.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Callback for replaceIds, so other tables that refer to this one can rewrite oldId to newId
     * using the same database handle.
     */
    public interface IReplaceIds {
        void onReplaceIds(String tableName, long oldId, long newId, SQLiteDatabase db);
    }

    public static <T extends BaseData> void replaceIds(Class<T> tableClass, Context context, JsonArray data)
    {
        replaceIds(tableClass, context, data, null);
    }


    /**
     * Processes the server's answer to an upload. Each element with status "OK" carries oldId,
     * which is matched against _id only. If "delete" is true, the row and its attachment folder
     * are removed. Otherwise _id becomes newId, local is cleared to 0, the callback runs and the
     * attachment folder is renamed to the new id. A failing element is logged and the loop goes on
     * with the next one.
     */
    public static <T extends BaseData> void replaceIds(Class<T> tableClass, Context context, JsonArray data, IReplaceIds onReplaceIds) {
        if (data == null) return;
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        try
        {

            // Reused for every element; the same two keys are overwritten each time, so no stale
            // value carries over.
            ContentValues cv = new ContentValues();

            int count = data.size();
            for (int i = 0; i < count; i++) {
                try {
                    T elem = tableClass.newInstance();

                    JSONObject item = new JSONObject(data.get(i).toString());

                    String status = item.getString("status");
                    if (status.equals("OK")) {
                        long oldId = item.getLong("oldId");
                        String whereClause = " " + BaseData.ID_DBNAME + " = ? ";
                        String[] whereArgs = new String[]{String.valueOf(oldId)};

                        // Löschen wenn gelöscht
                        Boolean delete = item.optBoolean("delete", false);
                        if (delete) {
                            db.delete(elem.getTableName(), whereClause, whereArgs);
                            String attPath = CameraHelper.getDirectory(context, elem.getAttachmentDirectoryPath());
                            if (!attPath.isEmpty())
                            {
                                File attachmentDir = new File(attPath + "/" + String.valueOf(oldId));
                                if (attachmentDir.exists())
                                {
                                    try
                                    {
                                        deleteRecursive(attachmentDir);
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e("ICM5", "BaseData/replaceIds2", ex);
                                    }
                                }
                            }

                            // A deleted record gets no new id, so the rename steps below are
                            // skipped.
                            continue;
                        }

                        long newId = item.getLong("newId");
                        cv.put(BaseData.ID_DBNAME, newId);
                        cv.put(BaseData.LOCAL_FIELDNAME, 0);
                        // _negativeId is not touched, so the row can still be found by its old
                        // local id afterwards.
                        db.update(elem.getTableName(), cv, whereClause, whereArgs);
                        if (onReplaceIds != null) {
                            onReplaceIds.onReplaceIds(elem.getTableName(), oldId, newId, db);
                        }

                        Log.d("ICM5", "XT before attpath");

                        String attPath = CameraHelper.getDirectory(context, elem.getAttachmentDirectoryPath());

                        Log.d("ICM5", "XT attpath " + attPath);

                        if (attPath != null && !attPath.isEmpty())
                        {
                            Log.d("ICM5", "XT replaceIds for " + tableClass.getName() + ", check folder: " + attPath + "/" + String.valueOf(oldId));
                            File attachmentDirPrev = new File(attPath + "/" + String.valueOf(oldId));

                            if (attachmentDirPrev.exists())
                            {
                                File attachmentDirNew = new File(attPath + "/" + String.valueOf(newId));

                                try
                                {
                                    Log.d("ICM5", "XT Rename Folder to " + attachmentDirNew);
                                    // The result of renameTo is not checked, so if the rename
                                    // fails, the files stay under the old id.
                                    attachmentDirPrev.renameTo(attachmentDirNew);
                                }
                                catch (Exception ex)
                                {
                                    Log.e("ICM5", "BaseData/replaceIds", ex);
                                }
                            }
                        }




                    }
                } catch (Exception e) {
                    Log.e("ICM5", "BaseData/replaceIdsOuter", e);
                }
            }
        }
        finally
        {
            DbHelper.Close(db);
        }
    }

    /**
     * Returns the first row matching either id column, whatever its remove flag. When nothing
     * matches, list.get(0) throws, and the error is logged and null is returned.
     */
    public static <T extends BaseData> T load(Class<T> tableClass, Context context, Long id)
    {
        try
        {
            Vector<T> list = BaseData.getList(tableClass, context, false, BaseData.ID_DBNAME + " = ? OR " + BaseData.NEGATIVE_ID_DBNAME + " = ?", new String[] { String.valueOf(id), String.valueOf(id) }, "");
            return list.get(0);
        }
        catch (Exception e)
        {
            Log.e("ICM5", "BaseData/load", e);
        }

        return null;
    }

    /**
     * Searches the registered instances in DbHelper.classes and returns the class of the first
     * whose module name equals module, or null when none does.
     */
    public static Class<? extends BaseData> getClassFromModule(String module)
    {
        for (BaseData item : DbHelper.classes)
        {
            if (item.getModuleName().equals(module))
            {
                return item.getClass();
            }
        }

        return null;
    }

}
