// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, because the ad service is not served here and no ad can be had.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
