/*
 * Downloads, installs and opens the current event's SQLite database, whose name comes from
 * DatabaseCache. download fetches into a temporary .part file on the network executor, and install
 * swaps it in under the class lock. open shares one SQLiteDatabase held in a static field, then
 * runs the init tasks and posts the completion event. Listeners register in download and hear
 * progress and results only while still registered.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.events.AppDbInitTasksCompleteEvent;
import com.selbero.azimov.model.bus.BusProvider;
import com.selbero.azimov.services.RequestQueue;
import com.selbero.azimov.services.TaskExecutors;
import com.selbero.azimov.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The current event's database: the SQLite file downloaded from the event server
 * (database_url + "/" + name) into the app's databases folder, and opened.
 */
public class DatabaseManager {
    public interface Listener {
        void onDatabaseAvailabilityChecked(boolean databaseAvailable);

        void onDatabaseDownloadProgress(int percentage);

        void onDatabaseReady();

        void onDatabaseError(String errorMessage);

        void onNetworkDownloadRequired(String message);
    }

    /**
     * Copy-on-write, so removeListener on one thread and notify on the network thread need no
     * shared lock.
     */
    private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Accessed only through the synchronized methods; null when nothing is open.
     */
    private static SQLiteDatabase database;

    /** Makes the event's database name current if none is yet. */
    public static void prepare() {
        String name = DatabaseCache.getCurrentDatabaseName();
        // Writing the name back stores a single-event app's default from the settings into
        // EventPreferences, so later reads come from there; a null name is not stored.
        if (name != null) {
            DatabaseCache.setCurrentDatabaseName(name);
        }
    }

    public static void download(Context context, Listener listener) {
        download(context, listener, false);
    }

    /**
     * Downloads the current event's database; without anyNetwork, a missing connection asks the
     * listener for one (onNetworkDownloadRequired) instead.
     */
    public static void download(Context context, Listener listener, boolean anyNetwork) {
        // Registered before the connection check, so the listener stays registered on the
        // no-connection path too, until removeListener.
        listeners.add(listener);
        if (!anyNetwork && !isConnected(context)) {
            listener.onNetworkDownloadRequired(context.getString(R.string.internet_connection_required_schedule));
            return;
        }
        // The callbacks below run on whatever thread the network executor uses, not the caller's.
        TaskExecutors.network().execute(() -> {
            String name = DatabaseCache.getCurrentDatabaseName();
            File part = null;
            try {
                if (name == null) {
                    throw new IOException("No event picked");
                }
                File path = context.getDatabasePath(name);
                path.getParentFile().mkdirs();
                // The download goes to a temporary file beside the database, so a failed transfer
                // never touches the installed one.
                part = File.createTempFile(name, ".part", path.getParentFile());
                // With database_url "/db" and event "e1", the request goes to server_url followed
                // by "/db/e1". A false result takes the same error path as an IOException.
                if (!RequestQueue.download(AppSetup.getUrl("database_url") + "/" + name, part,
                        percentage -> notify(listener, l -> l.onDatabaseDownloadProgress(percentage)))) {
                    throw new IOException("No database for " + name);
                }
                install(context, name, part);
                notify(listener, Listener::onDatabaseReady);
            } catch (IOException e) {
                Logger.error("DatabaseManager", "download failed", e);
                notify(listener, l -> l.onDatabaseError(context.getString(R.string.error_unable_to_download_database)));
            } finally {
                if (part != null) {
                    // This also runs on success, but after the rename the temporary path is gone,
                    // so it only removes what a failure left behind.
                    part.delete();
                }
            }
        });
    }

    /** Puts the downloaded file in the place of the event's database, closing that first. */
    private static synchronized void install(Context context, String name, File file) throws IOException {
        // Closing first keeps the shared handle from pointing at a deleted file, and
        // deleteDatabase also removes the old database's SQLite side files.
        close();
        context.deleteDatabase(name);
        if (!file.renameTo(context.getDatabasePath(name))) {
            throw new IOException("Cannot store the database " + name);
        }
    }

    /**
     * Opens the current event's database (unless it is open already), then runs its init tasks in the background and posts
     * AppDbInitTasksCompleteEvent.
     * @return false when there is no database to open
     */
    public static synchronized boolean open(Context context) {
        String name = DatabaseCache.getCurrentDatabaseName();
        if (name == null || !context.getDatabasePath(name).exists()) {
            return false;
        }
        String path = context.getDatabasePath(name).getPath();
        // The database is reopened only when nothing is open or a different event's file is open,
        // so repeated calls for one event reuse the handle. The init tasks and the event still run
        // on each call.
        if (database == null || !database.getPath().equals(path)) {
            close();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        SQLiteDatabase opened = database;
        // Each call pairs this acquire with one release in the task's finally.
        opened.acquireReference();
        TaskExecutors.background().execute(() -> {
            try {
                mapCachedFiles(context, opened);
            } finally {
                opened.releaseReference();
            }
            // The event is posted after the release, and only when mapCachedFiles returns
            // normally.
            BusProvider.post(new AppDbInitTasksCompleteEvent());
        });
        return true;
    }

    /**
     * Init task: maps the event's theme files to their local files, once per event. It reads the database that open
     * opened, which open holds for it until it ends, even if that is closed meanwhile.
     */
    private static void mapCachedFiles(Context context, SQLiteDatabase database) {
        EventPreferences preferences = EventPreferences.getInstance();
        if (preferences.getBoolean("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED", false)) {
            return;
        }
        try (Cursor cursor = database.rawQuery("SELECT name, path FROM theme_files", null)) {
            while (cursor.moveToNext()) {
                CachedFileMap.getInstance().put(cursor.getString(0), cursor.getString(1),
                        new File(new File(context.getFilesDir(), "theme"), cursor.getString(0)));
            }
        }
        // Set only after every row is stored, so a query that throws leaves the mapping to be
        // retried on the next open.
        preferences.putBoolean("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED", true);
    }

    public static synchronized SQLiteDatabase getCurrentDatabase() {
        return database;
    }

    static synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /** The database lives in the app's own storage, which needs no permission. */
    public static String[] getRequiredPermissions() {
        return new String[0];
    }

    public static boolean hasPermissions(String[] permissions) {
        // With the empty array from getRequiredPermissions the loop never runs and the result is
        // true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(Controller.getAppContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private interface Call {
        void on(Listener listener);
    }

    /** Reports to the listener unless it has been removed meanwhile. */
    private static void notify(Listener listener, Call call) {
        // A listener removed while a download runs hears nothing more from it.
        if (listeners.contains(listener)) {
            call.on(listener);
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
