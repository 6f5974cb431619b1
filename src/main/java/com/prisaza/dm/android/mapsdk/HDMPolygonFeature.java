/*
 * Builds a polygon feature from lists of 2D rings, with a style and a z range, and sets its center
 * to the middle of the bounding box of the first ring.
 */
package com.prisaza.dm.android.mapsdk;

import java.util.ArrayList;
import java.util.HashMap;

public class HDMPolygonFeature extends HDMFeature {
    private static final String TAG = "HDMPolygonFeature";

    public HDMPolygonFeature(ArrayList<ArrayList<HDMVec2>> linearRings, String style, float zmin, float zmax) {
        // The owner id has all 64 bits set, which as a Java long is -1; params start as an empty
        // map.
        super(0, 0, 0, 0xFFFFFFFFFFFFFFFFL, style, new HashMap<String, String>());
        // calculate center
        if (linearRings.size() > 0) {
            // Min starts at the largest double and max at the most negative, so the first point
            // replaces both; points (1,2) and (3,6) give center (2,4,0). Only ring 0 is scanned.
            HDMVec2 min_pos = new HDMVec2(Double.MAX_VALUE, Double.MAX_VALUE);
            HDMVec2 max_pos = new HDMVec2(-Double.MAX_VALUE, -Double.MAX_VALUE);
            for (HDMVec2 p:linearRings.get(0)) {
                min_pos = min_pos.min(p);
                max_pos = max_pos.max(p);
            }
            _center = new HDMVec3((max_pos.getX()+min_pos.getX())*0.5,(max_pos.getY()+min_pos.getY())*0.5,0.0);
        }
        // The caller's list object is kept as given, so later changes to it show here.
        this.linearRings = linearRings;
        this.zmin = zmin;
        this.zmax = zmax;
    }
    ArrayList<ArrayList<HDMVec2>> linearRings;
    float zmin = 0, zmax = 0;

}
