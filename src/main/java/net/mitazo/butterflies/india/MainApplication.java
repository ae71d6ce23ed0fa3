/*
 * Application subclass that keeps a static reference to itself for code that needs a Context
 * without one at hand. On start it initialises preferences, the record database and the mobile ads
 * SDK. It then schedules or cancels the fact notification alarm, depending on a stored preference.
 */
package net.mitazo.butterflies.india;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.database.RecordDatabase;

public class MainApplication extends MultiDexApplication {
    /**
     * The constructor overwrites this field, so getAppContext returns the most recently
     * constructed instance.
     */
    private static MainApplication instance = new MainApplication();

    public MainApplication() {
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before AppPreferences.getInstance is used below.
        AppPreferences.init(this);
        RecordDatabase.getInstance(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // Marks one device ID as an ads test device for every ad request.
        builder.setTestDeviceIds(Collections.singletonList("B3EEABB8EE11C2BE770B684D95219ECB"));
        MobileAds.setRequestConfiguration(builder.build());
        // The alarm is scheduled when the preference is on and cancelled or skipped otherwise.
        if (AppPreferences.getInstance().isRecordFactNotificationEnabled())
            AppHelper.scheduleAlarm(this);
        else AppHelper.cancelOrSkipAlarm(this);
    }
}
