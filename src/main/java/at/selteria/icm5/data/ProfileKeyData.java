package at.selteria.icm5.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import at.selteria.icm5.base.BaseData_Old;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.global.Keys;

import java.util.List;
import java.util.Vector;

/**
 * One setting of a profile, kept in table "profilekey" (profile_id, key, value) as sent by the
 * server in GetUser (KEYS: ID, KEY, VALUE). Flags hold "-1" for on. The modules a profile may use
 * are the module idents listed in the value of its key Keys.MODULE ("MOBP_MODULE"), separated by
 * commas, e.g. "myicm,bookings,trip"; their order is the order of the menu.
 */
public class ProfileKeyData extends BaseData_Old {
    private long profileId;
    private String key;
    private String value;
    private boolean found = false;

    public long getProfileId() { return profileId; }
    public String getKey() { return key; }
    public String getValue() { return value; }

    public void setProfileId(long profileId) { this.profileId = profileId; }
    public void setKey(String key) { this.key = key; }
    public void setValue(String value) { this.value = value; }

    /**
     * The stored value, or defaultValue when the key has no value.
     */
    public String getValue(String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * emptyValue when the key is stored without a value, notSetValue when the profile lacks the key.
     */
    public String getValue(String emptyValue, String notSetValue) {
        return !found ? notSetValue : getValue(emptyValue);
    }

    public boolean isChecked() {
        return "-1".equals(value);
    }

    /**
     * Column indexes follow ProfileKeyDb.ALL_COLUMNS: _id, profile_id, key, value.
     */
    public void Load(Cursor cursor) {
        setId(cursor.getLong(0));
        profileId = cursor.getLong(1);
        key = cursor.getString(2);
        value = cursor.getString(3);
        found = true;
    }

    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(ProfileKeyDb._ID, getId());
        values.put(ProfileKeyDb.COLUMN_NAME_PROFILE_ID, getProfileId());
        values.put(ProfileKeyDb.COLUMN_NAME_KEY, getKey());
        values.put(ProfileKeyDb.COLUMN_NAME_VALUE, getValue());

        if (!hasId(ProfileKeyDb.TABLE_NAME, db))
            db.insert(ProfileKeyDb.TABLE_NAME, null, values);
        else
            db.update(ProfileKeyDb.TABLE_NAME, values, ProfileKeyDb._ID + " = ? ", new String[]{String.valueOf(getId())});
        found = true;
    }

    public void Save(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        Save(db);
        DbHelper.Close(db);
    }

    /**
     * Never returns null: for a key the profile lacks, an unsaved entry with a null value comes back.
     */
    public static ProfileKeyData Get(Context context, Long profileId, String key) {
        Vector<ProfileKeyData> list = GetList(context, profileId, key);
        if (list.size() > 0) return list.get(0);

        ProfileKeyData data = new ProfileKeyData();
        data.setProfileId(profileId == null ? 0 : profileId);
        data.setKey(key);
        return data;
    }

    private static Vector<ProfileKeyData> GetList(Context context, Long profileId, String key) {
        Vector<ProfileKeyData> list = new Vector<ProfileKeyData>();
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(ProfileKeyDb.TABLE_NAME, ProfileKeyDb.ALL_COLUMNS,
                    ProfileKeyDb.COLUMN_NAME_PROFILE_ID + " = ? AND " + ProfileKeyDb.COLUMN_NAME_KEY + " = ? ",
                    new String[]{String.valueOf(profileId), key}, null, null, ProfileKeyDb._ID);
            while (cursor.moveToNext()) {
                ProfileKeyData data = new ProfileKeyData();
                data.Load(cursor);
                list.add(data);
            }
        } catch (Exception ex) {
            Log.e("ICM5", "ProfileKeyData/Get", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        DbHelper.Close(db);
        return list;
    }

    /**
     * True when the key of the current profile holds "-1".
     */
    public static boolean IsKeySet(Context context, String key) {
        return Get(context, Globals.getProfileId(), key).isChecked();
    }

    /**
     * The key of the current profile as a number; defaultValue when it is missing or no number.
     */
    public static int GetIntValue(Context context, String key, int defaultValue) {
        try {
            return Integer.parseInt(Get(context, Globals.getProfileId(), key).getValue().trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Changes the value of the key, or adds the key to the profile when it lacks it.
     */
    public static void setKeyValue(Context context, Long profileId, String key, String value) {
        ProfileKeyData data = Get(context, profileId, key);
        data.setValue(value);
        data.Save(context);
    }

    /**
     * The module idents of the profile, in the order its MOBP_MODULE keys list them.
     */
    public static List<String> GetModules(Context context, Long profileId) {
        List<String> modules = new Vector<String>();
        for (ProfileKeyData data : GetList(context, profileId, Keys.MODULE))
            addModules(modules, data.getValue());
        return modules;
    }

    /**
     * Adds each ident of a comma separated list; blanks are skipped.
     */
    static void addModules(List<String> modules, String value) {
        if (value == null) return;
        for (String ident : value.split(",")) {
            ident = ident.trim();
            if (!ident.isEmpty()) modules.add(ident);
        }
    }

    public static abstract class ProfileKeyDb implements BaseColumns {
        public static final String TABLE_NAME = "profilekey";
        public static final String COLUMN_NAME_PROFILE_ID = "profile_id";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";

        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE profilekey (_id INTEGER PRIMARY KEY,profile_id INTEGER,key TEXT,value TEXT )";

        public static final String[] SQL_VERSION_UPDATE = {""};

        public static final String[] ALL_COLUMNS = {_ID, COLUMN_NAME_PROFILE_ID, COLUMN_NAME_KEY, COLUMN_NAME_VALUE};
    }
}
