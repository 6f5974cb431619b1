/*
 * Wraps one Otto bus shared by the whole app. Otto's default bus enforces the main thread, so
 * register and unregister must be called there. post hands the event to the main thread itself and
 * delivers it later, even when called from the main thread.
 */
package com.selbero.azimov.model.bus;

import com.selbero.azimov.util.AppUtils;
import com.squareup.otto.Bus;

/**
 * The app's event bus (Otto, on the main thread).
 */
public class BusProvider {
    private static final Bus bus = new Bus();

    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    /** Unregistering an object that is not registered does nothing. */
    public static void unregister(Object subscriber) {
        try {
            bus.unregister(subscriber);
        } catch (IllegalArgumentException notRegistered) {
            // already unregistered
        }
    }

    /** Posts the event on the main thread, whichever thread calls. */
    public static void post(Object event) {
        AppUtils.postToMainThread(() -> bus.post(event));
    }
}
