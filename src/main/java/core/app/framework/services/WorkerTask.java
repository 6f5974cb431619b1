/*
 * Reads the first event name from the given database and publishes it as the app's only dynamic
 * shortcut, which opens the home activity. BackgroundWorker calls run on its own thread, some time
 * after the task was made.
 */
package core.app.framework.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;

/**
 * A task for the current event's database: publishes the app's shortcut to the home activity,
 * labelled with the event's name.
 */
public class WorkerTask {
    private final SQLiteDatabase database;

    public WorkerTask(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Package-private, so only code in this package, such as BackgroundWorker, can run it.
     */
    void run(Context context, Class<?> homeActivityClass) {
        // The database may have been closed (another event picked, the cache cleared) since the
        // task was scheduled: then it is left alone. Else the task holds a reference to it for the
        // length of its query, so that a close on another thread takes effect only once the query ends.
        if (database == null) {
            return;
        }
        try {
            database.acquireReference();
        } catch (IllegalStateException alreadyClosed) {
            return;
        }
        String name;
        try (Cursor cursor = database.rawQuery("SELECT name FROM events LIMIT 1", null)) {
            // An empty events table publishes nothing. The finally block still releases the
            // reference.
            if (!cursor.moveToFirst()) {
                return;
            }
            name = cursor.getString(0);
        } finally {
            // Balances the acquireReference above on every path, including the early return and a
            // failing query.
            database.releaseReference();
        }
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        // getSystemService gives null when the service is not available, for example below API 25,
        // where ShortcutManager does not exist.
        if (shortcuts != null) {
            // setDynamicShortcuts replaces all earlier dynamic shortcuts, so at most one remains,
            // with the id "event".
            shortcuts.setDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(context, "event")
                    .setShortLabel(name)
                    .setIntent(new Intent(Intent.ACTION_MAIN).setClass(context, homeActivityClass))
                    .build()));
        }
    }
}
