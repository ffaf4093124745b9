/*
 * Tests the app's sync calls (GetUser, SetData, SyncWithDelete, the MultiSyncer syncs and the
 * image upload and download) by checking the local database and the server's rows afterwards.
 * Every call goes through run, which hands the call a callback and blocks in waitFor until that
 * callback fires. Most tests first sign in through getUser, which sets the user hash in Globals
 * before GetUser runs. The server's state is read back with the private serverRow, which asks for
 * a module's full row set, and changed with setOnServer, which sends rows as another device would.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import at.selteria.icm5.activities.Login;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AbsenceData;
import at.selteria.icm5.data.AnswerData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.data.NotificationAnswerData;
import at.selteria.icm5.data.NotificationData;
import at.selteria.icm5.data.NotificationUserData;
import at.selteria.icm5.data.ProfileData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.WTMData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The sync layer against the stand-in server. */
public class SyncTest extends AppTest {

    @Test
    public void getUserStoresTheUsersProfilesAndKeys() {
        assertFalse(getUser(ANNA, ANNA_PASSWORD).isError());
        // The user has exactly two profiles; the key lookups show that a value set on profile 20
        // has a null value on profile 21.
        assertEquals(2, ProfileData.Count(app));
        assertEquals("Zeiterfassung Terminal", ProfileData.Get(app, 20).getTitle());
        assertEquals(List.of("nfcterminal", "nfcemployee", "bookings", "absence", "assignments"), ProfileKeyData.GetModules(app, 20L));
        assertEquals("-1", ProfileKeyData.Get(app, 20L, "MOBP_TERMINAL").getValue());
        assertNull(ProfileKeyData.Get(app, 21L, "MOBP_TERMINAL").getValue());
        assertEquals("2", Functions.getSharedString(app, "UserId"));
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNothing() {
        // MAX's name with ANNA's password, so the generated hash belongs to no user.
        Login login = startLogin();
        signIn(login, MAX, ANNA_PASSWORD);
        String refused = login.getString(R.string.login_failed_wronguser);
        // The test passes only once the newest toast equals the failure text; an older toast with
        // other text does not end the wait.
        waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ProfileData.Count(app));
    }

    @Test
    public void multiSyncLoadsSeveralModulesAndGivesASentRowTheServersId() throws Exception {
        getUser(MAX, MAX_PASSWORD);
        NotificationUserData answer = BaseData.newForDb(NotificationUserData.class);
        long localId = answer.getId();
        // The Save argument that differs from the one in
        // sentRowsKeepTheirIdsAndRemovalsGoOnBothSides (2L here, 1L there) is the value both tests
        // later check as answer_id and ANSWER_ID.
        answer.Save(app, 1, 1L, 1L, 2L, Calendar.getInstance(), 1);
        syncNotifications();

        assertEquals("Freitag um 14 Uhr im großen Saal", BaseData.load(NotificationData.class, app, 1L).getText());
        assertEquals("Ich bin verhindert", title(2));
        assertEquals(2, BaseData.getList(NotificationAnswerData.class, app, "notification_id = 1", null, null).size());
        // The row is loaded under the id newForDb handed out, and after the sync it must carry a
        // positive id and no longer be marked local.
        NotificationUserData sent = BaseData.load(NotificationUserData.class, app, localId);
        assertTrue(sent.getId() > 0);
        assertFalse(sent.isLocal());
        // Exactly one row with answer_id 2, so loading the sent row back from the server did not
        // add a second copy.
        assertEquals("loaded back onto the same row", 1, BaseData.getList(NotificationUserData.class, app, "answer_id = 2", null, null).size());
        assertEquals(2, serverRow("NotificationUsers", sent.getId()).getLong("ANSWER_ID"));
    }

    @Test
    public void uploadedImageIsKeptByTheServerAndTakesItsNewIdLocally() throws Exception {
        getUser(MAX, MAX_PASSWORD);
        AbsenceData absence = BaseData.newForDb(AbsenceData.class);
        absence.setAttachmentIds("-170,-17");
        absence.setLocal(true);
        absence.save(app);
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};
        File images = new File(app.getFilesDir(), "ICM5/Images");
        // The photo is written twice: once under the shared Images folder and once in the
        // absence's own attachment folder that the upload reads from.
        File upload = new File(CameraHelper.getDirectory(app, Globals.ATTACHMENTS_ABSENCES_DIR) + "/" + absence.getId(), "-17.jpg");
        write(new File(images, "-17.jpg"), photo);
        write(upload, photo);

        String result = run(cb -> AbsenceData.UploadImage(app, cb)).getResponse();
        assertTrue(result, result.startsWith("OK;"));
        // The reply has the form OK;<id>; for a reply of "OK;42" the split gives "42" after
        // trimming.
        String newId = result.split(";")[1].trim();
        // The server's id now names the local image, and both files under the old id are gone.
        assertTrue(new File(images, newId + ".jpg").exists());
        assertFalse(new File(images, "-17.jpg").exists());
        assertFalse(upload.exists());
        // only the whole id is swapped, the other photo's id "-170" stays
        assertEquals("-170," + newId, BaseData.load(AbsenceData.class, app, absence.getId()).getAttachmentIds());
        // The server hands out the image under its new id.
        new File(images, newId + ".jpg").delete();
        // The local copy was deleted just before, so the file checked next can only come from this
        // download.
        run(cb -> NoticeData.Sync.DownloadAttachment(app, newId, cb));
        assertArrayEquals(photo, Files.readAllBytes(new File(images, newId + ".jpg").toPath()));
    }

    @Test
    public void laterLoadsBringOnlyNewerRowsAndTheServersDeletions() throws Exception {
        getUser(MAX, MAX_PASSWORD);
        // The negative ids make the server create three rows; its reply lists one object per sent
        // row in the same order, each with the new id under "newId".
        JSONArray made = setOnServer("Answers", answer(-1, "Vielleicht"), answer(-2, "Später"), answer(-3, "Nie"));
        long kept = made.getJSONObject(0).getLong("newId"), changed = made.getJSONObject(1).getLong("newId"), deleted = made.getJSONObject(2).getLong("newId");
        syncNotifications();
        assertEquals("Nie", title(deleted));

        // Deleted only locally; the server keeps this row unchanged.
        BaseData.delete(AnswerData.class, app, kept);
        setOnServer("Answers", answer(changed, "Morgen"));
        // REMOVE -1 marks the row as deleted on the server, so the next sync must drop it locally.
        setOnServer("Answers", new JSONObject().put("ID", deleted).put("REMOVE", -1));
        syncNotifications();
        assertEquals("Morgen", title(changed));
        assertNull("rows not newer than the last sync are not sent again", BaseData.load(AnswerData.class, app, kept));
        assertNull("deleted on the server", BaseData.load(AnswerData.class, app, deleted));

        // With the last sync time cleared the next load asks for every row, so the locally deleted
        // but unchanged row comes back, while the removed one does not return.
        DbHelper.ClearLastSync(app);
        syncNotifications();
        assertEquals("Vielleicht", title(kept));
        assertNull(BaseData.load(AnswerData.class, app, deleted));
    }

    @Test
    public void sentRowsKeepTheirIdsAndRemovalsGoOnBothSides() throws Exception {
        getUser(MAX, MAX_PASSWORD);
        syncNotifications();
        NotificationUserData row = BaseData.load(NotificationUserData.class, app, 1L);
        // Re-saved locally with answer 1, which marks the row to be sent on the next sync.
        row.Save(app, 1, 1L, 1L, 1L, Calendar.getInstance(), 1);
        syncNotifications();
        assertFalse(BaseData.load(NotificationUserData.class, app, 1L).isLocal());
        assertEquals(1, serverRow("NotificationUsers", 1).getLong("ANSWER_ID"));

        // The local delete must reach the server on the next sync, so the row disappears on both
        // sides.
        BaseData.load(NotificationUserData.class, app, 1L).delete(app);
        syncNotifications();
        assertNull(BaseData.load(NotificationUserData.class, app, 1L));
        assertNull(serverRow("NotificationUsers", 1));
    }

    @Test
    public void serverRequestIsAnsweredFromTheLocalDatabase() throws Exception {
        getUser(MAX, MAX_PASSWORD);
        syncNotifications();
        // The answer to the server's request may be written after the sync's callback has fired,
        // so the test waits until RESPONSE_DATA is filled.
        waitFor("the request's answer", () -> !serverRow("Requests", 1).optString("RESPONSE_DATA").isEmpty());
        assertEquals("[{\"ANZAHL\":\"1\"}]", serverRow("Requests", 1).getString("RESPONSE_DATA"));
    }

    @Test
    public void workingTimesAndEmployeesLoadWithWhatTheAppReads() {
        getUser(MAX, MAX_PASSWORD);
        assertFalse(run(cb -> MultiSyncer.syncOnlyAssignments(app, true, cb)).isError());
        // Each weekday is looked up on its own; Monday and Friday have different start times, and
        // Sunday has no working time at all.
        assertEquals("07:30", WTMData.GetWTM(app, day(Calendar.MONDAY)).getStart1());
        assertEquals("07:00", WTMData.GetWTM(app, day(Calendar.FRIDAY)).getStart1());
        assertNull(WTMData.GetWTM(app, day(Calendar.SUNDAY)));
        assertEquals("Max Mustermann", EmployeeData.Get(app, 1).getName());
        // Errors logged by EmployeeData would mean a server column the app could not read, even if
        // the name loaded.
        assertTrue("employee rows load without errors",
                ShadowLog.getLogsForTag("ICM5").stream().noneMatch(l -> l.type == Log.ERROR && l.msg.startsWith("EmployeeData/")));
    }

    /** Signs in as Login does: the hash of user and password, then GetUser. */
    private F5Return getUser(String user, String password) {
        Globals.init(app);
        Globals.setHash(Functions.GenerateUserHash(user, password));
        // The result is returned without a check; only getUserStoresTheUsersProfilesAndKeys
        // asserts that it is not an error.
        return run(cb -> Syncer.GetUser(app, new SyncParameter(), cb));
    }

    private void syncNotifications() {
        assertFalse(run(cb -> MultiSyncer.SyncNotifications(app, true, cb)).isError());
    }

    /** Runs a sync call and waits for its callback. */
    private static F5Return run(Consumer<Syncer.OnCallback> call) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<F5Return> ret = new AtomicReference<>();
        call.accept(r -> {
            // The result is stored before done is set, so once waitFor sees done, ret already
            // holds the answer; the atomics make the callback's writes visible if it runs on
            // another thread.
            ret.set(r);
            done.set(true);
        });
        waitFor("the server's answer", done::get);
        return ret.get();
    }

    /** Rows as another device sends them; returns the server's id answers. */
    private JSONArray setOnServer(String module, JSONObject... rows) throws Exception {
        SyncParameter p = new SyncParameter();
        p.add("module", module);
        // Each row's ID decides the outcome: a negative ID makes a new row, an existing ID updates
        // that row.
        p.add("data", new JSONArray(Arrays.asList(rows)));
        // The reply is parsed as a JSON array of id answers; a reply that is not an array fails
        // the test with a JSONException.
        return new JSONArray(run(cb -> Syncer.SetData(app, p, cb)).getResponse());
    }

    /** The server's row of a module, or null when it holds none under this id. */
    private JSONObject serverRow(String module, long id) {
        SyncParameter p = new SyncParameter();
        p.add("module", module);
        // A last_sync of 0 asks for every row of the module, not only the rows changed since an
        // earlier sync.
        p.add("last_sync", 0);
        try {
            JSONArray rows = new JSONObject(run(cb -> Syncer.SyncWithDelete(app, p, cb)).getResponse()).getJSONArray("save");
            // Linear search over the "save" array; the first row whose ID matches is returned.
            for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong("ID") == id) return rows.getJSONObject(i);
        } catch (JSONException e) {
            // Turns the checked JSON error into a test failure so callers need not handle it.
            throw new AssertionError(e);
        }
        return null;
    }

    private static JSONObject answer(long id, String title) throws Exception {
        return new JSONObject().put("ID", id).put("TITLE", title);
    }

    private String title(long answerId) {
        // Loads the answer and reads its title; the row must exist, so tests that expect a missing
        // row call BaseData.load directly.
        return BaseData.load(AnswerData.class, app, answerId).getValue(AnswerData.TITLE);
    }

    private static Calendar day(int weekday) {
        Calendar c = Calendar.getInstance();
        // Moves today's date to the given weekday within the current week, as Calendar's week
        // rules define it.
        c.set(Calendar.DAY_OF_WEEK, weekday);
        return c;
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates the missing folders first, since both target folders may not exist in a fresh
        // app directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
