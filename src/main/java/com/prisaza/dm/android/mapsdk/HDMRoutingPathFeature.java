/*
 * Wraps a MapRouteInfo as a feature drawn with the "routing.line" style unless another style is
 * passed; the route-based constructors give a null center and owner id -1.
 */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.routing.MapRouteInfo;

import java.util.HashMap;

public class HDMRoutingPathFeature extends HDMFeature {

    public static final String DEFAULT_ROUTELINE_STYLE = "routing.line";

    public HDMRoutingPathFeature(HDMVec3 center, long ownerId, String style, HashMap<String, String> params) {
        super(center, ownerId, style, params);
    }

    HDMRoutingPathFeature(MapRouteInfo mapRouteInfo) {
        this(mapRouteInfo, DEFAULT_ROUTELINE_STYLE);
    }

    HDMRoutingPathFeature(MapRouteInfo mapRouteInfo, String style) {

        super(null, -1L, style, new HashMap<String, String>());
        this.mapRouteInfo = mapRouteInfo;
    }

    public MapRouteInfo mapRouteInfo;

    public double getLength() {
        // Returns 0.0 when no route is held, as after the public constructor, which leaves
        // mapRouteInfo null.
        return (mapRouteInfo != null) ? mapRouteInfo.getLength() : 0.0;
    }
}
