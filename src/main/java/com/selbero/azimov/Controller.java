/*
 * Application subclass that records itself as a static instance, runs startup initializers in a
 * fixed order, and empties both caches when the system reports memory pressure.
 */
package com.selbero.azimov;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.util.Log;

import shared.init.config.AppInitializer;
import shared.sdk.framework.services.ServiceHub;

import com.selbero.azimov.cache.CacheManager;
import com.selbero.azimov.cache.MemoryCache;
import com.selbero.azimov.startup.Bootstrap;

public class Controller extends Application {
    private static Application instance;

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    /**
     * Throws until onCreate has stored the instance, so getAppContext also fails before then.
     */
    public static Application getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("Application not created yet!");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        // Set before the initializers run so that any of them can call getInstance or
        // getAppContext.
        instance = this;
        Log.d("eb.Controller", "onCreate");
        Bootstrap.initialize(applicationContext);
        ServiceHub.init(applicationContext);
        AppSetup.setup(applicationContext);
        // Started only after ServiceHub.init and AppSetup have run with the same context.
        ServiceHub.getInstance().start();
        AppInitializer.initialize(this);
    }

    @Override
    public void onLowMemory() {
        // Both caches are cleared before the framework's handler runs.
        Log.i("eb.Controller", "x THE CACHE FROM LOW MEMORY");
        MemoryCache.clear();
        CacheManager.getInstance().clearAll();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_RUNNING_CRITICAL and every higher level clear both caches, and lower levels
        // keep them.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.i("eb.Controller", "CLEARING THE CACHE FROM LOW MEMORY TRIM LEVEL: " + level);
            MemoryCache.clear();
            CacheManager.getInstance().clearAll();
        }
        super.onTrimMemory(level);
    }
}
