package at.selteria.icm5;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import at.selteria.icm5.services.FirebaseInstanceService;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Base of tests that change the server's rows: each test gets a server of its own with the sample data. */
public abstract class FreshServerTest extends AppTest {

    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = StubServer.start(0, "stubs/server/data/sample.json", "target/stub-server.p12", "changeit");
        useServer();
    }

    /** Background syncs of a test end before the next test opens its database. */
    @After
    public void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** The rows the stand-in server holds for a module. */
    @SuppressWarnings("unchecked")
    static List<JsonObject> serverRows(String module) {
        try {
            Field f = StubServer.class.getDeclaredField("store");
            f.setAccessible(true);
            Object store = f.get(server);
            Method list = store.getClass().getDeclaredMethod("list", String.class);
            list.setAccessible(true);
            synchronized (store) {
                return new ArrayList<>((Collection<JsonObject>) list.invoke(store, module));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String str(JsonObject r, String k) {
        return r != null && r.has(k) && !r.get(k).isJsonNull() ? r.get(k).getAsString() : "";
    }

    /** A push message as the app's push entry point receives it. */
    static void push(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(FirebaseInstanceService.class, new Intent(FirebaseInstanceService.MESSAGING_EVENT).putExtras(b))
                .create().startCommand(0, 1);
    }
}
