/*
 * Follows the first two pointers from the moment the second finger goes down, storing their mean x
 * and each finger's own y after every move. Only moves in which both fingers go the same vertical
 * way are counted. Their mean steps are added to running totals, which decide when the listener is
 * asked to begin and are reported when the shove ends. onTouchEvent returns whether a shove the
 * listener took is still going on.
 */
package com.prisaza.dm.android.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a shove: two fingers dragged up or down together. The shove begins once the fingers
 * have moved together vertically by more than the touch slop, and more than sideways; it ends
 * when a finger lifts.
 */
public class ShoveGestureDetector {

    public interface OnShoveGestureListener {
        /**
         * @return whether the shove is taken; a shove not taken is offered again on the next move
         */
        boolean onShoveBegin(ShoveGestureDetector detector);

        /**
         * @param deltaX the fingers' mean sideways move since the last event, in pixels
         * @param deltaY the fingers' mean vertical move since the last event, in pixels
         */
        boolean onShove(ShoveGestureDetector detector, float deltaX, float deltaY);

        /**
         * @param deltaX the sideways move since the two fingers went down
         * @param deltaY the vertical move since the two fingers went down
         */
        void onShoveEnd(ShoveGestureDetector detector, float deltaX, float deltaY);
    }

    private final OnShoveGestureListener listener;
    private final float touchSlop;
    private boolean tracking;
    private boolean inProgress;
    private float prevX;
    /**
     * Each finger's y is kept separately because the same-direction test needs each finger's own
     * step, while x is only used as the mean.
     */
    private float prevY0;
    private float prevY1;
    private float totalX;
    private float totalY;
    /**
     * The last mean vertical step, updated only by moves in which both fingers go the same way.
     */
    private float deltaPixelSinceLast;

    public ShoveGestureDetector(Context context, OnShoveGestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public float getDeltaPixelSinceLast() {
        return deltaPixelSinceLast;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any new pointer first ends a shove in progress. Only the step to exactly two
                // pointers starts tracking, so a third finger stops the shove until a later second
                // pointer goes down.
                end();
                if (event.getPointerCount() == 2) {
                    tracking = true;
                    totalX = 0;
                    totalY = 0;
                    remember(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && event.getPointerCount() == 2) {
                    move(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                break;
            default:
                break;
        }
        // False after any event that called end(), including the one that ended a shove.
        return inProgress;
    }

    private void move(MotionEvent event) {
        // Pointer indexes 0 and 1 are the two fingers, and each step is measured against that
        // finger's previous y.
        float dy0 = event.getY(0) - prevY0;
        float dy1 = event.getY(1) - prevY1;
        float dx = (event.getX(0) + event.getX(1)) / 2f - prevX;
        // Positions are stored before the direction test, so a rejected move still becomes the
        // base for the next step instead of piling up into it.
        remember(event);
        // A product of zero or less means the fingers went opposite ways or one did not move
        // vertically. With dy0 = 5 and dy1 = -3 the product is -15, so the move is ignored.
        if (dy0 * dy1 <= 0) {
            return;
        }
        // Example: dy0 = 6 and dy1 = 4 give a step of 5 pixels.
        deltaPixelSinceLast = (dy0 + dy1) / 2f;
        totalX += dx;
        totalY += deltaPixelSinceLast;
        if (inProgress) {
            listener.onShove(this, dx, deltaPixelSinceLast);
        } else if (Math.abs(totalY) > touchSlop && Math.abs(totalY) > Math.abs(totalX)) {
            // If the listener declines, the totals keep growing and this test runs again on the
            // next counted move.
            inProgress = listener.onShoveBegin(this);
        }
    }

    private void remember(MotionEvent event) {
        prevX = (event.getX(0) + event.getX(1)) / 2f;
        prevY0 = event.getY(0);
        prevY1 = event.getY(1);
    }

    private void end() {
        if (inProgress) {
            // The totals cover every counted move since the two fingers went down, including the
            // moves made before the shove began.
            listener.onShoveEnd(this, totalX, totalY);
        }
        tracking = false;
        inProgress = false;
    }
}
