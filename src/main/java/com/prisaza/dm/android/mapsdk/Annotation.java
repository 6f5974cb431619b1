/*
 * Pairs a view with a position. The coordinates are public and mutable, and a change shows only
 * when the holder places the view again.
 */
package com.prisaza.dm.android.mapsdk;

import android.view.View;

/**
 * A view shown on the map at a position in API coordinates (longitude, latitude, height).
 */
public class Annotation {
    public double x;
    public double y;
    public double z;
    public final View view;

    public Annotation(View view, double x, double y, double z) {
        this.view = view;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
