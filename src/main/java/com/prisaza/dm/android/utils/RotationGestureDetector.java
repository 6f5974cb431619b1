/*
 * Turns a stream of MotionEvents into a two-finger rotation angle and a focus point. ACTION_DOWN
 * records the first pointer. ACTION_POINTER_DOWN records the second pointer and saves both
 * positions as the reference line. Each later ACTION_MOVE measures the signed angle from that
 * reference line to the current line between the two pointers, and also their midpoint, then
 * notifies the listener. Lifting any pointer, or a cancel, ends the gesture; callers must pass
 * every touch event to onTouchEvent and read getAngle and getFocusX/Y from the callbacks.
 */
package com.prisaza.dm.android.utils;

import android.view.MotionEvent;

/**
 * Two-finger rotation gesture detector.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void OnRotationStart(RotationGestureDetector detector);
        void OnRotation(RotationGestureDetector detector);
        void OnRotationEnd(RotationGestureDetector detector);
    }

    /**
     * -1 marks an empty slot; MotionEvent pointer IDs are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;
    /**
     * These reference positions are saved when the second finger lands and are not updated during
     * moves, so the angle is measured from the start of the gesture, not from the previous event.
     */
    private float firstPointerX;
    private float firstPointerY;
    private float secondPointerX;
    private float secondPointerY;
    /**
     * Midpoint of the two pointers, updated at start and on every move.
     */
    private float focusX;
    private float focusY;

    private int ptrID1;
    private int ptrID2;
    /**
     * Degrees turned since the gesture started, kept within -180 to 180.
     */
    private float mAngle;

    private OnRotationGestureListener mListener;

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public RotationGestureDetector(OnRotationGestureListener listener){
        mListener = listener;
        ptrID1 = INVALID_POINTER_ID;
        ptrID2 = INVALID_POINTER_ID;
    }

    /**
     * Gets the rotation angle (in degrees).
     * @return The angle in degrees.
     */
    public float getAngle() {
        return mAngle;
    }

    /**
     * Return angle between lines in degrees.
     * @return Angle between lines formed by specified set of points.
     */
    private float angleBetweenLines(float fX, float fY,
                                    float sX, float sY,
                                    float nfX, float nfY,
                                    float nsX, float nsY)
    {
        // Each line's direction comes from atan2 of its first point minus its second. The
        // difference in degrees is reduced with % 360, which keeps the sign, and then folded into
        // -180 to 180. For example, 170 minus -170 gives 340, which becomes -20.
        float angle1 = (float) Math.atan2( (fY - sY), (fX - sX) );
        float angle2 = (float) Math.atan2( (nfY - nsY), (nfX - nsX) );

        float angle = ((float)Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture begins; only the first pointer is known so far.
                ptrID1 = event.getPointerId(event.getActionIndex());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is ignored unless a first pointer is being tracked.
                if (ptrID1 == INVALID_POINTER_ID || event.getPointerCount() < 2)
                    break;

                // Each new ACTION_POINTER_DOWN overwrites this slot and resets the reference, so a
                // third finger becomes the second pointer and the angle restarts at 0.
                ptrID2 = event.getPointerId(event.getActionIndex());

                // IDs are compared with the pointer count, so the gesture starts only when both
                // IDs are below the number of pointers down.
                if (ptrID1 >= event.getPointerCount() || ptrID2 >= event.getPointerCount())
                    break;
                if (ptrID2 == INVALID_POINTER_ID)
                    break;
                firstPointerX = event.getX(event.findPointerIndex(ptrID1));
                firstPointerY = event.getY(event.findPointerIndex(ptrID1));
                secondPointerX = event.getX(event.findPointerIndex(ptrID2));
                secondPointerY = event.getY(event.findPointerIndex(ptrID2));

                // focus on center of two pointers
                focusX = (secondPointerX + firstPointerX) * 0.5f;
                focusY = (secondPointerY + firstPointerY) * 0.5f;

                // The angle is reset before OnRotationStart, so the listener sees 0 at the start.
                mAngle = 0.0f;
                if (mListener != null) {
                    mListener.OnRotationStart(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves count only while both slots are set and at least two pointers are down;
                // single-finger moves are ignored.
                if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID && event.getPointerCount() >= 2) {
                    if (ptrID1 >= event.getPointerCount() || ptrID2 >= event.getPointerCount())
                        break;

                    float nfX, nfY, nsX, nsY;

                    nfX = event.getX(event.findPointerIndex(ptrID1));
                    nfY = event.getY(event.findPointerIndex(ptrID1));
                    nsX = event.getX(event.findPointerIndex(ptrID2));
                    nsY = event.getY(event.findPointerIndex(ptrID2));

                    // focus on center of two pointers
                    focusX = (nfX + nsX) * 0.5f;
                    focusY = (nfY + nsY) * 0.5f;

                    // The saved reference points come first and the current points second, each
                    // pair ordered second then first, so both lines run in the same direction and
                    // a turn of the fingers gives a change in angle.
                    mAngle = angleBetweenLines(secondPointerX, secondPointerY, firstPointerX, firstPointerY, nsX, nsY, nfX, nfY);
                    if (mListener != null) {
                        mListener.OnRotation(this);
                    }
                }
                break;

            // The last finger lifted; only the first slot is cleared, and OnRotationEnd fires even
            // if no rotation had started.
            case MotionEvent.ACTION_UP:
                ptrID1 = INVALID_POINTER_ID;
                if (mListener != null) {
                    mListener.OnRotationEnd(this);
                }
                break;

            // The second slot is cleared whichever pointer lifted, and ptrID1 keeps its value.
            case MotionEvent.ACTION_POINTER_UP:
                ptrID2 = INVALID_POINTER_ID;
                if (mListener != null) {
                    mListener.OnRotationEnd(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                ptrID1 = INVALID_POINTER_ID;
                ptrID2 = INVALID_POINTER_ID;
                if (mListener != null) {
                    mListener.OnRotationEnd(this);
                }
                break;
        }
        // Always returns true, whatever the action, so the caller keeps receiving the rest of the
        // gesture.
        return true;
    }
}
