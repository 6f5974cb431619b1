/*
 * Gson target for camera settings; each SerializedName maps a hyphenated JSON key onto the
 * underscored field.
 */
package com.prisaza.dm.android.mapsdk;

import com.google.gson.annotations.SerializedName;

public class MapConfig {
    @SerializedName("camera-bearing")
    public double camera_bearing;
    @SerializedName("camera-distance")
    public double camera_distance;
    @SerializedName("camera-distance-low")
    public double camera_distance_low;
    @SerializedName("camera-distance-high")
    public double camera_distance_high;
    @SerializedName("camera-angle-low")
    public double camera_angle_low;
    @SerializedName("camera-angle-high")
    public double camera_angle_high;
    @SerializedName("camera-target")
    public double[] camera_target;
    @SerializedName("camera-easing")
    public String camera_easing;
    @SerializedName("camera-smoothing")
    public double amera_smoothing;

    public HDMVec3 getCameraTarget() {
        // Entries are read in the order 1, 0, 2, so the first two swap: [a, b, c] becomes
        // HDMVec3(b, a, c). A missing array throws NullPointerException, and one with fewer than
        // three entries throws ArrayIndexOutOfBoundsException.
        return new HDMVec3(this.camera_target[1],this.camera_target[0],this.camera_target[2]);
    }
}
