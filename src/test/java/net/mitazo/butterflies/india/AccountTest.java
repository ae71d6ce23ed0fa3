/*
 * Drives the account flows end to end: LoginActivity is opened from Home's sign-out button or
 * built directly, fields are filled and buttons clicked. waitFor lets the background requests to
 * the stub server answer before the asserts. Outcomes are checked in AppPreferences (user, token,
 * sync date), on the server's own paths through call, and in the Firebase topic set. The
 * validation tests start no server and assert at once, so their errors must be set before any
 * request would go out.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.service.SyncService;

/** Sign in, register, reset and sign out, from Home through LoginActivity against the stub server. */
public class AccountTest extends AppTestCase {

    @Test
    public void signInStoresTheUserAndItsSyncCarriesFavouritesAndChecklistsBothWays() throws Exception {
        startServer();
        // register returns the same token the app stores after signing in with this email and
        // password, so it can be compared with AppPreferences later.
        String token = register("Ann", "ann@mail.example", "secret1");
        // Puts a checklist on the server before the app signs in, so the sync has one to bring
        // down; its hotspot L1003 is what the later asserts look for.
        call("/ChecklistREST.svc/Checklist/Set/?code=" + enc(token) + "&checklist=" + enc("{\"CheckListId\":-1,"
                + "\"HotspotCode\":\"L1003\",\"Comments\":\"\",\"ObservationDate\":\"2024-04-01 07:00:00\","
                + "\"Records\":[{\"RecordId\":2,\"TotalCount\":4,\"Comments\":\"\"}]}"));
        // Local data made while signed out, a favourite "1" and a checklist at L1001 with record
        // 3, which the sync must carry up.
        database().addToSaved("1");
        database().insertGroup(new Checklist(-1, "", "L1001", "2024-05-01 08:00:00", "seen"), species("3", 2));
        NavigationActivity home = startApp(16);

        // While signed out, this button opens LoginActivity for a result.
        home.findViewById(R.id.sign_out_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(107, started.requestCode);
        // Built from the captured intent, because Robolectric records started activities without
        // launching them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        signIn(login, "ann@mail.example", "secret1");
        // Sign-in answers on a background task and starts SyncService on success; the wait ends
        // once a service start is recorded.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(token, AppPreferences.getInstance().getUserToken());
        // An ordinary user gets no topics; compare the admin case in the next test.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());

        // Robolectric does not run started services either, so the test runs the one command
        // itself. LoginActivity finishes only after this sync.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands the login result back to Home as the system would, which refreshes the drawer
        // header with the user's name.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("Ann", ((TextView) home.findViewById(R.id.tvContributor)).getText().toString());

        // up: the favourite and the checklist; down: the server's checklist; all now synced
        assertEquals("[\"1\"]", call("/synch.svc/User/Favorites/Set/?code=" + enc(token)).getJSONArray("Data").toString());
        // Index 1 is the uploaded L1001 checklist, after the one stored at the start, and it
        // carries record 3.
        JSONArray serverLists = call("/ChecklistREST.svc/Checklist/Get/?code=" + enc(token)).getJSONArray("Data");
        assertEquals(2, serverLists.length());
        assertEquals("L1001", serverLists.getJSONObject(1).getString("HotspotCode"));
        assertEquals(3, serverLists.getJSONObject(1).getJSONArray("Records").getJSONObject(0).getInt("RecordId"));
        List<Checklist> local = database().getGroups();
        assertEquals(2, local.size());
        // Local order is not asserted, so the two hotspots are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("L1001", "L1003")),
                new HashSet<>(Arrays.asList(local.get(0).getHotspot().getCode(), local.get(1).getHotspot().getCode())));
        assertTrue(database().getGroupsWithItems().isEmpty());
        // A completed sync leaves a last sync date behind.
        assertFalse(AppPreferences.getInstance().getLastSyncDate().isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndAnAdminSignInSubscribesTheExtraTopics() throws Exception {
        startServer();
        register("Boss", "first.admin@mail.example", "secret1");
        // Built without an intent, as a direct launch would be.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(login, "first.admin@mail.example", "wrong-one");
        TextView password = login.findViewById(R.id.login_password);
        // The error text is the server's message, so it appears only after the request answers.
        waitFor(() -> password.getError() != null);
        assertEquals("Invalid email or password", password.getError().toString());
        assertFalse(AppPreferences.getInstance().hasUser());
        // A failed sign-in stores no user and starts no sync.
        assertNull(shadowOf(app()).getNextStartedService());

        // The same activity is reused; this attempt succeeds and stores the user.
        signIn(login, "first.admin@mail.example", "secret1");
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("Boss", AppPreferences.getInstance().getUser().getUserName());
        // The set must match exactly, so any extra topic fails the test.
        assertEquals(new HashSet<>(Arrays.asList("testing", "butterfly_facts")), FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    @Test
    public void signInChecksEmailAndPasswordBeforeSending() {
        // No server here; these checks run before any request, so the errors are already set when
        // performClick returns.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView email = login.findViewById(R.id.login_email);
        TextView password = login.findViewById(R.id.login_password);

        signIn(login, "", "abc");
        // Both fields are checked in one pass, so both errors show together. "abc" fails the
        // password rule, as "abcd" does in the register test, while "secret1" passes.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));
        assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(password.getError()));
        signIn(login, "ann.mail.example", "secret1");
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        // A field that now passes has its earlier error cleared.
        assertNull(password.getError());
        // The form stays shown and nothing is started.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void registerShowsTheMessageAndReturnsToTheLoginFormWhereTheNewAccountSignsIn() throws Exception {
        startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The signup link swaps the login container for the register container.
        login.findViewById(R.id.login_link_signup).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.register_container).getVisibility());

        fill(login, R.id.register_username, "Cal");
        fill(login, R.id.register_email, "cal@mail.example");
        fill(login, R.id.register_password, "secret1");
        fill(login, R.id.register_confirmPassword, "secret1");
        login.findViewById(R.id.register).performClick();
        // Success brings back the login container and shows the server's message as a toast.
        waitFor(() -> login.findViewById(R.id.login_container).getVisibility() == View.VISIBLE);
        assertEquals("Registration successful, please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.register_container).getVisibility());

        // The new account signs in with the same details in the same activity.
        signIn(login, "cal@mail.example", "secret1");
        waitFor(() -> AppPreferences.getInstance().hasUser());
        assertEquals("Cal", AppPreferences.getInstance().getUser().getUserName());
    }

    @Test
    public void registerChecksEveryFieldBeforeSending() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_link_signup).performClick();

        // Username is left empty, so all four fields fail in one click.
        fill(login, R.id.register_email, "cal.mail.example");
        fill(login, R.id.register_password, "abcd");
        fill(login, R.id.register_confirmPassword, "abcde");
        login.findViewById(R.id.register).performClick();
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.register_username));
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.register_email));
        assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.register_password));
        assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.register_confirmPassword));
        // Both form and container stay shown, so the screen never moved on to a request.
        assertEquals(View.VISIBLE, login.findViewById(R.id.register_form).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.register_container).getVisibility());
    }

    @Test
    public void resetOfAnUnknownEmailShowsTheServersErrorAndAKnownOneReturnsToLogin() throws Exception {
        startServer();
        register("Ann", "ann@mail.example", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_link_forgot).performClick();
        TextView email = login.findViewById(R.id.reset_email);

        // "nobody" fails the local email check at once, with no wait.
        email.setText("nobody");
        login.findViewById(R.id.reset).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        // A well-formed but unknown address reaches the server, whose error lands on the same
        // field.
        email.setText("nobody@mail.example");
        login.findViewById(R.id.reset).performClick();
        waitFor(() -> email.getError() != null);
        assertEquals("No user with this email", email.getError().toString());

        // A known address succeeds: the toast names it and the login container comes back.
        email.setText("ann@mail.example");
        login.findViewById(R.id.reset).performClick();
        waitFor(() -> login.findViewById(R.id.login_container).getVisibility() == View.VISIBLE);
        assertEquals("A new password has been sent to ann@mail.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutIsRefusedWhileSyncingAndAfterConfirmingClearsTheUserAndTheTopics() throws Exception {
        // Signs in by writing the stored user, token and sync date directly, with no server.
        AppPreferences.init(app());
        AppPreferences.getInstance().setUserJson("{\"UserId\":\"1\",\"UserName\":\"Boss\",\"Email\":\"first.admin@mail.example\",\"Thumbnail\":[]}");
        AppPreferences.getInstance().setUserToken("token");
        AppPreferences.getInstance().setLastSyncDate("2024-05-01 08:00:00");
        FirebaseMessaging.getInstance().subscribeToTopic("testing");
        FirebaseMessaging.getInstance().subscribeToTopic("butterfly_facts");
        NavigationActivity home = startApp(16);
        TextView button = home.findViewById(R.id.sign_out_button);
        // Signed in, the same button reads as sign out.
        assertEquals(home.getString(R.string.title_sign_out), button.getText().toString());

        // Fakes a running SyncService through the ActivityManager shadow, which
        // AuthApi.isServiceRunning reads; sign-out is then refused without a dialog.
        ActivityManager.RunningServiceInfo syncing = new ActivityManager.RunningServiceInfo();
        syncing.service = new ComponentName(app(), SyncService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(syncing));
        button.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no running services, the click asks for confirmation first.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(android.R.string.dialog_alert_title), String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the checks.
        ShadowLooper.idleMainLooper();

        // Sign-out empties token and sync date, drops both topics, turns the button back into the
        // sign-in entry and hides the sync button.
        assertFalse(AppPreferences.getInstance().hasUser());
        assertEquals("", AppPreferences.getInstance().getUserToken());
        assertEquals("", AppPreferences.getInstance().getLastSyncDate());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        assertEquals(home.getString(R.string.title_section0), button.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.sync_button).getVisibility());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static void signIn(LoginActivity login, String email, String password) {
        // Fills both fields and clicks sign-in; the caller waits for any answer itself.
        fill(login, R.id.login_email, email);
        fill(login, R.id.login_password, password);
        login.findViewById(R.id.login).performClick();
    }

    private static void fill(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * String.valueOf turns a missing error into "null", so a comparison with a message fails
     * readably instead of throwing.
     */
    private static String error(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    /**
     * One-item list for insertGroup; only the record id and count vary between callers.
     */
    private static List<RecordSummary> species(String recordId, int count) {
        return Collections.singletonList(new RecordSummary(-1, recordId, "", "", count, "", true));
    }
}
