/*
 * Runs the data layer against the SQLite database that DbHelper opens for the app context from
 * AppTest. It covers the schema DbHelper creates and upgrades, the module list read from profile
 * keys, and how rows of the newer BaseData style and the older TripData style are saved and
 * deleted depending on whether the server has seen them. It also checks the send and load payloads
 * built for syncing. Rows are written through the data classes or with raw SQL and read back the
 * same ways; wtm and key plant rows as the server would hand them over, while tables, columns and
 * names read the schema back.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.ProfileData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TripData;
import at.selteria.icm5.data.VehicleData;
import at.selteria.icm5.data.WTMData;
import at.selteria.icm5.global.Keys;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The data layer: the database DbHelper builds and the rules its rows follow. */
public class DataTest extends AppTest {

    @Test
    public void freshDatabaseHoldsEveryTableWithItsColumns() {
        // Asking the singleton helper for a writable database is what creates the file and the
        // schema, so the file check after it can hold.
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        assertTrue(app.getDatabasePath(DbHelper.DATABASE_NAME).exists());
        assertEquals(DbHelper.DATABASE_VERSION, db.getVersion());
        // Each class DbHelper registers must find every one of its columns in its table; names()
        // lowercases what SQLite reports, so the expected name is lowercased as well.
        for (BaseData data : DbHelper.classes)
            for (String column : data.getColumns())
                assertTrue(data.getTableName() + "." + column, columns(db, data.getTableName()).contains(column.toLowerCase()));
        assertTrue(tables(db).containsAll(List.of("profile", "profilekey", "vehicle", "employee", "trip", "assignment", "bookings", "generics", "tags")));
    }

    @Test
    public void upgradeKeepsRowsAndAddsWhatTheOlderVersionLacked() {
        // The older database is built by hand at the path the helper uses, before the helper has
        // opened it, so the helper later meets an existing file one version behind.
        File file = app.getDatabasePath(DbHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The current schema is created first and then cut back, so only the listed differences
        // separate it from the newer version.
        new DbHelper(app).onCreate(old);
        // The older version had no start time in the working time model and no inventory table.
        old.execSQL("DROP TABLE wtm");
        // The rebuilt table keeps the bookkeeping columns but stops at weekday, so without an
        // upgrade that adds the start columns the save of START1 below would fail.
        old.execSQL("CREATE TABLE wtm (_id INTEGER, _negativeId INTEGER, last_sync INTEGER, local INTEGER, remove INTEGER, time_created INTEGER, time_modified INTEGER, userid INTEGER, weekday INTEGER)");
        old.execSQL("DROP TABLE inventory");
        // The seeded wtm and vehicle rows carry last_sync 500, which the end of the test expects
        // to find reset.
        old.execSQL("INSERT INTO wtm (_id, last_sync, userid, weekday) VALUES (4, 500, 1, 2)");
        old.execSQL("INSERT INTO vehicle (_id, last_sync, title) VALUES (7, 500, 'VW Caddy')");
        old.execSQL("INSERT INTO profile (_id, title) VALUES (10, 'Außendienst')");
        // Stamping the version one lower and closing the file lets the next open through DbHelper
        // run its upgrade path instead of onCreate.
        old.setVersion(DbHelper.DATABASE_VERSION - 1);
        old.close();

        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        assertEquals(DbHelper.DATABASE_VERSION, db.getVersion());
        assertTrue(tables(db).contains("inventory"));
        WTMData wtm = BaseData.load(WTMData.class, app, 4L);
        assertEquals(2, (int) wtm.<Integer>getValue(WTMData.WEEKDAY));
        // Writing START1 to row 4 and reading it back checks that the upgrade added the start
        // column to the existing table.
        wtm.setValue(WTMData.START1, "07:30");
        wtm.save(app);
        assertEquals("07:30", BaseData.load(WTMData.class, app, 4L).getStart1());
        assertEquals("VW Caddy", VehicleData.Get(app, 7).getTitle());
        assertEquals("Außendienst", ProfileData.Get(app, 10).getTitle());
        // Every table loads anew under the new schema.
        assertEquals(0L, (long) BaseData.getLastSync(WTMData.class, app));
        assertEquals(0L, VehicleData.Get(app, 7).getLastSync());
    }

    @Test
    public void modulesComeFromEveryModuleKeyOfTheProfileInOrder() {
        // Profile 10 gets two module keys with an unrelated key between them; profile 11 gets one.
        key(1, 10, Keys.MODULE, "assignments");
        key(2, 10, "MOBP_NFC", "-1");
        // The value is split at commas, each part is trimmed and empty parts are dropped, so "
        // bookings,absence,, trip " yields bookings, absence and trip after the assignments of key
        // 1.
        key(3, 10, Keys.MODULE, " bookings,absence,, trip ");
        key(4, 11, Keys.MODULE, "cashregister");
        assertEquals(List.of("assignments", "bookings", "absence", "trip"), ProfileKeyData.GetModules(app, 10L));
        assertEquals(List.of("cashregister"), ProfileKeyData.GetModules(app, 11L));
        // A profile with no keys gives an empty list rather than null.
        assertTrue(ProfileKeyData.GetModules(app, 12L).isEmpty());
    }

    @Test
    public void newStyleRowIsSavedLoadedAndDeletedByItsSyncState() throws Exception {
        // A row created on the device is flagged local before saving, which decides how delete
        // treats it.
        WTMData made = BaseData.newForDb(WTMData.class);
        made.setValue(WTMData.START1, "06:45");
        made.setLocal(true);
        made.save(app);
        assertEquals("06:45", BaseData.load(WTMData.class, app, made.getId()).getStart1());
        // Deleting a row the server never saw removes it from the table, so loading it by its id
        // gives null.
        made.delete(app);
        assertNull("a row the server never saw goes at once", BaseData.load(WTMData.class, app, made.getId()));

        // The server's row 8 is only marked for removal: it drops out of getList but is still
        // sent.
        wtm(8, 500).delete(app);
        assertTrue("a synced row stays until the server has its removal", BaseData.getList(WTMData.class, app).isEmpty());
        // The send payload's "data" array holds one object per pending row; the removal goes out
        // with its server ID 8 and REMOVE -1.
        JSONObject removal = BaseData.getSendData(WTMData.class, app).getJSONArray("data").getJSONObject(0);
        assertEquals(8, removal.getLong("ID"));
        assertEquals(-1, removal.getInt("REMOVE"));
    }

    @Test
    public void oldStyleRowIsSavedLoadedAndDeletedByItsSyncState() {
        TripData made = new TripData();
        // A new TripData starts with a negative id before any server id is set.
        assertTrue(made.getId() < 0);
        made.setPurpose("Baustelle Linz");
        made.setStartKm(120);
        // The old style takes the local flag as the number -1 rather than a boolean.
        made.setLocal(-1);
        made.Save(app);
        assertEquals("Baustelle Linz", TripData.Get(app, made.getId()).getPurpose());
        assertEquals(120, (int) TripData.Get(app, made.getId()).getStartKm());
        made.Delete(app);
        assertNull(TripData.Get(app, made.getId()));

        // Trip 55 is saved with a positive id and no local flag, like a row from the server, so
        // nothing is pending and the send data is empty.
        TripData synced = new TripData();
        synced.setId(55);
        synced.Save(app);
        assertEquals(0, TripData.GetSendData(app).length());
        // Deleting it only sets its remove flag to -1: the row stays loadable, no longer counts as
        // the last opened trip, and becomes the one entry GetSendData returns.
        synced.Delete(app);
        assertEquals(-1, TripData.Get(app, 55).getRemove());
        assertNull("removed trips are not open", TripData.GetLastOpened(app));
        assertEquals(1, TripData.GetSendData(app).length());
    }

    @Test
    public void syncSendsPendingRowsFiftyAtATimeAndLoadsAfterTheLastSync() throws Exception {
        // Extra key and value pairs passed to getLoadData end up in the request, as the userid
        // check below shows.
        SimpleEntry<String, Object> user = new SimpleEntry<>("userid", 1L);
        // With nothing pending, getSendData returns null rather than an empty payload.
        assertNull(BaseData.getSendData(WTMData.class, app));
        wtm(1, 500);
        wtm(2, 700);
        assertNull("synced rows are not sent", BaseData.getSendData(WTMData.class, app));

        // The load request names the module, asks for changes after the highest last_sync in the
        // table (700 of 500 and 700) and includes deletions.
        JSONObject load = BaseData.getLoadData(WTMData.class, app, false, user);
        assertEquals("WTMs", load.getString("module"));
        assertEquals(700, load.getLong("last_sync"));
        assertTrue(load.getBoolean("withdelete"));
        assertEquals(1, load.getLong("userid"));
        // A second unforced request right after the first returns an empty object; passing true
        // forces a request with the same last_sync.
        assertEquals("asked again at once: no load", 0, BaseData.getLoadData(WTMData.class, app, false, user).length());
        assertEquals(700, BaseData.getLoadData(WTMData.class, app, true, user).getLong("last_sync"));

        // 55 new local rows plus the removal of row 3 make 56 pending rows, of which one send
        // payload holds 50.
        for (int i = 0; i < 55; i++) {
            WTMData made = BaseData.newForDb(WTMData.class);
            made.setLocal(true);
            made.save(app);
        }
        wtm(3, 600).delete(app);
        JSONArray data = BaseData.getSendData(WTMData.class, app).getJSONArray("data");
        assertEquals(50, data.length());
        // Each sent row is either local or marked for removal, so the synced rows 1 and 2 never
        // appear.
        for (int i = 0; i < data.length(); i++)
            assertTrue(data.getJSONObject(i).getInt("LOCAL") == -1 || data.getJSONObject(i).getInt("REMOVE") == -1);
        // While rows are pending, the load request is built again at once, although an unforced
        // one was just made.
        assertEquals("pending rows load at once", 700, BaseData.getLoadData(WTMData.class, app, false, user).getLong("last_sync"));
    }

    /** A row as the server sent it: its id, its last_sync, nothing pending. */
    private WTMData wtm(long id, long lastSync) {
        // Saved with LOCAL and REMOVE cleared and a last_sync given, the row counts as synced and
        // is left out of send payloads.
        WTMData row = new WTMData();
        row.setId(id);
        row.setValue(BaseData.LAST_SYNC_FIELDNAME, lastSync);
        row.setLocal(false);
        row.setRemove(false);
        row.save(app);
        return row;
    }

    private void key(long id, long profileId, String key, String value) {
        ProfileKeyData data = new ProfileKeyData();
        data.setId(id);
        data.setProfileId(profileId);
        data.setKey(key);
        data.setValue(value);
        data.Save(app);
    }

    private static Set<String> tables(SQLiteDatabase db) {
        return names(db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null), 0);
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        return names(db.rawQuery("PRAGMA table_info(" + table + ")", null), 1);
    }

    private static Set<String> names(Cursor c, int column) {
        Set<String> names = new HashSet<>();
        while (c.moveToNext()) names.add(c.getString(column).toLowerCase());
        c.close();
        return names;
    }
}
