/*
 * Checks the push pipeline end to end: Firebase messages handled by MyFirebaseMessagingService,
 * the scheduled notification sync, the inbox list with its unread badge and swipe removal, and the
 * alarms and service behind fact notifications. Messages go straight to onMessageReceived and
 * onNewToken, and the sync job runs by reflection on a worker thread. Posted notifications, alarms
 * and jobs are read back from Robolectric shadows of the system services. Inbox entries are
 * written through the database with store, and local HTTP servers answer image downloads. Many
 * steps end by idling the main looper, because the app posts list reloads and notification work
 * there.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.mitazo.butterflies.india.Screens.click;
import static net.mitazo.butterflies.india.Screens.listOf;
import static net.mitazo.butterflies.india.Screens.open;
import static net.mitazo.butterflies.india.Screens.row;
import static net.mitazo.butterflies.india.Screens.shown;
import static net.mitazo.butterflies.india.Screens.swipe;
import static net.mitazo.butterflies.india.Screens.texts;
import static net.mitazo.butterflies.india.Screens.waitMillis;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.util.ConnectivityUtil;
import common.base.app.util.DatabaseSettings;
import net.mitazo.butterflies.india.adapters.NavigationAdapter;
import net.mitazo.butterflies.india.database.DatabaseUpdater;
import net.mitazo.butterflies.india.model.Caption;
import net.mitazo.butterflies.india.model.Notification2;
import net.mitazo.butterflies.india.model.TreeNode;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.service.MyFirebaseMessagingService;
import net.mitazo.butterflies.india.service.NotificationSyncJobIntentService;
import net.mitazo.butterflies.india.service.RecordFactNotificationService;

/** Push messages, the notification sync, the inbox and the fact notifications. */
public class NotificationTest extends AppTestCase {

    /**
     * The titles the sync must bring back from the server startServer runs; compared as sets, so
     * order is not checked.
     */
    private static final Set<String> SERVER_TITLES = new HashSet<>(Arrays.asList(
            "Monsoon season is here", "New checklist features", "Butterfly walk this Sunday"));

    // ---- push messages ------------------------------------------------------------------------

    @Test
    public void dataMessageIsStoredAndPostedOpeningTheInbox() {
        // The JSON rides in the message's single "data" entry; an expiry far in the future keeps
        // the entry live.
        receive("/topics/butterflies", "{\"title\":\"Moth night\",\"message\":\"Bring a <b>torch</b>\","
                + "\"timestamp\":\"2024-09-01 20:00:00\",\"expireson\":\"2099-12-31 23:59:59\"}");

        List<Notification2> stored = database().getSightings();
        assertEquals(1, stored.size());
        assertEquals("Moth night", stored.get(0).getTitle());
        Notification posted = onlyNotification();
        assertEquals("Moth night", shadowOf(posted).getContentTitle().toString());
        // The <b> markup in the message is stripped from the notification text.
        assertEquals("Bring a torch", shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NavigationActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the stored row's id as a string in the key extra.
        assertEquals(String.valueOf(stored.get(0).getId()), tap.getStringExtra("key"));

        NavigationActivity inbox = open(tap, NavigationActivity.class);
        assertEquals(Collections.singletonList("Moth night"), texts(listOf(shown(inbox)), R.id.text1));
    }

    @Test
    public void dataMessageWithAnImageIsPostedAsAPicture() throws Exception {
        // A latch at zero lets the server answer at once.
        HttpServer images = pictureServer(new CountDownLatch(0));
        try {
            receive("/topics/butterflies", "{\"title\":\"Moth night\",\"message\":\"Bring a torch\",\"timestamp\":\"2024-09-01 20:00:00\","
                    + "\"expireson\":\"2099-12-31 23:59:59\",\"image\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/moth.png\"}");
        } finally {
            // The server is stopped as soon as receive returns, so the image must be fetched
            // during receive.
            images.stop(0);
        }

        Notification posted = onlyNotification();
        // The image makes the notification a big-picture style and is also saved with the stored
        // entry.
        assertEquals(Notification.BigPictureStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(database().getSightings().get(0).getImage());
    }

    @Test
    public void messageFromTheFactsTopicPostsARandomFactInstead() {
        // The facts topic ignores the payload: nothing is stored, and a random fact is posted
        // instead.
        receive("/topics/butterfly_facts", "{\"title\":\"Ignored\",\"message\":\"Ignored\"}");

        assertTrue(database().getSightings().isEmpty());
        Notification posted = onlyNotification();
        assertEquals(app().getString(R.string.notification_fact_title), shadowOf(posted).getContentTitle().toString());
        assertEquals(RecordDetailActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newTokenSubscribesTheTopicsStoresItAndBroadcasts() {
        List<String> tokens = new ArrayList<>();
        // Listens for the local "registrationComplete" broadcast to check the token it carries.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("registrationComplete"));

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        ShadowLooper.idleMainLooper();

        // Every user gets these two topics.
        assertEquals(new HashSet<>(Arrays.asList("global", "butterflies")), FirebaseMessaging.getInstance().getSubscribedTopics());
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app()).getString("regId", null));
        assertEquals(Collections.singletonList("token-1"), tokens);
    }

    @Test
    public void adminsAlsoGetTheTestingAndFactsTopics() {
        // With this user JSON stored, two extra topics are subscribed on top of the usual pair.
        AppPreferences.getInstance().setUserJson("{\"UserId\":\"1\",\"Email\":\"first.admin@mail.example\",\"Thumbnail\":[]}");

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");

        assertEquals(new HashSet<>(Arrays.asList("global", "butterflies", "testing", "butterfly_facts")),
                FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    // ---- the notification sync ----------------------------------------------------------------

    @Test
    public void dueSyncStoresTheServerNotificationsAndReloadsTheInbox() throws Exception {
        startServer();
        NavigationActivity inbox = startApp(5);
        // The inbox starts empty, so any later rows can only come from the sync.
        assertTrue(listOf(shown(inbox)).getAdapter().getItemCount() == 0);

        runScheduledSync();

        assertEquals(SERVER_TITLES, titles(database().getSightings()));
        assertEquals(SERVER_TITLES, postedTitles());
        // A successful sync stamps the sync time, which decides when the next one is due.
        assertTrue(AppPreferences.getInstance().getLastNotificationSyncTime() > 0);
        assertEquals(SERVER_TITLES, new HashSet<>(texts(listOf(shown(inbox)), R.id.text1)));
        // All three entries are unread, so the drawer badge counts three.
        assertEquals(3, inboxBadge(inbox));
    }

    @Test
    public void notificationsAlreadyHeldAreNotStoredOrPostedAgain() throws Exception {
        // Already held, with the same title as one server entry, so the sync adds and posts only
        // the other two.
        store("Monsoon season is here", "", "2024-06-15 09:00:00");
        startServer();
        startApp(16);

        runScheduledSync();

        assertEquals(3, database().getSightings().size());
        assertEquals(new HashSet<>(Arrays.asList("New checklist features", "Butterfly walk this Sunday")), postedTitles());
    }

    @Test
    public void syncIsDueTwelveHoursAfterTheLastOne() {
        // With no previous sync on record, the sync is due.
        assertTrue(AppHelper.isLongSyncDue());
        // 11 h 59 min ago is not yet due; exactly 12 h ago is, so the boundary itself counts as
        // due.
        AppPreferences.getInstance().setLastNotificationSyncTime(new Date(System.currentTimeMillis() - Duration.ofHours(12).minusMinutes(1).toMillis()));
        assertFalse(AppHelper.isLongSyncDue());
        AppPreferences.getInstance().setLastNotificationSyncTime(new Date(System.currentTimeMillis() - Duration.ofHours(12).toMillis()));
        assertTrue(AppHelper.isLongSyncDue());
    }

    // ---- the inbox ----------------------------------------------------------------------------

    @Test
    public void tappingAnUnreadNotificationMarksItReadAndOpensItsLink() {
        store("Plain news", "", "2024-06-01 10:00:00");
        store("Linked news", "http://www.wingspan-sync.example/news", "2024-07-01 10:00:00");
        NavigationActivity inbox = startApp(5);
        RecyclerView list = listOf(shown(inbox));
        // Newest first: the July entry before the June one.
        assertEquals(Arrays.asList("Linked news", "Plain news"), texts(list, R.id.text1));
        assertEquals(Arrays.asList("Linked news text", "Plain news text"), texts(list, R.id.text2));
        // text3 is filled on every row.
        assertFalse(texts(list, R.id.text3).contains(""));
        // Unread rows have a bold title; both entries are unread, so the badge shows 2.
        assertTrue(isBold(row(list, 0)));
        assertEquals(2, inboxBadge(inbox));

        // Tapping marks the row read, taking the badge from 2 to 1 and unbolding the title, and,
        // because the row has a link, opens it.
        click(list, 0);

        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.wingspan-sync.example/news", opened.getDataString());
        assertEquals(1, inboxBadge(inbox));
        assertFalse(isBold(row(list, 0)));
        row(list, 0).findViewById(R.id.shareLink).performClick();
        // Share goes through a chooser; the send intent sits in EXTRA_INTENT and its text carries
        // the link.
        Intent share = shadowOf(inbox).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.wingspan-sync.example/news"));
    }

    @Test
    public void swipedNotificationLeavesTheDatabaseUnlessUndone() throws Exception {
        store("Old news", "", "2024-06-01 10:00:00");
        store("New news", "", "2024-07-01 10:00:00");
        NavigationActivity inbox = startApp(5);
        RecyclerView list = listOf(shown(inbox));

        // Rows are newest first, so row 0 is "New news"; its swipe is undone from the row's undo
        // view, while row 1, "Old news", is swiped and left.
        swipe(list, 0);
        row(list, 0).findViewById(R.id.undoView).performClick();
        swipe(list, 1);
        // Removal reaches the database only after the undo window, so the test waits 3 seconds
        // before checking.
        waitMillis(3000);

        assertEquals(Collections.singletonList("New news"), texts(list, R.id.text1));
        assertEquals(Collections.singleton("New news"), titles(database().getSightings()));
        assertEquals(1, inboxBadge(inbox));
    }

    @Test
    public void aRowWithoutALinkOpensNothingAndItsPictureStaysWithIt() throws Exception {
        // The picture is answered only once a newer notification has taken the row's view.
        CountDownLatch newerShown = new CountDownLatch(1);
        HttpServer images = pictureServer(newerShown);
        try {
            // This entry has an image URL on the gated server but no link.
            Notification2 moths = new Notification2(-1, "Moth night", "Bring a torch", "2024-06-01 10:00:00", null,
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/moth.png", "", "Web", false);
            moths.setExpirationDate("2099-12-31 23:59:59");
            database().insertSighting(moths);
            NavigationActivity inbox = startApp(5);
            RecyclerView list = listOf(shown(inbox));
            click(list, 0);
            // Without a link the tap starts nothing.
            assertNull(shadowOf(inbox).getNextStartedActivity());

            store("Plain news", "", "2024-07-01 10:00:00");
            // The local "pushNotification" broadcast reloads the list, putting the newer entry at
            // position 0, where the moth row's view was.
            LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("pushNotification"));
            assertEquals(Arrays.asList("Plain news", "Moth night"), texts(list, R.id.text1));
            // Only now may the server answer, so the image arrives after the view has been reused.
            newerShown.countDown();
            // Index 1 is the older moth entry; once its image is stored, the newer entry must
            // still have none.
            waitFor(() -> database().getSightings().get(1).getImage() != null);

            assertNull(database().getSightings().get(0).getImage());
        } finally {
            // Opens the gate again so a server thread still waiting does not hold up stop.
            newerShown.countDown();
            images.stop(0);
        }
    }

    // ---- fact notifications -------------------------------------------------------------------

    @Test
    public void factAlarmIsSetWhileTheSettingIsOnAndCancelledWhenTurnedOff() {
        // One fact alarm is already set when the test starts, while the setting is on.
        assertEquals(1, factAlarms().size());

        SettingsActivity settings = open(new Intent(app(), SettingsActivity.class), SettingsActivity.class);
        Preference setting = settings.findPreference("recordfactnotification");
        // Calls the preference's change listener directly, as a user switching it off would.
        setting.getOnPreferenceChangeListener().onPreferenceChange(setting, false);

        assertTrue(factAlarms().isEmpty());
        assertFalse(AppPreferences.getInstance().isRecordFactNotificationEnabled());
    }

    @Test
    public void factServicePostsAFactWithDetailsAndShareAndRearms() throws Exception {
        // Cancels the alarm first, so an alarm found afterwards was set again by the service.
        AppHelper.cancelOrSkipAlarm(app());
        Robolectric.buildService(RecordFactNotificationService.class).create().startCommand(0, 1);
        // The fact is posted in the background, so the test polls for it.
        waitFor(() -> !notifications().isEmpty());

        Notification posted = onlyNotification();
        assertEquals(app().getString(R.string.notification_fact_title), shadowOf(posted).getContentTitle().toString());
        assertEquals(2, posted.actions.length);
        assertEquals(app().getString(R.string.notification_action_details), posted.actions[0].title.toString());
        assertEquals(app().getString(R.string.share_with), posted.actions[1].title.toString());
        Intent details = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap intent's key names a record that exists in the database.
        assertNotNull(database().getRecordById(details.getStringExtra("key")));
        assertEquals(1, factAlarms().size());
    }

    @Test
    public void factServiceStopsWhileTheSettingIsOffOrTurnedOffDuringTheUpdate() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("recordfactnotification", false).commit();
        // With the setting off, the service stops itself straight away.
        RecordFactNotificationService off = Robolectric.buildService(RecordFactNotificationService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("recordfactnotification", true).commit();
        RecordFactNotificationService turnedOff = Robolectric.buildService(RecordFactNotificationService.class).create().startCommand(0, 1).get();
        // Switching the setting off while the service runs must make it stop without posting
        // anything.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("recordfactnotification", false).commit();
        waitFor(() -> shadowOf(turnedOff).isStoppedBySelf());
        assertTrue(shadowOf(turnedOff).isStoppedBySelf());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void databaseUpdaterLoadsANewerDatabaseBeforeReportingDoneAndAfterAFailureTriesAgain() throws Exception {
        int latest = ConnectivityUtil.getLatestDatabaseVersion(app());
        // The installed version is set one behind the latest so the updater has a newer database
        // to load.
        DatabaseSettings.getInstance().setDatabaseVersion(latest - 1);
        List<String> reports = new ArrayList<>();
        File core = app().getDatabasePath("recordscore");
        // The database is closed and its file replaced by a directory of the same name for the
        // first run.
        database().close();
        assertTrue(core.delete() && core.mkdir());

        DatabaseUpdater updater = new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
            @Override
            public void onStatus(String text) {
                reports.add(text);
            }

            @Override
            public void onDone() {
                reports.add("done");
            }
        });
        updater.update();
        waitFor(() -> reports.contains("done"));
        // That first run still reports the status and then done, but the version stays one behind.
        assertEquals(Arrays.asList(app().getString(R.string.updating_db), "done"), reports);
        assertEquals(latest - 1, DatabaseSettings.getInstance().getDatabaseVersion());

        // With the directory removed, the second run loads: the version becomes the latest and six
        // records are there.
        assertTrue(core.delete());
        reports.clear();
        updater.update();
        waitFor(() -> reports.contains("done"));

        assertEquals(Arrays.asList(app().getString(R.string.updating_db), "done"), reports);
        assertEquals(latest, DatabaseSettings.getInstance().getDatabaseVersion());
        assertEquals(6, database().countRecords());
    }

    @Test
    public void factAlarmIsArmedAgainAfterBootOnlyWhileTheSettingIsOn() {
        AppHelper.cancelOrSkipAlarm(app());
        // The boot broadcast is addressed to this package only, so the app's own receiver gets it.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, factAlarms().size());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("recordfactnotification", false).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(factAlarms().isEmpty());
    }

    @Test
    public void factsDoNotRepeatUntilAllWereShown() {
        int total = database().getRecordFactsTotal();
        Set<String> facts = new HashSet<>();
        // Draws as many facts as there are; each must be new, so no fact repeats within a round.
        for (int i = 0; i < total; i++) {
            Caption fact = database().getRandomRecordFact();
            assertTrue(facts.add(fact.getSubtitle()));
        }
        assertEquals(5, facts.size());
        // The next draw, after all five were shown, has to repeat one of them.
        assertTrue(facts.contains(database().getRandomRecordFact().getSubtitle()));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A local server that answers every path with a small PNG once gate is open. */
    private static HttpServer pictureServer(CountDownLatch gate) throws Exception {
        // Port 0 takes any free port, read back later through getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            try {
                // Each request waits on the gate before answering; an interrupt ends the wait and
                // keeps the interrupt flag set.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8 by 8 bitmap compressed to PNG gives a small valid image, and its exact size is
            // sent as the content length.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        return images;
    }

    private void receive(String from, String notificationJson) {
        // The service is set up through its lifecycle and handed a message with one "data" entry;
        // the looper then runs what the service posted.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(from, Collections.singletonMap("data", notificationJson)));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the sync job the app scheduled on a worker thread, as JobScheduler would: it is done when it returns. */
    private void runScheduledSync() throws Exception {
        // Takes the job the app scheduled with id 1000 and checks that it targets the sync
        // service.
        JobInfo job = shadowOf((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000);
        assertEquals(NotificationSyncJobIntentService.class.getName(), job.getService().getClassName());
        NotificationSyncJobIntentService service = Robolectric.buildService(NotificationSyncJobIntentService.class).create().get();
        // onHandleWork is not public, so it is called by reflection on a separate thread, as the
        // job would run it; join waits until the work returns.
        Method onHandleWork = NotificationSyncJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        worker.join();
        // The sync time being set confirms the work ran; idling then runs main-thread work such as
        // the inbox reload.
        assertTrue(AppPreferences.getInstance().getLastNotificationSyncTime() > 0);
        ShadowLooper.idleMainLooper();
    }

    private void store(String title, String link, String timestamp) {
        // Id -1, and a message of the title plus " text"; the expiry far in the future keeps the
        // entry listed.
        Notification2 notification = new Notification2(-1, title, title + " text", timestamp, link, "", "", "Web", false);
        notification.setExpirationDate("2099-12-31 23:59:59");
        database().insertSighting(notification);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification onlyNotification() {
        List<Notification> posted = notifications();
        // Fails unless exactly one notification was posted.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private Set<String> postedTitles() {
        Set<String> titles = new HashSet<>();
        for (Notification notification : notifications()) {
            titles.add(shadowOf(notification).getContentTitle().toString());
        }
        return titles;
    }

    private static Set<String> titles(List<Notification2> notifications) {
        Set<String> titles = new HashSet<>();
        for (Notification2 notification : notifications) {
            titles.add(notification.getTitle());
        }
        return titles;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> factAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        // Keeps only alarms whose pending intent targets the fact service, so other alarms the app
        // sets are not counted.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (RecordFactNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    /** The count the drawer shows beside Notifications. */
    private static int inboxBadge(NavigationActivity activity) {
        try {
            // The adapter is a private field, read by reflection.
            Field field = NavigationActivity.class.getDeclaredField("menuAdapter");
            field.setAccessible(true);
            NavigationAdapter adapter = (NavigationAdapter) field.get(activity);
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                // Each group's children and the group itself are searched, since the entry may sit
                // at either level.
                List<TreeNode> nodes = new ArrayList<>(adapter.getGroup(g).getChildren());
                nodes.add(adapter.getGroup(g));
                for (TreeNode node : nodes) {
                    // Request code 5 marks the Notifications entry, and its count is the badge.
                    if (node.getItem().getRequestCode() == 5) {
                        return node.getItem().getCount();
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no Notifications entry");
    }

    private static boolean isBold(View row) {
        TextView title = row.findViewById(R.id.text1);
        // A null typeface counts as not bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }
}
