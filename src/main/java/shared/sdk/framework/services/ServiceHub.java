/*
 * Starts the app in two steps. init replaces Core with a new, empty one and records the hub. start
 * then registers the session, routing and terms instances and marks Core ready, which runs the
 * queued whenReady callbacks.
 */
package shared.sdk.framework.services;

import android.content.Context;

import core.app.framework.services.Core;
import core.app.login.SessionService;
import core.app.routing.DeepLinkRouter;
import core.app.settings.terms.Termsofuse;

/**
 * Creates the app's Core (init) and starts it (start): registers its services and features,
 * which read the app's settings, and makes it ready.
 */
public class ServiceHub {
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static ServiceHub instance;

    public static void init(Context context) {
        Core.create();
        instance = new ServiceHub();
    }

    public static ServiceHub getInstance() {
        return instance;
    }

    public void start() {
        Core core = Core.getInstance();
        core.register(SessionService.class, new SessionService());
        core.register(DeepLinkRouter.class, new DeepLinkRouter());
        core.register(Termsofuse.class, new Termsofuse());
        // Called last, so queued callbacks run only once every registration is in place.
        core.setReady();
    }
}
