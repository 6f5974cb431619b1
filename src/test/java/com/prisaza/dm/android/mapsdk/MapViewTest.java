package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.prisaza.dm.android.annotation.UserLocationAnnotation;
import com.prisaza.dm.android.utils.PermissionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A MapView in a MapSupportFragment, on the engine stand-in (stubs/native) and the sample map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapViewTest {
    private ActivityController<FragmentActivity> controller;
    private MapSupportFragment fragment;
    private MapView mapView;

    @Before
    public void showMap() {
        // a native view of its own, not the shared one that an earlier test may have loaded already
        MapView.setUseMultiInstance(true);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new MapSupportFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        mapView = fragment.mapView;
    }

    @After
    public void closeMap() {
        controller.pause().stop().destroy();
        MapView.setUseMultiInstance(false);
    }

    private static void loopUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private void loadMap() throws InterruptedException {
        List<MapView> ready = new ArrayList<>();
        fragment.loadMapFromAssets(ready::add);
        loopUntil(() -> !ready.isEmpty());
    }

    @Test
    public void fragmentShowsTheMapWithItsPartsAndLoadsFromAssets() throws Exception {
        assertNotNull(mapView.mDeepMapLogo.getDrawable());
        assertEquals("© OpenStreetMap contributors", mapView.mOSMLegalInfo.getText().toString());
        assertEquals(View.GONE, mapView.mCompassView.getVisibility());
        assertEquals(mapView, mapView.mAnnotationHolderLayout.getParent());
        loadMap();
        assertTrue(mapView.isNativeInitialized());
        mapView.showCompass(true);
        assertEquals(View.VISIBLE, mapView.mCompassView.getVisibility());
    }

    @Test
    public void attachedCameraPushesItsChangesAndAClonedOneDoesNot() throws Exception {
        loadMap();
        HDMMapCamera camera = mapView.getCamera();
        camera.setBearingAngle(30);
        assertEquals(30, mapView.getCamera().getBearingAngle(), 1e-9);
        HDMMapCamera clone = mapView.getClonedCamera();
        clone.setBearingAngle(60);
        assertEquals(30, mapView.getCamera().getBearingAngle(), 1e-9);
        mapView.setCamera(clone, false);
        assertEquals(60, mapView.getCamera().getBearingAngle(), 1e-9);
    }

    @Test
    public void annotationFollowsTheCameraToTheViewCentre() throws Exception {
        loadMap();
        HDMVec3 lookAt = mapView.getCamera().getLookAt();
        View pin = new View(mapView.getContext());
        mapView.addAnnotation(new Annotation(pin, lookAt.getX() + 0.0001, lookAt.getY(), 0));
        ShadowLooper.idleMainLooper();
        HDMVec3 east = mapView.projectPoint(mapView.projectApiToDisplayCoordinate(new HDMVec3(lookAt.getX() + 0.0001, lookAt.getY(), 0)));
        assertTrue(east.getX() > mapView.getWidth() / 2f + 1);
        assertEquals(east.getX(), pin.getTranslationX() + pin.getWidth() / 2f, 0.5f);

        mapView.moveToPosition(lookAt.getX() + 0.0001, lookAt.getY(), 0, false);
        loopUntil(() -> Math.abs(pin.getTranslationX() + pin.getWidth() / 2f - mapView.getWidth() / 2f) < 0.5f);
        assertEquals(mapView.getHeight() / 2f, pin.getTranslationY() + pin.getHeight() / 2f, 0.5f);
    }

    @Test
    public void featureIdIsSetWhileOnTheMap() throws Exception {
        loadMap();
        ArrayList<HDMVec2> ring = new ArrayList<>(Arrays.asList(new HDMVec2(1, 2), new HDMVec2(5, 2), new HDMVec2(5, 8)));
        HDMPolygonFeature polygon = new HDMPolygonFeature(new ArrayList<>(Arrays.asList(ring)), "polygon", 0, 3);
        assertEquals(3, polygon._center.getX(), 1e-9);
        assertEquals(5, polygon._center.getY(), 1e-9);
        assertEquals(-1, polygon.getFeatureId());
        mapView.addFeature(polygon);
        long id = polygon.getFeatureId();
        assertNotEquals(-1, id);
        mapView.addFeature(polygon);
        assertEquals(id, polygon.getFeatureId());
        mapView.removeFeature(polygon);
        assertEquals(-1, polygon.getFeatureId());
    }

    @Test
    public void grantedLocationRequestFeedsTheUserPinUntilStop() throws Exception {
        FragmentActivity activity = controller.get();
        fragment.checkPermission(activity);
        assertEquals(PermissionHelper.REQUEST_CODE_ACCESS_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fragment.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE_ACCESS_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(8.5);
        here.setLatitude(47.3);
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        assertEquals(8.5, mapView.getUserLocation().getLongitude(), 1e-9);
        assertEquals(1, mapView.getAnnotations().size());
        assertTrue(mapView.getAnnotations().get(0) instanceof UserLocationAnnotation);

        controller.pause().stop();
        here.setLongitude(9.0);
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        assertEquals(8.5, mapView.getUserLocation().getLongitude(), 1e-9);
        controller.start().resume();
    }
}
