package at.selteria.icm5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import at.selteria.icm5.activities.Login;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.services.FirebaseInstanceService;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import host.AndroidUrlContent;
import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: the server runs on this machine
 * for each test class, and the app's "local" server setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    public static final String MAX = "max.mustermann", MAX_PASSWORD = "Sommer2024!";
    public static final String ANNA = "anna.berger", ANNA_PASSWORD = "Winter2024!";

    protected static StubServer server;
    protected Application app;

    /** Each test starts from the sample data: the jobs change what the server holds. */
    @Before
    public void pointAtServer() throws Exception {
        AndroidUrlContent.install();
        server = StubServer.start(0, "stubs/server/data/sample.json", "target/stub-server.p12", "changeit");
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robo-geraet-01");
        useServer();
        forgetDatabase();
        DbHelper.getInstance(app);
        app.registerActivityLifecycleCallbacks(screens);
        // A device always holds the sticky battery state, which the app's status log reads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The server setting lives in the default preferences, which a failed login clears. */
    protected void useServer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Server_Setting", "local")
                .putString("Local_Server_Url", server.getBaseUrl()).commit();
    }

    /**
     * Each test has its own files: its background syncs end, its screens close as when the user
     * leaves the app (which ends the timers their pause or destroy stops), and the helper that
     * holds its database goes.
     */
    @After
    public void closeScreens() throws Exception {
        waitUntilQuiet();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity screen : new ArrayList<>(screens.created)) {
            if (screens.resumed.contains(screen)) instrumentation.callActivityOnPause(screen);
            if (screens.started.contains(screen)) instrumentation.callActivityOnStop(screen);
            instrumentation.callActivityOnDestroy(screen);
        }
        waitUntilQuiet();
        server.stop();
        forgetDatabase();
    }

    /**
     * Waits until no background task runs and the main looper holds no message, at two checks in a
     * row: a task that a finished task's callback starts is handed to a thread in between.
     */
    private static void waitUntilQuiet() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quietChecks = {0};
        waitFor("background tasks", () -> {
            boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quietChecks[0] = quiet ? quietChecks[0] + 1 : 0;
            return quietChecks[0] > 1;
        });
    }

    private static void forgetDatabase() throws ReflectiveOperationException {
        synchronized (DbHelper.class) {
            Field instance = DbHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) ((DbHelper) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    /** The screens of a test that are not yet destroyed, and which of them are started and resumed. */
    private static class Screens implements Application.ActivityLifecycleCallbacks {
        final Set<Activity> created = new LinkedHashSet<>(), started = new HashSet<>(), resumed = new HashSet<>();
        public void onActivityCreated(Activity a, Bundle state) { created.add(a); }
        public void onActivityStarted(Activity a) { started.add(a); }
        public void onActivityResumed(Activity a) { resumed.add(a); }
        public void onActivityPaused(Activity a) { resumed.remove(a); }
        public void onActivityStopped(Activity a) { started.remove(a); }
        public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        public void onActivityDestroyed(Activity a) { created.remove(a); }
    }
    private final Screens screens = new Screens();

    /** Runs the main looper while background tasks (real threads) work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the launcher activity, as the device does, and waits for its login form. */
    protected Login startLogin() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class, launch).setup();
        Login login = controller.get();
        waitFor("the login form", () -> login.findViewById(R.id.login_button).isShown());
        return login;
    }

    /** Types user name and password and presses the login button. */
    protected static void signIn(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Starts the screen an intent names, as the system does, through create, start and resume. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in from the launcher activity and returns the module screen that login starts. */
    protected <T extends Activity> T signInToFirstModule(String user, String password) {
        Login login = startLogin();
        signIn(login, user, password);
        return start(nextStarted(login));
    }

    /** Picks a module's item (dmen_<module>) in the drawer of a module screen; returns the screen it opens. */
    protected <T extends Activity> T openFromDrawer(F5DrawerActivity screen, String module) {
        MenuItem item = drawerItem(screen, module);
        if (item == null || !item.isVisible()) fail("no drawer item for " + module);
        screen.onNavigationItemSelected(item);
        return start(nextStarted(screen));
    }

    protected static MenuItem drawerItem(F5DrawerActivity screen, String module) {
        int id = screen.getResources().getIdentifier("dmen_" + module, "id", screen.getPackageName());
        return ((NavigationView) screen.findViewById(R.id.navigation)).getMenu().findItem(id);
    }

    /** The rows the stand-in server holds for a module, read from its store (a test may change them). */
    @SuppressWarnings("unchecked")
    protected static List<JsonObject> serverRows(String module) {
        try {
            Field f = StubServer.class.getDeclaredField("store");
            f.setAccessible(true);
            Object store = f.get(server);
            Method list = store.getClass().getDeclaredMethod("list", String.class);
            list.setAccessible(true);
            synchronized (store) {
                return new ArrayList<>((Collection<JsonObject>) list.invoke(store, module));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static String str(JsonObject r, String k) {
        return r != null && r.has(k) && !r.get(k).isJsonNull() ? r.get(k).getAsString() : "";
    }

    /** A call of the stand-in server's web service, as the app (or another device, or the office) makes it; the answer's text. */
    protected static String serverCall(JsonObject body) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(server.getBaseUrl() + "WebService.ashx").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A push message as the app's push entry point receives it. */
    protected static void push(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(FirebaseInstanceService.class, new Intent(FirebaseInstanceService.MESSAGING_EVENT).putExtras(b))
                .create().startCommand(0, 1);
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
