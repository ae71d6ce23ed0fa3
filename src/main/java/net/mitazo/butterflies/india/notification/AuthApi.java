/*
 * Holds the sync states and results as enums, and tells whether a given service class is among the
 * services that ActivityManager reports as running.
 */
package net.mitazo.butterflies.india.notification;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sync states and results sent by name in the sync status broadcast, and a check for a running
 * service.
 */
public class AuthApi {

    public enum SyncState {
        START, IN_PROGRESS, COMPLETE
    }

    public enum SyncResult {
        SUCCESS, FAILURE, CANCELLED
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
