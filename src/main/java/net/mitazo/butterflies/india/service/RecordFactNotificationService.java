/*
 * Posts a random record fact as a notification and keeps itself running on a four-hour alarm. Each
 * start takes a fresh partial wake lock and readies the database and preferences. If fact
 * notifications are enabled, it runs a DatabaseUpdater with this service as listener. When the
 * updater reports onDone, FactNotificationTask loads a random fact on a background thread. Back on
 * the main thread, it builds the notification with detail and share actions, sets the next exact
 * alarm and stops the service. A disabled preference or a missing fact stops the service without
 * setting another alarm.
 */
package net.mitazo.butterflies.india.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.database.DatabaseUpdater;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Caption;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class RecordFactNotificationService extends Service implements DatabaseUpdater.UpdateListener {

    /**
     * Held from each start until the fact is posted or the service is destroyed; a new one
     * replaces it on every start.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Action set on the fact intent that RecordDetailActivity receives.
     */
    public static String widgetViewAction = "WidgetViewRecordInfo";

    @Override
    public void onStatus(String s) {

    }

    /**
     * The fact is read only after the database update has finished.
     */
    @Override
    public void onDone() {

        new FactNotificationTask().execute();
    }

    @Override
    public IBinder onBind(Intent arg1) {
        return null;
    }

    /**
     * pushNotification calls this directly after stopSelf, and the system calls it again when the
     * service stops; the isHeld check keeps the lock from being released twice.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * The default Service.onStartCommand would call onStart, but the override below does not call
     * super, so handleIntent runs once per start.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        handleIntent(intent);
    }

    /**
     * START_NOT_STICKY means a killed service is not restarted; the next run comes only from the
     * alarm or from another explicit start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("FactNotificationService", "RecordFactNotificationService - start");

        handleIntent(intent);

        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {

        Log.e("FactNotificationService", "handleIntent");

        // hold wake lock to ensure running
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created and acquired on every start after the previous one is
        // released, and onDestroy releases it if it is still held.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        // A partial wake lock keeps the CPU running, not the screen, while the update and the fact
        // task work. acquire is given no timeout, so the lock lasts until it is released.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "butterflies:keepAlive");
        wakeLock.acquire();

        // Called only to create the shared database instance with the application context before
        // the updater and the fact task use it.
        RecordDatabase.getInstance(MainApplication.getAppContext());
        AppPreferences.init(MainApplication.getAppContext());

        // When disabled, it stops before the update, so no notification is shown and no alarm is
        // set; the four-hour chain ends here.
        if (!AppPreferences.getInstance().isRecordFactNotificationEnabled()) {
            Log.e("FactNotificationService", "isRecordFactNotificationOn - false");
            stopSelf();
            return;
        }

        Log.e("FactNotificationService", "b4 performCheck");

        // go do the check
        DatabaseUpdater updater = new DatabaseUpdater(this);
        // The notification is not posted here; it follows later, from onDone.
        updater.update();
    }

    private class FactNotificationTask extends AsyncTask<Void, Void, Void> {

        private Caption fact;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread; pushNotification handles a null result.
            this.fact = RecordDatabase.getInstance(MainApplication.getAppContext()).getRandomRecordFact();
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {

            pushNotification();
        }

        private void pushNotification() {

            Log.e("FactNotificationService", "pushNotification - start");

            // Checked again because the preference may have changed while the update ran.
            if (!AppPreferences.getInstance().isRecordFactNotificationEnabled()) {
                Log.e("FactNotificationService", "pushNotification - false");
                stopSelf();
                return;
            }

            // Without a fact, no notification is shown, the alarm is not rescheduled and the
            // service stops.
            if (fact == null) {
                Log.e("FactNotificationService", "pushNotification - fact null");
                stopSelf();
                return;
            }

            Log.e("FactNotificationService", "pushNotification - send");

            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            Intent factIntent = new Intent(getApplicationContext(), RecordDetailActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(RecordDetailActivity.class);
            stackBuilder.addNextIntent(factIntent);

            // The fact's title is the key RecordDetailActivity gets. SINGLE_TOP with CLEAR_TOP
            // reuses an open instance instead of stacking another one.
            factIntent.putExtra("key", fact.getTitle());
            factIntent.putExtra("called_from_widget", true);
            factIntent.setAction(widgetViewAction);
            factIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT puts the new extras into an existing matching PendingIntent, so
            // the notification opens the latest fact.
            PendingIntent factPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, factIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String message = fact.getSubtitle();

            // share action
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s - %s", getString(R.string.notification_fact_title), message));
            shareIntent.setType("text/plain");

            // It shares request code 0 with the fact PendingIntent, but the chooser intent has a
            // different action, so the two PendingIntents stay separate.
            PendingIntent sharePendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    Intent.createChooser(shareIntent, getString(R.string.share_with)),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id "butterflies" must match the channel created below for Android O and
            // later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "butterflies");
            int iconId = R.drawable.ic_notification_record;
            builder.setSmallIcon(iconId);
            builder.setContentTitle(getString(R.string.notification_fact_title));
            builder.setAutoCancel(true);
            builder.setContentText(message);
            builder.setTicker(message);
            builder.setContentIntent(factPendingIntent);
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            // Waits 1000 ms, then vibrates for 1000 ms; the lights blink cyan, 500 ms on and 500
            // ms off.
            builder.setVibrate(new long[] { 1000, 1000 });
            builder.setLights(Color.CYAN, 500, 500);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            builder.addAction(R.drawable.ic_action_navigation_more_horiz, getString(R.string.notification_action_details), factPendingIntent);
            builder.addAction(R.drawable.ic_action_social_share, getString(R.string.share_with), sharePendingIntent);

            // Message 'Big text' style notification
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);

            builder.setStyle(style);

            // The large icon is a thumbnail loaded by AppHelper at 100 by 100 from the fact's
            // heading path; older versions show no large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                String path = fact.getHeading();
                builder.setLargeIcon(AppHelper.loadRoundedThumbnail(path, getApplicationContext(), 100, 100, 40.0F));
            }

            // From Android O, a notification needs a channel. Creating it on every post does no
            // harm, because the platform keeps an existing channel's importance and vibration
            // settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                CharSequence name = getString(R.string.notification_channel_name);
                String description = getString(R.string.notification_channel_desc);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("butterflies", name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(Color.CYAN);
                channel.setVibrationPattern(new long[] { 1000, 1000 });
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The id is fixed at 0, so a new fact replaces the previous one in the shade.
            notificationManager.notify(0, notification);

            // The alarm is set before the service stops, so the four-hour chain goes on.
            rescheduleAlarm();

            stopSelf();
            // Releases the wake lock right away instead of waiting for the system to destroy the
            // service.
            onDestroy();

            Log.e("FactNotificationService", "pushNotification - done");
        }
    }

    /**
     * Below Android M it returns without touching alarms. Otherwise it first cancels any pending
     * alarm for this service, so only one stays set. If still enabled, it sets a new exact alarm:
     * INTERVAL_HOUR is 3,600,000 ms, so the next start comes 14,400,000 ms from now. RTC_WAKEUP
     * with setExactAndAllowWhileIdle wakes the device even in Doze.
     */
    private void rescheduleAlarm() {

        // only rescheduling from v23 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        Log.e("FactNotificationService", "in rescheduleAlarm");

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), RecordFactNotificationService.class);
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        alarmManager.cancel(pintent);

        if (AppPreferences.getInstance().isRecordFactNotificationEnabled()) {

            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 4,
                    pintent);
        }
    }
}
