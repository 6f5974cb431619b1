/*
 * Sets the Logger's debug flag from the application's FLAG_DEBUGGABLE bit and installs a global
 * RxJava error handler.
 */
package shared.init.config;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.selbero.azimov.util.Logger;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * The last step of the app's start: debug logging only in debuggable builds, and errors of
 * disposed requests (which nothing can receive any more) logged instead of crashing.
 */
public class AppInitializer {
    public static void initialize(Application application) {
        Logger.setDebug((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Without a handler, RxJava passes undeliverable errors to the thread's uncaught-exception
        // handler, which crashes the app. This call replaces any earlier handler.
        RxJavaPlugins.setErrorHandler(error -> Logger.error("AppInitializer", "Undelivered error", error));
    }
}
