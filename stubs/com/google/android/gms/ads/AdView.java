// Stand-in for the Google Mobile Ads SDK's AdView, because the ad service is not served here and no ad can be had.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner that never fills: each loadAd reports ERROR_CODE_NO_FILL to the listener, on the main
 * thread after the call returns, and hides the view.
 */
public final class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // The real AdView does not change its own visibility when a load fails; this stub
                // hides itself on every load.
                setVisibility(GONE);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad is ever shown, so there is nothing to pause. */
    public void pause() {
    }

    /** No ad is ever shown, so there is nothing to resume. */
    public void resume() {
    }

    /** Drops the listener; a load still pending reports nothing. */
    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
