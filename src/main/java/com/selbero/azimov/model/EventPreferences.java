/*
 * Event-scoped values in the "event" preferences file. Only GlobalPreferences.get builds them,
 * which makes the cast in getInstance hold.
 */
package com.selbero.azimov.model;

/**
 * Values kept for the current event: its database name, the accepted password, the copied files.
 */
public class EventPreferences extends GlobalPreferences {
    EventPreferences() {
        super("event");
    }

    public static EventPreferences getInstance() {
        return (EventPreferences) get("event");
    }
}
