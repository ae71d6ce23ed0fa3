// Stand-in for the Google Mobile Ads SDK's AdRequest, because the ad service is not served here and no ad can be had.
package com.google.android.gms.ads;

/** What an ad is asked for with. It carries nothing, as no targeting is set. */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
