/*
 * Reschedules the fact-notification service alarm whenever this broadcast arrives: it initialises
 * the database and preferences, cancels any pending alarm for the service, and sets a new one four
 * hours out only when fact notifications are enabled.
 */
package net.mitazo.butterflies.india.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("AlarmReceiver", "AlarmReceiver - start");

        RecordDatabase.getInstance(context);
        AppPreferences.init(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, RecordFactNotificationService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        // Cancelling first means a disabled switch leaves no alarm and an enabled one never stacks
        // a second.
        am.cancel(pi);

        if (AppPreferences.getInstance().isRecordFactNotificationEnabled()) {
            Log.e("AlarmReceiver", "AlarmReceiver - Alarm set");
            // Four hours
            long interval = 4 * 60 * 60 * 1000;
            // The interval is 4 × 3,600,000 ms = 14,400,000 ms; on M and later the alarm fires
            // once, even in idle, while below M it repeats inexactly at that interval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
            } else {
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);

            }
        }
    }
}
