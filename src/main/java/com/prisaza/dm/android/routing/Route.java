/*
 * Models a route as an ordered list of parts. Each part carries its points, accumulated weight,
 * kind (departure, on the way, arrival, arrived), turn direction, edge type, and leave and enter
 * ids for floors and halls or buildings. The hall setters write the building fields, and
 * setStandId writes the room field, so each pair shares one store. The lists are returned live,
 * and builders such as DefaultRouteBuilder fill them in place.
 */
package com.prisaza.dm.android.routing;

import java.util.ArrayList;
import java.util.List;

public class Route {
	private ArrayList<RoutePart> _parts = new ArrayList<RoutePart>();
	
	public static class RoutePart {
		/**
		 * A part counts as on the way until a builder sets another kind.
		 */
		private int _kind = ROUTE_KIND_ON_WAY;
		private int _turn = TURN_NONE;
		private int _type; // Edge type of the part, e.g. STAIR or LIFT
		Long _roomId = null;
		Long _leaveBuildingId = null;
		Long _enterBuildingId = null;
		int _leaveFloorId = 0;
		int _enterFloorId = 0;
		
		private ArrayList<Router.Point> _points = new ArrayList<Router.Point>();
		private double _weight;

		public static float Z_OFFSET = 0.05f;
		
		public static int ROUTE_KIND_ON_WAY = 1;
		public static int ROUTE_KIND_ARRIVAL = 2;
		public static int ROUTE_KIND_ARRIVED = 3;
		public static int ROUTE_KIND_DEPARTURE = 4;
		
		public static int TURN_NONE = 1;
		public static int TURN_LEFT = 2;
		public static int TURN_RIGHT = 3;
		
		/**
		 * Null-safe equality: two nulls are equal, and a null against a value is not.
		 */
		private static boolean equals(Long v1, Long v2) {
			if (v1 != null) {
				return v1.equals(v2);
			} else {
				return v1 == v2;
			}
		}
		
		public boolean IsChangingBuilding() {
			// True whenever the leave and enter ids differ, including a null against an id. A part
			// with neither set gives false.
			return !equals(_leaveBuildingId, _enterBuildingId);
		}

		public boolean IsChangingFloor() {
			// Both floor ids start at 0, so a part where neither was set reports no floor change.
			return _leaveFloorId != _enterFloorId;
		}

		public boolean IsEnteringBuilding() {
			return _enterBuildingId != null;
		}

		/**
		 * Compares floor indices only. Equal floors make this and IsGoingUp both false.
		 */
		public boolean IsGoinDown() {
			return _enterFloorId < _leaveFloorId;
		}

		public boolean IsGoingUp() {
			return _leaveFloorId < _enterFloorId;
		}

		public boolean IsLeavingBuilding() {
			return _leaveBuildingId != null;
		}

		public void addPoint(Router.Point point) {
			_points.add(point);
		}

		public Long getEnterBuildingId() {
			return _enterBuildingId;
		}
		
		public int getEnterFloorId() {
			return _enterFloorId;
		}

		public Router.Point getFirstPoint() {
			// Throws IndexOutOfBoundsException when the part has no points.
			return _points.get(0);
		}

		public int getFloor() {
			// Returns the lowest floor among the points. For example, points on floors 2 and 1
			// give 1. With no points the result stays Integer.MAX_VALUE.
			int n = Integer.MAX_VALUE;
			for (Router.Point p : _points) {
				n = Math.min(n, p.getFloor());
			}
			return n;
		}

		public Long getLeaveBuildingId() {
			return _leaveBuildingId;
		}

		public int getLeaveFloorId() {
			return _leaveFloorId;
		}
		
		public Long getRoomId() {
			return _roomId;
		}

		public int getRouteKind() {
			return _kind;
		}
		
		public List<Router.Point> getRoutePoints() {
			return _points;
		}

		public int getTurnDirection() {
			return _turn;
		}

		public int getType() {
			return _type;
		}

		public double getWeight() {
			return _weight;
		}
		
		public void setEnterBuildingId(Long id) {
			_enterBuildingId = id;
		}

		public void setEnterFloorId(int id) {
			_enterFloorId = id;
		}
		
		/**
		 * Hall ids are stored in the building fields, so IsChangingBuilding and IsEnteringBuilding
		 * answer for halls.
		 */
		public void setEnterHallId(Long id) {
			setEnterBuildingId(id);
		}

		public void setLeaveBuildingId(Long id) {
			_leaveBuildingId = id;
		}

		public void setLeaveFloorId(int id) {
			_leaveFloorId = id;
		}

		public void setLeaveHallId(Long id) {
			setLeaveBuildingId(id);
		}
		
		public void setRoomId(Long id) {
			_roomId = id;
		}		

		public void setRouteKind(int kind) {
			_kind = kind;
		}
		
		public void setStandId(Long id) {
			setRoomId(id);
		}
		
		public void setTurnDirection(int turn) {
			_turn = turn;
		}
		
		public void setType(int type) {
			_type = type;
		}
		
		public void setWeight(double w) {
			_weight = w;
		}
		
		public String toString() {
			return "{ Type: " + _type + "; Weight: " + _weight + "; Room:" + _roomId + "; Building:" + _enterBuildingId + "," + _leaveBuildingId + "; Floor:" + _enterFloorId + "," + _leaveFloorId + "}";
		}
	}
	
	public Route() {
	}
	
	public void addPart(RoutePart part) {
		_parts.add(part);
	}

	public ArrayList<RoutePart> getParts() {
		return _parts;
	}
}
