/*
 * Runs the map SDK end to end inside Robolectric through the example activities, using the sample
 * map packaged in the assets. It checks loading, the camera, features, annotations, gestures, the
 * compass, user location, permissions, routing, and the logo and legal links. Every activity
 * controller a test creates is kept in hosts, so that closeHosts can take it through pause, stop
 * and destroy. newProcess first clears NativeMapView's static _instance, because later MapViews
 * reuse that shared native view. MapStart supplies three helpers: await, which waits for a
 * condition; display, which turns display coordinates on a floor into API coordinates; and tap.
 */
package com.prisaza.dm.android.mapsdk;

import static com.prisaza.dm.android.example.MapStart.await;
import static com.prisaza.dm.android.example.MapStart.display;
import static com.prisaza.dm.android.example.MapStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.prisaza.dm.android.example.MapFragmentExampleActivity;
import com.prisaza.dm.android.example.MapSupportExampleActivity;
import com.prisaza.dm.android.mapsdk.MapView.HDMUserTrackingMode;
import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.utils.Decompress;
import com.prisaza.dm.android.utils.DeepMap;
import com.prisaza.dm.android.utils.PermissionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;

/** The map SDK's jobs, each run through the example host (src/start/java) with the sample map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapExampleTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Holds the controllers still to be torn down after the test. A test that destroys a host
     * itself removes it from this list first, so closeHosts never runs destroy on it twice.
     */
    private final List<ActivityController<?>> hosts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a new process: no shared native view yet. */
    @Before
    public void newProcess() throws Exception {
        // _instance is private and static, so it is reached by reflection and cleared with a null
        // receiver. The next MapView then has to create a new native view.
        Field instance = NativeMapView.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeHosts() {
        for (ActivityController<?> host : hosts) {
            // Each host is taken down in lifecycle order, pause before stop before destroy, as the
            // controller requires.
            host.pause().stop().destroy();
        }
    }

    private ActivityController<MapSupportExampleActivity> host(Intent intent) {
        // setup runs create, start, resume and visible. mapView can still be unset at that point,
        // so host waits for it.
        ActivityController<MapSupportExampleActivity> host =
                Robolectric.buildActivity(MapSupportExampleActivity.class, intent).setup();
        hosts.add(host);
        await(() -> host.get().mapView != null);
        return host;
    }

    private MapView show() {
        // No intent means the host uses its defaults, which load the sample map from the assets,
        // as the first test shows.
        return host(null).get().mapView;
    }

    private static Intent extra(String name, String value) {
        return new Intent().putExtra(name, value);
    }

    private File copyAsset(String name) throws Exception {
        // The asset is copied to a real file because EXTRA_PACKAGE takes a file path. Any earlier
        // copy with the same name is overwritten.
        File file = new File(app.getFilesDir(), name);
        try (InputStream in = app.getAssets().open(name); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    private static Location location(HDMVec3 at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // API coordinates hold longitude in x and latitude in y, so a point converted by display
        // can be used directly as a fix.
        location.setLongitude(at.getX());
        location.setLatitude(at.getY());
        return location;
    }

    @Test
    public void supportFragmentShowsTheSampleMapFromTheAssets() {
        MapView map = show();
        assertTrue(map.isNativeInitialized());
        assertEquals("hall", DeepMap.getLatestDeepMap(app).projectName);
        // The sample map has two floors, numbered 0 and 1.
        assertEquals(0, map.getMinimumLevel());
        assertEquals(1, map.getMaximumLevel());
        // the camera starts from map-config.json's target, latitude first
        assertEquals(13.400443, map.getCamera().getLookAt().getX(), 1e-9);
        assertEquals(52.500136, map.getCamera().getLookAt().getY(), 1e-9);
        // The logo and the legal text are shown, and the compass stays hidden until showCompass is
        // called. Annotations live in a layer that is a direct child of the MapView.
        assertEquals(View.VISIBLE, map.mDeepMapLogo.getVisibility());
        assertNotNull(map.mDeepMapLogo.getDrawable());
        assertEquals(app.getString(R.string.hdm_osm_legal_info), map.mOSMLegalInfo.getText().toString());
        assertEquals(View.GONE, map.mCompassView.getVisibility());
        assertEquals(map, map.mAnnotationHolderLayout.getParent());
    }

    @Test
    public void mapFragmentLoadsAnUnpackedDataPath() {
        File dir = new File(app.getFilesDir(), "unpacked");
        assertTrue(new Decompress(app, "assets://DeepMap.zip", dir.getPath()).unzip());
        ActivityController<MapFragmentExampleActivity> host = Robolectric.buildActivity(MapFragmentExampleActivity.class,
                new Intent().putExtra(MapFragmentExampleActivity.EXTRA_PATH, dir.getPath())).setup();
        hosts.add(host);
        await(() -> host.get().mapView != null);
        // The latest stored map keeps that directory as its source.
        assertEquals(dir.getPath(), DeepMap.getLatestDeepMap(app).sourcePath);
        assertTrue(host.get().mapView.isNativeInitialized());
    }

    @Test
    public void supportFragmentLoadsADataPackageZip() throws Exception {
        // The same project loads whether the zip comes from the assets or, as here, from a file
        // path.
        File zip = copyAsset("DeepMap.zip");
        MapView map = host(extra(MapSupportExampleActivity.EXTRA_PACKAGE, zip.getPath())).get().mapView;
        assertTrue(map.isNativeInitialized());
        assertEquals("hall", DeepMap.getLatestDeepMap(app).projectName);
    }

    @Test
    public void loadAsyncTakesTheStoredLatestMapElseTheAssets() throws Exception {
        Intent latest = new Intent().putExtra(MapSupportExampleActivity.EXTRA_LATEST, true);
        host(extra(MapSupportExampleActivity.EXTRA_PACKAGE, "")); // no package: loadAsync, none stored: the assets
        assertNotNull(DeepMap.getLatestDeepMap(app));
        // Clearing the shared native view again mimics a fresh process, so the second host has to
        // load the map that the first one stored.
        newProcess();
        MapView stored = host(latest).get().mapView;
        assertTrue(stored.isNativeInitialized());
        // The native view is initialised now, so the next host is ready before loadAsync returns.
        ActivityController<MapSupportExampleActivity> third = Robolectric.buildActivity(MapSupportExampleActivity.class, latest).setup();
        hosts.add(third);
        assertNotNull(third.get().mapView);
    }

    @Test
    public void cameraSettersMovesAndDistance() {
        MapView map = show();
        HDMMapCamera camera = map.getCamera();
        // A point in Hall B, given in display units on floor 0.
        HDMVec3 hallB = display(map, 50, 25, 0);
        camera.setLookAt(hallB); // the map's own camera moves the map
        assertEquals(hallB.getX(), map.getCamera().getLookAt().getX(), 1e-9);
        HDMMapCamera clone = map.getClonedCamera();
        clone.setDistance(150); // a detached copy does not
        assertNotEquals(150, map.getDistance(), 1e-3);
        // Passing the clone to setCamera applies its distance of 150 to the map.
        map.setCamera(clone, false);
        assertEquals(150, map.getDistance(), 1e-3);
        map.zoomToDistance(200, false);
        assertEquals(200, map.getDistance(), 1e-3);
        // 3D mode switches the camera to a perspective projection.
        map.set3DMode(true, false);
        assertTrue(map.getCamera().getPerspective());
        HDMVec3 lift = display(map, 45, 15, 0);
        map.moveToPosition(lift.getX(), lift.getY(), 0, 40, false);
        // moveToPosition and setDirection take effect later, so the test waits for the look-at and
        // the bearing instead of asserting at once.
        await(() -> Math.abs(map.getCamera().getLookAt().getY() - lift.getY()) < 1e-9);
        map.setDirection(90, false);
        await(() -> map.getCamera().getBearingAngle() == 90);
    }

    @Test
    public void movesToFeaturesByIdAndSerialAcrossLevels() {
        MapView map = show();
        double distance = map.getDistance();
        map.moveToFeature("R101", false); // keeps the distance
        assertEquals(distance, map.getDistance(), 0);
        // Serial R101 is feature 11, which lies on floor 1, so moving to it also switches the
        // level.
        assertEquals(map.getFeature(11)._center.getX(), map.getCamera().getLookAt().getX(), 1e-9);
        assertEquals(1, map.getLevel());
        // This overload takes a feature id instead of a serial. Feature 2 is on floor 0.
        map.moveToFeature(2L, false);
        assertEquals(map.getFeature(2)._center.getY(), map.getCamera().getLookAt().getY(), 1e-9);
        assertEquals(0, map.getLevel());
        map.moveToFeatures(new String[]{"R001", "R002"}, false); // between Hall A and Hall B
        assertEquals(display(map, 30, 15, 0).getX(), map.getCamera().getLookAt().getX(), 1e-9);
        map.setLevel(5); // above the top floor
        // The requested level of 5 ends up as the top floor, 1, once the change has been applied.
        await(() -> map.getLevel() == 1);
    }

    @Test
    public void boundsCenterAndProjections() {
        MapView map = show();
        HDMVec3 inside = display(map, 30, 15, 0);
        assertTrue(map.isInsideMap(inside));
        // y 500 lies beyond the hall, so the point is outside the map.
        assertFalse(map.isInsideMap(display(map, 30, 500, 0)));
        assertTrue(map.getMapBounds().isInside(new HDMVec2(inside.getX(), inside.getY())));
        // Converting back to display units gives (30, 15) again, so display and
        // projectApiToDisplayCoordinate undo each other.
        HDMVec3 back = map.projectApiToDisplayCoordinate(inside);
        assertEquals(30, back.getX(), 1e-6);
        assertEquals(15, back.getY(), 1e-6);
        // The camera looks at that point from distance 100, with zero angles and linear easing.
        map.setCamera(new HDMMapCamera(inside, 100, 0, 0, 0, HDMMapCamera.HDMCameraEasingMode.HDMEasingLinear, false), false);
        HDMVec3 screen = map.projectPoint(back); // the look-at point is the view's centre
        // The centre check allows one pixel of rounding.
        assertEquals(map.getWidth() / 2.0, screen.getX(), 1);
        assertEquals(map.getHeight() / 2.0, screen.getY(), 1);
        // Only y is compared: the centre of the bounds and the map centre agree on latitude.
        assertEquals(map.getMapBounds().center.getY(), map.getMapCenter().getY(), 1e-9);
        map.getCamera().setLookAt(display(map, 5, 5, 0));
        // moveToCenter brings the camera back from (5, 5) to the map centre, which is (30, 15) in
        // display units.
        map.moveToCenter(false);
        assertEquals(inside.getX(), map.getCamera().getLookAt().getX(), 1e-9); // the middle of the hall
    }

    @Test
    public void annotationFollowsTheCameraToTheViewCentre() {
        MapView map = show();
        HDMVec3 lookAt = map.getCamera().getLookAt();
        // The point lies 0.0001 degrees of longitude east of the look-at, so it projects to the
        // right of the view's centre.
        HDMVec3 east = new HDMVec3(lookAt.getX() + 0.0001, lookAt.getY(), 0);
        View pin = new View(app);
        map.addAnnotation(new Annotation(pin, east.getX(), east.getY(), 0));
        // Running the main looper lets the pin be laid out and positioned.
        shadowOf(Looper.getMainLooper()).idle();
        double x = map.projectPoint(map.projectApiToDisplayCoordinate(east)).getX();
        assertTrue(x > map.getWidth() / 2f + 1);
        // The pin's translation puts its centre on the projected point, within half a pixel.
        assertEquals(x, pin.getTranslationX() + pin.getWidth() / 2f, 0.5);
        map.moveToPosition(east.getX(), east.getY(), 0, false);
        // After the camera moves onto that point, the pin's centre must reach the view's centre.
        await(() -> Math.abs(pin.getTranslationX() + pin.getWidth() / 2f - map.getWidth() / 2f) < 0.5f);
        assertEquals(map.getHeight() / 2f, pin.getTranslationY() + pin.getHeight() / 2f, 0.5f);
    }

    @Test
    public void featuresAddedRemovedAndMarked() {
        MapView map = show();
        ArrayList<HDMVec2> ring = new ArrayList<>(Arrays.asList(new HDMVec2(1, 2), new HDMVec2(5, 2), new HDMVec2(5, 8)));
        HDMPolygonFeature zone = new HDMPolygonFeature(new ArrayList<>(Arrays.asList(ring)), "zone", 0, 3);
        // The centre is the middle of the ring's bounding box: x from 1 to 5 gives 3, and y from 2
        // to 8 gives 5.
        assertEquals(3, zone._center.getX(), 1e-9); // the middle of the ring's box
        assertEquals(5, zone._center.getY(), 1e-9);
        map.addFeature(zone);
        // addFeature assigns the feature its id.
        long id = zone.getFeatureId();
        assertEquals("zone", map.getFeature(id).getFeatureType());
        map.addFeature(zone); // already on the map: kept
        assertEquals(id, zone.getFeatureId());
        map.removeFeature(zone);
        // Removing the feature resets its id to -1, and the map no longer finds the old id.
        assertEquals(-1, zone.getFeatureId());
        assertNull(map.getFeature(id));
        // addFeaturesFrom loads features from a file and returns their ids, here two stands.
        long[] stands = map.addFeaturesFrom("example/stands.json");
        assertEquals(2, stands.length);
        assertEquals("Polygon", map.getFeature(stands[0]).getFeatureType());
        map.hideFeature("R001");
        // Hiding stores hidden as true in the feature's params, and showing removes the entry
        // again. Feature 1 is serial R001.
        assertEquals("true", map.getFeature(1)._params.get("hidden"));
        map.showFeature("R001");
        assertNull(map.getFeature(1)._params.get("hidden"));
        // Attributes can be set by id or by serial, and R002 is feature 2.
        map.setFeatureAttribute("color", "red", 1L);
        map.setFeatureAttribute("color", "blue", "R002");
        assertEquals("red", map.getFeature(1)._params.get("color"));
        assertEquals("blue", map.getFeature(2)._params.get("color"));
        map.removeFeatureAttribute("color", "R002");
        assertNull(map.getFeature(2)._params.get("color"));
        map.setMapLabelLocale("de");
        // With locale de, floor 0 gets its German name.
        assertEquals("Erdgeschoss", map._deepNativeMapView.getLocalizedFloorName(0, "?"));
        map.setMapLabelLocale("d"); // too short: English
        assertEquals("Ground floor", map._deepNativeMapView.getLocalizedFloorName(0, "?"));
    }

    @Test
    public void selectionAndHighlightReplayedAfterAReloadAndTheSharedViewHandedOn() {
        ActivityController<MapSupportExampleActivity> first = host(null);
        MapView map = first.get().mapView;
        // Feature 1 is selected by serial, features 2 and 3 are highlighted, then 3 is
        // unhighlighted. So only 2 should stay highlighted after the reload.
        map.selectFeatureWithOriginalSerial("R001");
        map.highlightFeatureWithId(2);
        map.highlightFeatureWithId(3);
        map.unhighlightFeatureWithId(3);
        assertEquals("true", map.getFeature(1)._params.get("selected"));
        // Removed from hosts because it is destroyed here, before the test ends.
        hosts.remove(first);
        first.pause().stop().destroy(); // detaches the shared native view, whose surface and engine state go
        assertNull(map._deepNativeMapView.getParent());
        MapView next = show();
        // The new MapView reuses the very same native view object.
        assertEquals(map._deepNativeMapView, next._deepNativeMapView);
        // The reload is asynchronous, so the test waits until feature 1 is back and carries its
        // selection again.
        await(() -> next.getFeature(1) != null && "true".equals(next.getFeature(1)._params.get("selected")));
        assertEquals("true", next.getFeature(2)._params.get("highlighted"));
        assertNull(next.getFeature(3)._params.get("highlighted"));
    }

    @Test
    public void stopClearsTheDelegatesAndResumeRestoresThem() {
        ActivityController<MapSupportExampleActivity> host = host(null);
        MapView map = host.get().mapView;
        int[] moves = {0};
        // The delegate counts camera changes.
        map.setCameraDelegate(() -> moves[0]++);
        host.pause().stop();
        moves[0] = 0; // pausing removed the annotations, a camera change of its own
        map.zoomToDistance(100, false);
        // The main looper is drained so that any pending delegate call would have run before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        // While the host is stopped, the zoom adds no delegate call.
        assertEquals(0, moves[0]);
        host.restart().start().resume();
        map.zoomToDistance(150, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After resume, exactly one call arrives for one zoom.
        assertEquals(1, moves[0]);
    }

    @Test
    public void anOlderMapViewStoppedAndDestroyedLeavesTheSharedViewToTheNewerOne() {
        ActivityController<MapSupportExampleActivity> first = host(null);
        first.pause(); // a second screen opens over the first
        MapView next = show();
        int[] moves = {0};
        next.setCameraDelegate(() -> moves[0]++);
        // Removed from hosts because it is stopped and destroyed here.
        hosts.remove(first);
        first.stop().destroy();
        // Destroying the older host must not take the native view away from the newer MapView.
        assertEquals(next, next._deepNativeMapView.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        // Counting starts here, after the looper has run anything left over from the teardown.
        moves[0] = 0;
        next.zoomToDistance(100, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The newer MapView's delegate still fires once per zoom.
        assertEquals(1, moves[0]);
    }

    @Test
    public void tapsAndLongPressesReachTheTapDelegateWithFeatures() {
        MapView map = show();
        // Feature 1 (R001) now lies at the view's centre, where both touches land.
        map.moveToFeature("R001", false);
        List<Long> taps = new ArrayList<>();
        List<Long> presses = new ArrayList<>();
        map.setTapDelegate(new MapView.TapDelegate() {
            @Override
            public void onSingleTap(List<HDMFeature> features, HDMVec3 coordinate) {
                for (HDMFeature f : features) taps.add(f.getFeatureId());
            }

            @Override
            public void onLongPress(List<HDMFeature> features, HDMVec3 coordinate) {
                for (HDMFeature f : features) presses.add(f.getFeatureId());
            }
        });
        // The last argument picks a single tap (false) or a long press (true).
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f, false);
        await(() -> !taps.isEmpty());
        // Only feature 1 is reported for the centre point.
        assertEquals(Arrays.asList(1L), taps);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f, true);
        await(() -> !presses.isEmpty());
        assertEquals(Arrays.asList(1L), presses);
    }

    /** One touch event with a pointer at each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // Creates one pointer per x, y pair, with ids 0, 1 and so on. An odd trailing value is
        // dropped by the integer division.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now, and the source is the touchscreen.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void pinch(View view, float x, float y) {
        // Pointer index 1 goes into the action's index bits for the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, x - 20, y);
        // The fingers start 40 px apart, then move to 200 and 300 apart, always centred on (x, y).
        // This is a spread with a fixed centre and no turn.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, x - 20, y, x + 20, y);
        touch(view, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        touch(view, MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, x - 150, y, x + 150, y);
        // The first finger lifts last, which ends the gesture.
        touch(view, MotionEvent.ACTION_UP, x - 150, y);
    }

    @Test
    public void rotationOffKeepsThePanAndZoomOffStopsThePinch() {
        MapView map = show();
        // With rotation off, a one-finger drag still pans the map.
        map.setRotationEnabled(false);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        double lookAt = map.getCamera().getLookAt().getX();
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_MOVE, x + 100, y);
        touch(map, MotionEvent.ACTION_UP, x + 100, y);
        // A 100 px drag to the right moves the look-at.
        assertNotEquals(lookAt, map.getCamera().getLookAt().getX(), 1e-9);
        double distance = map.getDistance();
        pinch(map, x, y);
        // With zoom on, the pinch changes the distance.
        assertNotEquals(distance, map.getDistance(), 1e-3);
        map.setZoomEnabled(false);
        distance = map.getDistance();
        pinch(map, x, y);
        // With zoom off, the same pinch leaves the distance exactly as it was.
        assertEquals(distance, map.getDistance(), 0);
    }

    @Test
    public void compassShownTurnedByTheCameraAndTappedToNorth() {
        MapView map = show();
        map.setDirection(90, false);
        await(() -> map.getCamera().getBearingAngle() == 90);
        map.showCompass(true);
        assertEquals(View.VISIBLE, map.mCompassView.getVisibility());
        // The compass turns opposite to the bearing, so a bearing of 90 gives a rotation of -90.
        assertEquals(-90f, map.mCompassView.getRotation(), 0);
        map.mCompassView.performClick();
        // Clicking the compass turns the camera back to north, and the rotation reaches 0 once the
        // bearing does.
        await(() -> map.mCompassView.getRotation() == 0);
        assertEquals(0, map.getCamera().getBearingAngle(), 0);
    }

    @Test
    public void userLocationPinTrackingAndDelegates() {
        MapView map = show();
        List<HDMUserTrackingMode> seen = new ArrayList<>();
        List<HDMUserTrackingMode> changes = new ArrayList<>();
        // The location delegate records the tracking mode passed with each location, and the other
        // delegate records each mode change.
        map.setLocationUpdateDelegate((location, mode) -> seen.add(mode));
        map.setUserTrackingModeChangedDelegate(changes::add);
        // A first fix at (5, 5), then a second at (50, 22): the single pin annotation moves to the
        // latest fix.
        map.updateLocation(location(display(map, 5, 5, 0)));
        HDMVec3 at = display(map, 50, 22, 0);
        Location here = location(at);
        map.updateLocation(here); // the pin follows
        assertEquals(1, map.getAnnotations().size());
        assertEquals(at.getX(), map.getAnnotations().get(0).x, 0);
        map.showUserLocation(false);
        // Hiding the user location removes the pin.
        assertTrue(map.getAnnotations().isEmpty());
        map.setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeFollow);
        // Follow mode moves the camera to the last fix.
        await(() -> Math.abs(map.getCamera().getLookAt().getX() - at.getX()) < 1e-9);
        // Moving to a feature ends following.
        map.moveToFeature("R001", false);
        // Every location delegate call reports None. The change delegate sees Follow, then None
        // after moveToFeature.
        assertEquals(Arrays.asList(HDMUserTrackingMode.HDMUserTrackingModeNone, HDMUserTrackingMode.HDMUserTrackingModeNone,
                HDMUserTrackingMode.HDMUserTrackingModeNone), seen);
        assertEquals(Arrays.asList(HDMUserTrackingMode.HDMUserTrackingModeFollow, HDMUserTrackingMode.HDMUserTrackingModeNone), changes);
    }

    @Test
    public void permissionOutcomesAndTheLocationProvider() {
        ActivityController<MapSupportExampleActivity> controller = host(null);
        MapSupportExampleActivity host = controller.get();
        // Starting the host already requested the location permission with this request code.
        assertEquals(PermissionHelper.REQUEST_CODE_ACCESS_LOCATION, shadowOf(host).getLastRequestedPermission().requestCode);
        List<String> outcomes = new ArrayList<>();
        PermissionHelper.PermissionAskListener listener = new PermissionHelper.PermissionAskListener() {
            public void onPermissionRequest() { outcomes.add("request"); }
            public void onPermissionPreviouslyDenied() { outcomes.add("denied"); }
            public void onPermissionDisabled() { outcomes.add("disabled"); }
            public void onPermissionGranted() { outcomes.add("granted"); }
        };
        // Asked once before, no rationale to show, and not granted gives disabled.
        PermissionHelper.checkPermission(host, FINE, listener); // asked once already
        // With a rationale to show, the next check gives denied.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        PermissionHelper.checkPermission(host, FINE, listener);
        shadowOf(app).grantPermissions(FINE);
        // Once the permission is granted, the check gives granted.
        PermissionHelper.checkPermission(host, FINE, listener);
        assertEquals(Arrays.asList("disabled", "denied", "granted"), outcomes);
        // Delivering the grant lets the host start location updates.
        host.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE_ACCESS_LOCATION, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = location(display(host.mapView, 30, 15, 0));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // A simulated fix reaches the MapView as its user location.
        await(() -> host.mapView.getUserLocation() != null);
        assertEquals(fix.getLongitude(), host.mapView.getUserLocation().getLongitude(), 0);
        controller.pause().stop(); // stop ends the location updates
        Location later = location(display(host.mapView, 50, 22, 0));
        later.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L); // past the provider's interval
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        // The later fix is ignored, so the user location keeps the first fix's longitude.
        assertEquals(fix.getLongitude(), host.mapView.getUserLocation().getLongitude(), 0);
        // Resumed again so that closeHosts can take it through pause, stop and destroy in order.
        controller.restart().start().resume();
    }

    @Test
    public void aPermissionNeverAskedIsRequestedAfterAnotherWasAsked() {
        MapSupportExampleActivity host = host(null).get();
        assertEquals(PermissionHelper.REQUEST_CODE_ACCESS_LOCATION, shadowOf(host).getLastRequestedPermission().requestCode);
        List<String> outcomes = new ArrayList<>();
        PermissionHelper.checkPermission(host, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionHelper.PermissionAskListener() {
            public void onPermissionRequest() { outcomes.add("request"); }
            public void onPermissionPreviouslyDenied() { outcomes.add("denied"); }
            public void onPermissionDisabled() { outcomes.add("disabled"); }
            public void onPermissionGranted() { outcomes.add("granted"); }
        });
        // Coarse location was never asked for, so it is requested, even though fine location was
        // requested at start.
        assertEquals(Arrays.asList("request"), outcomes);
    }

    @Test
    public void routingFromTheMap() {
        MapView map = show();
        // Routing calls wait until the router is initialised.
        await(map::isRouterInitialized);
        HDMVec3 hallA = display(map, 5, 5, 0);
        // The route runs from Hall A on floor 0 to (30, 25) on floor 1.
        HDMRoutingPathFeature route = map.CalculateRouteBetweenPoints(hallA, display(map, 30, 25, 1));
        assertEquals(50, route.getLength(), 1e-6); // by the stairs: 10 + 10 + 5 + 15 + 10
        List<Long> lines = map.drawRoute(route.mapRouteInfo);
        // drawRoute adds one line feature per path of the route info and returns their ids.
        assertEquals(route.mapRouteInfo.getPathCount(), lines.size());
        assertEquals("routing.line", map.getFeature(lines.get(0)).getFeatureType());
        // A line lies on its part: its place is the part's own centre, in API coordinates.
        List<Router.Point> part = route.mapRouteInfo.getRoute().getParts().get(0).getRoutePoints();
        // The part's centre is the middle of its bounding box, converted from display units on the
        // part's floor.
        DoubleSummaryStatistics xs = part.stream().mapToDouble(Router.Point::getX).summaryStatistics();
        DoubleSummaryStatistics ys = part.stream().mapToDouble(Router.Point::getY).summaryStatistics();
        HDMVec3 centre = display(map, (xs.getMin() + xs.getMax()) / 2, (ys.getMin() + ys.getMax()) / 2, part.get(0).getFloor());
        HDMVec3 place = map.getCoordinateFromFeature(lines.get(0));
        assertEquals(centre.getX(), place.getX(), 1e-6);
        assertEquals(centre.getY(), place.getY(), 1e-6);
        // The tour from Hall A visits the stairs' corner before Hall B.
        assertEquals(Arrays.asList(0, 2, 1), map.CalculateTourBetweenPoints(Arrays.asList(hallA,
                display(map, 55, 25, 0), display(map, 15, 15, 0))));
        // Navigating puts the route on the map as a feature.
        map.navigateWithPath(route, HDMUserTrackingMode.HDMUserTrackingModeFollow);
        assertNotNull(map.getFeature(route.getFeatureId()));
        long shown = route.getFeatureId();
        map.cancelNavigation();
        // Cancelling removes that feature and resets the route's id to -1.
        assertEquals(-1, route.getFeatureId());
        assertNull(map.getFeature(shown));
        map.drawRoute(route); // shows it again and moves to it
        // The camera looks at the centre of the redrawn route feature.
        assertEquals(map.getFeature(route.getFeatureId())._center.getX(), map.getCamera().getLookAt().getX(), 1e-9);
    }

    @Test
    public void logoDialogAndLegalLinkOpenTheirUrls() {
        MapSupportExampleActivity host = host(null).get();
        // Clicking the logo opens a dialog of choices.
        host.mapView.mDeepMapLogo.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The item at position 1 opens the feedback address from the string resources.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(Uri.parse(app.getString(R.string.hdm_deepmap_feedback_url)), shadowOf(host).getNextStartedActivity().getData());
        host.mapView.mOSMLegalInfo.performClick();
        assertEquals(Uri.parse("https://www.openstreetmap.org/copyright"), shadowOf(host).getNextStartedActivity().getData());
    }
}
