/*
 * Keeps one ShoveGestureDetector, created when a listener is set, and forwards every touch event
 * to it. Before a listener is set, every event is answered false. Setting a new listener replaces
 * the detector and drops its state.
 */
package com.prisaza.dm.android.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Hands touch events to the map's extra gesture detectors (the shove).
 */
public class GesturesManager {
    private final Context context;
    private ShoveGestureDetector shoveGestureDetector;

    public GesturesManager(Context context) {
        this.context = context;
    }

    public void setShoveGestureListener(ShoveGestureDetector.OnShoveGestureListener listener) {
        shoveGestureDetector = new ShoveGestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return shoveGestureDetector != null && shoveGestureDetector.onTouchEvent(event);
    }
}
