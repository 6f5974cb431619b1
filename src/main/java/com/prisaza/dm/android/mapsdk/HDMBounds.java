/*
 * Tests containment with the edges counted as inside. With center (10, 10) and span (4, 2), the
 * point (12, 11) is inside and (12.1, 10) is not.
 */
package com.prisaza.dm.android.mapsdk;

/**
 * A rectangle given by its center and its full span on each axis.
 */
public class HDMBounds {
    public final HDMVec2 center;
    public final HDMVec2 span;

    public HDMBounds(HDMVec2 center, HDMVec2 span) {
        this.center = center;
        this.span = span;
    }

    public boolean isInside(HDMVec2 point) {
        return Math.abs(point.getX() - center.getX()) <= span.getX() * 0.5
                && Math.abs(point.getY() - center.getY()) <= span.getY() * 0.5;
    }
}
