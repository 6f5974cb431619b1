/*
 * Holds the app's settings in one static Properties table that setup fills from a bundled raw
 * resource. Every getter reads that table, so setup must run first or lookups return null or their
 * defaults. getStringOrDefault, getInt and getUrl treat an empty value like a missing one.
 */
package com.selbero.azimov;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from the settings file shipped with the app (res/raw/app_setup).
 * Relative paths in it ("/version") are resolved against server_url by {@link #getUrl}.
 */
public class AppSetup {
    private static final Properties settings = new Properties();

    public static void setup(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.app_setup)) {
            // load replaces existing keys, so running setup again overwrites an earlier set for
            // any key the file also holds.
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the app settings", e);
        }
    }

    public static String getString(String key) {
        return settings.getProperty(key);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        String value = settings.getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static boolean getBoolean(String key) {
        // Case is ignored and anything else, missing included, gives false: "TRUE" is true, "yes"
        // is false.
        return Boolean.parseBoolean(settings.getProperty(key));
    }

    public static int getInt(String key, int defaultValue) {
        String value = getStringOrDefault(key, null);
        // Surrounding spaces are trimmed, so " 30 " gives 30; a value that is not a number throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /** @return the setting's path on the app's server, or "" when the setting is empty */
    public static String getUrl(String key) {
        String path = getStringOrDefault(key, "");
        return path.isEmpty() || path.contains("://") ? path : getString("server_url") + path;
    }

    /** Overrides a setting for this process, as the start command and tests do for server_url. */
    public static void set(String key, String value) {
        settings.setProperty(key, value);
    }
}
