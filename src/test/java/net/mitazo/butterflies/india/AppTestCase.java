/*
 * Gives each test its helpers: app() and database() reach the current application, startServer and
 * call talk to the stub server over HTTP, startApp opens Home on a drawer entry, and waitFor pumps
 * the main looper while background work finishes. endProcess undoes the process-wide state a test
 * may have changed, so the next one starts as if freshly launched.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;
import server.StubServer;

/**
 * Base of the app's tests: each test runs in a fresh app (Robolectric creates MainApplication
 * from the manifest). Singletons that keep the first process's context are dropped after each
 * test, as a new process would: the database helpers, the subscribed topics and the job
 * scheduler that JobIntentService keeps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Null unless the test called startServer; endProcess checks it to decide whether to stop one.
     */
    private StubServer server;

    protected MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Looked up on every call, so after endProcess drops the held instance the next test gets one
     * bound to its own application.
     */
    protected RecordDatabase database() {
        return RecordDatabase.getInstance(app());
    }

    /** Stores a checklist with one bird of each record id, as a sync or an earlier session would have. */
    protected long addChecklist(String hotspot, String date, String... recordIds) {
        List<RecordSummary> species = new ArrayList<>();
        for (String recordId : recordIds) {
            species.add(new RecordSummary(-1, recordId, "", "", 1, "", false));
        }
        return database().insertGroup(new Checklist(-1, "", hotspot, date, ""), species);
    }

    /** Starts the launcher activity on the drawer entry with that request code, as a notification tap does. */
    protected NavigationActivity startApp(int drawerTag) {
        Intent intent = new Intent(app(), NavigationActivity.class).putExtra("drawerTag", drawerTag);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // Runs the work posted during setup, so the returned screen already shows its drawer
        // entry.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the stub server on a free port and points the app at it. */
    protected StubServer startServer() throws Exception {
        server = new StubServer();
        // Port 0 lets the system pick a free port, read back with getPort.
        server.start(0);
        System.setProperty(ConnectivityUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Calls a path of the started server directly and answers its JSON. */
    protected static JSONObject call(String path) throws Exception {
        // Needs startServer first, since the base address comes from the property it sets. An
        // error status makes getInputStream throw, which fails the test.
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty(ConnectivityUtil.SERVER_PROPERTY) + path).openConnection();
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected static String enc(String text) throws Exception {
        // URL-encodes a query value; for example "a b|c" becomes "a+b%7Cc".
        return URLEncoder.encode(text, "UTF-8");
    }

    /** Registers the user on the server's own path and answers the token the app keeps for it. */
    protected static String register(String name, String email, String password) throws Exception {
        // The whole "name|email|password" string is encrypted and sent as the code parameter; any
        // status other than "success" fails the calling test here.
        assertEquals("success", call("/synch.svc/User/Register/?code=" + enc(StubServer.encrypt(name + "|" + email + "|" + password))).getString("Status"));
        return StubServer.encrypt(email + "|" + password);
    }

    /** Runs the main looper until the app's background tasks have answered, or the time is up. */
    protected static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the main looper each time so results posted
        // from background threads are delivered. A timeout does not fail by itself; the caller's
        // asserts that follow do.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle delivers whatever the last check left posted.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void endProcess() throws Exception {
        // Tests without a server skip this; clearing the property leaves no stale address for the
        // next test.
        if (server != null) {
            server.stop();
            System.clearProperty(ConnectivityUtil.SERVER_PROPERTY);
        }
        // Private static fields are reached by name, so renaming any of them breaks every test's
        // teardown with NoSuchFieldException.
        setStatic(RecordDatabase.class, "instance", null);
        setStatic(RecordDatabase.class, "store", null);
        setStatic(FirebaseMessaging.class, "instance", null);
        // The map of enqueuers is emptied in place, so JobIntentService builds new ones for the
        // next application.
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
