/*
 * Drives one test through the map SDK, starting from the host's ready map. It moves the camera,
 * routes between two floors, moves to a feature by serial, taps the centre, and feeds a simulated
 * location fix that must appear as an annotation. Points are given in metres per floor and
 * converted by display. await runs the main looper until each asynchronous step can be seen, and
 * each step prints what the SDK returned.
 */
package com.prisaza.dm.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.prisaza.dm.android.mapsdk.Annotation;
import com.prisaza.dm.android.mapsdk.HDMFeature;
import com.prisaza.dm.android.mapsdk.HDMMapCamera;
import com.prisaza.dm.android.mapsdk.HDMRoutingPathFeature;
import com.prisaza.dm.android.mapsdk.HDMVec3;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.utils.DeepMap;
import com.prisaza.dm.android.utils.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * README's map start: runs the map SDK's example host (MapSupportExampleActivity) under
 * Robolectric with the sample map package and prints what the SDK gives back. The host is an app
 * of its own, so it runs in a plain Application. Run: {@code mvn -q test -Dtest=MapStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapStart {

    @Test
    public void start() {
        // setup runs the activity through create, start and resume. onStart begins the load and
        // onReady sets mapView later, so the test has to wait for it.
        MapSupportExampleActivity host = Robolectric.buildActivity(MapSupportExampleActivity.class).setup().get();
        await(() -> host.mapView != null);
        MapView map = host.mapView;
        // Read only after mapView is set, when the load has finished.
        DeepMap deepMap = DeepMap.getLatestDeepMap(host);
        print("ready: onReady for map %s/%s, levels %d..%d, level %d", deepMap.customerName, deepMap.projectName,
                map.getMinimumLevel(), map.getMaximumLevel(), map.getLevel());

        // Captured before the move so the print shows both ends.
        HDMVec3 from = map.getCamera().getLookAt();
        // The point x 50 m, y 25 m on floor 0, turned into API coordinates.
        HDMVec3 to = display(map, 50, 25, 0);
        map.moveToPosition(to.getX(), to.getY(), 0, 40, false);
        // The look-at point moves asynchronously. Only its x is compared, to within 1e-9.
        await(() -> Math.abs(map.getCamera().getLookAt().getX() - to.getX()) < 1e-9);
        print("camera: moveToPosition from %s to %s, distance %.0f m", from, map.getCamera().getLookAt(), map.getDistance());

        // The router initialises apart from onReady, so routing waits for it.
        await(map::isRouterInitialized);
        // From (5, 5) on floor 0 to (30, 25) on floor 1. display turns floor 1 into an altitude of
        // one map level height.
        HDMRoutingPathFeature route = map.CalculateRouteBetweenPoints(display(map, 5, 5, 0), display(map, 30, 25, 1));
        map.addFeature(route);
        print("route: Hall A (ground floor) to Room C (first floor), %.1f m, %d parts, feature %d",
                route.getLength(), route.mapRouteInfo.getPathCount(), route.getFeatureId());
        // Prints one line per route part, with the floors it leaves and enters.
        for (Route.RoutePart part : route.mapRouteInfo.getRoute().getParts()) {
            print("  part: kind %d, floor %d -> %d, edge type %d, turn %d, %d points", part.getRouteKind(),
                    part.getLeaveFloorId(), part.getEnterFloorId(), part.getType(), part.getTurnDirection(),
                    part.getRoutePoints().size());
        }

        map.moveToFeature("R002", false);
        HDMVec3 look = map.getCamera().getLookAt();
        print("feature by serial R002: camera moved to %s", look);
        List<HDMFeature> tapped = new ArrayList<>();
        // The delegate's callbacks run when the main looper is idled, which tap and await do on
        // the test thread, so the plain list needs no locking.
        map.setTapDelegate(new MapView.TapDelegate() {
            @Override
            public void onSingleTap(List<HDMFeature> features, HDMVec3 coordinate) {
                tapped.addAll(features);
                print("tap at %s", coordinate);
            }

            @Override
            public void onLongPress(List<HDMFeature> features, HDMVec3 coordinate) {
            }
        });
        // A short tap, not a long press, at the centre of the view.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f, false);
        // tap already idles past the double-tap timeout; await covers a delivery that comes later
        // still.
        await(() -> !tapped.isEmpty());
        for (HDMFeature f : tapped) {
            print("  feature %d %s %s", f.getFeatureId(), f.getFeatureType(), f._params);
        }

        // The host asked for the location permission when the map was ready; the user grants it.
        Application app = host.getApplication();
        // grantPermissions changes only the shadow's answer to permission checks. The host
        // callback below is what tells the fragment.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Plays the permission dialog's answer, using the request code from PermissionHelper.
        host.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE_ACCESS_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The point x 50 m, y 22 m on floor 0, which is 3 m less in y than the camera target (50,
        // 25).
        HDMVec3 user = display(map, 50, 22, 0);
        // API coordinates hold longitude in x and latitude in y, as display's comment states.
        location.setLongitude(user.getX());
        location.setLatitude(user.getY());
        // The shadow LocationManager delivers the fix to the listeners registered after the grant.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        await(() -> !map.getAnnotations().isEmpty());
        // get(0) relies on no other annotation having been added earlier in this test.
        Annotation pin = map.getAnnotations().get(0);
        // Converts API coordinates to display coordinates, then display coordinates to screen
        // pixels.
        HDMVec3 screen = map.projectPoint(map.projectApiToDisplayCoordinate(new HDMVec3(pin.x, pin.y, pin.z)));
        print("user location from the location provider: pin at %.6f, %.6f, on screen (%.0f, %.0f) of %dx%d px",
                pin.x, pin.y, screen.getX(), screen.getY(), map.getWidth(), map.getHeight());
    }

    /** API coordinates (longitude, latitude, altitude) of a point given in metres on a floor of the map. */
    public static HDMVec3 display(MapView map, double x, double y, int floor) {
        // The altitude is floor times getMapLevelHeight. For example, floor 1 with a level height
        // of h metres lies at z = h.
        return map.projectDisplayToApiCoordinate(new HDMVec3(x, y, floor * map.getMapLevelHeight()));
    }

    /** A tap (or long press) on a view, with the main looper run as long as the gesture takes. */
    public static void tap(View view, float x, float y, boolean longPress) {
        // Both events share this down time, as one gesture's events must.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Idles past the long-press timeout plus 50 ms so that the long press fires before
            // ACTION_UP.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idles past the double-tap timeout so that a detector waiting to rule out a second tap
        // reports the single tap.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until done holds: the map loads and draws on its own GL thread. */
    public static void await(BooleanSupplier done) {
        // Uses 20 s of wall-clock time, not looper time, because the GL thread runs in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs main-thread work queued in the meantime, such as results posted from other
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the other threads make progress between polls.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
