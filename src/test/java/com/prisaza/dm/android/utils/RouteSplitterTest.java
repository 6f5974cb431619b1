/*
 * Checks that RouteSplitter.splitPath turns a list of points and the edges between them into route
 * parts, each with its own points, edge type, weight and floor ids. One test routes across a stair
 * edge, and the other covers a single lift edge and a path too short to split.
 */
package com.prisaza.dm.android.utils;

import static org.junit.Assert.assertEquals;

import com.prisaza.dm.android.routing.Route.RoutePart;
import com.prisaza.dm.android.routing.Router.Edge;
import com.prisaza.dm.android.routing.Router.Point;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RouteSplitterTest {

	/**
	 * Compares parts by the toString of their point lists, so expected lists built from fresh
	 * Point objects match without relying on Point.equals.
	 */
	private static String points(RoutePart part) {
		return part.getRoutePoints().toString();
	}

	@Test
	public void floorChangeSplitsIntoWalkChangeAndWalk() {
		// The stair edge from q1 to q2 moves the third coordinate from 0 to 1, and the floor-id
		// asserts below read these as floors 0 and 1.
		Point q0 = new Point(0, 0, 0), q1 = new Point(10, 0, 0), q2 = new Point(12, 0, 1), q3 = new Point(20, 0, 1);
		List<RoutePart> parts = RouteSplitter.splitPath(null, Arrays.asList(q0, q1, q2, q3), Arrays.asList(
				new Edge(10, Edge.EDGE_PEDESTRIAN), new Edge(5, Edge.EDGE_STAIR), new Edge(8, Edge.EDGE_PEDESTRIAN)));

		// Edges typed pedestrian, stair, pedestrian give three parts, and each change of edge type
		// starts a new one.
		assertEquals(3, parts.size());
		// the walk ends below the floor change's end, on its own floor
		assertEquals(Arrays.asList(q0, q1, new Point(12, 0, 0)).toString(), points(parts.get(0)));
		assertEquals(0, parts.get(0).getLeaveFloorId());
		assertEquals(Arrays.asList(q1, q2).toString(), points(parts.get(1)));
		assertEquals(1, parts.get(1).getEnterFloorId());
		assertEquals(Arrays.asList(q2, q3).toString(), points(parts.get(2)));
		// Each part keeps its own edge's weight (10, 5, 8), so the weights are not summed across
		// parts.
		assertEquals(10, parts.get(0).getWeight(), 0);
		assertEquals(5, parts.get(1).getWeight(), 0);
		assertEquals(8, parts.get(2).getWeight(), 0);
	}

	@Test
	public void singleEdgeIsOnePartAndTooFewPointsNone() {
		Point a = new Point(0, 0, 2), b = new Point(0, 0, 3);
		List<RoutePart> parts = RouteSplitter.splitPath(null, Arrays.asList(a, b), Arrays.asList(new Edge(4, Edge.EDGE_LIFT)));
		assertEquals(1, parts.size());
		assertEquals(Arrays.asList(a, b), parts.get(0).getRoutePoints());
		assertEquals(Edge.EDGE_LIFT, parts.get(0).getType());
		assertEquals(4, parts.get(0).getWeight(), 0);

		// One point with no edges gives an empty list rather than an exception.
		assertEquals(0, RouteSplitter.splitPath(null, Arrays.asList(a), Arrays.<Edge>asList()).size());
	}
}
