/*
 * Holds a feature's centre, style string and parameter map. getFeatureType returns the style
 * string exactly as it was passed in, and the id can be changed only from within this package.
 */
package com.prisaza.dm.android.mapsdk;

import java.util.HashMap;

/**
 * A feature of the map. Its id is -1 while it is not on the map.
 */
public class HDMFeature {
    public HDMVec3 _center;
    public final HashMap<String, String> _params;
    private final String _style;
    private long _featureId;

    public HDMFeature(HDMVec3 center, long featureId, String style, HashMap<String, String> params) {
        _center = center;
        _featureId = featureId;
        _style = style;
        _params = params;
    }

    public HDMFeature(double x, double y, double z, long featureId, String style, HashMap<String, String> params) {
        this(new HDMVec3(x, y, z), featureId, style, params);
    }

    public long getFeatureId() {
        return _featureId;
    }

    /**
     * Package-private, so only map code in this package assigns or resets the id.
     */
    void setFeatureId(long featureId) {
        _featureId = featureId;
    }

    public String getFeatureType() {
        return _style;
    }
}
