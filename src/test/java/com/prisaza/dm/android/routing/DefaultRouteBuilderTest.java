/*
 * Exercises DefaultRouteBuilder on hand-made points and edges, with no map or routing graph; build
 * passes null as the first argument and reads back the route's parts. The tests pin down where a
 * new part begins: at a sharp turn, at each floor-changing edge, and at a final single-point
 * arrived part. They also check the points, weight, kind, turn side and floors that each part
 * carries.
 */
package com.prisaza.dm.android.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.prisaza.dm.android.routing.Route.RoutePart;
import com.prisaza.dm.android.routing.Router.Edge;
import com.prisaza.dm.android.routing.Router.Point;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Uses only Router's nested types: Router's own class (and its native library) is never loaded. */
public class DefaultRouteBuilderTest {

	/**
	 * Points and edges run in parallel: edge i joins point i to point i + 1, so callers pass one
	 * edge fewer than points.
	 */
	private static List<RoutePart> build(Point[] points, Edge... edges) {
		return new DefaultRouteBuilder().buildRoute(null, Arrays.asList(points), Arrays.asList(edges)).getParts();
	}

	private static Edge walk(double w) {
		return new Edge(w, Edge.EDGE_PEDESTRIAN);
	}

	@Test
	public void sharpTurnOpensAPartWithItsSideBetweenDepartureAndArrived() {
		// With side 1, c lies at positive y, a left turn for a walker heading east from a to b;
		// with -1 it is a right turn, and the split must be the same both times.
		for (int side : new int[] {1, -1}) {
			Point a = new Point(0, 0), b = new Point(10, 0), c = new Point(10, 10 * side);
			List<RoutePart> parts = build(new Point[] {a, b, c}, walk(10), walk(10));

			// The turn at b closes the departure part, the last walk from b to c is the ARRIVAL
			// part, and a one-point ARRIVED part holds c.
			assertEquals(3, parts.size());
			RoutePart departure = parts.get(0), turn = parts.get(1), arrived = parts.get(2);
			assertEquals(RoutePart.ROUTE_KIND_DEPARTURE, departure.getRouteKind());
			assertEquals(Arrays.asList(a, b), departure.getRoutePoints());
			assertEquals(10, departure.getWeight(), 0);
			assertEquals(RoutePart.ROUTE_KIND_ARRIVAL, turn.getRouteKind());
			assertEquals(Arrays.asList(b, c), turn.getRoutePoints());
			assertEquals(side > 0 ? RoutePart.TURN_LEFT : RoutePart.TURN_RIGHT, turn.getTurnDirection());
			assertEquals(RoutePart.ROUTE_KIND_ARRIVED, arrived.getRouteKind());
			assertEquals(Arrays.asList(c), arrived.getRoutePoints());
		}
		// a gentle bend (about 11 degrees) opens no part
		List<RoutePart> parts = build(new Point[] {new Point(0, 0), new Point(10, 0), new Point(20, 2)}, walk(10), walk(10));
		// With no turn part, only the departure and the final arrived point remain.
		assertEquals(2, parts.size());
		assertEquals(RoutePart.TURN_NONE, parts.get(0).getTurnDirection());
	}

	@Test
	public void floorChangeByStairThenLiftGivesOnePartPerEdgeType() {
		// Points are (x, y, floor): p1 to p2 and p2 to p3 keep x and y but step the floor 0, 1, 2.
		Point p0 = new Point(0, 0, 0), p1 = new Point(10, 0, 0), p2 = new Point(10, 0, 1), p3 = new Point(10, 0, 2), p4 = new Point(20, 0, 2);
		List<RoutePart> parts = build(new Point[] {p0, p1, p2, p3, p4},
				walk(10), new Edge(5, Edge.EDGE_STAIR), new Edge(7, Edge.EDGE_LIFT), walk(10));

		// The parts are departure p0 to p1, stair, lift, arrival p3 to p4, and arrived at p4; two
		// consecutive floor changes still give two parts, one per edge type.
		assertEquals(5, parts.size());
		RoutePart stair = parts.get(1), lift = parts.get(2), arrival = parts.get(3);
		assertEquals(Arrays.asList(p1, p2), stair.getRoutePoints());
		assertEquals(Edge.EDGE_STAIR, stair.getType());
		// The leave and enter floors match the floors of the part's two end points, 0 and 1 here.
		assertEquals(0, stair.getLeaveFloorId());
		assertEquals(1, stair.getEnterFloorId());
		assertEquals(5, stair.getWeight(), 0);
		assertEquals(Arrays.asList(p2, p3), lift.getRoutePoints());
		assertEquals(Edge.EDGE_LIFT, lift.getType());
		assertEquals(1, lift.getLeaveFloorId());
		assertEquals(2, lift.getEnterFloorId());
		assertEquals(7, lift.getWeight(), 0);
		assertEquals(Arrays.asList(p3, p4), arrival.getRoutePoints());
		assertEquals(RoutePart.ROUTE_KIND_ARRIVAL, arrival.getRouteKind());
		// The last part starts at the very same Point object as the route's end.
		assertSame(p4, parts.get(4).getFirstPoint());
	}

	@Test
	public void firstEdgeChangingFloorIsTheDeparturePartAndTheWalkFollows() {
		Point p0 = new Point(0, 0, 0), p1 = new Point(0, 0, 1), p2 = new Point(10, 0, 1);
		List<RoutePart> parts = build(new Point[] {p0, p1, p2}, new Edge(5, Edge.EDGE_LIFT), walk(10));

		assertEquals(3, parts.size());
		// The lift edge itself is the departure part, and the walk after it is a separate part
		// that carries only its own weight of 10.
		assertEquals(Arrays.asList(p0, p1), parts.get(0).getRoutePoints());
		assertEquals(Edge.EDGE_LIFT, parts.get(0).getType());
		assertEquals(Arrays.asList(p1, p2), parts.get(1).getRoutePoints());
		assertEquals(10, parts.get(1).getWeight(), 0);
	}
}
