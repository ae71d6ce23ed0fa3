/*
 * Gathers static helpers used across the app: a language list sorted by display name, distance
 * text in m or km, search normalisation, rounded asset thumbnails, activity transitions applied
 * only below API 21, and scheduling of a fact notification alarm. The sync checks compare times
 * stored in AppPreferences with wall-clock time through elapsedSince. The alarm code keeps the
 * isNotificationOn flag in AppPreferences in step with AlarmManager. Scheduling sets the flag once
 * an alarm is registered, and cancelling clears it. Both sides build the same service
 * PendingIntent, so a cancel matches the earlier schedule.
 */
package net.mitazo.butterflies.india.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.service.AlarmReceiver;
import net.mitazo.butterflies.india.service.NotificationSyncJobIntentService;
import net.mitazo.butterflies.india.service.RecordFactNotificationService;

public class AppHelper {

    public static final Map<String, Integer> unitCodes = new HashMap<>();
    public static final Map<String, Double> conversionFactors = new HashMap<>();

    static {
        conversionFactors.put("in", 0.3937);
        conversionFactors.put("ft", 0.0328);
    }


    /**
     * Arrays.asList gives a fixed-size list backed by its array, so Collections.sort reorders it
     * in place and the caller gets a list that can't grow or shrink; order follows getDisplayName
     * ignoring case, not enum order.
     */
    public static List<Language> getSortedLanguages() {
        List<Language> langs = Arrays.asList(Language.MARATHI, Language.BENGALI,
                Language.ASSAMESE, Language.MALAYALAM, Language.TAMIL);

        Collections.sort(langs, new Comparator<Language>() {
            @Override
            public int compare(final Language lang1, final Language lang2) {
                return lang1.getDisplayName().compareToIgnoreCase(lang2.getDisplayName());
            }
        });

        return langs;
    }

    /**
     * Distances of 1000 m or more are shown in kilometres with at most one decimal, shorter ones
     * in whole metres, both rounded half up in the default locale's format; for example 1234.5
     * becomes 1.2345 km and prints as 1.2 km, while 850.5 prints as 851 m.
     */
    public static String formatDistance(double distanceInMeters) {
        NumberFormat defaultFormat = NumberFormat.getNumberInstance();

        if (distanceInMeters >= 1000) {
            defaultFormat.setMaximumFractionDigits(1);
            defaultFormat.setRoundingMode(RoundingMode.HALF_UP);
            return defaultFormat.format(distanceInMeters / 1000) + " km";
        } else {
            defaultFormat.setMaximumFractionDigits(0);
            defaultFormat.setRoundingMode(RoundingMode.HALF_UP);
            return defaultFormat.format(distanceInMeters) + " m";
        }
    }


    /**
     * Lower-cases the text and strips hyphens, spaces, apostrophes and dots so differently
     * punctuated names compare equal, e.g. "Blue-Tiger's Wing." becomes "bluetigerswing"; the dot
     * is escaped because replaceAll takes a regular expression.
     */
    public static String normalizeForSearch(String originalString) {
        return originalString.toLowerCase()
                .replaceAll("-", "")
                .replaceAll(" ", "")
                .replaceAll("'", "")
                .replaceAll("\\.", "");
    }

    /**
     * Reads thumbnails/<name>.jpg as a low-memory RGB_565 bitmap centre-cropped to the requested
     * size; decodeSampledAsset returns null on failure and roundCorners passes null through, so a
     * missing thumbnail yields null instead of an exception.
     */
    public static Bitmap loadRoundedThumbnail(String thumbnailName, Context context, int width, int height, float radius) {
        Bitmap btm = ImageUtils.decodeSampledAsset(context, "thumbnails/" + thumbnailName + ".jpg", width, height, true);
        return ImageUtils.roundCorners(btm, radius);
    }

    /**
     * A stored time of 0 means no sync was recorded, so it is due at once; otherwise it is due
     * after 43,200,000 ms (12 hours) of wall-clock time, and a negative gap from a clock set back
     * counts as not due.
     */
    public static boolean isLongSyncDue() {
        AppPreferences appPrefs = AppPreferences.getInstance();
        long lastSyncedAt = appPrefs.getLastNotificationSyncTime();
        if (lastSyncedAt == 0)
            return true;

        long elapsedTime = elapsedSince(lastSyncedAt);

        // 12 hours
        return !(elapsedTime < 43200000L);
    }

    /**
     * Same rule as isLongSyncDue but on the last fact notification time with a 14,400,000 ms (4
     * hours) threshold; 3.5 hours after it, this returns false.
     */
    public static boolean isShortSyncDue() {
        AppPreferences appPrefs = AppPreferences.getInstance();
        long lastSyncedAt = appPrefs.getLastFactNotificationTime();
        if (lastSyncedAt == 0)
            return true;

        long elapsedTime = elapsedSince(lastSyncedAt);

        // 4 hours
        return !(elapsedTime < 14400000L);
    }

    /**
     * The transition is applied after the start call because overridePendingTransition acts on the
     * activity change just requested.
     */
    public static void startActivityForResultWithTransition(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        applyForwardTransition(activity);
    }

    public static void applyBackTransition(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(R.anim.open_main, R.anim.close_next);

    }

    public static void applyForwardTransition(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    public static void startActivityWithTransition(Activity activity, Intent intent) {
        activity.startActivity(intent);
        applyForwardTransition(activity);
    }

    public static void runNotificationSync(Context context) {
        NotificationSyncJobIntentService.enqueue(context);
    }

    /**
     * The isNotificationOn flag stops a repeat call from registering the alarm again. Disabling
     * the feature cancels the alarm and clears the flag.
     */
    @SuppressWarnings("deprecation")
    private static void scheduleFactAlarm(Context context) {

        // Set up a pending intent to be triggered when the alarm expires
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // Request code 0 and this exact service intent identify the alarm; cancelFactAlarm
        // must build the same PendingIntent so that cancel matches it.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, RecordFactNotificationService.class), 0);

        // Only the first call while enabled registers an alarm; later calls find isNotificationOn
        // set and do nothing.
        if (AppPreferences.getInstance().isRecordFactNotificationEnabled()) {
            if (!AppPreferences.getInstance().isNotificationOn()) {
                Log.e("MainApplication", "MainApplication - Alarm set");
                // From API 23 the AlarmReceiver component is enabled and one exact alarm is set 4
                // hours ahead in wall-clock time, allowed while idle; below that an inexact alarm
                // repeats every 4 hours on the elapsed-realtime clock, which keeps counting
                // through sleep.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("MainApplication", "MainApplication - Alarm set >= OS.M");
                    ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
                    PackageManager pm = context.getPackageManager();
                    pm.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 14400000L, alarmIntent);
                } else {
                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 14400000L,
                            14400000L, alarmIntent);
                }

                AppPreferences.getInstance().setNotificationOn(true);
            }
        } else {
            // Clearing the flag here lets a later enable register the alarm again.
            alarmMgr.cancel(alarmIntent);
            AppPreferences.getInstance().setNotificationOn(false);
        }
    }

    /**
     * On API 21 and later a disabled setting returns here without cancelling, so
     * scheduleFactAlarm's cancel branch is reached only through the pre-21 path of scheduleAlarm.
     */
    private static void ensureAlarmJob(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (!AppPreferences.getInstance().isRecordFactNotificationEnabled())
            return;

        scheduleFactAlarm(context);
    }

    public static void scheduleAlarm(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ensureAlarmJob(context);
        else
            scheduleFactAlarm(context);
    }

    @SuppressWarnings("deprecation")
    private static void cancelFactAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Must match the PendingIntent built in scheduleFactAlarm, or cancel finds nothing.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, RecordFactNotificationService.class), 0);
        alarmMgr.cancel(alarmIntent);


        AppPreferences.getInstance().setNotificationOn(false);
    }

    private static void cancelFactAlarmFromApi21(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelFactAlarm(context);
        }
    }

    /**
     * Both branches end in cancelFactAlarm, since cancelFactAlarmFromApi21 is only called when its
     * own API 21 check already holds.
     */
    public static void cancelOrSkipAlarm(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cancelFactAlarmFromApi21(context);
        else
            cancelFactAlarm(context);
    }

    /**
     * Measures wall-clock milliseconds from the given epoch time to now, so changing the device
     * clock shifts the result; an input of 0 gives 0.
     */
    private static long elapsedSince(long providedTime) {
        if (providedTime == 0) return 0;
        Date now = new Date();
        long currentTime = now.getTime();

        return currentTime - providedTime;
    }

}
