/*
 * An immutable pair of doubles. min and max work on each component separately, so (1, 5).min((3,
 * 2)) gives (1, 2).
 */
package com.prisaza.dm.android.mapsdk;

public class HDMVec2 {
    private final double x;
    private final double y;

    public HDMVec2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public HDMVec2 min(HDMVec2 other) {
        return new HDMVec2(Math.min(x, other.x), Math.min(y, other.y));
    }

    public HDMVec2 max(HDMVec2 other) {
        return new HDMVec2(Math.max(x, other.x), Math.max(y, other.y));
    }
}
