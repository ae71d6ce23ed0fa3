/*
 * Handles Firebase Cloud Messaging events: a new token leads to topic subscriptions and a stored
 * registration id, a message from the butterfly_facts topic triggers a locally built fact
 * notification, and other data messages are saved to the database and shown through
 * NotificationHelper. For data messages the JSON is parsed in onMessageReceived and stored by
 * handleDataPayload, and the row id returned by the insert travels in the key extra of the intent
 * opened on tap. sendFactNotification reads AppPreferences without calling init, so it depends on
 * init having run earlier in the process.
 */
package net.mitazo.butterflies.india.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.NavigationActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Caption;
import net.mitazo.butterflies.india.model.Notification2;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.ImageUtils;
import net.mitazo.butterflies.india.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String tag = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Action placed on the fact detail intent.
     */
    public static String widgetAction = "WidgetViewRecordInfo";
    /**
     * Both fields are reassigned on each use rather than set up once.
     */
    private RecordDatabase database;
    private NotificationHelper notificationHelper;

    /**
     * Posts a notification with the downloaded picture, building a fresh helper with the given
     * context on each call.
     */
    private void showImageNotification(Context context, String title, String message, String timestamp, Intent intent, Bitmap bitmap) {

        this.notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The id is epoch seconds modulo Integer.MAX_VALUE, so it fits in an int: at 4,294,967,300
        // seconds it is 4,294,967,300 − 2 × 2,147,483,647 = 6. Two messages in the same second get
        // the same id, and the second replaces the first.
        int requestID = (int) ((new Date().getTime()/1000L) % Integer.MAX_VALUE);
        notificationHelper.showNotificationWithImage(requestID, title, message, timestamp, intent, bitmap);
    }

    /**
     * Admin users also join the testing and fact topics, the ones clearUserData leaves; every
     * user's token is saved as regId.
     */
    private void storeToken(String token) {
        //saving the token on shared preferences
        final Context context = getApplicationContext();
        // Initialises with the application context so isAdminUser can read the stored user.
        AppPreferences.init(context);
        if (AppPreferences.getInstance().isAdminUser()) {
            FirebaseMessaging.getInstance().subscribeToTopic("testing");
            FirebaseMessaging.getInstance().subscribeToTopic("butterfly_facts");
        }
        AppPreferences.getInstance().setRegistrationId(token);
    }

    /**
     * Needs an object under data with title and message strings; if one is missing a JSONException
     * is logged and nothing is stored or shown. The other fields are optional and default to empty
     * text, false, or null for payload.
     */
    private void handleDataPayload(JSONObject json) {

        Log.e(tag, "push json: " + json.toString());

        Bitmap bitmap = null;

        try {
            JSONObject data = json.getJSONObject("data");

            String title = data.getString("title");
            String message = data.getString("message");
            boolean isBackground = data.optBoolean("is_background");
            String imageUrl = data.optString("image");
            String link = data.optString("url");
            String timestamp = data.optString("timestamp");
            String expiresOn = data.optString("expireson");
            JSONObject payload = data.optJSONObject("payload");
            String source = data.optString("source");
            String type = data.optString("type");

            if (link == null) {
                link = "";
            }

            Log.e(tag, "title: " + title);
            Log.e(tag, "message: " + message);
            Log.e(tag, "isBackground: " + isBackground);
            if (payload != null)
                Log.e(tag, "payload: " + payload.toString());
            Log.e(tag, "imageUrl: " + imageUrl);
            Log.e(tag, "source: " + source);
            Log.e(tag, "type: " + type);
            Log.e(tag, "link: " + link);
            Log.e(tag, "timestamp: " + timestamp);
            Log.e(tag, "expireson: " + expiresOn);

            // Only a non-empty URL is downloaded; if bitmap is still null afterwards, the message
            // is stored without an image and shown as text.
            if (!TextUtils.isEmpty(imageUrl)) {
                bitmap = ImageUtils.downloadBitmap(imageUrl);
            }

            final Context context = MainApplication.getAppContext();

            this.database = RecordDatabase.getInstance(context);
            // Built with id -1; the id returned by the insert below becomes the key extra.
            Notification2 notification = new Notification2(-1, title, message, timestamp, link, imageUrl, source, type, false);
            notification.setExpirationDate(expiresOn);
            byte[] bytes = null;
            if (bitmap != null) {
                // Only a downloaded bitmap is kept, as PNG bytes; otherwise the image field is set
                // to null.
                bytes = ImageUtils.compressToPngBytes(bitmap);
            }
            notification.setImage(bytes);
            long returnValue = this.database.insertSighting(notification);
            Log.e(tag, "returnValue = " + returnValue);
            this.database.resetCache();

            // Tapping opens NavigationActivity with the message, drawerTag 5 and the inserted id
            // as text; showImageNotification and showTextNotification then set its flags.
            Intent i = new Intent(context, NavigationActivity.class);
            i.putExtra("message", message);
            i.putExtra("drawerTag", 5);
            i.putExtra("key", String.valueOf(returnValue));
            i.putExtra("called_from_widget", true);
            // The picture layout is used only when an image URL was given and a bitmap came back;
            // in both cases the message is stripped of HTML first.
            if (TextUtils.isEmpty(imageUrl) || bitmap == null)
                showTextNotification(context, title, Html.fromHtml(message).toString(), timestamp, i);
            else
                showImageNotification(context, title, Html.fromHtml(message).toString(), timestamp, i, bitmap);
        } catch (JSONException e) {
            Log.e(tag, "Json Exception: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(tag, "Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Posts one random fact, stopping early below API 21, when facts are switched off, when
     * AppHelper.isShortSyncDue returns false, or when the database returns no fact.
     */
    private void sendFactNotification() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(tag, "SDK below L");
            return;
        }

        if (!AppPreferences.getInstance().isRecordFactNotificationEnabled()) {
            Log.e(tag, "isRecordFactNotificationOn - false");
            return;
        }

        if (!AppHelper.isShortSyncDue()) {
            return;
        }

        // The time is saved before the fact is fetched, so it is updated even when a later check
        // stops without posting.
        AppPreferences.getInstance().setLastFactNotificationTime(new Date());

        final Context context = MainApplication.getAppContext();
        this.database = RecordDatabase.getInstance(context);
        Caption fact = this.database.getRandomRecordFact();

        Log.e(tag, "pushNotification - start");

        if (!AppPreferences.getInstance().isRecordFactNotificationEnabled()) {
            Log.e(tag, "pushNotification - false");
            return;
        }

        if (fact == null) {
            Log.e(tag, "pushNotification - fact null");
            return;
        }

        Log.e(tag, "pushNotification - send");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent detailIntent = new Intent(context, RecordDetailActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(RecordDetailActivity.class);
        stackBuilder.addNextIntent(detailIntent);

        detailIntent.putExtra("key", fact.getTitle());
        detailIntent.putExtra("called_from_widget", true);
        detailIntent.setAction(widgetAction);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared with the share intent, but the two intents differ in target and
        // action, so they remain separate PendingIntents; FLAG_UPDATE_CURRENT puts this fact's
        // title into the key extra of any matching earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String subject = fact.getSubtitle();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s - %s", getString(R.string.notification_fact_title), subject));
        shareIntent.setType("text/plain");
        // Wrapping in a chooser makes the system ask which app to share with each time.
        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
        PendingIntent sharePendingIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The details action reuses the tap intent, and the share action opens the chooser; the
        // vibration pattern waits 1000 ms, then vibrates for 1000 ms.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "butterflies")
                .setSmallIcon(R.drawable.ic_notification_record)
                .setContentTitle(getString(R.string.notification_fact_title))
                .setAutoCancel(true)
                .setContentText(subject)
                .setTicker(subject)
                .setContentIntent(contentIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{1000, 1000})
                .setLights(Color.CYAN, 500, 500)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(R.drawable.ic_action_navigation_more_horiz, getString(R.string.notification_action_details), contentIntent)
                .addAction(R.drawable.ic_action_social_share, getString(R.string.share_with), sharePendingIntent);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(subject);
        mBuilder.setStyle(bigTextStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String imageUriStr = fact.getHeading();
            // The large icon is a rounded 100 by 100 thumbnail loaded from the fact's heading,
            // which holds the image URI here.
            mBuilder.setLargeIcon(AppHelper.loadRoundedThumbnail(imageUriStr, context, 100, 100, 40.0F));
        }

        // Notification channels are needed from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // sets the notification channel.
            NotificationChannel channel = new NotificationChannel("butterflies",
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.notification_channel_desc));

            //Set the color of Notification Light
            channel.enableLights(true);
            channel.setLightColor(Color.CYAN);

            //Set the vibration pattern for notifications. Pattern is in milliseconds with the format {delay,play,sleep,play,sleep...}
            channel.setVibrationPattern(new long[]{1000, 1000});
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Fixed id 0, so each new fact replaces the previous one; data-message notifications use
        // time-based ids and replace it only if theirs comes out as 0.
        int requestID = 0;
        notificationManager.notify(requestID, notification);

        Log.e(tag, "pushNotification - done");
    }

    /**
     * Records only that a token arrived; the token value itself is not logged.
     */
    private void logToken(String token) {
        Log.e(tag, "sendRegistrationToServer: token received");
    }

    private void showTextNotification(Context context, String title, String message, String timestamp, Intent intent) {
        this.notificationHelper = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int requestID = (int) ((new Date().getTime()/1000L) % Integer.MAX_VALUE);
        notificationHelper.showNotification(requestID, title, message, timestamp, intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

        String from = remoteMessage.getFrom();
        Log.e(tag, "From Topic: " + from);

        // The payload of every message with data is logged before routing.
        if (remoteMessage.getData().size() > 0) {
            String data = remoteMessage.getData().toString();
            Log.e(tag, "Payload: " + data);
        }

        // Only messages from the "butterfly_facts" topic take the fact path, and any data in those
        // messages is not read. Other senders are handled only when they carry data.
        if ("/topics/butterfly_facts".equals(from)) {
            sendFactNotification();
        } else if (remoteMessage.getData().size() > 0) {
            // handle data message here
            try {
                String data = remoteMessage.getData().toString();
                Log.e(tag, "Data Payload: " + data);
                // Parses the string form of the data map; any failure is caught below and the
                // message is dropped.
                JSONObject json = new JSONObject(data);
                handleDataPayload(json);
            } catch (Exception e) {
                Log.e(tag, "Exception: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The "global" and "butterflies" calls run for every user. token is then stored as the
     * registration id and sent out in a "registrationComplete" broadcast under the "token" extra.
     */
    @Override
    public void onNewToken(String token) {
        FirebaseMessaging.getInstance().subscribeToTopic("global");
        FirebaseMessaging.getInstance().subscribeToTopic("butterflies");
        // storeToken runs after the topic calls and reads the stored user to decide on the admin
        // topics; the broadcast goes out last.
        storeToken(token);
        logToken(token);

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
