/*
 * Pulls the notification list from the sync server, stores the entries it has not seen before and
 * posts system notifications for the first three of them. enqueue schedules the job. onHandleWork
 * prepares preferences and the database, then runs NotificationSyncTask, whose fetch and result
 * handling run one after the other on the job's thread. Each new item goes through
 * prepareNotification, which downloads its picture, inserts the row and, for the first three,
 * hands the row key to showNotification. After a successful fetch, the database cache is reset,
 * old sightings are cleaned up and a local broadcast tells listeners to refresh.
 */
package net.mitazo.butterflies.india.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.remote.RemoteGetTask;
import app.remote.RemoteResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.mitazo.butterflies.india.NavigationActivity;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Notification2;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.ImageUtils;
import net.mitazo.butterflies.india.notification.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JobIntent service that fetches notifications from the server, stores the new ones
 * and shows the first few of them.
 *
 */

public class NotificationSyncJobIntentService extends JobIntentService {

    /**
     * Recreated on every notification posted, and used only right after it is assigned.
     */
    private NotificationHelper notificationHelper;
    /**
     * Holds the running fetch; onPostExecute and onCancelled set it back to null.
     */
    private NotificationSyncTask syncTask = null;
    /**
     * Set in onHandleWork before the fetch starts; prepareNotification and the result handler both
     * need it set.
     */
    private RecordDatabase database;

    /**
     * The picture is downloaded only when a URL is given; if the download fails, bmp stays null
     * and the row is stored with a null image. The key returned by the insert becomes the
     * notification id. showPicture decides whether a notification is posted at all; the choice
     * between plain and picture form is made later, in showNotification.
     */
    private void prepareNotification(Notification2 notification, boolean showPicture) {

        String imageUrl = notification.getImageUrl();

        Bitmap bmp = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            bmp = ImageUtils.downloadBitmap(imageUrl);
        }

        byte[] image = null;
        if (bmp != null) {
            image = ImageUtils.compressToPngBytes(bmp);
        }

        notification.setImage(image);
        long key = database.insertSighting(notification);

        if (showPicture)
            showNotification(notification, key, bmp);
    }

    /**
     * Every enqueue uses job id 1000, so all work queued for this class shares one id, as
     * JobIntentService requires.
     */
    public static void enqueue(Context context) {

        Intent intent = new Intent(context, NotificationSyncJobIntentService.class);
        JobIntentService.enqueueWork(context, NotificationSyncJobIntentService.class, 1000, intent);
    }

    /**
     * The intent opens NavigationActivity on drawer tag 5 and carries the row key as a string,
     * which the show methods parse back into the notification id. The picture layout is used only
     * when a URL was given and its bitmap downloaded. The message goes through Html.fromHtml so
     * markup is removed from the shown text.
     */
    private void showNotification(Notification2 notification, long key, Bitmap bmp) {

        String title = notification.getTitle();
        String message = notification.getMessage();
        String timestamp = notification.getTimestamp();
        String imageUrl = notification.getImageUrl();

        Intent resultIntent = new Intent(getApplicationContext(), NavigationActivity.class);
        resultIntent.putExtra("message", message);
        resultIntent.putExtra("drawerTag", 5);
        resultIntent.putExtra("key", String.valueOf(key));
        resultIntent.putExtra("called_from_widget", true);

        // check for image attachment
        if (TextUtils.isEmpty(imageUrl) || bmp == null) {
            showSimpleNotification(
                    getApplicationContext(),
                    title,
                    Html.fromHtml(message).toString(),
                    timestamp,
                    resultIntent);
        } else {
            showPictureNotification(
                    getApplicationContext(),
                    title,
                    Html.fromHtml(message).toString(),
                    timestamp,
                    resultIntent,
                    bmp);
        }
    }

    /**
     * Showing notification with text only
     */
    private void showSimpleNotification(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The id is the stored row key, so notifications posted in one sync don't replace each other.
        int id = Integer.parseInt(intent.getStringExtra("key"));
        notificationHelper.showNotification(id, title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showPictureNotification(Context context, String title, String message, String timeStamp, Intent intent, Bitmap bmp) {
        notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same id rule as the text-only form: the key string is parsed back into an int.
        int id = Integer.parseInt(intent.getStringExtra("key"));
        notificationHelper.showNotificationWithImage(id, title, message, timeStamp, intent, bmp);
    }

    private void startSync(Context context) {
        syncTask = new NotificationSyncTask(context);
        syncTask.startFetch();
    }

    /**
     * Called only after a successful fetch, so the stored time marks the last successful sync;
     * receivers registered with LocalBroadcastManager for "pushNotification" are told to reload.
     */
    private void broadcastUpdate() {

        // remember last sync
        AppPreferences.getInstance().setLastNotificationSyncTime(new Date());

        // notify any who are interested
        Intent intent = new Intent("pushNotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * AppPreferences and the database must be ready before the fetch, since the result handler
     * reads both. Because the fetch runs synchronously, the job stays alive until parsing, storing
     * and posting are finished.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        AppPreferences.init(this);
        database = RecordDatabase.getInstance(this);

        startSync(this);
    }

    private class NotificationSyncTask extends RemoteGetTask<List<Notification2>> {

        NotificationSyncTask(Context context) {
            super(context);
        }

        /**
         * Host and topic are fixed; String.format puts the topic path into the query string as
         * given, without encoding it.
         */
        public void startFetch() {

            String request = String.format("https://%s/synch.svc/Global/Notifications/Get/?topic=%s",
                    "www.wingspan-sync.example",
                    "/topics/butterflies");

            // Runs on the job's worker thread, so the work, picture downloads included, is done
            // off the main thread and before onHandleWork returns.
            onPostExecute(doInBackground(request));
        }

        /**
         * On failure, nothing is stored, the cache is kept, and neither the sync time nor the
         * broadcast is written. The counter rises only for new items. With five new items, the
         * first three get 1, 2 and 3, which are <= 3, so they are shown; items 4 and 5 are stored
         * only. Items already stored, matched by title and timestamp, neither count nor show.
         */
        @Override
        protected void onPostExecute(RemoteResult result) {

            syncTask = null;

            if (result.isSuccess()) {
                List<Notification2> notifications = parseNotifications(result.getData());
                if (!notifications.isEmpty()) {

                    int showPictureIndex = 1;
                    for (Notification2 notification : notifications) {
                        if (!database.hasPair(notification.getTitle(), notification.getTimestamp())) {
                            // only process ones not stored yet
                            prepareNotification(notification, showPictureIndex++ <= 3);
                        }
                    }
                }

                // Runs after every successful fetch, even one that brought no new items.
                database.resetCache();

                // clean up
                database.cleanupSightings();

                // notify any who are interested
                broadcastUpdate();
            }
        }

        /**
         * A null response gives an empty list, which the caller's isEmpty check handles. The
         * response is cast to JSONArray, so a response of any other type fails here.
         */
        protected List<Notification2> parseNotifications(Object response) {

            List<Notification2> notifications = new ArrayList<>();

            JSONArray array = (JSONArray)response;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {

                    JSONObject obj = array.optJSONObject(i);
                    notifications.add(new Notification2(obj));
                }
            }
            return notifications;
        }

        @Override
        protected void onCancelled() {

            syncTask = null;
        }
    }
}
