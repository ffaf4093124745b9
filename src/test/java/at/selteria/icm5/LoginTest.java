/*
 * Robolectric tests that drive the login screen through these cases: sign-in with one or two
 * profiles, wrong credentials, logout from settings, start from a stored user hash, offline login,
 * the hidden server switch and the device check. Screens are not chained by the framework. The
 * intent a screen started is read with nextStarted and launched with start, and results are passed
 * on by calling onActivityResult directly. Sign-in effects are checked in the shared preferences
 * (UserHash, ProfileId, ProfileName, Server_Setting) and in Globals, which the screens share.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings.Secure;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.Bookings;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.Login;
import at.selteria.icm5.activities.Settings;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class LoginTest extends AppTest {

    @Test
    public void userWithOneProfileLandsInFirstModuleWithTheDrawerOfItsModules() {
        // One profile means no catalog step, so the first module opens directly. Its drawer shows
        // only the entries of that profile's modules: bookings is visible and the NFC terminal is
        // not.
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        assertTrue(drawerItem(first, "bookings").isVisible());
        assertFalse(drawerItem(first, "nfcterminal").isVisible());
        assertTrue(openFromDrawer(first, "bookings") instanceof Bookings);
    }

    @Test
    public void userWithTwoProfilesChoosesOneInTheCatalog() {
        Login login = startLogin();
        signIn(login, ANNA, ANNA_PASSWORD);
        // With two profiles the login starts the catalog, with parameter "profiles", instead of a
        // module.
        Intent choose = nextStarted(login);
        assertEquals("profiles", Parameter.GetParameter(choose));
        Catalog catalog = start(choose);
        ListView rows = catalog.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        // The row order is not relied on: if row 0 reads "Kassa & Inventar" position 0 is clicked,
        // otherwise position 1.
        int position = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1))
                .getText().toString().equals("Kassa & Inventar") ? 0 : 1;
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));

        assertEquals(Codes.CATALOG_CHOOSEN, shadowOf(catalog).getResultCode());
        // The catalog's result is handed to the login by hand. The login then stores profile 21
        // and its name and starts the cash register module, whose drawer has inventory but no
        // assignments.
        login.onActivityResult(0, Codes.CATALOG_CHOOSEN, shadowOf(catalog).getResultIntent());
        Intent module = nextStarted(login);
        assertEquals(21L, Globals.getProfileId().longValue());
        assertEquals("Kassa & Inventar", Functions.getSharedString(app, "ProfileName"));
        assertEquals(Interface.getClass("cashregister").getName(), module.getComponent().getClassName());
        F5DrawerActivity cash = start(module);
        assertTrue(drawerItem(cash, "inventory").isVisible());
        assertFalse(drawerItem(cash, "assignments").isVisible());
    }

    @Test
    public void wrongPasswordOrEmptyUserShowsTheWrongUserMessageOnTheLoginForm() {
        Login login = startLogin();
        String wrongUser = app.getString(R.string.login_failed_wronguser);
        // The right user with a wrong password, and an empty user with the right password, must
        // both give the same wrong-user toast.
        for (String[] entry : new String[][] {{MAX, "Winter2024!"}, {"", MAX_PASSWORD}}) {
            // Resetting the toasts makes the wait match the toast of this attempt, not the one
            // left by the previous pass.
            ShadowToast.reset();
            signIn(login, entry[0], entry[1]);
            waitFor("the wrong-user message", () -> wrongUser.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(login.findViewById(R.id.login_button).isShown());
            // After a failed attempt the stored hash stays empty, the form stays visible and no
            // other screen is started.
            assertEquals("", Functions.getSharedUserHash(app));
            assertNull(shadowOf(login).getNextStartedActivity());
            useServer();
        }
    }

    @Test
    public void settingsOpenFromTheDrawerHeader() {
        Settings settings = openSettings(signInToFirstModule(MAX, MAX_PASSWORD));
        PreferenceScreen prefs = settingsScreen(settings);
        // The summaries show the signed-in user and the name of that user's single profile.
        assertEquals(MAX, prefs.findPreference("user").getSummary());
        assertEquals("Außendienst", prefs.findPreference("profile").getSummary());
    }

    @Test
    public void quitLogsOutToTheLoginForm() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Settings settings = openSettings(first);
        PreferenceScreen prefs = settingsScreen(settings);
        ListView list = settings.findViewById(android.R.id.list);
        // The logout row is found by comparing each root-adapter item with the logout preference
        // by identity. A click at that index goes through the list as a tap would.
        for (int i = 0; i < prefs.getRootAdapter().getCount(); i++)
            if (prefs.getRootAdapter().getItem(i) == prefs.findPreference("logout")) list.performItemClick(null, i, i);
        // "Daten behalten": the user is signed out, the data stays on the device
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("settings to close", settings::isFinishing);
        // Settings finishes with Codes.CLOSE_ALL. Given that result, the module finishes itself
        // and starts the login.
        assertEquals(Codes.CLOSE_ALL.intValue(), shadowOf(settings).getResultCode());

        first.onActivityResult(0, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(first.isFinishing());
        Login login = start(nextStarted(first));
        waitFor("the login form", () -> login.findViewById(R.id.login_button).isShown());
        // Even though the data is kept, logout empties the stored hash and resets ProfileId to 0.
        assertEquals("", Functions.getSharedUserHash(app));
        assertEquals(0L, (long) Functions.getSharedLong(app, "ProfileId"));
    }

    @Test
    public void storedHashStartsTheModuleWithoutSigningInAgain() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // The password has changed on the server since: a GetUser would now fail.
        Functions.setSharedString(app, "UserHash", Functions.GenerateUserHash(MAX, "Herbst2023!"));
        ShadowToast.reset();

        Login login = Robolectric.buildActivity(Login.class, launchIntent()).setup().get();
        Intent module = nextStarted(login);
        assertEquals(AssignmentsDrawer.class.getName(), module.getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());
        // with a stored user the logo does not switch the server
        for (int i = 0; i < 10; i++) login.findViewById(R.id.imageView).performClick();
        assertEquals("local", Functions.getSharedString(app, "Server_Setting"));
    }

    @Test
    public void offlineLoginStartsTheOneStoredProfileOtherwiseFails() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // the cash register's sync stores the users that may sign in without connection
        boolean[] synced = new boolean[1];
        // A lambda can only capture effectively final locals, so the callback sets the flag
        // through a one-element array.
        MultiSyncer.SyncCashRegister(app, true, true, r -> synced[0] = true);
        waitFor("the users to be stored", () -> synced[0]);
        Functions.removeSharedKey(app, "UserHash");
        Functions.removeSharedKey(app, "ProfileId");
        // A null active network makes the device look offline to the login.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        String offline = app.getString(R.string.login_failed_offline);
        // Offline, the second user and the first user with a wrong password both get the offline
        // message and start nothing. Only the first user with the right password then gets in.
        for (String[] entry : new String[][] {{ANNA, ANNA_PASSWORD}, {MAX, "Herbst2023!"}}) {
            Login login = startLogin();
            ShadowToast.reset();
            signIn(login, entry[0], entry[1]);
            waitFor("the offline message", () -> offline.equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(login).getNextStartedActivity());
            useServer();
        }
        Login login = startLogin();
        signIn(login, MAX, MAX_PASSWORD);
        assertEquals(AssignmentsDrawer.class.getName(), nextStarted(login).getComponent().getClassName());
        // The offline login restores profile 10, the stored one, even though ProfileId was removed
        // before.
        assertEquals(10L, (long) Functions.getSharedLong(app, "ProfileId"));
    }

    @Test
    public void tenTapsOnTheLogoSwitchTheServer() {
        Login login = startLogin();
        // Nine taps leave the setting at "local"; the tenth tap below switches it.
        for (int i = 0; i < 9; i++) login.findViewById(R.id.imageView).performClick();
        assertEquals("local", Functions.getSharedString(app, "Server_Setting"));

        login.findViewById(R.id.imageView).performClick();
        String now = Functions.getSharedString(app, "Server_Setting");
        assertNotEquals("local", now);
        // After the switch, the web service URL no longer begins with the test server's base URL.
        assertFalse(Globals.ServerSetting.WSURL.startsWith(server.getBaseUrl()));
        // The toast names the new setting through the server_switch format string and
        // Globals.getSSString.
        assertEquals(String.format(app.getString(R.string.server_switch), Globals.getSSString(app, now)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceCheckRefusesAnUnknownDeviceWithAPin() {
        // The Android id and the deviceGuid are set before the login is built, so the device check
        // at launch reads them.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "fremdes-geraet-7");
        // a device with a Wi-Fi address of its own gets its own management id
        Functions.setSharedString(app, "deviceGuid", Functions.md5("3C:5A:B4:01:02:03"));

        Login login = Robolectric.buildActivity(Login.class, launchIntent()).setup().get();
        // The check finishes after setup returns, so the test waits until an alert dialog exists.
        waitFor("the device check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must end in exactly six digits, the PIN.
        assertTrue(shadowOf(dialog).getMessage().toString().matches("Ihr Gerät muss freigeschaltet werden, PIN: \\d{6}"));

        // Confirming the dialog closes the app: the login finishes without starting any other
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the app to close", login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Starting from the app's launcher intent makes the login behave as it does when opened from
     * the home screen.
     */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Opens the drawer as the user swipes it in and taps the settings icon in its header. */
    private Settings openSettings(F5DrawerActivity screen) {
        // the device's default notification sound, whose title the settings show
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo());
        // The drawer opens without animation (false). The wait lets it report itself open before
        // the header icon is clicked.
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        screen.findViewById(R.id.imgSettings).performClick();
        return start(nextStarted(screen));
    }

    private static PreferenceScreen settingsScreen(Settings settings) {
        // The preferences live in a PreferenceFragment inside settings_container, and their keys
        // are looked up through its screen.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container)).getPreferenceScreen();
    }
}
