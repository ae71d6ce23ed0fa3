/*
 * Runs the sync flow against StubServer. A user is registered and stored in AppPreferences, and
 * local favourites and checklists are prepared in the database. SyncService is then started either
 * through Home's sync button or directly. The tests wait for the background work with waitFor,
 * then compare the broadcast progress, the URLs that RemoteGetTask logs, the server's stored data
 * and the local database. Every test starts the server first, since signedIn itself makes server
 * calls.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.AuthApi;
import net.mitazo.butterflies.india.notification.DateUtils;
import net.mitazo.butterflies.india.service.StatusReceiver;
import net.mitazo.butterflies.india.service.SyncService;
import server.StubServer;

/** Home's sync button and the SyncService chain against the stub server. */
public class SyncTest extends AppTestCase {

    @Test
    public void syncButtonVerifiesTheUserAndSendsTheFavouritesInBatchesOf25() throws Exception {
        startServer();
        String token = signedIn("Ann", "ann@mail.example", "secret1");
        // Favourite 999 exists only on the server, so the expected end state is the union of the
        // server's and the local favourites.
        call("/synch.svc/User/Favorites/Set/?code=" + enc(token) + "&favorites=999");
        Set<String> expected = new HashSet<>(Collections.singleton("999"));
        // Ids 101 to 160 make 60 local favourites; in batches of 25 they are sent as 25, 25 and
        // 10.
        for (int i = 101; i <= 160; i++) {
            database().addToSaved(String.valueOf(i));
            expected.add(String.valueOf(i));
        }
        NavigationActivity home = startApp(16);
        List<String> progress = new ArrayList<>();
        StatusReceiver receiver = new StatusReceiver();
        // The listener appends every callback in order: "started", each progress text, then the
        // result's enum name. The whole sequence can then be compared at once.
        receiver.setListener(new StatusReceiver.StatusListener() {
            public void onSyncStarted() {
                progress.add("started");
            }

            public void onComplete(AuthApi.SyncResult result, String log) {
                progress.add(result.name());
            }

            public void onProgress(String message) {
                progress.add(message);
            }
        });
        // The action and category must match the service's broadcasts; otherwise nothing is
        // recorded and SUCCESS never arrives.
        IntentFilter filter = new IntentFilter("com.tordanor.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);

        syncFromHome(home);
        // Blocks until the listener has heard SUCCESS, so the checks below see a finished sync.
        waitFor(() -> progress.contains("SUCCESS"));

        // The steps must arrive in this order: verify the user, sync favourites, delete
        // checklists, download checklists, fetch checklists, then the result.
        assertEquals(List.of("started", home.getString(R.string.label_verifying_user), home.getString(R.string.label_sync_favorites),
                home.getString(R.string.label_delete_checklists), home.getString(R.string.label_download_checklists),
                home.getString(R.string.label_fetch_checklists), "SUCCESS"), progress);
        List<Integer> batches = new ArrayList<>();
        // Batch sizes come from the logged URLs. indexOf plus 10 skips the ten characters of
        // "favorites=", and the rest is split on commas, so a URL carrying ids 101 to 125 counts
        // 25.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemoteGetTask")) {
            if (item.msg.startsWith("url = ") && item.msg.contains("/Favorites/Set/")) {
                batches.add(item.msg.substring(item.msg.indexOf("favorites=") + 10).split(",").length);
            }
        }
        assertEquals(List.of(25, 25, 10), batches);
        // Both sides must end with 61 ids: the 60 local ones plus 999 from the server.
        assertEquals(expected, new HashSet<>(database().getIdList()));
        assertEquals(expected.size(), call("/synch.svc/User/Favorites/Set/?code=" + enc(token)).getJSONArray("Data").length());
        assertEquals("Ann", AppPreferences.getInstance().getUser().getUserName());
        // The status line shows the relative time of the stored last sync date, so the expected
        // text is built from that preference, not from a fixed string.
        assertEquals(home.getString(R.string.label_last_sync, DateUtils.getRelativeTimeFromString(AppPreferences.getInstance().getLastSyncDate(), home)),
                ((TextView) home.findViewById(R.id.tvSyncStatus)).getText().toString());
    }

    @Test
    public void removedFavouritesAndChecklistsDeletedLocallyAreDeletedOnTheServer() throws Exception {
        startServer();
        String token = signedIn("Ann", "ann@mail.example", "secret1");
        // The server starts with favourites 1 and 2 and one checklist; that checklist's id is read
        // back from the response to link the local copy to it.
        call("/synch.svc/User/Favorites/Set/?code=" + enc(token) + "&favorites=1,2");
        JSONObject stored = new JSONObject(call("/ChecklistREST.svc/Checklist/Set/?code=" + enc(token) + "&checklist="
                + enc("{\"CheckListId\":-1,\"HotspotCode\":\"L1003\",\"Records\":[{\"RecordId\":2,\"TotalCount\":4}]}"))
                .getJSONArray("Data").getString(0));
        database().addToSaved("1");
        database().addToSaved("2");
        // Favourite 1 is saved and then removed, leaving only 2 locally; the sync must delete 1 on
        // the server as well.
        database().removeFromSaved("1");
        // The local checklist carries the server's CheckListId, so marking it deleted identifies
        // the server row to remove.
        long local = database().insertGroup(new Checklist(-1, stored.getString("CheckListId"), "L1003", "2024-04-01 07:00:00", ""),
                Collections.singletonList(new RecordSummary(-1, "2", "", "", 4, "", true)));
        database().markChecklistDeleted(local);

        // The service is started directly, not from Home, so its intent has no perform_user_check
        // extra.
        SyncService service = Robolectric.buildService(SyncService.class, new Intent(app(), SyncService.class)).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse("the sync is over when the service stops", AppPreferences.getInstance().getLastSyncDate().isEmpty());

        assertEquals("[\"2\"]", call("/synch.svc/User/Favorites/Set/?code=" + enc(token)).getJSONArray("Data").toString());
        // After the sync the server holds no checklists, and locally neither the checklist nor its
        // deletion mark remains.
        assertEquals(0, call("/ChecklistREST.svc/Checklist/Get/?code=" + enc(token)).getJSONArray("Data").length());
        assertEquals(Collections.singletonList("2"), database().getIdList());
        assertTrue(database().getDeletedChecklistIds().isEmpty());
        assertTrue(database().getGroups().isEmpty());
    }

    @Test
    public void aTokenTheServerRefusesClearsTheUserAndSendsNothing() throws Exception {
        startServer();
        String token = signedIn("Ann", "ann@mail.example", "secret1");
        // Only the stored token is replaced, with one the server refuses; the real token is kept
        // to query the server afterwards.
        AppPreferences.getInstance().setUserToken(StubServer.encrypt("ann@mail.example|changed"));
        database().addToSaved("1");
        NavigationActivity home = startApp(16);

        syncFromHome(home);
        // The wait ends when the user is cleared, which is how a refused token shows.
        waitFor(() -> !AppPreferences.getInstance().hasUser());

        assertEquals("", AppPreferences.getInstance().getUserToken());
        assertEquals("", AppPreferences.getInstance().getLastSyncDate());
        assertEquals(home.getString(R.string.error_sync_profile), ShadowToast.getTextOfLatestToast());
        JSONArray favourites = call("/synch.svc/User/Favorites/Set/?code=" + enc(token)).getJSONArray("Data");
        assertEquals(0, favourites.length());
        // No favourites URL may appear in the log, so the refusal must stop the chain before
        // anything is sent, not just leave the server unchanged.
        assertFalse(ShadowLog.getLogsForTag("RemoteGetTask").stream().anyMatch(item -> item.msg.contains("/Favorites/")));
    }

    @Test
    public void syncMessagesReachHomeOnceItsViewsExist() {
        // Only create runs, so Home's fragment is added but has no views yet.
        org.robolectric.android.controller.ActivityController<NavigationActivity> home = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(app(), NavigationActivity.class).putExtra("drawerTag", 16)).create();
        net.mitazo.butterflies.india.service.SyncBroadcaster broadcaster = new net.mitazo.butterflies.india.service.SyncBroadcaster(app());
        // Home is created, but its activity is not started yet, so it has no views.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(Screens.shown(home.get()).isAdded());
        // A START state arriving before the views exist must not break anything; an exception here
        // would fail the test.
        broadcaster.sendState(AuthApi.SyncState.START);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // Once the activity is started, resumed and visible, a progress message must reach the
        // status text.
        home.start().resume().visible();
        broadcaster.sendProgress(home.get().getString(R.string.label_verifying_user));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(home.get().getString(R.string.label_verifying_user), ((TextView) home.get().findViewById(R.id.tvSyncStatus)).getText().toString());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Clicks Home's sync button and runs the service it starts. */
    private void syncFromHome(NavigationActivity home) {
        // The click must start SyncService with perform_user_check set to true. Robolectric only
        // records the start, so the service is built and run here by hand.
        home.findViewById(R.id.sync_button).performClick();
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("perform_user_check", false));
        // Callers then use waitFor, because the sync's outcome is observed after this returns.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
    }

    /** Registers the user on the server and stores it as LoginActivity does; answers its token. */
    private String signedIn(String name, String email, String password) throws Exception {
        // The account is registered first; the login answer's Data object is the user JSON stored
        // next to the token.
        String token = register(name, email, password);
        AppPreferences.init(app());
        AppPreferences.getInstance().setUserJson(call("/synch.svc/User/Login/?code=" + enc(token)).getJSONObject("Data").toString());
        AppPreferences.getInstance().setUserToken(token);
        return token;
    }
}
