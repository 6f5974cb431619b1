/*
 * Holds three fixed strings. toString joins them with " / ", so ("menu", "open", "map") gives
 * "menu / open / map", and a null part prints as null.
 */
package core.app.analytics.event;

/**
 * One analytics event: category, action, label.
 */
public class AnalyticsEvent {
    public final String category;
    public final String action;
    public final String label;

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }

    @Override
    public String toString() {
        return category + " / " + action + " / " + label;
    }
}
