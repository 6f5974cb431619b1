/*
 * Drives GesturesManager with synthetic two-finger touch events and records, as strings, which
 * shove callbacks fire and with what values. JUnit creates a new instance for each test method, so
 * each test gets its own manager and list. The instance initializer registers the recording
 * listener before any event is sent. A vertical drag of both fingers together must produce begin,
 * shove and end calls, while fingers moving apart vertically must produce none.
 */
package com.prisaza.dm.android.gestures;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShoveGestureDetectorTest {
    private final List<String> calls = new ArrayList<>();
    private final GesturesManager manager = new GesturesManager(RuntimeEnvironment.getApplication());

    {
        manager.setShoveGestureListener(new ShoveGestureDetector.OnShoveGestureListener() {
            @Override
            public boolean onShoveBegin(ShoveGestureDetector detector) {
                // Records the detector's delta at the moment the shove is recognised, so the test
                // sees how far the fingers had moved by then.
                calls.add("begin " + detector.getDeltaPixelSinceLast());
                return true;
            }

            @Override
            public boolean onShove(ShoveGestureDetector detector, float deltaX, float deltaY) {
                calls.add("shove " + deltaX + " " + deltaY);
                return true;
            }

            @Override
            public void onShoveEnd(ShoveGestureDetector detector, float deltaX, float deltaY) {
                calls.add("end " + deltaX + " " + deltaY);
            }
        });
    }

    /**
     * Sends one event with two pointers, id 0 at x 100 and id 1 at x 300, using the given y
     * values, so only vertical motion varies. Down time, event time and source are all 0.
     */
    private void touch(int action, float y0, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] ys = {y0, y1};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 200 * i;
            coords[i].y = ys[i];
        }
        manager.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void twoFingersDraggedDownTogetherShove() {
        // Pointer index 1 goes into the action's index bits, so the second finger is the one that
        // goes down and later up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 540, 540);
        touch(MotionEvent.ACTION_MOVE, 560, 550);
        touch(MotionEvent.ACTION_POINTER_UP | second, 560, 550);
        // Trace of the expected values: begin reports 40, the first move of both fingers from 500
        // to 540. The next move is 20 and 10 pixels, whose mean is 15. End reports the mean y of
        // 555 less the starting 500, which is 55. x never changes, so every x delta is 0.
        assertEquals(List.of("begin 40.0", "shove 0.0 15.0", "end 0.0 55.0"), calls);
    }

    @Test
    public void fingersMovingApartDoNotShove() {
        // At each step one finger rises by 40 while the other drops by 40, so the mean y stays at
        // 500. No callback at all may fire, not even on ACTION_UP.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 460, 540);
        touch(MotionEvent.ACTION_MOVE, 420, 580);
        touch(MotionEvent.ACTION_UP, 420, 580);
        assertEquals(List.of(), calls);
    }
}
