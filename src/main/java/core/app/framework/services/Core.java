/*
 * Keeps one process-wide Core that ServiceHub creates and fills. One map from class to instance
 * serves both services and features. whenReady queues callbacks until setReady sets the ready flag
 * and drains the queue. The signed-in user is not held in memory: it is stored as JSON in
 * GlobalPreferences, and getUserData parses it again on every call.
 */
package core.app.framework.services;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.model.GlobalPreferences;

import core.app.analytics.Analytics;
import core.app.login.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's core: the services and features that ServiceHub registers at start, the analytics
 * and the signed-in user. It is ready once ServiceHub has started it.
 */
public class Core {
    /**
     * Replaced by each call to create. getInstance throws until the first create.
     */
    private static Core instance;

    /**
     * Keyed by exact class, so a lookup by a superclass or interface finds nothing unless the
     * instance was registered under it. Registering the same class again replaces the earlier
     * instance.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Runnable> whenReady = new ArrayList<>();
    private final Analytics analytics = new Analytics();
    private boolean ready;

    public static void create() {
        instance = new Core();
    }

    public static Core getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Core not created yet");
        }
        return instance;
    }

    /** Registers a service or feature under its class. */
    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T getService(Class<T> type) {
        // An unregistered type gives null, because Class.cast passes null through.
        return type.cast(services.get(type));
    }

    public <T> T getFeature(Class<T> type) {
        // Features and services share the same map.
        return getService(type);
    }

    /** Runs the callback now when ready, else once ready unless the owner is destroyed by then. */
    public synchronized void whenReady(Runnable callback, LifecycleOwner owner) {
        if (ready) {
            callback.run();
        } else {
            // The owner's state is checked when setReady runs, not now, so a screen destroyed
            // while it waited is skipped.
            whenReady.add(() -> {
                if (owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                    callback.run();
                }
            });
        }
    }

    public synchronized void setReady() {
        ready = true;
        // Callbacks run on the caller's thread while the lock is held, so a whenReady call from
        // another thread waits until the queue is drained.
        for (Runnable callback : whenReady) {
            callback.run();
        }
        whenReady.clear();
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /** Whether auto-login comes from the session server's answer rather than the local login. */
    public boolean usesRemoteAutoLogin() {
        return AppSetup.getBoolean("remote_auto_login");
    }

    public void setUserData(UserData userData) {
        // A null user stores null, which getUserData reads back as null.
        GlobalPreferences.getInstance().putString("user_data", userData == null ? null : userData.toJson());
    }

    public UserData getUserData() {
        return UserData.fromJson(GlobalPreferences.getInstance().getString("user_data", null));
    }
}
