/*
 * Reads the event database's modals for a trigger and drops those the user has already seen,
 * keeping the seen marks in the event's preferences. forTrigger and markSeen share the key form
 * "modal_seen_" plus the id, so id 3 uses "modal_seen_3". A modal keeps coming back from
 * forTrigger until markSeen runs for it.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A message from the event's database shown on a trigger (the intro at start-up), until the
 * user has seen it.
 */
public class Modal {
    public enum Trigger {
        STARTUP
    }

    public final long id;
    public final String title;
    public final String body;

    Modal(long id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
    }

    /** @return the trigger's modals not seen yet, empty without an open database */
    public static List<Modal> forTrigger(Trigger trigger) {
        List<Modal> modals = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getCurrentDatabase();
        if (db == null) {
            return modals;
        }
        // The enum name is lowercased to match the stored trigger, so STARTUP queries "startup".
        // Rows come back in rising id order, and the cursor closes when the block ends.
        try (Cursor cursor = db.rawQuery("SELECT id, title, body FROM modals WHERE trigger = ? ORDER BY id",
                new String[] { trigger.name().toLowerCase() })) {
            while (cursor.moveToNext()) {
                Modal modal = new Modal(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
                if (!EventPreferences.getInstance().getBoolean("modal_seen_" + modal.id, false)) {
                    modals.add(modal);
                }
            }
        }
        return modals;
    }

    public void markSeen() {
        EventPreferences.getInstance().putBoolean("modal_seen_" + id, true);
    }
}
