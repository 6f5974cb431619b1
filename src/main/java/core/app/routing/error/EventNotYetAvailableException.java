/*
 * A checked exception whose message carries the event name. DeepLinkRouter wraps it as the cause
 * of an IOException.
 */
package core.app.routing.error;

/**
 * A link to an event whose data the server does not serve yet.
 */
public class EventNotYetAvailableException extends Exception {
    public EventNotYetAvailableException(String eventName) {
        super("Event not yet available: " + eventName);
    }
}
