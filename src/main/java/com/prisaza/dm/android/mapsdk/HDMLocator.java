/*
 * Looks up a feature by id by asking the native map view, and returns whatever that lookup gives.
 */
package com.prisaza.dm.android.mapsdk;

/**
 * Finds the features of the map shown by a native map view.
 */
public class HDMLocator {
    private final NativeMapView nativeMapView;

    HDMLocator(NativeMapView nativeMapView) {
        this.nativeMapView = nativeMapView;
    }

    public HDMFeature getFeatureById(long featureId) {
        return nativeMapView.getFeatureWithId(featureId);
    }
}
