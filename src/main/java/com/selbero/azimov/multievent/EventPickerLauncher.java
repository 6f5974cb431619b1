/*
 * Starts the event picker from the given activity, on top of that activity in its task.
 */
package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the event picker of a multi-event app.
 */
public class EventPickerLauncher {
    private final Activity activity;

    public EventPickerLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch() {
        activity.startActivity(new Intent(activity, EventPickerActivity.class));
    }
}
