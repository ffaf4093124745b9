/*
 * Keeps employee records in a local SQLite table named employee, and fills them either from cursor
 * rows or from JSON objects returned by the sync service. Each EmployeeData instance mirrors one
 * row, and Save chooses between insert and update depending on whether the id already exists. The
 * nested EmployeeDb class supplies the schema, and Load(Context, Cursor) reads that schema by
 * column position in ALL_COLUMNS order. The nested Sync class fetches changed rows, loads each
 * existing row by ID, overlays the JSON fields and saves it back. Times are stored as seconds
 * since the epoch and become Calendar values after multiplying by 1000.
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
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.ICatalogDisplay;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One employee row, plus the catalog hooks that list it by name and show the vehicle title as
 * extra text unless blockAdditional is set.
 */
public class EmployeeData extends BaseData_Old implements ICatalogDisplay {

    private String name;
    private long vehicleId = 0l;
    private VehicleData vehicle;
    private double balance = 0.0;
    /**
     * Null until a Load call sets it, and GetWithTeams objects never set it, so readers must
     * handle null.
     */
    private Calendar generated_at;
    private Calendar month;
    private String teamName = "";
    private long assignmentId = 0l;
    private long genericsId = 0l;
    private String genericsTitle = "";
    private String assignmentTitle = "";
    /**
     * A null value means no stored begin time; getWtmBeginLong turns that into 0, and
     * setWtmBegin(long) turns 0 back into null.
     */
    private Calendar wtmBegin;

    public String getName() {
        return name;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public VehicleData getVehicle() {
        return vehicle;
    }

    public double getBalance() {
        return balance;
    }

    public String getBalance_asText() { return DF.HoursToTime(balance); }


    public Calendar getMonth() {
        return month;
    }

    public Calendar getGenerated_at() {
        return generated_at;
    }

    /**
     * If generated_at is null, getTime throws, the empty catch swallows it, and the current time
     * is formatted instead; the "kk" pattern gives hours 1 to 24, so midnight prints as 24:00.
     */
    public String getGenerated_atText() {
        Date d = new Date();
        try {
            d = generated_at.getTime();
        } catch (Exception ex) {
        }
        return new SimpleDateFormat("dd.MM.yyyy kk:mm").format(d);
    }

    public String getMonth_asText() {
        Date c = month.getTime();
        // "MMMM" produces the full month name in the default locale, not a number.
        return new SimpleDateFormat("MMMM").format(c);
    }

    public String getTeamName() {
        return teamName;
    }

    public long getAssignmentId() {
        return assignmentId;
    }

    public long getGenericsId() {
        return genericsId;
    }

    public String getGenericsTitle() {
        return genericsTitle;
    }

    public String getAssignmentTitle() {
        return assignmentTitle;
    }

    public Calendar getWtmBegin() {
        return wtmBegin;
    }

    /**
     * Converts milliseconds to whole seconds, the unit Save writes to wtm_begin; for example
     * 1,234,567 ms becomes 1,234 s, and null becomes 0.
     */
    public Long getWtmBeginLong() {
        if (wtmBegin==null)
            return 0l;
        return wtmBegin.getTimeInMillis()/1000;
    }

    public Calendar getWtmBegin(Calendar day) {
        // Without a stored begin time, 08:00 is combined with the given day.
        if(wtmBegin==null)
            return DF.MergeDateAndTime(day,"08:00");
        return DF.MergeDateAndTime(day,wtmBegin);
    }
    // endregion

    // region Setter

    protected void setTeamName(String value) {
        this.teamName = value;
    }

    protected void setVehicle(VehicleData vehicle) {
        this.vehicle = vehicle;
    }

    protected void setName(String value) {
        this.name = value;
    }

    public void setAssignmentId(long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public void setGenericsId(long genericsId) {
        this.genericsId = genericsId;
    }

    public void setGenericsTitle(String genericsTitle) {
        this.genericsTitle = genericsTitle;
    }

    public void setAssignmentTitle(String assignmentTitle) {
        this.assignmentTitle = assignmentTitle;
    }

    public void setWtmBegin(Calendar wtmBegin) {
        this.wtmBegin = wtmBegin;
    }

    /**
     * Zero is the marker for no begin time; any other value, such as what Load reads back from the
     * wtm_begin column, goes through DF.FromLong.
     */
    public void setWtmBegin(long wtmBegin) {
        if (wtmBegin!=0) {
            this.wtmBegin = DF.FromLong(wtmBegin);
        } else {
            this.wtmBegin = null;
        }
    }

    // endregion

    // region ICatalogDisplay
    @Override
    public String getTitleForCatalog() {
        return name;
    }

    @Override
    public String getAdditionalForCatalog() {
        // Returns an empty string for rows from GetWithoutTag, which sets blockAdditional, and for
        // employees without a vehicle, so getTitleWLP is never called on null.
        if (blockAdditional || getVehicle() == null) {
            return "";
        }
        return getVehicle().getTitleWLP();
    }

    @Override
    public Object getAdditionalObject() {
        return null;
    }

    @Override
    public long getIdForReturn() {
        return  getId();
    }
    // endregion

    // #region Load/Save
    public void Load(Context context, Cursor cu) {
        // Column positions follow EmployeeDb.ALL_COLUMNS, so the cursor must come from a query
        // with that projection: 0 id, 1 last_sync, 2 local, 3 remove, 6 name, 7 vehicle_id, 8
        // balance, 9 balance_month, 10 generated_at, then 11 to 15. Positions 4 and 5, the created
        // and modified times, are not read.
        setId(cu.getLong(0));
        setLastSync(cu.getLong(1));
        setLocal(cu.getInt(2));
        setRemove(cu.getInt(3));

        this.name = cu.getString(6);
        // The nested tries keep failures local: a failure in the vehicle lookup sets vehicleId to
        // 0 and skips balance and both times, while a failure in the inner block resets only
        // balance, and month may already hold the new value.
        try {
            this.vehicleId = cu.getLong(7);
            this.vehicle = VehicleData.Get(context, this.vehicleId);
            try {
                this.balance = cu.getDouble(8);
                Calendar c;
                c = Calendar.getInstance();
                // Stored values are seconds, so 1,000 in the column becomes 1,000,000 ms here.
                c.setTimeInMillis(cu.getLong(9) * 1000l);
                this.month = c;
                c = Calendar.getInstance();
                c.setTimeInMillis(cu.getLong(10) * 1000l);
                this.generated_at = c;
            } catch (Exception ex) {
                this.balance = 0.0;
            }
        } catch (Exception ex) {
            Log.e("ICM5", "EmployeeData/Load", ex);
            this.vehicleId = 0l;
        }
        // These reads sit outside both tries, so a failure here reaches the caller; Get catches
        // and logs it, and the object is returned partly filled.
        setAssignmentId(cu.getLong(11));
        setAssignmentTitle(cu.getString(12));
        setWtmBegin(cu.getLong(13));
        setGenericsId(cu.getLong(14));
        setGenericsTitle(cu.getString(15));
    }

    /**
     * ID and LAST_SYNC use getLong, and GENERICS_TITLE uses getString, so a missing key throws.
     * Any throw is logged and ends loading, which leaves the fields already set in place and skips
     * the rest, WTM_BEGIN included because it comes last.
     */
    public void Load(Context context, JSONObject ja) {
        try {
            this.setId(ja.getLong("ID"));
            this.setLastSync(ja.getLong("LAST_SYNC"));
            this.name = Functions.optString(ja,"NAME", "");
            this.vehicleId = ja.optLong("VEHICLE_ID", 0l);
            // The vehicle object is looked up again only for a positive id; for 0 the vehicleId
            // field is reset, but the vehicle reference keeps whatever it held before.
            if (this.vehicleId > 0) {
                this.vehicle = VehicleData.Get(context, this.vehicleId);
            }
            this.balance = ja.optDouble("BALANCE", 0.0);
            Calendar c;
            c = Calendar.getInstance();
            // A missing key yields 0 from optLong, which becomes the epoch; present values are
            // seconds and are scaled to milliseconds.
            c.setTimeInMillis(ja.optLong("GENERATED_AT") * 1000l);
            this.generated_at = c;
            c = Calendar.getInstance();
            c.setTimeInMillis(ja.optLong("BALANCE_MONTH") * 1000l);
            this.month = c;
            setAssignmentId(ja.optLong("ASSIGNMENT_ID", 0l));
            setAssignmentTitle(Functions.optString(ja, "ASSIGNMENT_TITLE"));
            setGenericsId(ja.optLong("GENERICS_ID", 0l));
            setGenericsTitle(ja.getString("GENERICS_TITLE"));
            setWtmBegin(ja.optLong("WTM_BEGIN", 0));
        } catch (Exception ex) {
            Log.e("ICM5", "EmployeeData/Load3", ex);
        }
    }

    /**
     * Writes every column, and takes the sync and flag columns from the base class. The id already
     * on the object decides between insert and update, so it must be set first, either by Load or
     * by setId.
     */
    public void Save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(EmployeeDb._ID, getId());
        values.put("last_sync", getLastSync());
        values.put("local", getLocal());
        values.put("remove", getRemove());
        values.put("time_created", getCreatedTime());
        values.put("time_modified", getModifiedTime());
        values.put(EmployeeDb.COLUMN_NAME_NAME, getName());
        values.put(EmployeeDb.COLUMN_NAME_VEHICLE_ID, getVehicleId());
        values.put(EmployeeDb.COLUMN_NAME_BALANCE, getBalance());
        // Null times are left out of the values, so an update keeps what the column already holds,
        // and an insert leaves it empty.
        if (getGenerated_at() != null) {
            values.put(EmployeeDb.COLUMN_NAME_BALANCE_GENERATED_AT, getGenerated_at().getTimeInMillis() / 1000l);
        }
        if (getMonth() != null) {
            values.put(EmployeeDb.COLUMN_NAME_BALANCE_MONTH, getMonth().getTimeInMillis() / 1000l);
        }
        values.put(EmployeeDb.COLUMN_NAME_ASSIGNMENT_ID, getAssignmentId());
        values.put(EmployeeDb.COLUMN_NAME_GENERICS_ID, getGenericsId());
        values.put(EmployeeDb.COLUMN_NAME_ASSIGNMENT_TITLE, getAssignmentTitle());
        values.put(EmployeeDb.COLUMN_NAME_GENERICS_TITLE, getGenericsTitle());
        values.put(EmployeeDb.COLUMN_NAME_WTM_BEGIN, getWtmBeginLong());

        if (!hasId(EmployeeDb.TABLE_NAME, db)) {
            db.insert(EmployeeDb.TABLE_NAME, null, values);
        } else {
            // Because the id is a long, concatenating it into the where clause always yields a
            // plain number.
            db.update(EmployeeDb.TABLE_NAME, values, BaseColumns._ID + " = " + getId(), null);
        }
    }

    /**
     * Opens the shared helper's writable database, saves, and closes it, once for every call;
     * Sync.setLoadResult avoids repeating this by passing one database to Save(SQLiteDatabase).
     */
    public void Save(Context context) {
        DbHelper dh = DbHelper.getInstance(context);
        SQLiteDatabase db = dh.getWritableDatabase();
        this.Save(db);
        DbHelper.Close(db);
    }

    /**
     * Never returns null: when no row matches or the query throws, the result is a fresh empty
     * object. Sync relies on this, because it loads JSON into that object and then Save inserts it
     * as a new row.
     */
    public static EmployeeData Get(SQLiteDatabase db, Context context, long lId) {
        EmployeeData me = new EmployeeData();
        String mIdVal = String.valueOf(lId);
        String[] selectionArgs = {mIdVal};
        Cursor cu = null;
        try {
            cu = db.query(EmployeeDb.TABLE_NAME, EmployeeDb.ALL_COLUMNS, " " + BaseColumns._ID + " = ? ",
                    selectionArgs, null, null, "");
            if (cu.moveToFirst()) {
                me.Load(context, cu);
            }
        } catch (Exception ex) {
            Log.e("ICM5", "EmployeeData/Get", ex);
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return me;
    }

    public static EmployeeData Get(Context context, long lId) {
        DbHelper dh = DbHelper.getInstance(context);
        SQLiteDatabase db = dh.getReadableDatabase();
        EmployeeData me = Get(db, context, lId);
        DbHelper.Close(db);
        return me;
    }

    /**
     * The search text is wrapped as %text% for a substring match, so an empty string matches every
     * non-null name, and a null search becomes the literal pattern %null% through string
     * concatenation. Results are sorted by LOWER(name) so that case does not affect the order.
     */
    public static Vector<EmployeeData> Get(Context context, String search) {
        Vector<EmployeeData> list = new Vector<EmployeeData>();
        DbHelper dh = DbHelper.getInstance(context);
        SQLiteDatabase db = dh.getReadableDatabase();
        String[] selectionArgs = {"%" + search + "%"};
        Cursor cu = null;
        cu = db.query(EmployeeDb.TABLE_NAME, EmployeeDb.ALL_COLUMNS,
                EmployeeDb.COLUMN_NAME_NAME + " LIKE ? ",
                selectionArgs, null, null, "LOWER(" + EmployeeDb.COLUMN_NAME_NAME +
                        ")");
        // For an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cu.moveToFirst();
        while (!cu.isAfterLast()) {
            EmployeeData o = new EmployeeData();
            o.Load(context,cu);
            list.add(o);
            cu.moveToNext();
        }
        cu.close();
        DbHelper.Close(db);
        return list;
    }

    /**
     * Works like Get(context, search) but drops every employee whose id appears as ref_id in any
     * tags row, whatever the kind of tag.
     */
    public static Vector<EmployeeData> GetWithoutTag(Context context, String search) {
        Vector<EmployeeData> list = new Vector<EmployeeData>();
        DbHelper dh = DbHelper.getInstance(context);
        SQLiteDatabase db = dh.getReadableDatabase();
        String[] selectionArgs = {"%" + search + "%"};
        Cursor cu = null;
        cu = db.query(EmployeeDb.TABLE_NAME, EmployeeDb.ALL_COLUMNS,
                EmployeeDb.COLUMN_NAME_NAME + " LIKE ? AND NOT EXISTS ( SELECT 1 FROM " +
                        "tags" + " WHERE " + "tags" +
                        "." + "ref_id" + " = " + EmployeeDb.TABLE_NAME + "." +
                        EmployeeDb._ID + ") ",
                selectionArgs, null, null, "LOWER(" + EmployeeDb.COLUMN_NAME_NAME +
                        ")");
        cu.moveToFirst();
        while (!cu.isAfterLast()) {
            EmployeeData o = new EmployeeData();
            o.Load(context,cu);
            // Keeps getAdditionalForCatalog empty for these entries, so the list shows names only.
            o.blockAdditional = true;
            list.add(o);
            cu.moveToNext();
        }
        cu.close();
        DbHelper.Close(db);
        return list;
    }

    /**
     * Returns the other members of each team the current user belongs to. An employee who shares
     * two teams with the user appears twice, once per team, sorted by team title and then by name.
     * Only id, name and teamName are filled; all other fields keep their defaults.
     */
    public static Vector<EmployeeData> GetWithTeams(Context context) {
        long self = Globals.getUserId(context);
        String sql = "";
        Vector<EmployeeData> list = new Vector<EmployeeData>();
        DbHelper dh = DbHelper.getInstance(context);
        SQLiteDatabase db = dh.getReadableDatabase();
        sql += "";
        sql += " SELECT e." + EmployeeDb._ID + " id, e." + EmployeeDb.COLUMN_NAME_NAME + " name ";
        sql += ", t." + "title" + " title ";

        sql += " FROM " + EmployeeDb.TABLE_NAME + " e, " + "teams" + " t, " +
                "teamusers" + " tu ";

        sql += " WHERE e." + EmployeeDb._ID + " = tu." + "employee_id";
        sql += "   AND tu." + "team_id" + " = t." + BaseColumns._ID;
        // Leaves the current user out of the list; the id is compared as a quoted string literal.
        sql += "   AND e." + EmployeeDb._ID + " != '" + String.valueOf(self) + "' ";

        // This correlated subquery counts the memberships of the current user in the team of the
        // row being checked, so only teams the user is also in pass the filter.
        sql += "   AND (SELECT COUNT(*) FROM " + "teamusers" + " tu2 ";
        sql += "       WHERE tu2." + "employee_id" + " = '" +
                String.valueOf(self) + "' ";
        sql += "         AND tu2." + "team_id" + " = tu." + "team_id" ;
        sql += "   ) > 0 ";

        sql += " ORDER BY t." + "title" + ", " + "e." + EmployeeDb.COLUMN_NAME_NAME;

        Cursor cu = db.rawQuery(sql, null);
        cu.moveToFirst();
        while (!cu.isAfterLast()) {
            EmployeeData o = new EmployeeData();
            o.setId(cu.getLong(0));
            o.setName(cu.getString(1));
            o.setTeamName(cu.getString(2));
            list.add(o);
            cu.moveToNext();
        }
        cu.close();
        DbHelper.Close(db);
        return list;
    }
    // #endregion

    // sort of Static Helper-Classes
    public static abstract class EmployeeDb implements BaseColumns {
        /**
         * Table and column names shared by the create statement, the upgrade statements, the
         * queries and Save.
         */
        public static final String TABLE_NAME = "employee";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_VEHICLE_ID = "vehicle_id";
        public static final String COLUMN_NAME_BALANCE = "balance";
        public static final String COLUMN_NAME_BALANCE_GENERATED_AT = "generated_at";
        public static final String COLUMN_NAME_BALANCE_MONTH = "balance_month";
        public static final String COLUMN_NAME_ASSIGNMENT_ID = "assignment_id";
        public static final String COLUMN_NAME_GENERICS_ID = "generics_id";
        public static final String COLUMN_NAME_ASSIGNMENT_TITLE = "assignment_title";
        public static final String COLUMN_NAME_GENERICS_TITLE = "generics_title";
        public static final String COLUMN_NAME_WTM_BEGIN = "wtm_begin";

        /**
         * Column order here matches ALL_COLUMNS; balance is declared INTEGER and balance_month
         * TEXT, but Save writes a double and a second count into them.
         */
        public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " (" + _ID +
                " INTEGER PRIMARY KEY," +
                "last_sync" + " INTEGER," +
                "local" + " INTEGER," +
                "remove" + " INTEGER," +
                "time_created" + " INTEGER," +
                "time_modified" + " INTEGER," +
                COLUMN_NAME_NAME + " TEXT," +
                COLUMN_NAME_VEHICLE_ID + " INTEGER," +
                COLUMN_NAME_BALANCE + " INTEGER," +
                COLUMN_NAME_BALANCE_MONTH + " TEXT," +
                COLUMN_NAME_BALANCE_GENERATED_AT + " INTEGER," +
                COLUMN_NAME_ASSIGNMENT_ID + " INTEGER," +
                COLUMN_NAME_ASSIGNMENT_TITLE + " TEXT," +
                COLUMN_NAME_WTM_BEGIN + " INTEGER," +
                COLUMN_NAME_GENERICS_ID + " INTEGER," +
                COLUMN_NAME_GENERICS_TITLE + " TEXT" +
                " )";

        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_DELETE_ENTRIES = "DELETE FROM " + TABLE_NAME;
        /**
         * Each ALTER statement adds one column to a table created by an older schema, and is used
         * through its slot in SQL_VERSION_UPDATE.
         */
        public static final String SQL_ADD_BALANCE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_BALANCE + " " + " INTEGER";
        public static final String SQL_ADD_BALANCE_MONTH = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_BALANCE_MONTH + " " + " TEXT";
        public static final String SQL_ADD_BALANCE_GENERATED_AT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_BALANCE_GENERATED_AT + " " + " INTEGER";
        public static final String SQL_ADD_ASSIGNMENT_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_ASSIGNMENT_ID + " " + " INTEGER";
        public static final String SQL_ADD_GENERICS_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_GENERICS_ID + " " + " INTEGER";
        public static final String SQL_ADD_ASSIGNMENT_TITLE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_ASSIGNMENT_TITLE + " " + " TEXT";
        public static final String SQL_ADD_GENERICS_TITLE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_GENERICS_TITLE + " " + " TEXT";
        public static final String SQL_ADD_WTM_BEGIN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_NAME_WTM_BEGIN + " " + " INTEGER";

        /**
         * The order of this projection is what the index positions in Load(Context, Cursor) depend
         * on, so a new column must be appended here and read at the matching index.
         */
        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                "last_sync",
                "local",
                "remove",
                "time_created",
                "time_modified",
                COLUMN_NAME_NAME,
                COLUMN_NAME_VEHICLE_ID,
                COLUMN_NAME_BALANCE,
                COLUMN_NAME_BALANCE_MONTH,
                COLUMN_NAME_BALANCE_GENERATED_AT,
                COLUMN_NAME_ASSIGNMENT_ID,
                COLUMN_NAME_ASSIGNMENT_TITLE,
                COLUMN_NAME_WTM_BEGIN,
                COLUMN_NAME_GENERICS_ID,
                COLUMN_NAME_GENERICS_TITLE
        };

        // index = database version the statement upgrades to
        public static final String[] SQL_VERSION_UPDATE = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", SQL_ADD_BALANCE, SQL_ADD_BALANCE_MONTH, SQL_ADD_BALANCE_GENERATED_AT,
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                SQL_ADD_ASSIGNMENT_ID, SQL_ADD_ASSIGNMENT_TITLE, "", "", "",
                "", "", SQL_ADD_WTM_BEGIN, "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", SQL_ADD_GENERICS_ID,
                SQL_ADD_GENERICS_TITLE
        };
    }

    /**
     * Static helpers that exchange the employee module with the server through Syncer and write
     * the results back through Get, Load and Save.
     */
    public static abstract class Sync {
        // #region Sync

        public static final long LastSync(Context context) {
            // Returns 0 when reading the stored sync stamp fails, which callers treat the same as
            // having no stamp.
            long lSync = 0;
            try {
                DbHelper dh = DbHelper.getInstance(context);
                SQLiteDatabase db = dh.getReadableDatabase();
                lSync = BaseData_Old.getLastSync(
                        EmployeeDb.TABLE_NAME,
                        db
                );
                DbHelper.Close(db);
            } catch (Exception ex) {
                Log.e("ICM5", "EmployeeData/LastSync", ex);
            }
            return lSync;
        }

        /**
         * Sends the module name, and sends last_sync only when a stamp above 0 exists. The given
         * callback is always invoked with the result, whether or not storing it succeeded.
         */
        public static final void Load(final Context context, final Syncer.OnCallback callback) {
            SyncParameter params = new SyncParameter();

            params.add("module", "Employees");

            long lSync = LastSync(context);
            if (lSync > 0) {
                params.add("last_sync", lSync);
            }

            Log.d("ICM5", "Sync-Start: EmployeeData");

            Syncer.Sync(context, params, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    // On an error result nothing is written. Otherwise each array element is
                    // loaded into the existing row or a fresh object and saved, with one database
                    // open and close per Get and per Save. An exception stops the remaining
                    // elements.
                    if (!result.isError()) {
                        try {
                            JSONArray data = new JSONArray(result.getResponse());
                            int length = data.length();
                            for (int ix = 0; ix < length; ix++) {
                                JSONObject o = new JSONObject(data.get(ix).toString());
                                long lId = o.getLong("ID");
                                EmployeeData me = EmployeeData.Get(context, lId);
                                me.Load(context,o);
                                me.Save(context);
                            }
                        } catch (Exception ex) {
                            Log.e("ICM5", "EmployeeData/Load4", ex);
                        }
                    }

                    Log.d("ICM5", "Sync-Stop: EmployeeData");

                    callback.onCallback(result);
                }
            });
        }

        /**
         * getMultiSyncSetData always returns null, so canSync is always false here. When
         * ShouldAddLoadData refuses, an empty object replaces the request, and if put or LastSync
         * throws, the object is returned as far as it was filled.
         */
        public static JSONObject getMultiSyncLoadData(Context context, Boolean refresh) {
            boolean canSync = false;
            JSONObject jReturn = new JSONObject();
            try {
                jReturn.put("module", "Employees");
                jReturn.put("withdelete", false);
                jReturn.put("last_sync", LastSync(context));
                JSONObject jData = getMultiSyncSetData(context);
                canSync = (jData != null);
                if (!Functions.ShouldAddLoadData(context, "SYNC_CALLED_Employee", refresh, canSync)) {
                    jReturn = new JSONObject();
                }
            } catch (Exception ex) {
            }
            return jReturn;
        }

        public static JSONObject getMultiSyncSetData(Context context) {
            return null;
        }

        /**
         * Passes the result array and the employee table name to the base class replaceIds, with
         * null as the last argument.
         */
        public static void setDataResult(Context context, JsonArray jsonResult) {
            replaceIds(context, EmployeeDb.TABLE_NAME, jsonResult, null);
        }

        /**
         * Unlike Sync.Load, every element shares one writable database, which the finally block
         * closes even when an element fails. A parse or database exception skips the remaining
         * elements and is logged.
         */
        public static void setLoadResult(Context context, JSONObject jsonResult) {
            DbHelper dh = DbHelper.getInstance(context);
            SQLiteDatabase db = dh.getWritableDatabase();
            try {
                JSONArray data = jsonResult.getJSONArray("save");
                if (data != null) {
                    int length = data.length();
                    for (int ix = 0; ix < length; ix++) {
                        JSONObject o = new JSONObject(data.get(ix).toString());
                        long lId = o.getLong("ID");
                        String name = o.getString("NAME");
                        if (name.contains("Coll")) {
                            int test = 0;
                        }
                        // Get returns an empty object for an unknown ID, so Save inserts new
                        // employees and updates known ones.
                        EmployeeData me = EmployeeData.Get(db, context, lId);
                        me.Load(context,o);
                        me.Save(db);
                    }
                }
            } catch (Exception ex) {
                Log.e("ICM5", "EmployeeData/Load2 - save", ex);
            } finally {
                DbHelper.Close(db);
            }
        }
        // #endregion
    }

    /**
     * Public flag with a default of false; GetWithoutTag sets it so that getAdditionalForCatalog
     * returns an empty string.
     */
    public boolean blockAdditional = false;

}
