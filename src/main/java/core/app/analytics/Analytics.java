/*
 * track writes the event's text through Logger.debug, so nothing appears while Logger's debug
 * switch is off.
 */
package core.app.analytics;

import com.selbero.azimov.util.Logger;

import core.app.analytics.event.AnalyticsEvent;

/**
 * The app's analytics: tracked events are logged. An analytics service is not part of the app,
 * so nothing is sent.
 */
public class Analytics {
    public void track(AnalyticsEvent event) {
        Logger.debug("Analytics", event.toString());
    }
}
