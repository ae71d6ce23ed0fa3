// Stand-in for an ad-session tracker (com.tracking.core), because that library is part of the ad service, which is not served here.
package com.tracking.core.app.session;

import android.app.Activity;

/**
 * Tracks the ad sessions of one activity: start() opens a session, resume() marks a return to it.
 * There is no ad service to report to, so nothing is kept or sent.
 */
public class AdTracker {
    public AdTracker(Activity activity) {
    }

    public void start() {
    }

    public void resume() {
    }
}
