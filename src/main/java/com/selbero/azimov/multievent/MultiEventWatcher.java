/*
 * Keeps weak references to registered activities, so the list never keeps a closed screen alive. A
 * pick finishes those still alive and not already finishing, then empties the list, so screens
 * opened later must register again. Both methods lock on the class.
 */
package com.selbero.azimov.multievent;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Finishes the registered activities when another event is picked, since they load the event
 * that was current.
 */
public class MultiEventWatcher {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized void register(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    static synchronized void onEventPicked() {
        for (WeakReference<Activity> reference : activities) {
            Activity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
