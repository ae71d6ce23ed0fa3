/*
 * Wraps one InterstitialAd so that an action can wait for an ad. showAd either runs the callback
 * at once or stores it and shows the ad, and the ad listener later hands the stored callback back.
 * The ad reloads from the constructor, from resume and, when asked, from a close. lastShownAt
 * gives a minimum gap between ads.
 */
package common.base.app.utils;

import android.app.Activity;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Puts an interstitial ad in front of an action. The action runs from the callback: when the ad
 * closes, or at once when no ad is loaded or the last ad was shown less than the interval ago.
 */
public class InterstitialHelper {

    public interface Callback {
        void onAdClosed();
    }

    private final InterstitialAd interstitialAd;
    private final long minIntervalMillis;
    /**
     * -1 means no ad has been shown yet, which lets the first showAd skip the interval check.
     */
    private long lastShownAt = -1;
    private Callback pendingCallback;
    private boolean reloadAfterClose;

    /**
     * @param minIntervalSeconds the least time between two ads shown by this helper
     */
    public InterstitialHelper(String adUnitId, Activity activity, long minIntervalSeconds) {
        // Seconds to milliseconds in long arithmetic. For example, 60 gives 60000.
        minIntervalMillis = minIntervalSeconds * 1000L;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The pending callback is cleared before it runs, so a showAd from inside the
                // callback can store a new one, and a second close cannot run the old one twice.
                Callback callback = pendingCallback;
                pendingCallback = null;
                if (reloadAfterClose) {
                    loadAd();
                }
                if (callback != null) {
                    callback.onAdClosed();
                }
            }
        });
        loadAd();
    }

    /**
     * @param reload whether to load the next ad once this one closes
     */
    public void showAd(Callback callback, boolean reload) {
        long now = SystemClock.elapsedRealtime();
        // With a 60 s interval and an ad shown at t, a call at t+30000 ms runs the callback at
        // once, and a call at t+60000 ms may show the next ad.
        if (!interstitialAd.isLoaded() || (lastShownAt >= 0 && now - lastShownAt < minIntervalMillis)) {
            callback.onAdClosed();
            return;
        }
        pendingCallback = callback;
        // The reload choice is overwritten on each show, so only the latest call's flag applies
        // when the ad closes.
        reloadAfterClose = reload;
        lastShownAt = now;
        interstitialAd.show();
    }

    /** Loads an ad when none is loaded or loading, as when the screen comes back. */
    public void resume() {
        loadAd();
    }

    private void loadAd() {
        // Guards against a second request while an ad is loaded or still loading, so resume and
        // close can both call this freely.
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
