package com.prisaza.dm.android.routing;

import android.util.Log;

import com.prisaza.dm.android.routing.Route.RoutePart;
import com.prisaza.dm.android.routing.Router.Binder;
import com.prisaza.dm.android.routing.Router.Edge;
import com.prisaza.dm.android.routing.Router.Point;
import com.prisaza.dm.android.routing.Router.RouteBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits a path into RouteParts. It starts with a DEPARTURE part and opens a new part at each
 * floor change, at each edge-type change during a floor change, at a sharp turn and at a hall
 * change. It always ends with an ARRIVED part that holds only the last point.
 */
public class DefaultRouteBuilder implements RouteBuilder {
	static final private String LOG_TAG = "DefaultRouteBuilder";
	static final double kMaxStandDist = 20.0;
	static final double kMinWalkWeight = 1.0;
	static final double kMaxTurnAngleCos = 0.5;
	
	double _maxStandDist;
	double _minWalkWeight;
	double _maxTurnAngleCos;

	public DefaultRouteBuilder() {
		this(kMaxStandDist);
	}
	
	public DefaultRouteBuilder(double maxStandDist) {
		this(maxStandDist, kMinWalkWeight);
	}

	public DefaultRouteBuilder(double maxStandDist, double minWalkWeight) {
		this(maxStandDist, minWalkWeight, Math.acos(kMaxTurnAngleCos));
	}
	
	/**
	 * maxTurnAngle is in radians and is stored as its cosine. The shorter constructors pass the
	 * angle whose cosine is kMaxTurnAngleCos, so any turn of 60 degrees or more counts.
	 */
	public DefaultRouteBuilder(double maxStandDist, double minWalkWeight, double maxTurnAngle) {
		_maxStandDist = maxStandDist;
		_minWalkWeight = minWalkWeight;
		_maxTurnAngleCos = Math.cos(maxTurnAngle);
	}
	
	/**
	 * With a null binder every lookup gives null. Hall ids then stay 0 and no hall split ever
	 * happens.
	 */
	private Long bindToHall(Binder binder, Point p) {
		if (binder == null) {
			return null;
		}
		
		return binder.BindToHall(p);
	}
	
	private Long bindToStand(Binder binder, Point p, Set<Long> boundRooms, RoutePart part) {
		if (binder == null) {
			return null;
		}
		
		return binder.BindToStand(p, boundRooms, part);
	}

	protected static void ld(String msg) {
		Log.d(LOG_TAG, msg);
	}

	protected static void li(String msg) {
		Log.i(LOG_TAG, msg);
	}

	protected static void lv(String msg) {
		Log.v(LOG_TAG, msg);
	}

	@Override
	public Route buildRoute(Binder binder, List<Point> mapPoints, List<Edge> mapEdges) {
		// Null lists give a Route with no parts.
		if (mapPoints == null || mapEdges == null) {
			return new Route();
		}
		
		return buildRoute(binder, mapPoints.toArray(new Point[mapPoints.size()]), mapEdges.toArray(new Edge[mapEdges.size()]));
	}

	public Route buildRoute(Binder binder, Point[] mapPoints, Edge[] mapEdges) {
		final Route route = new Route();
		
		// Fewer than 3 points gives a Route with no parts. Otherwise mapEdges must hold at least
		// one edge.
		if (mapPoints.length < 3) {
			return route;
		}
		
		Point prevRegionPoint;
		Point prevPoint;
		Point curPoint = null;

		HashSet<Long> boundRooms = new HashSet<Long>();
		
		boolean areaChange;
		RoutePart part = new RoutePart();
		part.setRouteKind(RoutePart.ROUTE_KIND_DEPARTURE);
		route.addPart(part);
		
		int curRegionFloor = 0;
		long curRegionHall = 0;
		double totalWeight = 0.0;

		curPoint = mapPoints[0];
		part.addPoint(curPoint);
		
		curRegionFloor = curPoint.getFloor();

		// Checking which hall the first point belongs to
		Long hallId = bindToHall(binder, curPoint);
		if (hallId != null) {
			curRegionHall = hallId;
		}
		
		// Checking if first point can be bound to stand
		bindToStand(binder, curPoint, boundRooms, part);

		prevPoint = curPoint;
		curPoint = mapPoints[1];
		part.addPoint(curPoint);
	
		// Edge i joins point i and point i+1.
		Edge mapEdge = mapEdges[0];
		totalWeight += mapEdge.getWeight();
		
		int curRegionIndex = curPoint.getFloor();
		
		// If the first edge changes floor, the departure part closes with that edge's type, and
		// the next part starts at that edge's end, as after any floor change.
		if (curRegionIndex != curRegionFloor) {
			areaChange = false;
			part.setWeight(totalWeight);
			part.setLeaveFloorId(curRegionFloor);
			part.setEnterFloorId(curRegionIndex);
			part.setType(mapEdge.getType());
			part = new RoutePart();
			route.addPart(part);
			part.addPoint(curPoint);

			totalWeight = 0.0;
			
			curRegionFloor = curRegionIndex;
		} else {
			areaChange = false;

			hallId = bindToHall(binder, curPoint);
			if (hallId != null) {
				if (curRegionHall != hallId) {
					part.setWeight(totalWeight);

					// Checking if this part can be bound to room
					bindToStand(binder, curPoint, boundRooms, part);
					part.setLeaveHallId(curRegionHall);
					part.setEnterHallId(hallId);

					part = new RoutePart();
					route.addPart(part);

					totalWeight = 0.0;
					curRegionHall = hallId;
				}
			} else if (curRegionHall != 0) {
				part.setWeight(totalWeight);

				// Checking if this part can be bound to room
				bindToStand(binder, curPoint, boundRooms, part);
				part.setLeaveHallId(curRegionHall);

				part = new RoutePart();
				route.addPart(part);

				totalWeight = 0.0;
				curRegionHall = 0;
			}
		}

		int mapEdgeIdx = 1;
		for (int mapPointIdx = 2; mapPointIdx < mapPoints.length; mapPointIdx++, mapEdgeIdx++) {
			// If there are fewer edges than points-1, the last edge is reused for the remaining
			// points.
			mapEdge = mapEdges[Math.min(mapEdgeIdx, mapEdges.length-1)];
	
			prevRegionPoint = prevPoint;
			prevPoint = curPoint;
			curPoint = mapPoints[mapPointIdx];
			
			if (curRegionFloor != curPoint.getFloor()) {
				// This is the first edge of a floor change. The walking part closes, and a
				// transition part starts at prevPoint.
				if (areaChange == false) {
					areaChange = true;
					part.setWeight(totalWeight);
					part = new RoutePart();
					route.addPart(part);
					part.addPoint(prevPoint);
					part.setLeaveFloorId(curRegionFloor);
					part.setEnterFloorId(curPoint.getFloor());
					part.setType(mapEdge.getType());
					totalWeight = 0.0;							
				}
	
				// When the change starts here, part.setType in the block above has just made the
				// types equal, so this fires only on a later edge of the same change, such as stair
				// followed by lift.
				if (mapEdge.getType() != part.getType()) {
					part.setWeight(totalWeight);
					part.setEnterFloorId(curRegionFloor);
					// New part starts at the end of previous part.
					part = new RoutePart();
					route.addPart(part);
					part.addPoint(prevPoint);
					part.setLeaveFloorId(curRegionFloor);
					part.setEnterFloorId(curPoint.getFloor());
					part.setType(mapEdge.getType());
					totalWeight = 0.0;
				}

				curRegionFloor = curPoint.getFloor();
			} else {
				// Back on one floor: the transition part closes, and the hall is rebound from the
				// point where the floor change ended.
				if (areaChange != false) {
					areaChange = false;
	
					part.setWeight(totalWeight);
					part.setEnterFloorId(curRegionFloor);
					part = new RoutePart();
					route.addPart(part);
					part.addPoint(prevPoint);

					hallId = bindToHall(binder, prevPoint);
					if (hallId != null) {
						curRegionHall = hallId;
					} else {
						curRegionHall = 0;
					}

					totalWeight = 0.0;							
				}
			
				boolean isTurnPoint = false;
				// Turns are checked only when both the incoming edge and the weight so far in this
				// part reach _minWalkWeight. Turns right after a part starts are ignored.
				if (mapEdge.getWeight() >= _minWalkWeight && totalWeight >= _minWalkWeight) {
					// Find the angle between (prevPoint - prevRegionPoint) and (curPoint - prevPoint)
					Point l1 = new Point(prevPoint.getX() - prevRegionPoint.getX(), prevPoint.getY() - prevRegionPoint.getY());
					Point l2 = new Point(curPoint.getX() - prevPoint.getX(), curPoint.getY() - prevPoint.getY());
		
					double l1l = Math.sqrt(l1._x * l1._x + l1._y * l1._y);
					double l2l = Math.sqrt(l2._x * l2._x + l2._y * l2._y);
		
					// Sign of the cross product gives the turn side
					double cross = ((l2._y * l1._x - l2._x * l1._y) / (l1l * l2l)); 
					double dot = ((l1._x * l2._x + l1._y * l2._y) / (l1l * l2l));
		
					if (dot <= _maxTurnAngleCos) {
						if (totalWeight >= _minWalkWeight) {
							part.setWeight(totalWeight);
							part = new RoutePart();
							route.addPart(part);
							part.addPoint(prevPoint);
							totalWeight = 0.0;
						}
						
						// A hall change at this same point then only annotates the turn part
						// instead of opening another part.
						isTurnPoint = true;
						part.setTurnDirection((cross < 0 ? RoutePart.TURN_RIGHT : RoutePart.TURN_LEFT));
					}
				}

				Long newHallId = bindToHall(binder, curPoint);
				if (newHallId != null) {
					if (curRegionHall != newHallId) {
						if (isTurnPoint == false) {
							part.setWeight(totalWeight);

							// Checking if this part can be bound to room
							bindToStand(binder, prevPoint, boundRooms, part);
							part.setLeaveHallId(curRegionHall);

							part = new RoutePart();
							route.addPart(part);
							part.setEnterHallId(newHallId);
							part.addPoint(prevPoint);

							totalWeight = 0.0;
						} else {
							part.setLeaveHallId(curRegionHall);
							part.setEnterHallId(newHallId);
						}
					}
					
					curRegionHall = newHallId;
				} else if (curRegionHall != 0) {
					if (isTurnPoint == false) {
						part.setWeight(totalWeight);

						// Checking if this part can be bound to room
						bindToStand(binder, prevPoint, boundRooms, part);

						part = new RoutePart();
						route.addPart(part);
						part.setLeaveHallId(curRegionHall);
						part.addPoint(prevPoint);
						
						totalWeight = 0.0;
					} else {
						part.setLeaveHallId(curRegionHall);
					}
					
					curRegionHall = 0;
				}
			}
			
			totalWeight += mapEdge.getWeight();
			part.addPoint(curPoint);			
		}
		
		// The last walking part becomes ARRIVAL only if it has gathered weight.
		if (totalWeight > 0) {
			part.setWeight(totalWeight);
			part.setRouteKind(RoutePart.ROUTE_KIND_ARRIVAL);
		}

		// Final part marks the arrival point
		part = new RoutePart();
		route.addPart(part);
		part.setRouteKind(RoutePart.ROUTE_KIND_ARRIVED);
		part.addPoint(mapPoints[mapPoints.length - 1]);
		
		return route;
	}
}
