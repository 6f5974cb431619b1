package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A MapView in an activity loads the sample map (DeepMap.zip in the assets) through the engine
 * stand-in (stubs/native) and routes over the map's graph.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapViewEngineTest {

    // a native view of its own, not the shared one that an earlier test may have loaded already
    @Before
    public void ownNativeView() {
        MapView.setUseMultiInstance(true);
    }

    @After
    public void sharedNativeView() {
        MapView.setUseMultiInstance(false);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loadsTheSampleMapToOnReadyAndRoutesOverItsGraph() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        AtomicReference<MapView> ready = new AtomicReference<>();

        mapView.loadAsync(ready::set);
        waitFor(() -> ready.get() != null);

        assertEquals(mapView, ready.get());
        assertEquals(0, mapView.getMinimumLevel());
        assertEquals(1, mapView.getMaximumLevel());
        assertEquals(5f, mapView.getMapLevelHeight(), 0f);
        // the camera starts from map-config.json: its target (latitude first) and distance
        HDMMapCamera camera = mapView.getCamera();
        assertEquals(13.400443, camera.getLookAt().getX(), 1e-9);
        assertEquals(52.500136, camera.getLookAt().getY(), 1e-9);
        assertEquals(90.0, camera.getDistance(), 0);

        waitFor(mapView::isRouterInitialized);
        // Hall A (serial R001, ground floor) to Room C (R101, first floor), by the features' coordinates
        HDMRoutingPathFeature path = mapView.CalculateRouteBetweenPoints(
                mapView.getCoordinateFromFeature(1), mapView.getCoordinateFromFeature(11));
        List<Router.Point> points = path.mapRouteInfo.getPathPoints();
        assertEquals("{ 5.0, 15.0, 0 }", points.get(1).toString());
        assertEquals("{ 30.0, 25.0, 1 }", points.get(points.size() - 1).toString());
        Route.RoutePart stairs = path.mapRouteInfo.getRoute().getParts().get(2);
        assertEquals(Router.Edge.EDGE_STAIR, stairs.getType());
    }
}
