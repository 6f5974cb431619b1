/*
 * Wraps named SharedPreferences files, caching one wrapper per name, over a static context set by
 * init. The "global" name serves app-wide values, and "event" yields the EventPreferences
 * subclass. Each put writes with apply, so reads see the value at once while the disk write
 * happens later.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the whole app, whatever the event.
 */
public class GlobalPreferences {
    private static Context context;
    private static final Map<String, GlobalPreferences> instances = new HashMap<>();
    protected final SharedPreferences preferences;

    protected GlobalPreferences(String name) {
        // Reads the static context, so a wrapper built before init throws NullPointerException.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Binds the preferences to the app's context; called once at start. */
    public static void init(Context appContext) {
        context = appContext;
        // Clearing the cache makes later lookups build wrappers over the new context.
        instances.clear();
    }

    public static GlobalPreferences getInstance() {
        return get("global");
    }

    protected static synchronized GlobalPreferences get(String name) {
        GlobalPreferences preferences = instances.get(name);
        if (preferences == null) {
            // The special case makes get("event") return an EventPreferences, as
            // EventPreferences.getInstance expects.
            preferences = name.equals("event") ? new EventPreferences() : new GlobalPreferences(name);
            instances.put(name, preferences);
        }
        return preferences;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
