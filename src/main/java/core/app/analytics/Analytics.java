package core.app.analytics;

import com.selbero.azimov.util.Logger;

import core.app.analytics.event.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's analytics: events tracked in this process, logged. An analytics service is not part
 * of the app, so nothing is sent.
 */
public class Analytics {
    private final List<AnalyticsEvent> tracked = new ArrayList<>();

    public void track(AnalyticsEvent event) {
        tracked.add(event);
        Logger.debug("Analytics", event.toString());
    }

    public List<AnalyticsEvent> getTracked() {
        return tracked;
    }
}
