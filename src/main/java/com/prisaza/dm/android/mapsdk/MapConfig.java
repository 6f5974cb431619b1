package com.prisaza.dm.android.mapsdk;

import c.h.c.a.c_2;

public class MapConfig {
    @c_2("camera-bearing")
    public double camera_bearing;
    @c_2("camera-distance")
    public double camera_distance;
    @c_2("camera-distance-low")
    public double camera_distance_low;
    @c_2("camera-distance-high")
    public double camera_distance_high;
    @c_2("camera-angle-low")
    public double camera_angle_low;
    @c_2("camera-angle-high")
    public double camera_angle_high;
    @c_2("camera-target")
    public double[] camera_target;
    @c_2("camera-easing")
    public String camera_easing;
    @c_2("camera-smoothing")
    public double amera_smoothing;

    /**
     * Elements 0 and 1 are swapped. [a, b, c] becomes HDMVec3(b, a, c). The array needs at least
     * three elements, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public HDMVec3 getCameraTarget() {
        HDMVec3 target = new HDMVec3(this.camera_target[1],this.camera_target[0],this.camera_target[2]);
        return target;
    }
}
