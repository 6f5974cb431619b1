/*
 * Asks for fine location permission through PermissionHelper and, once it is granted, subscribes
 * one listener to every enabled provider except the passive one, passing each location to
 * MapView.updateLocation. startLocationUpdates unsubscribes first, so calling it again doesn't
 * double the updates, and stopLocationUpdates detaches the listener from all providers at once.
 */
package com.prisaza.dm.android.mapsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.prisaza.dm.android.utils.PermissionHelper;

/**
 * Feeds the device's location into a MapView. The permission request uses request code 489
 * (PermissionHelper.REQUEST_CODE_ACCESS_LOCATION), which the map fragments answer by starting
 * the updates.
 */
public class HDMLocationProvider {
    private static final String TAG = "HDMLocationProvider";
    /**
     * Each provider reports at most once per second, and only after a move of at least one metre.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    private final MapView mapView;
    private LocationManager locationManager;

    /**
     * One listener serves every provider, so a single removeUpdates call detaches it everywhere,
     * and fixes from the different providers arrive interleaved.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mapView.updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public HDMLocationProvider(MapView mapView) {
        this.mapView = mapView;
    }

    public void checkPermission(final Activity activity) {
        PermissionHelper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                new PermissionHelper.PermissionAskListener() {
                    @Override
                    public void onPermissionRequest() {
                        // A first request and a request after an earlier denial both ask again
                        // through the same helper.
                        PermissionHelper.checkAccessLocationPermission(activity);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        PermissionHelper.checkAccessLocationPermission(activity);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        // When the permission is disabled, updates are never started and only a
                        // warning is logged.
                        Log.w(TAG, "Location permission is disabled, no location updates");
                    }

                    @Override
                    public void onPermissionGranted() {
                        // When the permission is already granted, updates start at once without a
                        // dialog.
                        startLocationUpdates(activity);
                    }
                });
    }

    /**
     * Does nothing without the location permission.
     */
    public void startLocationUpdates(Activity activity) {
        if (activity == null || !PermissionHelper.isAccessLocationPermissionGranted(activity)) {
            return;
        }
        stopLocationUpdates();
        // The manager is kept so that stopLocationUpdates can tell whether updates are running.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only the enabled providers, so one enabled later is picked up
        // only on the next start.
        for (String provider : locationManager.getProviders(true)) {
            // The passive provider is skipped because it only relays fixes that other requests
            // produce.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
            }
        }
    }

    public void stopLocationUpdates() {
        // A null manager means nothing is registered, so a second call does nothing.
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
        }
    }
}
