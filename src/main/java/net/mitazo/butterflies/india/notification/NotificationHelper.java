/*
 * Builds and posts local notifications for incoming messages, using a big-picture layout when a
 * bitmap is supplied and a big-text layout otherwise. showNotification and
 * showNotificationWithImage are the entry points: they drop empty messages, wrap the caller's
 * intent in a PendingIntent, create a builder on the butterflies channel, pass everything to one
 * of the two private builders, then play the bundled sound. Both builders register the same
 * channel on Android O and later before posting, and post under the caller's request id, so a
 * second notification with the same id replaces the first.
 */
package net.mitazo.butterflies.india.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.mitazo.butterflies.india.R;

public class NotificationHelper {

    private static String tag = "f";
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss text in the device's default time zone into epoch milliseconds;
     * text that does not match, such as an empty string, is logged and yields 0, which then
     * becomes the notification time.
     */
    public static long parseTimestamp(String timestamp) {
        long returnValue = 0;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = simpleDateFormat.parse(timestamp);
            returnValue = date.getTime();
        } catch (ParseException e) {
            Log.e(tag, "Exception", e);
        }

        return returnValue;
    }

    /**
     * Shows the bitmap as the expanded picture, with the HTML-stripped message as the summary line
     * beneath it.
     */
    private void showBigPictureNotification(
            Bitmap bitmap,
            int requestID,
            NotificationCompat.Builder builder,
            int drawable,
            String title,
            String message,
            String timestamp,
            PendingIntent pendingIntent,
            Uri sound) {

        Notification notification;
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);
        builder.setSmallIcon(drawable);
        builder.setTicker(title);
        // This 0 is replaced a few lines later by the parsed timestamp; in the same way the second
        // setSmallIcon call leaves ic_notification_record as the small icon, while drawable is
        // decoded as the large icon.
        builder.setWhen(0L);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        builder.setSound(sound);
        builder.setStyle(bigPictureStyle);
        builder.setWhen(parseTimestamp(timestamp));
        builder.setSmallIcon(R.drawable.ic_notification_record);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), drawable));
        // The collapsed text uses the message as passed, while the summary above uses the
        // HTML-stripped form.
        builder.setContentText(message);
        notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Flags are added to the built Notification after build, on top of what the builder set.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Notification channels are needed from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // sets the notification channel.
            NotificationChannel channel = new NotificationChannel("butterflies", this.context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(this.context.getString(R.string.notification_channel_desc));

            //Set the color of Notification Light
            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            //Set the vibration pattern for notifications. Pattern is in milliseconds with the format {delay,play,sleep,play,sleep...}
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);

            // On O and later the channel must exist before notify, because the builder names
            // butterflies; it is registered again on each call with the same id.
            notificationManager.createNotificationChannel(channel);
        }

        // Posting under requestID replaces any notification already shown with that id.
        notificationManager.notify(requestID, notification);
    }

    /**
     * Same flow as the picture variant but with expandable text; vibration and lights are also set
     * on the builder, which covers versions without channels.
     */
    private void showBigTextNotification(
            int requestID,
            NotificationCompat.Builder builder,
            int drawable,
            String title,
            String message,
            String timestamp,
            PendingIntent pendingIntent,
            Uri sound) {
        Notification notification;
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        builder.setSmallIcon(drawable);
        builder.setTicker(title);
        builder.setWhen(0L);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setContentIntent(pendingIntent);
        builder.setSound(sound);
        builder.setStyle(bigText);
        // Same timings as the channel pattern: no delay, 1000 ms on, 500 ms off, 1000 ms on.
        builder.setVibrate(new long[]{0, 1000, 500, 1000});
        builder.setLights(Color.RED, 500, 500);
        builder.setWhen(parseTimestamp(timestamp));
        builder.setSmallIcon(R.drawable.ic_notification_record);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), drawable));
        builder.setContentText(message);
        notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Notification channels are needed from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // sets the notification channel.
            NotificationChannel channel = new NotificationChannel("butterflies", this.context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(this.context.getString(R.string.notification_channel_desc));

            //Set the color of Notification Light
            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            //Set the vibration pattern for notifications. Pattern is in milliseconds with the format {delay,play,sleep,play,sleep...}
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(requestID, notification);
    }

    /**
     * Plays the raw resource named notification through a Ringtone, separately from the sound set
     * on the builder; any exception is logged and swallowed.
     */
    public void playNotificationSound() {

        try {

            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + this.context.getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(this.context, alarmSound);
            r.play();
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }
    }

    /**
     * Text-only entry point: the null bitmap sends it down the big-text path.
     */
    public void showNotification(int requestID, String title, String message, String timestamp, Intent intent) {

        showNotificationWithImage(requestID, title, message, timestamp, intent, null);
    }

    public void showNotificationWithImage(int requestID, String title, String message, String timestamp, Intent intent, Bitmap bitmap) {

        // An empty or null message posts nothing and plays no sound.
        if (TextUtils.isEmpty(message))
            return;

        final int icon = R.drawable.icon;
        // setFlags replaces every flag already on the intent, including the NEW_TASK and
        // CLEAR_TASK flags the messaging service adds.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, an earlier PendingIntent that matches this
        // intent apart from extras gets its extras overwritten, so older notifications still
        // showing open with the newest extras.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one both builders register.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "butterflies");
        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + this.context.getPackageName() + "/raw/notification");

        if (bitmap != null) {
            showBigPictureNotification(bitmap, requestID, builder, icon, title, message, timestamp, resultPendingIntent, soundUri);
        } else {
            showBigTextNotification(requestID, builder, icon, title, message, timestamp, resultPendingIntent, soundUri);
        }

        // Runs after posting, for every non-empty message.
        playNotificationSound();
    }


}
