/*
 * Hosts a MapFragment in the content view and starts a single map load on the first onStart, with
 * this activity as the load's ready delegate. onReady keeps the MapView and asks for the location
 * permission through the fragment. The permission answer is passed on to the fragment.
 */
package com.prisaza.dm.android.example;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.prisaza.dm.android.mapsdk.MapFragment;
import com.prisaza.dm.android.mapsdk.MapView;

/**
 * The same host with the platform's MapFragment: it loads the sample map from the assets, or from
 * the unpacked package folder that EXTRA_PATH names.
 */
public class MapFragmentExampleActivity extends Activity implements MapView.ReadyDelegate {
    public static final String EXTRA_PATH = "path";

    public MapFragment fragment;
    /** The fragment's map view, once it is ready. */
    public MapView mapView;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        // After recreation the fragment manager has already restored the fragment, and reusing it
        // avoids putting a second map on top.
        fragment = (MapFragment) fm.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new MapFragment();
            // commitNow attaches the fragment at once, before onStart calls into it.
            fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag stops stop-and-start cycles from reloading the map. It is not saved, so a
        // recreated activity loads the map again.
        if (!loading) {
            loading = true;
            String path = getIntent().getStringExtra(EXTRA_PATH);
            if (path != null) {
                fragment.loadMapFromDataPath(path, this);
            } else {
                fragment.loadMapFromAssets(this);
            }
        }
    }

    @Override
    public void onReady(MapView mapView) {
        this.mapView = mapView;
        fragment.checkPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
