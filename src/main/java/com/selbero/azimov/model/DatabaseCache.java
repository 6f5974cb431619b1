/*
 * Keeps the current event's database name in EventPreferences and answers questions about its
 * file. DatabaseManager reads the name from here before every download and open.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.Controller;

import core.app.config.AppConfig;

/**
 * The downloaded event databases and the name of the current one. A single-event app's event
 * is the settings' event_db; a multi-event app has none until one is picked.
 */
public class DatabaseCache {
    private static final String CURRENT_DB_NAME = "currentDbName";

    public static String getCurrentDatabaseName() {
        // The default applies only while nothing is stored; once the name is set, or written back
        // by DatabaseManager.prepare, the stored name wins.
        return EventPreferences.getInstance().getString(CURRENT_DB_NAME,
                AppConfig.isMultiEvent() ? null : AppSetup.getString("event_db"));
    }

    public static void setCurrentDatabaseName(String name) {
        EventPreferences.getInstance().putString(CURRENT_DB_NAME, name);
    }

    public static void clearCurrentDatabaseName() {
        EventPreferences.getInstance().remove(CURRENT_DB_NAME);
    }

    /** Deletes the current event's downloaded database; the event stays current (clearCurrentDatabaseName forgets it). */
    public static void clear() {
        String name = getCurrentDatabaseName();
        // The database is closed before its file is deleted so no open handle is left on it; with
        // no current name only the close happens.
        DatabaseManager.close();
        if (name != null) {
            Controller.getAppContext().deleteDatabase(name);
        }
    }

    public static void checkAvailability(Context context, DatabaseManager.Listener listener) {
        String name = getCurrentDatabaseName();
        // Reports synchronously on the caller's thread, and a missing name counts as unavailable.
        listener.onDatabaseAvailabilityChecked(name != null && context.getDatabasePath(name).exists());
    }

    /** @return true once after a refresh of the event's data was requested */
    public static boolean isRefreshRequested() {
        boolean requested = EventPreferences.getInstance().getBoolean("refresh_requested", false);
        // Reading clears the flag: the first call after a request returns true, and every later
        // call returns false.
        EventPreferences.getInstance().remove("refresh_requested");
        return requested;
    }
}
