/*
 * Keeps the user's profiles in SQLite table profile through plain SQLiteDatabase calls, not
 * BaseData fields. Each public Get builds a where clause for the private Get, which reads rows
 * into ProfileData via Load and closes cursor and database. Save chooses insert or update by
 * whether the id exists; ProfileDb holds the names and create statement both sides rely on.
 */
package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import java.util.Vector;

/**
 * A profile of the signed-in user, kept in table "profile" (id and title only). Syncer.GetUser
 * fills it from the PROFILES of the GetUser answer; the keys of a profile live in ProfileKeyData.
 */
public class ProfileData extends BaseData_Old implements ICatalogDisplay {
    private String title = "";

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    @Override
    public String getTitleForCatalog() { return title; }
    @Override
    public String getAdditionalForCatalog() { return ""; }
    /**
     * The profile's row id is what a catalog selection returns.
     */
    @Override
    public long getIdForReturn() { return getId(); }
    @Override
    public Object getAdditionalObject() { return null; }

    /**
     * Column indexes follow ProfileDb.ALL_COLUMNS: _id, title.
     */
    public void Load(Cursor cursor) {
        setId(cursor.getLong(0));
        title = cursor.getString(1);
    }

    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(ProfileDb._ID, getId());
        values.put(ProfileDb.COLUMN_NAME_TITLE, getTitle());

        // hasId checks the table for this id, so saving the same profile twice updates the one row
        // instead of inserting a duplicate.
        if (!hasId(ProfileDb.TABLE_NAME, db))
            db.insert(ProfileDb.TABLE_NAME, null, values);
        else
            db.update(ProfileDb.TABLE_NAME, values, ProfileDb._ID + " = ? ", new String[]{String.valueOf(getId())});
    }

    public void Save(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        Save(db);
        // The database is closed through DbHelper after the write; Save(db) itself leaves the
        // database open for callers that pass their own.
        DbHelper.Close(db);
    }

    public static int Count(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        int count = DbHelper.getCount(db, ProfileDb.TABLE_NAME, null, null);
        DbHelper.Close(db);
        return count;
    }

    /**
     * Profiles whose title contains search (case-insensitive), ordered by title. An empty search
     * gives all profiles.
     */
    public static Vector<ProfileData> Get(Context context, String search) {
        // The search is wrapped in % on both sides and both sides are lowered, so "dev" finds
        // "Development" and "DevOps".
        return Get(context, "LOWER(" + ProfileDb.COLUMN_NAME_TITLE + ") LIKE LOWER(?)", new String[]{"%" + search + "%"});
    }

    /**
     * The first profile by title, or null when none is stored.
     */
    public static ProfileData Get(Context context) {
        Vector<ProfileData> list = Get(context, null, null);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Returns null when no profile has this id.
     */
    public static ProfileData Get(Context context, long id) {
        Vector<ProfileData> list = Get(context, ProfileDb._ID + " = ? ", new String[]{String.valueOf(id)});
        return list.size() > 0 ? list.get(0) : null;
    }

    private static Vector<ProfileData> Get(Context context, String selection, String[] args) {
        Vector<ProfileData> list = new Vector<ProfileData>();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Sorting by LOWER(title) puts "alpha" before "Beta" whatever the case; the columns
            // come back in ALL_COLUMNS order, which Load depends on.
            cursor = db.query(ProfileDb.TABLE_NAME, ProfileDb.ALL_COLUMNS, selection, args, null, null, "LOWER(" + ProfileDb.COLUMN_NAME_TITLE + ")");
            while (cursor.moveToNext()) {
                ProfileData data = new ProfileData();
                data.Load(cursor);
                list.add(data);
            }
        } catch (Exception ex) {
            // On a query error the error is logged and the rows read so far are returned, so
            // callers get a shorter or empty list, never an exception.
            Log.e("ICM5", "ProfileData/Get", ex);
        } finally {
            // The cursor is closed in finally even on error; the database is closed only
            // afterwards, outside the try.
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return list;
    }

    public static abstract class ProfileDb implements BaseColumns {
        public static final String TABLE_NAME = "profile";
        public static final String COLUMN_NAME_TITLE = "title";

        /**
         * The create statement must keep the _id and title names, since Load, Save and the queries
         * address the columns by them.
         */
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE profile (_id INTEGER PRIMARY KEY,title TEXT )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_TITLE};
    }
}
