// Stand-in for the Google Mobile Ads SDK's AdListener, because the ad service is not served here and no ad can be had.
package com.google.android.gms.ads;

/** Told what becomes of an ad. Every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    /** errorCode is one of the AdRequest.ERROR_CODE_ constants. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
