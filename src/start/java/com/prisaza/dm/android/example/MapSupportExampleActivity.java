package com.prisaza.dm.android.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.prisaza.dm.android.mapsdk.MapSupportFragment;
import com.prisaza.dm.android.mapsdk.MapView;

/**
 * The map SDK's example host: adds a MapSupportFragment and loads the sample map package, from
 * the assets' DeepMap.zip, or from the package zip that EXTRA_PACKAGE names, or the stored latest
 * map when EXTRA_LATEST is set. When the map is ready it asks for the location permission, and it
 * hands the permission's answer on to the fragment, whose location provider then starts.
 */
public class MapSupportExampleActivity extends FragmentActivity implements MapView.ReadyDelegate {
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_LATEST = "latest";

    public MapSupportFragment fragment;
    /** The fragment's map view, once it is ready. */
    public MapView mapView;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        fragment = (MapSupportFragment) fm.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new MapSupportFragment();
            fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's map view exists from here on.
        if (!loading) {
            loading = true;
            String pkg = getIntent().getStringExtra(EXTRA_PACKAGE);
            if (getIntent().getBooleanExtra(EXTRA_LATEST, false)) {
                fragment.loadMap(this);
            } else if (pkg != null) {
                fragment.loadMapFromDataPackage(pkg, this);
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
