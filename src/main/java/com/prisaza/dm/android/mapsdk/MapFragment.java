/*
 * Hosts a MapView in a platform Fragment. onCreateView builds the view and an HDMLocationProvider
 * bound to it, and each lifecycle callback is forwarded to the view while it exists. The load
 * methods and callbacks do nothing before onCreateView or after onDestroyView, because mapView is
 * null then. Location updates are started when the location permission request returns and stopped
 * in onStop.
 */
package com.prisaza.dm.android.mapsdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prisaza.dm.android.utils.PermissionHelper;

public class MapFragment extends Fragment {
    protected MapView mapView;
    private HDMLocationProvider _locationProvider = null;

    /**
     * An empty public constructor lets the framework re-create the fragment.
     */
    public MapFragment() {
    }

    public void checkPermission(Activity current) {
        if (_locationProvider != null) {
            _locationProvider.checkPermission(current);
        }
    }

    public HDMLocationProvider getLocationProvider() {
        return _locationProvider;
    }

    /**
     * Loads with no path; this also serves as the fallback of the path-based loaders below.
     */
    public void loadMap(MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) {
            mapView.loadAsync(readyDelegate);
        }
    }

    public void loadMapFromAssets(MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) {
            mapView.loadAsyncAssets(readyDelegate);
        }
    }

    public void loadMapFromDataPackage(String path, MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) {
            // TextUtils.isEmpty is true for null and for a zero-length path, and either one falls
            // back to loadAsync.
            if (TextUtils.isEmpty(path)) {
                mapView.loadAsync(readyDelegate);
            } else {
                mapView.loadAsyncDataPackage(path, readyDelegate);
            }
        }
    }

    public void loadMapFromDataPath(String path, MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) {
            // Same fallback as loadMapFromDataPackage, but a given path goes to loadAsyncDataPath.
            if (TextUtils.isEmpty(path)) {
                mapView.loadAsync(readyDelegate);
            } else {
                mapView.loadAsyncDataPath(path, readyDelegate);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For a new fragment onCreate runs before onCreateView, so mapView is still null and this
        // forward is skipped; onCreateView calls onCreate on the view it builds.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built from the inflater's context, not inflated from a layout. Each call
        // replaces both mapView and the location provider.
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        _locationProvider = new HDMLocationProvider(mapView);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // The view is destroyed and then dropped, so later callbacks and load calls become
            // no-ops until a new view is created.
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();

    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // location permission request code
        if (requestCode == PermissionHelper.REQUEST_CODE_ACCESS_LOCATION) {
            // Any result with this request code starts updates with the host activity;
            // grantResults are not read here.
            if (_locationProvider != null) {
                _locationProvider.startLocationUpdates(this.getActivity());
            }
        } else {
            // Other request codes go to the base Fragment.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            // The view writes its state into outState before the base class saves.
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_locationProvider != null) {
            // Location updates stop before the view is stopped.
            _locationProvider.stopLocationUpdates();
        }

        if (mapView != null) {
            mapView.onStop();
        }
    }
}
