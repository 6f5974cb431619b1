/*
 * A triple of doubles that can be written with Java serialization. Its fields are package-visible
 * and not final, and toString prints them as (x, y, z).
 */
package com.prisaza.dm.android.mapsdk;

import java.io.Serializable;

public class HDMVec3 implements Serializable {
    double _x;
    double _y;
    double _z;

    public HDMVec3(double x, double y, double z) {
        _x = x;
        _y = y;
        _z = z;
    }

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }

    public double getZ() {
        return _z;
    }

    @Override
    public String toString() {
        return "(" + _x + ", " + _y + ", " + _z + ")";
    }
}
