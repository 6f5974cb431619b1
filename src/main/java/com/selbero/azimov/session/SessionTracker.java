package com.selbero.azimov.session;

import com.selbero.azimov.BaseActivity;

import core.app.analytics.event.AnalyticsEvent;
import core.app.framework.services.Core;

/**
 * Tracks the user's visit: a resume after more than 30 minutes in the background ends the
 * session (the activity's onSessionEnded) and starts a new one.
 */
public class SessionTracker {
    static final long TIMEOUT_MILLIS = 30 * 60 * 1000L;
    private static long pausedAt;

    private final BaseActivity activity;

    public SessionTracker(BaseActivity activity) {
        this.activity = activity;
    }

    public void pause() {
        pausedAt = System.currentTimeMillis();
    }

    public void resume() {
        if (pausedAt == 0 || System.currentTimeMillis() - pausedAt > TIMEOUT_MILLIS) {
            if (pausedAt != 0) {
                activity.onSessionEnded();
            }
            Core.getInstance().getAnalytics().track(new AnalyticsEvent("Session", "Start", activity.getLocalClassName()));
        }
        pausedAt = 0;
    }
}
