/*
 * Splits a computed route, given as points and the edges between them, into route parts at floor
 * changes and building changes. Edge i joins point i to point i+1, so the loop walks both arrays
 * in lockstep. Each part collects points and a running sum of edge weights. Leaving a floor closes
 * the current part and opens a transition part, and arriving on a steady floor closes that part
 * again. A null building binding keeps the last known building.
 */
package com.prisaza.dm.android.utils;

import android.util.Log;

import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;

import java.util.ArrayList;
import java.util.List;

public class RouteSplitter {

    private static final String TAG = "Route splitter";

    private static Long bindToBuilding(Scene scene, Router.Point point) {
        return bindToType(scene, point, 0);
    }

    private static Long bindToRoom(Scene scene, Router.Point point) {
        return bindToType(scene, point, 6);
    }

    private static Long bindToType(Scene scene, Router.Point point, int type) {
        return null;
    }

    private static void logDebug(String message) {
        Log.d(TAG, message);
    }

    private static void logError(String message) {
        Log.e(TAG, message);
    }

    private static void logInfo(String message) {
        Log.i(TAG, message);
    }

    private static void logWarning(String message) {
        Log.w(TAG, message);
    }

    /**
     * Null lists give an empty list; otherwise the lists are copied to arrays and handled by the
     * array overload.
     */
    public static List<Route.RoutePart> splitPath(Scene scene, List<Router.Point> points, List<Router.Edge> edges) {
        if (points == null || edges == null) {
            return new ArrayList<>();
        }
        return splitPath(scene, points.toArray(new Router.Point[points.size()]), edges.toArray(new Router.Edge[edges.size()]));
    }

    /**
     * Needs at least points.length - 1 edges. Fewer than two points give an empty list, and
     * exactly two give one part with the first edge's weight and type. Example with floors
     * 1,1,2,2: part 0 holds p0, p1 and p2's position on floor 1; part 1 runs from p1 to p2; part 2
     * runs from p2 to p3.
     */
    public static List<Route.RoutePart> splitPath(Scene scene, Router.Point[] points, Router.Edge[] edges) {
        int edgesLeft;
        List<Route.RoutePart> parts = new ArrayList<>();
        int pointCount = points.length;
        if (pointCount < 2) {
            return parts;
        }
        Route.RoutePart routePart = new Route.RoutePart();
        parts.add(routePart);
        if (pointCount == 2) {
            for (Router.Point point : points) {
                routePart.addPoint(point);
            }
            routePart.setWeight(edges[0].getWeight());
            routePart.setType(edges[0].getType());
            routePart.setRoomId(bindToRoom(scene, points[pointCount - 1]));
            return parts;
        }
        Router.Point point = points[0];
        Router.Edge edge = edges[0];
        routePart.addPoint(point);
        int floor = point.getFloor();
        int type = edge.getType();
        Long buildingId = bindToBuilding(scene, point);
        int pointIndex = 1;
        int edgeIndex = 0;
        // true while the route is between floors (stairs, elevator, ...)
        boolean changingFloor = false;
        Router.Point previousPoint = point;
        double weight = 0.0d;
        edgesLeft = pointCount - 1;
        while (edgesLeft > 0) {
            Router.Point nextPoint = points[pointIndex];
            Router.Edge nextEdge = edges[edgeIndex];
            weight += nextEdge.getWeight();
            int nextFloor = nextPoint.getFloor();
            int nextType = nextEdge.getType();
            Long nextBuildingId = bindToBuilding(scene, nextPoint);
            if (nextFloor != floor) {
                // The current part ends at the next point's x and y on the old floor and takes the
                // leaving edge's type. Its weight stays at the sum before this edge, and type is
                // left unchanged for later comparisons.
                if (!changingFloor) {
                    routePart.addPoint(new Router.Point(nextPoint.getX(), nextPoint.getY(), floor));
                    routePart.setLeaveFloorId(floor);
                    routePart.setType(nextType);
                    routePart = new Route.RoutePart();
                    parts.add(routePart);
                    routePart.addPoint(previousPoint);
                    nextType = type;
                    weight = nextEdge.getWeight();
                    changingFloor = true;
                } else if (nextType != type) {
                    routePart.setEnterFloorId(floor);
                    routePart = new Route.RoutePart();
                    parts.add(routePart);
                    routePart.addPoint(previousPoint);
                    routePart.setLeaveFloorId(floor);
                    routePart.setType(nextType);
                    weight = nextEdge.getWeight();
                } else {
                    nextType = type;
                }
                floor = nextFloor;
                type = nextType;
            } else if (changingFloor) {
                routePart.setEnterFloorId(floor);
                routePart = new Route.RoutePart();
                parts.add(routePart);
                routePart.addPoint(previousPoint);
                weight = nextEdge.getWeight();
                changingFloor = false;
            } else if (nextBuildingId != null && !nextBuildingId.equals(buildingId)) {
                routePart.setLeaveBuildingId(buildingId);
                routePart.setEnterBuildingId(nextBuildingId);
                if (edgesLeft > 1) {
                    routePart.addPoint(nextPoint);
                    routePart.setWeight(weight);
                    routePart = new Route.RoutePart();
                    parts.add(routePart);
                    weight = 0.0d;
                }
            }
            // Every step appends the next point to whichever part is now current.
            routePart.addPoint(nextPoint);
            routePart.setWeight(weight);
            if (nextBuildingId != null) {
                buildingId = nextBuildingId;
            }
            edgesLeft--;
            pointIndex++;
            edgeIndex++;
            previousPoint = nextPoint;
        }
        return parts;
    }

    class Scene {}
}
