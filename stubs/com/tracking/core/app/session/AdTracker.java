// Stand-in for an ad-session tracker (com.tracking.core), because that library is part of the ad service, which is not served here.
package com.tracking.core.app.session;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Counts the ad sessions of one activity: start() opens a session, resume() counts a return to it.
 * Nothing is sent anywhere.
 */
public class AdTracker {
    private int sessionCount;
    private int resumeCount;
    private long sessionStartTime;

    /** The activity is not needed, as nothing is reported. */
    public AdTracker(Activity activity) {
    }

    public void start() {
        sessionCount++;
        sessionStartTime = SystemClock.elapsedRealtime();
    }

    public void resume() {
        resumeCount++;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public int getResumeCount() {
        return resumeCount;
    }

    /** Milliseconds since the last start(), or 0 before the first. */
    public long getSessionDuration() {
        return sessionCount == 0 ? 0 : SystemClock.elapsedRealtime() - sessionStartTime;
    }
}
