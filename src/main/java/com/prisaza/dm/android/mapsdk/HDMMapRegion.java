/*
 * Describes a visible area by a centre location and the coordinate span around it; both fields are
 * public and mutable.
 */
package com.prisaza.dm.android.mapsdk;

import android.location.Location;

public class HDMMapRegion {
    public Location center;
    public HDMVec2 coordinateSpan;

    public HDMMapRegion(Location center, HDMVec2 coordinateSpan) {
        this.center = center;
        this.coordinateSpan = coordinateSpan;
    }
}
