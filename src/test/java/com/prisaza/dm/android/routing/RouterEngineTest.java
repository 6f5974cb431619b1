/*
 * Runs Router's static calls against the sample map's routing graph, which Init loads from the
 * built database before every test. Points are (x, y, floor), and the results show several things:
 * a point is joined to a nearby graph node, multi-point routes and tours join their legs into one
 * path with one edge fewer than points, and failures come back as negative codes with the
 * out-lists left empty. The last test checks Build's version against the loaded library.
 */
package com.prisaza.dm.android.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Router through the engine stand-in (stubs/native) over the sample map's routing graph
 * (src/samplemap/mapdata/query_db.sql): two floors 5 m apart, joined by stairs in the west and a lift in
 * the east.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterEngineTest {
    /**
     * An absolute path to the graph database that the build places under target.
     */
    static final String GRAPH = new File("target/samplemap/mapdata/query_db.sqlite3").getAbsolutePath();
    /**
     * HALL_A and HALL_B lie on floor 0, ROOM_C and ROOM_D on floor 1; none sits exactly on a graph
     * node.
     */
    static final Router.Point HALL_A = new Router.Point(4, 6, 0);
    static final Router.Point HALL_B = new Router.Point(55, 26, 0);
    static final Router.Point ROOM_C = new Router.Point(31, 24, 1);
    static final Router.Point ROOM_D = new Router.Point(54, 4, 1);

    @Before
    public void loadGraph() {
        // Runs before each test, so the graph is loaded again after the test that calls Init with
        // a missing file.
        assertEquals(0, Router.Init(GRAPH, "", 5f));
    }

    @Test
    public void routeAcrossFloorsTakesTheStairsAndSplitsIntoParts() {
        MapRouteInfo route = Router.CalculateRouteBetweenPoints(HALL_A, ROOM_C);

        // the graph's nodes nearest the two points, and the shorter way up (stairs 8 against lift 12 and 30 m more)
        assertEquals("[{ 5.0, 5.0, 0 }, { 5.0, 15.0, 0 }, { 15.0, 15.0, 0 }, { 15.0, 15.0, 1 }, { 30.0, 15.0, 1 }, "
                + "{ 30.0, 25.0, 1 }]", route.getPathPoints().toString());
        // The 8.0 edge of type 1 is the stair. Its weight is not what the length counts: 10 + 10 +
        // 8 + 15 + 10 would be 53, not 50.
        assertEquals("[{ w:10.0, t:0 }, { w:10.0, t:0 }, { w:8.0, t:1 }, { w:15.0, t:0 }, { w:10.0, t:0 }]",
                route.getEdges().toString());
        // 10 + 10 + one floor of 5 m + 15 + 10
        assertEquals(50.0, route.getLength(), 1e-9);

        List<Route.RoutePart> parts = route.getRoute().getParts();
        // Expected parts: departure, a right turn at (5, 15) heading east, the stairs, the walk on
        // floor 1, a left turn at (30, 15) heading north, and the arrived point.
        assertEquals(6, parts.size());
        assertEquals(Route.RoutePart.ROUTE_KIND_DEPARTURE, parts.get(0).getRouteKind());
        assertEquals(Route.RoutePart.TURN_RIGHT, parts.get(1).getTurnDirection());
        Route.RoutePart stairs = parts.get(2);
        assertEquals(Router.Edge.EDGE_STAIR, stairs.getType());
        assertTrue(stairs.IsGoingUp());
        assertEquals(Route.RoutePart.TURN_LEFT, parts.get(4).getTurnDirection());
        assertEquals(Route.RoutePart.ROUTE_KIND_ARRIVED, parts.get(5).getRouteKind());
    }

    @Test
    public void multiPointRouteJoinsItsLegs() {
        MapRouteInfo route = Router.CalculateRouteBetweenPoints(Arrays.asList(HALL_A, ROOM_C, HALL_B));

        // the given start, then A -> C by the stairs (5 nodes after A's), C -> B down by the lift (5 after C's)
        List<Router.Point> points = route.getPathPoints();
        // 1 + 5 + 5 = 11: the given start point, then each leg's nodes after its first.
        assertEquals(11, points.size());
        assertEquals(HALL_A, points.get(0));
        assertEquals(points.size() - 1, route.getEdges().size());
        assertEquals("{ 55.0, 25.0, 0 }", points.get(10).toString());
        // Edges 0 to 4 belong to the A to C leg; index 7 is the third edge of C to B, the lift.
        assertEquals(Router.Edge.EDGE_LIFT, route.getEdges().get(7).getType());
        // The first edge runs from HALL_A itself at (4, 6) to the node (5, 15), dx 1 and dy 9,
        // hence sqrt(1 + 81). The sum then adds the rest of A to C and the whole of C to B, with
        // each floor change counted as 5.
        assertEquals(Math.sqrt(1 + 81) + 10 + 5 + 15 + 10 + (10 + 15 + 5 + 10 + 10), route.getLength(), 1e-9);
    }

    @Test
    public void tourVisitsTheNearestByPathFirst() {
        List<Integer> order = new ArrayList<>();
        List<Router.Point> path = new ArrayList<>();
        List<Router.Edge> edges = new ArrayList<>();

        // From C, B is nearer in a straight line (25.5 m) but D by the paths (45 against 57)
        assertEquals(0, Router.FindGreedyTSPPath(HALL_A, Arrays.asList(HALL_B, ROOM_C, ROOM_D), order, path, edges));
        // order holds indices into the target list: C (1) first, then D (2), then B (0).
        assertEquals(Arrays.asList(1, 2, 0), order);
        assertEquals(path.size() - 1, edges.size());
        assertEquals("{ 55.0, 25.0, 0 }", path.get(path.size() - 1).toString());

        MapRouteInfo tour = Router.CalculateShortestRouteBetweenPoints(Arrays.asList(HALL_A, HALL_B, ROOM_C, ROOM_D));
        // CalculateShortestRouteBetweenPoints takes the start followed by the targets and gives
        // the same path as the greedy tour.
        assertEquals(path.toString(), tour.getPathPoints().toString());
        assertEquals(140.0, tour.getLength(), 1e-9);
    }

    @Test
    public void unreachableOrMissingGraphGivesCodesAndEmptyLists() {
        List<Router.Point> path = new ArrayList<>();
        List<Router.Edge> edges = new ArrayList<>();
        // the store's node on the first floor has no way in
        assertEquals(-2, Router.FindPath(HALL_A, new Router.Point(58, 28, 1), path, edges));
        assertTrue(path.isEmpty() && edges.isEmpty());

        assertEquals(-1, Router.Init(GRAPH + ".missing", "", 5f));
        // A failed Init leaves no usable graph: FindPath now returns -1 even though a graph was
        // loaded before.
        assertEquals(-1, Router.FindPath(HALL_A, ROOM_C, path, edges));
        assertTrue(path.isEmpty() && edges.isEmpty());
        // Built on a failed search, the route comes back with no parts instead of throwing.
        assertEquals(0, Router.CalculateRouteBetweenPoints(HALL_A, ROOM_C).getRoute().getParts().size());
    }

    @Test
    public void buildChecksTheNativeVersion() {
        Build.load();
        assertEquals(Build.VERSION.NUMBER, Build.VERSION.getNativeNumber());
        // isValid accepts the current release and rejects other version strings and null.
        assertTrue(Build.isValid(Build.VERSION.RELEASE));
        assertFalse(Build.isValid("1.0.0"));
        assertFalse(Build.isValid(null));
    }
}
