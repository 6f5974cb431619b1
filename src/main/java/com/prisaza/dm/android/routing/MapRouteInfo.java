/*
 * Holds the result of one route calculation: start and end points, the flat point and edge lists
 * filled in by Router, their total length, and the Route of parts built from them. Router writes
 * the package-private fields directly, and the getters hand out the live lists. Index lookups go
 * by route part, not by path point.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

import com.prisaza.dm.android.routing.Router.Point;

import java.util.ArrayList;
import java.util.List;

public class MapRouteInfo {
	
	protected static String TAG = "MapRouteInfo";
	
	Point startPoint = new Point();
	Point endPoint = new Point();
	List<Point> points = new ArrayList<Point>();
	List<Router.Edge> edges = new ArrayList<Router.Edge>();
	
	Route route = new Route();
	
	double length = 0.0;
	
	public List<String> pointDescriptions = new ArrayList<String>();
	public List<Long> lineIds = new ArrayList<Long>();
	public long pointSetId = -1;

	protected static void ld(String msg) {
		Log.d(TAG, msg);
	}
	
	protected static void li(String msg) {
		Log.i(TAG, msg);
	}	
	
	protected static void lv(String msg) {
		Log.v(TAG, msg);
	}	
	
	/**
	 * @return the route edges
	 */
	public List<Router.Edge> getEdges() {
		return edges;
	}	
	 
	
	/**
	 * @return the last point on the route
	 */
	public Point getEndPoint() {
		return endPoint;
	}

	/**
	 * @return the pathLength
	 */
	public double getLength() {
		return length;
	}

	public long getPathCount() {
		// Counts route parts, so it is usually smaller than the number of path points.
		return route.getParts().size();
	}
	
	/**
	 * @return array of points on the route
	 */
	public List<Point> getPathPoints() {
		return points;
	}
	
	public Point getPointAtIndex(int index) {
		// The index selects a route part and yields that part's first point; an index at or past
		// the part count gives null, while a negative index reaches get and throws
		// IndexOutOfBoundsException.
		if (route.getParts().size() > index) {
			return route.getParts().get(index).getFirstPoint();
		} else {
			return null;
		}
	}
	
	public String getPointDescriptionAtIndex(int index) {
		if (pointDescriptions.size() > index) {
			return pointDescriptions.get(index);
		} else {
			return null;
		}
	}
	
	protected List<String> getPointDescriptions() {
		return pointDescriptions;
	}
	
	/**
	 * @return the route
	 */
	public Route getRoute() {
		return route;
	}
	
	/**
	 * @return the first point on the route
	 */
	public Point getStartPoint() {
		return startPoint;
	}
	
	public void setRoute (Route route) {
		this.route = route;
	}
	
	@Override
	public String toString() {
		li("Route length: " + this.length);
		
		li("Points: " + this.points.size());

		for (Point mapPoint : this.points) {
			// The third coordinate scales the floor index by Router.FLOOR_HEIGHT, the same height
			// DistanceBetween uses.
			li("Route point: " + mapPoint + " Map point: { " + mapPoint.getX() + ", " + mapPoint.getY() + ", " + mapPoint.getFloor() * Router.FLOOR_HEIGHT + " }");
		}

		for (Router.Edge mapEdge : this.edges) {
			li("Route edge: " + mapEdge);
		}
		
		for (String descr : this.pointDescriptions) {
			li("Route point description : " + descr);
		}
		
		// Everything is written to the log, and the returned string is the default Object form,
		// not the route contents.
		return super.toString();
	}
	

}
