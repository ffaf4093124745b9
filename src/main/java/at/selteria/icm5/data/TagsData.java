/*
 * Keeps tag records that link a tag id to a referenced row and table in the SQLite table tags, and
 * syncs them with a server. Load fills an instance from a cursor row or a server item, Save writes
 * it back by insert or update, and JSON serialises it for upload. The nested Sync class sends rows
 * flagged as local or removed, applies server deletions and saves, and reads the last sync value.
 * TagsDb holds the table, column and JSON names plus the schema SQL. Every method that takes a
 * Context gets its database from DbHelper and releases it through DbHelper.Close.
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
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsData extends BaseData_Old {
  private String tagId;
  private String refId;
  private String refTable;
  private int forcontrol;
  private String info;
  private String type;

  public String getTagId() {
    return tagId;
  }

  public String getRefId() {
    return refId;
  }

  public String getRefTable() {
    return refTable;
  }

  public int getForcontrol() {
    return forcontrol;
  }

  public String getInfo() {
    return info;
  }

  public String getType() {
    return type;
  }

  public void setTagId(String value) {
    this.tagId = value;
  }
  public void setRefId(String value) {
    this.refId = value;
  }

  public void setRefTable(String value) {
    this.refTable = value;
  }

  public void setForcontrol(int value) {
    this.forcontrol = value;
  }

  public void setInfo(String value) {
    this.info = value;
  }
  public void setType(String value) {
    this.type = value;
  }

  /**
   * Reads by position, so the indices must match the order of TagsDb.ALL_COLUMNS: the base fields
   * sit in 0 to 3 and the tag fields in 4 to 9.
   */
  public void Load(Cursor c){
    setId(c.getLong(0));
    setLastSync(c.getLong(1));
    setLocal(c.getInt(2));
    setRemove(c.getInt(3));

    setTagId(c.getString(4));
    setRefId(c.getString(5));
    setRefTable(c.getString(6));
    setForcontrol(c.getInt(7));
    setInfo(c.getString(8));
    setType(c.getString(9));
  }

  /**
   * ID and LAST_SYNC use getLong, which throws when a key is missing or not numeric; the exception
   * is logged and the fields after it stay unchanged. The other keys fall back to "" or 0 when
   * absent. local and remove are not set here, so they keep whatever the object already held, such
   * as the values read by Get.
   */
  public void Load(JSONObject item){
    try {
      setId(item.getLong("ID"));
      setLastSync(item.getLong("LAST_SYNC"));


      setTagId(item.optString(TagsDb.JSON_NAME_TAGID, ""));
      setRefId(item.optString(TagsDb.JSON_NAME_REFID, ""));
      setRefTable(item.optString(TagsDb.JSON_NAME_REFTABLE, ""));
      setForcontrol(item.optInt(TagsDb.JSON_NAME_FORCONTROL, 0));
      setInfo(item.optString(TagsDb.JSON_NAME_INFO, ""));
      setType(item.optString(TagsDb.JSON_NAME_TYPE, ""));
    } catch (Exception e) {
      Log.e("ICM5", "TagsData/Load", e);
    }
  }

  /**
   * Returns null if any put throws.
   */
  public JSONObject JSON(){
    try {
      JSONObject o = new JSONObject();
      o.put("ID", getId());
      o.put("LAST_SYNC", getLastSync());
      o.put("TIME_MODIFIED",getModifiedTime());
      o.put("TIME_CREATED",getCreatedTime());
      o.put("REMOVE",getRemove());

      o.put(TagsDb.JSON_NAME_REFTABLE,getRefTable());
      o.put(TagsDb.JSON_NAME_TAGID,getTagId());
      o.put(TagsDb.JSON_NAME_REFID,getRefId());
      o.put(TagsDb.JSON_NAME_TYPE,getType());
      return o;
    } catch (Exception e) {
      Log.e("ICM5", "TagsData/JSON", e);
    }
    return null;
  }

  /**
   * A record with id 0 is never written. hasId decides between insert and update, and the update
   * matches the row by the numeric id placed directly into the WHERE clause.
   */
  public void Save(SQLiteDatabase db){
    if(getId() != 0) {
      ContentValues cv = new ContentValues();
      cv.put(TagsDb._ID, getId());
      cv.put("last_sync", getLastSync());
      cv.put("local", getLocal());
      cv.put("time_created", getCreatedTime());
      cv.put("time_modified", getModifiedTime());
      cv.put("remove", getRemove());

      cv.put(TagsDb.COLUMN_NAME_TAGID, getTagId());
      cv.put(TagsDb.COLUMN_NAME_REFID, getRefId());
      cv.put(TagsDb.COLUMN_NAME_REFTABLE, getRefTable());
      cv.put(TagsDb.COLUMN_NAME_FORCONTROL, getForcontrol());
      cv.put(TagsDb.COLUMN_NAME_INFO, getInfo());
      cv.put(TagsDb.COLUMN_NAME_TYPE, getType());


      if (!hasId(TagsDb.TABLE_NAME, db))
        db.insert(TagsDb.TABLE_NAME, null, cv);
      else {
        db.update(TagsDb.TABLE_NAME, cv, TagsDb._ID + " = " + getId(), null);
      }
    }
  }

  /**
   * Opens a writable database for a single save and closes it afterwards. Save(SQLiteDatabase)
   * lets several saves share one connection, as setLoadResult does.
   */
  public void Save(Context ctx){
    SQLiteDatabase db = DbHelper.getInstance(ctx).getWritableDatabase();

    Save(db);

    DbHelper.Close(db);
  }

  /**
   * Applies lower() to both sides, so "ABC" finds a row stored as "abc". Returns the first
   * matching row, or null when none matches or the query throws. The cursor is closed before the
   * database.
   */
  public static TagsData GetFromTagId(Context ctx, String tagid){
    TagsData result = null;

    SQLiteDatabase db = DbHelper.getInstance(ctx).getReadableDatabase();

    String selection = " lower("+TagsDb.COLUMN_NAME_TAGID+") = lower(?) ";
    String[] selectionArgs = { tagid };

    Cursor c = null;

    try {
      c = db.query(
        TagsDb.TABLE_NAME,  // The table to query
        TagsDb.ALL_COLUMNS, // The array of columns to return (pass null to get all)
        selection,            // The columns for the WHERE clause
        selectionArgs,        // The values for the WHERE clause
        null,                 // don't group the rows
        null,                 // don't filter by row groups
        ""                 // The sort order
      );

      if(c.moveToFirst()){
        result = new TagsData();
        result.Load(c);
      }
    } catch (Exception e) {
      Log.e("ICM5", "TagsData/Get", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }

    DbHelper.Close(db);

    return result;
  }

  /**
   * Same lookup as GetFromTagId, but on ref_id.
   */
  public static TagsData GetFromRefId(Context ctx, String refId){
    TagsData result = null;

    SQLiteDatabase db = DbHelper.getInstance(ctx).getReadableDatabase();

    String selection = " lower("+TagsDb.COLUMN_NAME_REFID+") = lower(?) ";
    String[] selectionArgs = { refId };

    Cursor c = null;

    try {
      c = db.query(
        TagsDb.TABLE_NAME,  // The table to query
        TagsDb.ALL_COLUMNS, // The array of columns to return (pass null to get all)
        selection,            // The columns for the WHERE clause
        selectionArgs,        // The values for the WHERE clause
        null,                 // don't group the rows
        null,                 // don't filter by row groups
        ""                 // The sort order
      );

      if(c.moveToFirst()){
        result = new TagsData();
        result.Load(c);
      }
    } catch (Exception e) {
      Log.e("ICM5", "TagsData/Get", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }

    DbHelper.Close(db);

    return result;
  }

  /**
   * Unlike the lookups above, this never returns null: when no row has this id or the query
   * throws, an empty TagsData is returned. setLoadResult relies on this to turn an unknown server
   * item into a new row. The caller owns db and closes it.
   */
  public static TagsData Get(SQLiteDatabase db, long id){
    long itemId = id;
    //where
    String selection = TagsDb._ID + " = ? ";
    String[] selectionArgs = { String.valueOf(itemId) };

    TagsData result = new TagsData();

    Cursor c = null;

    try {
      c = db.query(
        TagsDb.TABLE_NAME,  // The table to query
        TagsDb.ALL_COLUMNS, // The array of columns to return (pass null to get all)
        selection,            // The columns for the WHERE clause
        selectionArgs,        // The values for the WHERE clause
        null,                 // don't group the rows
        null,                 // don't filter by row groups
        ""                 // The sort order
      );

      if(c.moveToFirst()){
        result = new TagsData();
        result.Load(c);
      }
    } catch (Exception e) {
      Log.e("ICM5", "TagsData/Get", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return result;
  }

  public static TagsData Get(Context Ctx, long id){
    SQLiteDatabase db;
    db = DbHelper.getInstance(Ctx).getReadableDatabase();


    TagsData result = Get(db, id);

    DbHelper.Close(db);

    return result;
  }

  /**
   * ifnull treats NULL flags as 0, so only rows whose remove or local is -1 are sent, each loaded
   * and serialised through JSON.
   */
  public static JSONArray GetSendData(Context ctx){
    JSONArray result = new JSONArray();
    TagsData d;
    Cursor c;

    SQLiteDatabase db = DbHelper.getInstance(ctx).getReadableDatabase();

    c = db.query(
      TagsDb.TABLE_NAME,  // The table to query
      TagsDb.ALL_COLUMNS, // The array of columns to return (pass null to get all)
      "ifnull(remove,0) = -1 OR (ifnull(local,0) = -1)",            // The columns for the WHERE clause
      null,        // The values for the WHERE clause
      null,                 // don't group the rows
      null,                 // don't filter by row groups
      null                 // The sort order
    );

    // On an empty result moveToFirst leaves the cursor after the last row, so the loop body is
    // skipped and an empty array is returned.
    c.moveToFirst();
    while(!c.isAfterLast()){
      d = new TagsData();
      d.Load(c);
      result.put(d.JSON());

      c.moveToNext();
    }

    c.close();
    DbHelper.Close(db);

    return result;
  }

  /**
   * Static sync helpers for the tags table. The getMultiSync methods build parts of a combined
   * request, while Sync and Load run a request of their own through Syncer.
   */
  public static abstract class Sync{
    public static final String SYNCCALLED_KEY = "SYNC_CALLED_Tag";
    private static final String JSON_MODULE = "Tags";

    /**
     * Returns null when there is nothing to send or building fails, so a combined sync can leave
     * this module out.
     */
    public static JSONObject getMultiSyncSetData(Context ctx) {
      JSONObject jObjMSSetsend = new JSONObject();

      try {
        JSONArray sendData = GetSendData(ctx);
        if(sendData.length() <= 0)
          return null;

        jObjMSSetsend.put("module", JSON_MODULE);
        jObjMSSetsend.put("data", sendData);

      } catch (Exception e) {
        Log.e("ICM5", JSON_MODULE + "Data/getMultiSyncSetData", e);
        return null;
      }

      return jObjMSSetsend;
    }

    /**
     * The load request asks for deletions and for the last_sync value from LastSync.
     * Functions.ShouldAddLoadData gets the sync key, onlypostdata and whether upload data exists;
     * when it returns false, an empty object is returned instead. Exceptions are swallowed and the
     * object built so far is returned.
     */
    public static JSONObject getMultiSyncLoadData(Context ctx, boolean onlypostdata) {
      JSONObject jObjMSLoadsend = new JSONObject();

      try {
        jObjMSLoadsend.put("module", JSON_MODULE);
        jObjMSLoadsend.put("withdelete", true);
        jObjMSLoadsend.put("last_sync", LastSync(ctx));

        if(!Functions.ShouldAddLoadData(ctx, SYNCCALLED_KEY, onlypostdata, getMultiSyncSetData(ctx) != null))
          jObjMSLoadsend = new JSONObject();

      } catch (Exception e) {

      }

      return jObjMSLoadsend;
    }

    /**
     * Hands the array from an upload result to replaceIds for the tags table.
     */
    public static void setDataResult(Context ctx, JsonArray jArrLocalId) {
      TagsData.replaceIds(ctx, TagsDb.TABLE_NAME, jArrLocalId, null);
    }

    /**
     * Deletions are applied before saves, each in its own try block, so a failure while deleting
     * does not stop the saves. A failure inside either loop ends the rest of that loop.
     * getJSONArray throws when the key is missing, and that is caught and logged.
     */
    public static void setLoadResult(Context ctx, JSONObject jsonObj) {
      JSONArray jArr;
      JSONObject jObj;

      TagsData d;

      SQLiteDatabase db = DbHelper.getInstance(ctx).getWritableDatabase();

      try {
        jArr = jsonObj.getJSONArray("delete");
        if (jArr != null) {
          int count = jArr.length();
          for (int i = 0; i < count; i++) {
            jObj = new JSONObject(jArr.get(i).toString());
            TagsData.Delete(ctx, TagsDb.TABLE_NAME, jObj.getLong("ID"));
          }
        }
      } catch (Exception e) {
        Log.e("ICM5", JSON_MODULE + "Data/Load2 - delete", e);
      }

      try {
        jArr = jsonObj.getJSONArray("save");
        if (jArr != null) {
          int count = jArr.length();
          Log.d("ICM5", JSON_MODULE + "Data/Load2 - count" + count);
          for (int i = 0; i < count; i++) {
            Log.d("ICM5", JSON_MODULE + "Data/Load2 - i"+i);
            jObj = new JSONObject(jArr.get(i).toString());
            // Get yields the stored row or an empty record, Load overlays the server fields, and
            // Save inserts or updates by id.
            d = TagsData.Get(db, jObj.getLong("ID"));
            d.Load(jObj);
            d.Save(db);
          }
        }
      } catch (Exception e) {
        Log.e("ICM5", JSON_MODULE + "Data/Load2 - save", e);
      }

      DbHelper.Close(db);
    }

    /**
     * Returns the value from BaseData_Old.getLastSync for the tags table, or 0 when opening or
     * reading fails.
     */
    public final static long LastSync(Context ctx){
      long result = 0;
      SQLiteDatabase db;

      try {
        db = DbHelper.getInstance(ctx).getReadableDatabase();

        result = BaseData_Old.getLastSync(TagsDb.TABLE_NAME, db);

        DbHelper.Close(db);

      } catch (Exception e) {
        Log.e("ICM5",JSON_MODULE + "Data/LastSync", e);
        return 0;
      }

      return result;
    }

    public final static void Sync(Context ctx, Syncer.OnCallback syncer){
      Load(ctx, syncer);
    }

    /**
     * last_sync is sent only when it is greater than 0. On success the response is applied before
     * syncer is called. syncer also receives error results, unchanged.
     */
    public final static void Load(final Context ctx, final Syncer.OnCallback syncer){
      SyncParameter para = new SyncParameter();

      // last sync datum auslesen
      para.add("module", JSON_MODULE);

      long lastSync = LastSync(ctx);
      if(lastSync > 0)
        para.add("last_sync", lastSync);

      Syncer.SyncWithDelete(ctx, para, new Syncer.OnCallback() {
        public void onCallback(F5Return result) {

          if(!result.isError()) {
            try {
              JSONObject jsonObj = new JSONObject(result.getResponse());

              setLoadResult(ctx, jsonObj);

            } catch (Exception e) {
              Log.e("ICM5", JSON_MODULE+"Data/Load2", e);
            }
          }

          syncer.onCallback(result);

        }
      });
    }
  }

  /**
   * Names of the tags table, its columns and the matching JSON keys, together with SQL to create,
   * extend, clear and drop the table.
   */
  public static abstract class TagsDb implements BaseColumns {
    public static final String TABLE_NAME = "tags";
    public static final String COLUMN_NAME_TAGID = "tag_id";
    public static final String COLUMN_NAME_REFID = "ref_id";
    public static final String COLUMN_NAME_REFTABLE = "ref_table";
    public static final String COLUMN_NAME_FORCONTROL = "for_control";
    public static final String COLUMN_NAME_INFO = "info";
    public static final String COLUMN_NAME_TYPE = "type";

    public static final String JSON_NAME_TAGID = "TAG_ID";
    public static final String JSON_NAME_REFID = "REF_ID";
    public static final String JSON_NAME_REFTABLE = "REF_TABLE";
    public static final String JSON_NAME_FORCONTROL = "FOR_CONTROL";
    public static final String JSON_NAME_INFO = "INFO";
    public static final String JSON_NAME_TYPE = "TYPE";

    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE tags (_id INTEGER PRIMARY KEY,last_sync INTEGER,local INTEGER,remove INTEGER,time_created INTEGER,time_modified INTEGER,tag_id TEXT,ref_id TEXT,ref_table TEXT,for_control INTEGER,info TEXT,type TEXT )";
    public static final String SQL_ADD_TYPE = "ALTER TABLE tags ADD COLUMN type  TEXT";
    public static final String SQL_DELETE_ENTRIES = "DELETE FROM tags";
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS tags";

    // indexed by database version
    public static final String[] SQL_VERSION_UPDATE = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      SQL_CREATE_ENTRIES,
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      SQL_ADD_TYPE};

    /**
     * This order fixes the indices read by Load(Cursor). time_created and time_modified are
     * written by Save but are not listed here, so they are never read back.
     */
    public static final String[] ALL_COLUMNS = {_ID, "last_sync", "local", "remove", COLUMN_NAME_TAGID, COLUMN_NAME_REFID,
      COLUMN_NAME_REFTABLE, COLUMN_NAME_FORCONTROL, COLUMN_NAME_INFO, COLUMN_NAME_TYPE};
  }
}
