/*
 * Opens the local.db SQLite file at version 1 and keeps one writable handle in a static field for
 * the process. open is synchronized and reopens only when no handle exists or the last one was
 * closed, so repeated calls reuse the same handle.
 */
package com.selbero.azimov.model.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own data on the device (favourites, notes), kept apart from the event's database.
 */
public class LocalStore extends SQLiteOpenHelper {
    private static SQLiteDatabase database;

    private LocalStore(Context context) {
        super(context, "local.db", null, 1);
    }

    public static synchronized void open(Context context) {
        if (database == null || !database.isOpen()) {
            database = new LocalStore(context).getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
