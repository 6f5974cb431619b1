/*
 * Hosts a MapView in an androidx Fragment, with the same lifecycle forwarding and location
 * handling as the platform version. A canLoadMap flag, set in onCreateView, must be true for asset
 * and data-package loading, while loadMap checks only that mapView exists. The flag is never
 * cleared in this class, so after onDestroyView it is the null mapView that blocks loads.
 */
package com.prisaza.dm.android.mapsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prisaza.dm.android.utils.PermissionHelper;

public class MapSupportFragment extends Fragment {
    protected MapView mapView;
    private HDMLocationProvider _locationProvider = null;
    /**
     * Starts false, so the asset and data-package loaders do nothing until onCreateView has run.
     */
    private boolean canLoadMap;

    public MapSupportFragment() {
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
     * Unlike the loaders below, this one does not check canLoadMap.
     */
    public void loadMap(MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) {
            mapView.loadAsync(readyDelegate);
        }
    }

    public void loadMapFromAssets(MapView.ReadyDelegate readyDelegate) {
        if (mapView != null && canLoadMap) {
            mapView.loadAsyncAssets(readyDelegate);
        }
    }

    public void loadMapFromDataPackage(String path, MapView.ReadyDelegate readyDelegate) {
        if (mapView != null && canLoadMap) {
            // A null or zero-length path falls back to loadAsync, provided both earlier checks
            // passed.
            if (TextUtils.isEmpty(path)) {
                mapView.loadAsync(readyDelegate);
            } else {
                mapView.loadAsyncDataPackage(path, readyDelegate);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to the base Fragment; nothing is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped for a new fragment, because the view is built later in onCreateView.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Builds the view in code from the inflater's context, then sets canLoadMap so the guarded
        // loaders can run.
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        _locationProvider = new HDMLocationProvider(mapView);
        canLoadMap = true;
        return mapView;
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // The view is destroyed and then dropped, so later callbacks and load calls become
            // no-ops; canLoadMap stays true.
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
            // Any result with the location request code starts updates; grantResults are not read
            // here.
            if (_locationProvider != null) {
                _locationProvider.startLocationUpdates(this.getActivity());
            }
        } else {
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
