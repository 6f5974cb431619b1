/*
 * Wraps the native routing library. Init stores the floor height and passes the map and cache
 * directories to native code. The FindPath and greedy TSP calls fill caller-supplied lists with
 * path points and edges. The CalculateRouteBetweenPoints variants chain those calls, measure the
 * path in three dimensions, and pass it to DefaultRouteBuilder with no binder to produce a
 * MapRouteInfo. FLOOR_HEIGHT is shared static state, so Init should run before lengths are
 * computed if the default of 10 is not wanted.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Router {
	
	private static final String LOG_TAG = Router.class.getSimpleName();
	
	/**
	 * DistanceBetween and MapRouteInfo.toString multiply floor indices by this value to get a
	 * vertical coordinate.
	 */
	public static float FLOOR_HEIGHT = 10;

	static {
		// Build's class initialization loads and validates the native libraries and throws on a
		// version mismatch, so a wrong library fails here before any Router native method is used.
		Build.load();
		System.loadLibrary("c++_shared");
		System.loadLibrary("hdmmapcore");
	}

	public static int Init(String mapDir, String cacheDir, float levelHeight) {
		Log.d(LOG_TAG, "Init");
		Log.d(LOG_TAG, "Mapdata: " + mapDir);
		Log.d(LOG_TAG, "Caches: " + cacheDir);
		// The height is stored even if the native init then fails. The return value is the native
		// result code.
		FLOOR_HEIGHT = levelHeight;
		return Init_Native(mapDir, cacheDir);
	}

	private static native int Init_Native(String mapData, String caches);
	
	public static int FindPath(Point p1, Point p2, List<Point> path) {
		return FindPath_Native1(p1, p2, path);
	}
	
	private static native int FindPath_Native1(Point p1, Point p2, List<Point> path);

	public static int FindPath(Point p1, Point p2, List<Point> path, List<Edge> edges) {
		return FindPath_Native2(p1, p2, path, edges);
	}
	
	private static native int FindPath_Native2(Point p1, Point p2, List<Point> path, List<Edge> edges);
	
	public static int GetAllEdges(List<Point> path) {
		return GetAllEdges_Native(path);
	}
	
	private static native int GetAllEdges_Native(List<Point> path);

	/**
	 * Sums the 3D distances between consecutive points. An empty or single-point list gives 0. For
	 * example, (0,0,floor 0) to (3,4,floor 0) to (3,4,floor 1) gives 5 + 10 = 15 with the default
	 * height.
	 */
	public static double CalculateLength(List<Point> points) {
		Point prev = null;
		double ret = 0;
		
		for (Point point : points) {
			if (prev != null) {
				ret += DistanceBetween(prev, point);
			}
			
			prev = point;
		}
		
		return ret;
	}
	
	public static MapRouteInfo CalculateRouteBetweenPoints(Point startPoint, Point endPoint) {
		MapRouteInfo ret = new MapRouteInfo();
		
		ret.startPoint = startPoint;
		ret.endPoint = endPoint;
		// The native result code is ignored. With fewer than three path points, buildRoute returns
		// a Route with no parts.
		FindPath(startPoint, endPoint, ret.points, ret.edges);
		ret.length = CalculateLength(ret.points);

		ret.setRoute(new DefaultRouteBuilder().buildRoute(null, ret.getPathPoints(), ret.getEdges()));

		return ret;
	}

	public static MapRouteInfo CalculateRouteBetweenPoints(List<Point> points) {
		MapRouteInfo ret = null;
		
		// A null list or one with fewer than two points returns null.
		if (points != null && points.size() >= 2) {
			ret = new MapRouteInfo();
			List<Point> currentPathPoints;
			
			// Set start point
			ret.startPoint = points.get(0);
			ret.endPoint = points.get(points.size() - 1);
			ret.points.add(ret.startPoint);
			
			Point prev = points.get(0);
			for (Point point : points) {
				// Identity comparison: the first element is skipped because it is prev itself, and
				// a consecutive repeat of the same object is skipped. Equal but distinct Point
				// objects still get a leg.
				if (prev == point) {
					continue;
				} else {
					ArrayList<Edge> currentEdges = new ArrayList<Edge>();
					currentPathPoints = new ArrayList<Point>();
					FindPath(prev, point, currentPathPoints, currentEdges);
					if (currentPathPoints.size() > 0) {
						// Below code is needed to exclude first point duplication
						currentPathPoints.remove(currentPathPoints.get(0));
					}
					ret.points.addAll(currentPathPoints);
					ret.edges.addAll(currentEdges);
				}
				
				prev = point;
			}

			ret.length = CalculateLength(ret.points);

			ret.setRoute(new DefaultRouteBuilder().buildRoute(null, ret.getPathPoints(), ret.getEdges()));
		}
		
		return ret;
	}

	public static MapRouteInfo CalculateShortestRouteBetweenPoints(List<Point> points) {
		MapRouteInfo ret = null;
		
		if (points != null && points.size() >= 2) {
			ret = new MapRouteInfo();

			// Copy points
			List<Point> pointsToVisit = new ArrayList<>(points.size());
			pointsToVisit.addAll(points);
			
			// The first point is the fixed start, and the rest go to the native greedy ordering.
			// The visiting order it fills is not used afterwards.
			Point start = pointsToVisit.remove(0);
			List<Integer> visitingOrder = new ArrayList<>();
			
			FindGreedyTSPPath(start, pointsToVisit, visitingOrder, ret.points, ret.edges);
			ret.length = CalculateLength(ret.points);
			
			// Set start and end points
			ret.startPoint = start;
			// The end point is the last point of the computed path, since the visiting order can
			// differ from the input order.
			ret.endPoint = ret.points.get(ret.points.size() - 1);
			ret.setRoute(new DefaultRouteBuilder().buildRoute(null, ret.getPathPoints(), ret.getEdges()));
		}
		
		return ret;
	}
	
	public static double DistanceBetween(Point p1, Point p2) {
		// Uses the floor index times FLOOR_HEIGHT as the third axis. Same x and y one floor apart
		// gives 10 with the default height.
		return Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2) + Math.pow(p1.getY() - p2.getY(), 2) + Math.pow(p1.getFloor() * FLOOR_HEIGHT - p2.getFloor() * FLOOR_HEIGHT, 2));
	}

	public static int FindGreedyTSPPath(Point src, List<Point> pointsToVisit, List<Integer> visitingOrder, List<Point> path) {
		return FindGreedyTSPPath_Native(src, pointsToVisit, visitingOrder, path);
	}
	
	private static native int FindGreedyTSPPath_Native(Point src, List<Point> pointsToVisit, List<Integer> visitingOrder, List<Point> path);

	public static int FindGreedyTSPPath(Point src, List<Point> pointsToVisit, List<Integer> visitingOrder, List<Point> path, List<Edge> edges) {
		return FindGreedyTSPPath_Native2(src, pointsToVisit, visitingOrder, path, edges);
	}
	
	private static native int FindGreedyTSPPath_Native2(Point src, List<Point> pointsToVisit, List<Integer> visitingOrder, List<Point> path, List<Edge> edges);
	

	/**
	 * The coordinate fields are package-private, and DefaultRouteBuilder reads _x and _y directly
	 * for its turn angles.
	 */
	public static class Point {
		double _x;
		double _y;
		int _floor;
		
		/**
		 * MapRouteInfo's field initializers use this to create placeholder start and end points at
		 * the origin on floor 0.
		 */
		protected Point() {
			this(0, 0, 0);
		}
		
		public Point(double x, double y) {
			this(x, y, 0);
		}
		
		public Point(double x, double y, int floorIdx) {
			_x = x;
			_y = y;
			_floor = floorIdx;
		}
		
		public int getFloor() {
			return _floor;
		}
		
		public double getX() {
			return _x;
		}
		
		public double getY() {
			return _y;
		}
		
		public String toString() {
			return "{ " + _x + ", " + _y + ", " + _floor + " }";
		}
	}

	public static class Edge {
		/**
		 * DefaultRouteBuilder copies these codes into route parts and opens a new part when the
		 * edge type changes partway through a floor change.
		 */
		public static int EDGE_STAIR = 1;
		public static int EDGE_LIFT = 2;
		public static int EDGE_PEDESTRIAN = 0;
		public static int EDGE_UNKNOWN = 3;
		
		double _weight = 0.0;
		int _type = EDGE_UNKNOWN;
		
		public Edge(double weight, int type) {
			_weight = weight;
			_type = type;
		}
		
		public int getType() {
			return _type;
		}
		
		public double getWeight() {
			return _weight;
		}
		
		public String toString() {
			return "{ w:" + _weight + ", t:" + _type + " }";
		}
	}
	
	/**
	 * Maps route points to hall and stand ids. DefaultRouteBuilder accepts a null binder, and each
	 * Router helper passes null, so routes built there carry no hall or stand ids from a binder.
	 */
	public static interface Binder {
		/**
		 * @param p
		 * @return Hall id or null if hall is not found
		 */
		public Long BindToHall(Point p);

		/**
		 * @param p
		 * @return stand id or null if stand is not found
		 */
		public Long BindToStand(Point p, Set<Long> boundRooms, Route.RoutePart part);
	}
	
	public static interface RouteBuilder {
		/**
		 * Returns partition route information
		 */
		public Route buildRoute(Binder binder, List<Point> mapPoints, List<Edge> mapEdges);
	}
}
