// Stand-in for the Google Mobile Ads SDK's InitializationStatus, because the ad service is not served here and no ad can be had.
package com.google.android.gms.ads.initialization;

/** The outcome of MobileAds.initialize. There are no mediation adapters to report on. */
public interface InitializationStatus {
}
