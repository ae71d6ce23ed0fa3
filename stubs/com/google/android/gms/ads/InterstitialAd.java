// Stand-in for the Google Mobile Ads SDK's InterstitialAd, because the ad service is not served here and no ad can be had.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad that is never loaded: each loadAd reports ERROR_CODE_NO_FILL to the listener on
 * the main thread, and show() only logs that nothing is loaded.
 */
public final class InterstitialAd {
    private static final String TAG = "Ads";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    /** The context is not needed, as no ad is ever shown. */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        // Always false here, since no load ever succeeds; the real method turns true once a load
        // completes.
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        Log.w(TAG, "The interstitial has not loaded.");
    }
}
