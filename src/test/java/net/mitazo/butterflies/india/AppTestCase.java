package net.mitazo.butterflies.india;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.database.RecordDatabase;
import server.StubServer;

/**
 * Base of the app's tests: each test runs in a fresh app (Robolectric creates MainApplication
 * from the manifest). Singletons that keep the first process's context are dropped after each
 * test, as a new process would: the database helpers, the subscribed topics and the job
 * scheduler that JobIntentService keeps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private StubServer server;

    protected MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    protected RecordDatabase database() {
        return RecordDatabase.getInstance(app());
    }

    /** Starts the launcher activity on the drawer entry with that request code, as a notification tap does. */
    protected NavigationActivity startApp(int drawerTag) {
        Intent intent = new Intent(app(), NavigationActivity.class).putExtra("drawerTag", drawerTag);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the stub server on a free port and points the app at it. */
    protected StubServer startServer() throws Exception {
        server = new StubServer();
        server.start(0);
        System.setProperty(ConnectivityUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Runs the main looper until the app's background tasks have answered, or the time is up. */
    protected static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void endProcess() throws Exception {
        if (server != null) {
            server.stop();
            System.clearProperty(ConnectivityUtil.SERVER_PROPERTY);
        }
        setStatic(RecordDatabase.class, "instance", null);
        setStatic(RecordDatabase.class, "store", null);
        setStatic(FirebaseMessaging.class, "instance", null);
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
