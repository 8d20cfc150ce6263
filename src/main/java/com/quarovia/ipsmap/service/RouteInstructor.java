/*
 * Turns a route of floor-tagged points into navigation steps at turns, floor changes and the
 * destination, and picks the text to show and speak for the user's current position. The
 * constructor and each nextInstruction call run removeDuplicatePoints and then generateSteps.
 * generateSteps splits the route into same-floor runs (pathSegments), classifies turns by bearing
 * change, and passes the new steps to mergeSteps so that steps at unchanged coordinates keep their
 * announcement states. nextInstruction then drops leading steps on other floors and tests its
 * cases in a fixed order: facing away, far from the route start, arrival, floor change, the
 * approach bands before a turn, and the straight-ahead bands. Instructions and states are written
 * into the live NavStep objects in navSteps, and the turning flag and lastDistance carry over
 * between calls.
 */
package com.quarovia.ipsmap.service;

import android.content.Context;
import android.text.TextUtils;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.quarovia.location.ipsmap.utils.DebugLog;
import com.quarovia.location.mapdata.MapSdk;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.Area;

import java.util.ArrayList;
import java.util.List;

public class RouteInstructor {
	// Allowed deviation in degrees when classifying a turn
	private static double turnTolerance = 22.5;
	/**
	 * Tag passed to DebugLog.debugArgs when neither of the last two points of a run before a floor
	 * change has an area.
	 */
	private static String logTag = "com.quarovia.ipsmap.service.b";

	/**
	 * Steps in route order, replaced as a whole by mergeSteps on every rebuild. After
	 * nextInstruction trims it, index 0 is the next step on the user's floor.
	 */
	private List<NavStep> navSteps = new ArrayList<NavStep>();

	// Route split into runs of points on the same floor
	private List<List<SAILS.RoutePoint>> pathSegments = new ArrayList<>();

	/**
	 * True when the previous nextInstruction call found the heading pointing away from the route.
	 * A full turn-back instruction therefore needs two consecutive facing-away calls.
	 */
	private boolean turning = false;

	/**
	 * Result of the last scaledDistance call that succeeded, shared by every distanceBetween call
	 * on this instance.
	 */
	private double lastDistance;

	/**
	 * Mutates the caller's route list: removeDuplicatePoints removes near-duplicate points in
	 * place before the steps are built from it.
	 */
	public RouteInstructor(SAILS sails, List<SAILS.RoutePoint> route) {
		lastFloor = 0;
		removeDuplicatePoints(sails, route);
		generateSteps(route);
	}

	/**
	 * according to the connector type of the point's area, return the
	 * transport type value
	 * 
	 * @param routePoint
	 * @return
	 */
	private int transportType(SAILS.RoutePoint routePoint) {
		// Defaults to 1 for a null point, a null area, a null area number, or any number other
		// than the three names, so "stair" and unknown connectors give the same value.
		int value = 1;
		if (routePoint != null) {
			Area area = routePoint.area;
			if (area != null) {
				if (area.number != null) {
					switch (area.number) {
					case "escalator":
						value = 3;
						break;
					case "elevator":
						value = 2;
						break;
					case "stair":
						value = 1;
						break;
					}
				}

			}
		}
		return value;
	}

	/**
	 * Floors the metres and substitutes 1 for anything that floors to 0 or below, so 12.9 gives
	 * 12, 0.7 gives 1 and a negative value also gives 1.
	 */
	private int roundMeters(double metres) {
		return (int) Math.floor(metres) > 0 ? (int) Math.floor(metres) : 1;
	}

	/**
	 * Groups consecutive points by floorNumber. A run is kept at a floor change only when it has
	 * more than one point, so a lone point between two floors is dropped; for example, floors
	 * [1,1,2,1,1] give two runs, points 0–1 and points 3–4, both on floor 1.
	 */
	public synchronized void splitSegments(List<SAILS.RoutePoint> route) {
		if (route == null)
			return;
		pathSegments.clear();
		List<SAILS.RoutePoint> segment = null;
		boolean needNewSegment = false;
		// Sentinel floor that differs from any real floor, so the first point opens a new run.
		int currentFloor = -1000;
		for (int id = 0; id < route.size(); id++) {
			if (currentFloor != route.get(id).floorNumber) {
				needNewSegment = true;
			}
			if (needNewSegment) {
				currentFloor = route.get(id).floorNumber;
				if ((segment != null && segment.size() > 1)
						|| (segment != null && segment.size() == 1 && id == 0)) {
					pathSegments.add(segment);
				}
				segment = new ArrayList<SAILS.RoutePoint>();
				needNewSegment = false;
			}
			if (segment != null) {
				segment.add(route.get(id));
			}
		}
		// The final run is added unconditionally, even with a single point; on an empty route
		// segment is still null here.
		pathSegments.add(segment);
	}

	/**
	 * Only the step and run lists are emptied; turning, lastDistance and lastFloor keep their
	 * values.
	 */
	public void clear() {
		if (navSteps != null) {
			navSteps.clear();
		}
		if (pathSegments != null) {
			pathSegments.clear();
		}
	}

	/**
	 * 从当前位置沿当前楼层导航步骤到该楼层最后一步的距离
	 * 
	 * @param sails
	 * @param currentLocation
	 * @return
	 */
	public double remainingFloorDistance(SAILS sails, SAILS.RoutePoint currentLocation) {
		// Sums the straight-line distance from the location to the first step, then along
		// consecutive step points until the first pair on different floors. Example: 4 m to step
		// 0, 10 m from step 0 to step 1, step 2 on another floor gives 14. The location's own
		// floor is not checked here, so nextInstruction trims other-floor steps before calling it.
		double metres = 0;
		if (navSteps.size() > 0 && currentLocation != null) {
			metres += distanceBetween(sails, currentLocation, navSteps.get(0)
					.getPoint());
		}
		for (int i = 0; i < navSteps.size() - 1; i++) {
			SAILS.RoutePoint currentGeoNode = navSteps.get(i).getPoint();
			SAILS.RoutePoint nextGeoNode = navSteps.get(i + 1).getPoint();
			if (currentGeoNode.floorNumber != nextGeoNode.floorNumber) {
				break;
			} else {
				metres += distanceBetween(sails, currentGeoNode, nextGeoNode);
			}

		}
		return metres;
	}

	/**
	 * 某楼层各路段起点的导航步骤，带上来源楼层
	 * 
	 * @param sails
	 * @param currentFloor
	 * @return
	 */
	public List<NavStep> getArrivalSteps(SAILS sails, int currentFloor) {
		// For every run start on the floor, one arrival step is added per floor-entry step
		// (fromFloor set) on that floor. The condition is that both points lie in zones with the
		// same name, or that either zone lookup returns null. A run start can therefore be added
		// several times, once for each matching entry step.
		List<NavStep> floorNavSteps = new ArrayList<>();
		List<SAILS.RoutePoint> starrs = nodesOnFloor(currentFloor);
		for(int i=0;i<starrs.size();i++) {
			SAILS.RoutePoint pointGeoNode = starrs.get(i);
			for (int j = 0; j < navSteps.size(); j++) {
				NavStep step = navSteps.get(j);
				if (pointGeoNode != null
						&& step.getPoint().floorNumber == currentFloor && step.getFromFloor() != null) {
					// 开始点和结束点同一区域内
					SAILS.RoutePoint agoNode = pointGeoNode;
					Area af = sails.findZoneAt(agoNode.longitude,
							agoNode.latitude);
					Area sf = sails.findZoneAt(step.getPoint().longitude,
							step.getPoint().latitude);
					if (af != null && sf != null && af.name != null
							&& sf.name != null
							&& af.name.equals(sf.name)) {
						NavStep floorNavStep = new NavStep();
						floorNavStep.setPoint(agoNode);
						floorNavStep.setFromFloor(step.getFromFloor());
						floorNavSteps.add(floorNavStep);
					}
					if (af == null || sf == null) {
						NavStep floorNavStep = new NavStep();
						floorNavStep.setPoint(agoNode);
						floorNavStep.setFromFloor(step.getFromFloor());
						floorNavSteps.add(floorNavStep);
					}
				}

			}
		}

		return floorNavSteps;
	}

	public List<NavStep> getFloorChangeSteps(int currentFloor) {
		// Returns the existing step objects rather than copies, so setting text or state on them
		// changes navSteps too.
		List<NavStep> floorNavSteps = new ArrayList<>();
		for (int j = 0; j < navSteps.size(); j++) {
			NavStep step = navSteps.get(j);
			if (step.getPoint().floorNumber == currentFloor
					&& step.getToFloor() != null) {
				floorNavSteps.add(step);
			}
		}

		return floorNavSteps;
	}

	/**
	 * Last answer of findLinkedFloor, returned again when no step matches; 0 until a match is
	 * found.
	 */
	private int lastFloor = 0;

	/**
	 * some floor is not in floor list, so just use last floor
	 * 
	 * @param currentFloor
	 * @return
	 */
	public int findLinkedFloor(int currentFloor) {
		// linkedFloor comes from the connector area's id set in generateSteps. The first step on
		// the floor with a nonzero value wins and is remembered in lastFloor.
		for (int j = 0; j < navSteps.size(); j++) {
			if (navSteps.get(j).getPoint().floorNumber == currentFloor
					&& navSteps.get(j).getLinkedFloor() != 0) {
				lastFloor = navSteps.get(j).getLinkedFloor();
				break;
			}
		}
		return lastFloor;
	}

	/**
	 * 根据当前位置，确定下一个导航状态
	 * 
	 * @param currentLocation
	 * @param sails
	 * @param geoRoute
	 * @param context
	 * @param adjustturnanglevalue
	 * @param callback
	 * @return
	 */
	public synchronized NavStep nextInstruction(SAILS.RoutePoint currentLocation, SAILS sails,
			List<SAILS.RoutePoint> geoRoute, Context context,
			int adjustturnanglevalue, AngleCallback callback) {

		// Steps are rebuilt from geoRoute on every call and geoRoute itself loses near-duplicate
		// points. mergeSteps keeps the navigation states and step index of steps whose coordinates
		// did not change, but not their instruction text or direction.
		removeDuplicatePoints(sails, geoRoute);
		generateSteps(geoRoute);

		NavStep ns = new NavStep();

		// Leading steps on other floors are dropped until index 0 is on the user's floor; the next
		// rebuild recreates them and they are dropped again.
		while (currentLocation != null && navSteps.size() > 0
				&& navSteps.get(0).getPoint().floorNumber != currentLocation.floorNumber) {
			navSteps.remove(0);
		}

		if (currentLocation == null || isNaN(currentLocation.longitude)
				|| isNaN(currentLocation.latitude)) {
			// Here the returned step is a new object that is not in navSteps, carrying only the
			// failure text.
			ns.setInstruction(context.getString(R.string.loc_failed));
			ns.setSpokenInstruction(context.getString(R.string.loc_failed));
			return ns;
		}

		if (navSteps.isEmpty() || geoRoute == null || geoRoute.isEmpty()) {
			// The returned step is an empty new object, not part of navSteps.
			return ns; // Can't get a bearing.
		}
		// From here ns is the live step inside navSteps, so every setter below changes the stored
		// step in place.
		ns = navSteps.get(0);

		SAILS.RoutePoint nextGeoNode = ns.getPoint();

		// Straight-line distance from the user to the next step, which drives the approach and
		// straight-ahead bands below.
		double distanceX = distanceBetween(sails, currentLocation, nextGeoNode);

		double remainDistance = remainingFloorDistance(sails, currentLocation);
		List<NavStep.NavigationStep> navig = ns.getNavigationSteps();

		SAILS.RoutePoint first = geoRoute.get(0);
		// Distance from the route's first point, used by the far-from-start case.
		double firstDistance = distanceBetween(sails, currentLocation, first);
		// Positive when the user is farther from the next step than the route start is. For
		// example, a start 10 m from the step and a user 13 m from it give 3.
		double routeDistance = distanceBetween(sails, currentLocation,
				nextGeoNode)
				- distanceBetween(sails, first, nextGeoNode);
		// Bearing of route to next node
		double routeBearing = SAILS.bearing(first.longitude, first.latitude,
				nextGeoNode.longitude, nextGeoNode.latitude);

		// The heading is compared with the bearing from the route start to the next step, not with
		// the bearing from the user's position.
		double compassBearing = sails.getHeading();

		// The callback receives this raw difference before a negative value is shifted by 360.
		double relativeBearing = compassBearing - routeBearing;

		if (callback != null)
			callback.onAngle(routeBearing, compassBearing, relativeBearing);

		if (relativeBearing < 0) {
			relativeBearing += 360;
		}

		// Facing away from the route counts as turning back only on a repeated check
		boolean turningBack;
		// Example: heading 200 and route bearing 10 give 190, which counts as facing away. The
		// first such call only sets turning; a second consecutive one makes turningBack true.
		if (relativeBearing < 270 && relativeBearing > 90) {
			turningBack = turning;
			turning = true;
		} else {
			turning = false;
			turningBack = false;
		}

		// The full turn-back instruction needs all of these at once: a repeated facing-away check,
		// a nonzero adjustturnanglevalue, the user having moved more than the STEP_ROUND distance
		// beyond the start's distance, and more than STEP_ROUND distance plus marginAfter left on
		// the floor. It is marked important and its STEP_ROUND state moves from pending to ready.
		if (routeDistance > navig.get(NavStep.STEP_ROUND).getDistance()
				&& turningBack && adjustturnanglevalue != 0
				&& remainDistance> navig.get(NavStep.STEP_ROUND).getDistance()
				+ navig.get(NavStep.STEP_ROUND).getMarginAfter()) {
			// Opposite to the way we're supposed to be going
			String instruction = MapSdk.appContext.getString(R.string.ipsmap_go_round);
			String instructionSpoken = MapSdk.appContext.getString(R.string.ipsmap_go_round);
			ns.setInstruction(instruction);
			ns.setSpokenInstruction(instructionSpoken);
			ns.setImportant(true);
			ns.setStepIndex(NavStep.STEP_ROUND);
			if (navig.get(ns.getStepIndex()).getState() == NavStep.STATE_PENDING) {
				navig.get(NavStep.STEP_ROUND).setState(NavStep.STATE_READY);
			}
			return ns;
		} else if (turning && adjustturnanglevalue != 0
				&& remainDistance> navig.get(NavStep.STEP_ROUND).getDistance()
				+ navig.get(NavStep.STEP_ROUND).getMarginAfter()) {
			// Opposite to the way we're supposed to be going

			String instruction = MapSdk.appContext.getString(R.string.ipsmap_go_round);

			// Reached on the first facing-away call, or when the movement condition above fails.
			// Only the shown text changes; spoken text, importance and the STEP_ROUND state are
			// left as they were.
			ns.setInstruction(instruction);
			return ns;
		}
		// 离路线起点较远
		else if ((firstDistance > 3 && !sails.isNavigating())
				|| (firstDistance > 15 && sails.isNavigating())) {
			// The limit from the route start is 3 m or 15 m depending on isNavigating(). When far and the
			// floor still has more than STEP_FLOOR distance + margin left, go along (5) is
			// returned; otherwise it falls through.
			if (remainDistance > navig.get(NavStep.STEP_FLOOR).getDistance()
					+ navig.get(NavStep.STEP_FLOOR).getMarginAfter()) {
				// setDirection(5) overwrites the live step's turn direction. The next rebuild
				// restores it, because mergeSteps carries over only navigation steps and step
				// index.
				String instruction = MapSdk.appContext.getString(R.string.ipsmap_go_along);

				ns.setInstruction(instruction);
				ns.setSpokenInstruction(instruction);
				ns.setStepIndex(NavStep.STEP_AHEAD);
				ns.setDirection(5);
				if (navig.get(ns.getStepIndex()).getState() == NavStep.STATE_PENDING) {
					navig.get(NavStep.STEP_AHEAD).setState(NavStep.STATE_READY);
				}

				return ns;

			}
		}

		// lastFloor here is a local holding the destination's floor and shadows the field.
		// currentFloor holds the floor of the last remaining step, not the user's floor.
		int lastFloor = geoRoute.get(geoRoute.size() - 1).floorNumber;
		int currentFloor = navSteps.get(navSteps.size() - 1).getPoint().floorNumber;

		// Arrival case: only the final step is left, the user is on that step's floor and on the
		// destination floor, and at most 21 m remain. For example, 7.8 m gives the text 7, then
		// meter_later, then ipsmap_nav_reach.
		if (navSteps.size() == 1
				&& currentLocation.floorNumber == currentFloor && currentLocation.floorNumber == lastFloor
				&& remainDistance <= 21.0) { // 最后一段导航

			String instruction = roundMeters(remainDistance)
					+ context.getString(R.string.meter_later)
					+ MapSdk.appContext.getString(R.string.ipsmap_nav_reach);

			ns.setInstruction(instruction);
			ns.setSpokenInstruction(instruction);
			ns.setDirection(10);
			ns.setImportant(true);
			ns.setStepIndex(NavStep.STEP_REACH);
			navig = ns.getNavigationSteps();
			if (navig.get(NavStep.STEP_REACH).getState() == NavStep.STATE_PENDING) {
				navig.get(NavStep.STEP_REACH).setState(NavStep.STATE_READY);
			}

			return ns;
		} else if (navSteps.size() == 2
				&& currentLocation.floorNumber == currentFloor
				&& currentLocation.floorNumber == lastFloor
				&& remainDistance <= 21.0
				&& distanceBetween(sails, nextGeoNode, navSteps.get(1).getPoint()) < navig.get(
						NavStep.STEP_AHEAD).getDistance()) {

			// Two steps left, and the turn at step 0 lies closer to the final step than the
			// STEP_AHEAD distance. The arrival text goes on the second step, which is returned
			// instead of ns. The metres count covers both legs because remainDistance includes
			// them.
			String instruction = roundMeters(remainDistance)
					+ context.getString(R.string.meter_later)
					+ MapSdk.appContext.getString(R.string.ipsmap_nav_reach);

			NavStep ns2 = navSteps.get(1);
			ns2.setInstruction(instruction);
			ns2.setSpokenInstruction(instruction);
			ns2.setDirection(10);
			ns2.setImportant(true);
			ns2.setStepIndex(NavStep.STEP_REACH);
			navig = ns2.getNavigationSteps();
			if (navig.get(NavStep.STEP_REACH).getState() == NavStep.STATE_PENDING) {
				navig.get(NavStep.STEP_REACH).setState(NavStep.STATE_READY);
			}

			return ns2;
		}

		// The cases below compare distanceX (user to next step) with distanceY (next step to the
		// one after), so a turn that is quickly followed by another can be announced together with
		// it.
		if (navSteps.size() > 1) {
			NavStep nextSecond = navSteps.get(1);
			SAILS.RoutePoint secondGeoNode = nextSecond.getPoint();
			double distanceY = distanceBetween(sails, nextGeoNode,
					secondGeoNode);

			DebugLog.debug("ddd", "currentGeoNode:" + currentLocation.latitude + ","
					+ currentLocation.longitude + "," + currentLocation.floorNumber);
			DebugLog.debug("ddd", "nextGeoNode:" + nextGeoNode.latitude + ","
					+ nextGeoNode.longitude + "," + nextGeoNode.floorNumber);
			DebugLog.debug("ddd", "secondGeoNode:" + secondGeoNode.latitude + ","
					+ secondGeoNode.longitude + "," + secondGeoNode.floorNumber);

			DebugLog.debug("ddd", "distanceX:" + distanceX + ", distanceY:"
					+ distanceY);
			DebugLog.debug("ddd", "currentFloorDistance:" + remainDistance);

			// Null when the user's floor has no step followed by a step on another floor, for
			// example on the destination floor.
			NavStep floorStep = findFloorChangeStep(currentLocation.floorNumber);

			// The floor-change instruction takes over once the remaining distance on this floor is
			// within STEP_FLOOR distance plus marginAfter. navig switches to the floor step's own
			// list, so the state set below belongs to that step.
			if (floorStep != null
					&& floorStep.getToFloor() != null
					&& remainDistance <= navig.get(NavStep.STEP_FLOOR)
							.getDistance() + navig.get(NavStep.STEP_FLOOR).getMarginAfter()) {
				navig = floorStep.getNavigationSteps();
				// One trailing character is removed when the label ends in "F" or in the floor
				// string, so that the floor word appended below is not doubled; for example, "3F"
				// becomes "3".
				String floor = AppUtils.lookupValue(sails, floorStep.getToFloor());
				if (floor.endsWith("F")) {
					floor = floor.substring(0, floor.length() - 1);
				} else if (floor.endsWith(context
						.getString(R.string.floor))) {
					floor = floor.substring(0, floor.length() - 1);
				}

				// instructionText turns direction 6 or 7, set in generateSteps, into the upstairs
				// or downstairs phrase.
				String instruction = context.getString(R.string.please)
						+ instructionText(floorStep.getDirection()) + floor
						+ context.getString(R.string.floor);
				String instructionSpoken = instruction;
				// The connector type is the run's area number copied in generateSteps. A null or
				// unrecognised type keeps the spoken text equal to the shown text.
				if (floorStep.getConnectorType() != null) {
					switch (floorStep.getConnectorType()) {
					case "escalator":
						instructionSpoken = context
								.getString(R.string.take_escalator)
								+ instructionText(floorStep.getDirection())
								+ floor
								+ context.getString(R.string.floor);
						break;
					case "stair":
						instructionSpoken = context
								.getString(R.string.take_stairs)
								+ instructionText(floorStep.getDirection())
								+ floor
								+ context.getString(R.string.floor);
						break;
					case "elevator":
						instructionSpoken = context
								.getString(R.string.take_elevator)
								+ instructionText(floorStep.getDirection())
								+ floor
								+ context.getString(R.string.floor);
						break;
					}

				}
				// Floor 2 is spoken as its numeral; only the floor number is replaced, not other
				// digits.
				if ("2".equals(floor)) {
					instructionSpoken = instructionSpoken.replace(floor + context.getString(R.string.floor),
							"二" + context.getString(R.string.floor));
				}

				// 更改上面楼导航的文字
				int nextFloor = Integer.parseInt(floorStep.getToFloor());

				// With num 0, 1 and 2 these return the first, second and third steps on the next
				// floor. When the user's zone has a name, each step must also lie in a zone with
				// that name; any of them may be null.
				NavStep nextNextStep = findStepAhead(sails, currentLocation, 0,
						nextFloor); // 楼梯后一个
				NavStep nextNextNextStep = findStepAhead(sails, currentLocation,
						1, nextFloor);// 楼梯后二个
				NavStep nextNextNextNextStep = findStepAhead(sails,
						currentLocation, 2, nextFloor);// 楼梯后三个

				if (nextNextStep != null) {
					SAILS.RoutePoint nextNextGeoNode = nextNextStep.getPoint();
					// First point of the first run on the next floor, restricted to the user's
					// zone name when there is one; this is where the user arrives after the
					// connector.
					SAILS.RoutePoint nextFloorGeoNode = findNodeOnFloor(sails,
							currentLocation, nextFloor); // 临近楼梯点
					if (nextNextGeoNode != null && nextFloorGeoNode != null) {
						double nextFloorDistance = distanceBetween(sails,
								nextFloorGeoNode, nextNextGeoNode);
						// The "then" phrase is added only when the first turn on the new floor is
						// more than 1 m from the arrival point. The phrase uses that turn's
						// direction unless one of the adjustments below changes it.
						if (nextFloorDistance > 1) {
							int roomnum = nextNextStep.getDirection();
							double firstDistanceJudgeFloor = 0;
							double secondDistanceJudgeFloor = 0;
							if (nextNextNextStep != null
									&& nextNextNextNextStep != null) {
								SAILS.RoutePoint nextNextNextGeoNode = nextNextNextStep
										.getPoint();
								SAILS.RoutePoint nextNextNextNextGeoNode = nextNextNextNextStep
										.getPoint();
								firstDistanceJudgeFloor = distanceBetween(
										sails, nextNextGeoNode,
										nextNextNextGeoNode);
								secondDistanceJudgeFloor = distanceBetween(
										sails, nextNextNextGeoNode,
										nextNextNextNextGeoNode);

								// Two turns on the new floor that lie closer together than the
								// STEP_AHEAD distance, point the same way and are followed by a
								// leg of at least that distance are merged. Two lefts (1) become 8
								// and two rights (2) become 9.
								if (firstDistanceJudgeFloor < navig.get(
										NavStep.STEP_AHEAD).getDistance()
										&& nextNextStep.getDirection() == nextNextNextStep
												.getDirection()
										&& secondDistanceJudgeFloor >= navig
												.get(NavStep.STEP_AHEAD).getDistance()) {
									if (nextNextStep.getDirection() == 1) {
										roomnum = 8;
									} else if (nextNextStep.getDirection() == 2) {
										roomnum = 9;
									}
								}
							}

							// A first turn farther than the STEP_AHEAD distance from the arrival
							// point turns the "then" phrase into go straight (0), whatever the
							// adjustments above chose.
							if (nextFloorDistance > navig.get(
									NavStep.STEP_AHEAD).getDistance()) {
								roomnum = 0;
							}
							DebugLog.debug(
									"ddd",
									"nextFloor:" + nextFloorDistance + ","
											+ firstDistanceJudgeFloor + ","
											+ secondDistanceJudgeFloor
											+ ",direction:" + roomnum);
							instruction += context
									.getString(R.string.later)
									+ instructionText(roomnum);
							instructionSpoken += context
									.getString(R.string.later)
									+ instructionText(roomnum);
						}
					}
				}

				floorStep.setInstruction(instruction);

				floorStep.setSpokenInstruction(instructionSpoken);

				floorStep.setImportant(true);
				// The floor step is marked important and its STEP_FLOOR state moves from pending
				// to ready only on this branch.
				floorStep.setStepIndex(NavStep.STEP_FLOOR);
				if (navig.get(floorStep.getStepIndex()).getState() == NavStep.STATE_PENDING) {
					navig.get(NavStep.STEP_FLOOR).setState(NavStep.STATE_READY);
				}

				return floorStep;

			} else if (distanceX >= 1
					&& distanceX <= navig.get(NavStep.STEP_AHEAD).getDistance()
							- navig.get(NavStep.STEP_AHEAD).getMarginBefore()
					&& distanceY > navig.get(NavStep.STEP_AHEAD).getDistance()) {
				// Approach case: between 1 m and STEP_AHEAD distance minus marginBefore from the
				// turn, with the following step farther than the STEP_AHEAD distance. The shown
				// text is metres plus direction, or go along for direction 5.
				int roomnum = ns.getDirection();
				String instruction = roundMeters(distanceX)
						+ context.getString(R.string.meter_later)
						+ instructionText(roomnum);
				ns.setInstruction(roomnum == 5 ? MapSdk.appContext.getString(R.string.ipsmap_go_along) : instruction);
				// Speech and state change only inside the STEP_NEAR window, from distance minus
				// marginBefore to distance plus marginAfter. NEAR must also still be pending and
				// AHEAD not skipped; otherwise only the shown text is updated.
				if (distanceX > navig.get(NavStep.STEP_NEAR).getDistance()
						- navig.get(NavStep.STEP_NEAR).getMarginBefore()
						&& distanceX <= navig.get(NavStep.STEP_NEAR).getDistance()
								+ navig.get(NavStep.STEP_NEAR).getMarginAfter()
						&& navig.get(NavStep.STEP_NEAR).getState() == NavStep.STATE_PENDING
						&& navig.get(NavStep.STEP_AHEAD).getState() != NavStep.STATE_SKIPPED) {
					ns.setSpokenInstruction(instructionText(roomnum));
					ns.setStepIndex(NavStep.STEP_NEAR);
					navig.get(NavStep.STEP_NEAR).setState(NavStep.STATE_READY);
				}

				return ns;
			} else if (distanceX >= navig.get(NavStep.STEP_AHEAD).getDistance()
					- navig.get(NavStep.STEP_AHEAD).getMarginBefore()
					&& distanceX <= navig.get(NavStep.STEP_AHEAD).getDistance()
							+ navig.get(NavStep.STEP_AHEAD).getMarginAfter()
					&& distanceY >= navig.get(NavStep.STEP_AHEAD).getDistance()) {
				// The STEP_AHEAD window is from distance minus marginBefore to distance plus
				// marginAfter, with the following step at least that far beyond. The spoken text
				// adds the forward phrase before the direction, except for directions 3 and 4,
				// which are spoken as the direction alone.
				String instruction = roundMeters(distanceX)
						+ context.getString(R.string.meter_later)
						+ instructionText(ns.getDirection());
				String instructionSpoken = context
						.getString(R.string.ipsmap_forward)
						+ instructionText(ns.getDirection());
				if (ns.getDirection() == 3 || ns.getDirection() == 4) {
					instructionSpoken = instructionText(ns.getDirection());
				}

				ns.setInstruction(instruction);

				ns.setSpokenInstruction(instructionSpoken);
				ns.setStepIndex(NavStep.STEP_AHEAD);
				if (navig.get(ns.getStepIndex()).getState() == NavStep.STATE_PENDING) {
					navig.get(NavStep.STEP_AHEAD).setState(NavStep.STATE_READY);
				}

				return ns;
			} else if (distanceX >= 1
					&& distanceX <= navig.get(NavStep.STEP_AHEAD).getDistance()
							- navig.get(NavStep.STEP_AHEAD).getMarginBefore()
					&& distanceY < navig.get(NavStep.STEP_AHEAD).getDistance()
					&& distanceY > 0) {
				// Two turns closer together than the STEP_AHEAD distance (distanceY of exactly 0
				// is excluded). The default is go along with direction 5, which replaces the
				// turn's own direction on the live step.
				int roomnum = 5;
				String instruction = MapSdk.appContext.getString(R.string.ipsmap_go_along);

				if (navSteps.size() > 2) {
					SAILS.RoutePoint thirdGeoNode = navSteps.get(2).getPoint();

					double distanceZ = distanceBetween(sails,
							secondGeoNode, thirdGeoNode);
					// Two lefts (1) followed by a third leg of at least the STEP_AHEAD distance
					// become left back (8); the branch below does the same for two rights (2),
					// giving 9.
					if (ns.getDirection() == nextSecond.getDirection() && ns.getDirection() == 1
							&& distanceZ >= navig.get(NavStep.STEP_AHEAD).getDistance()) {
						instruction = roundMeters(distanceX)
								+ context.getString(R.string.meter_later)
								+ MapSdk.appContext.getString(R.string.ipsmap_go_left_back);
						roomnum = 8;
					} else if (ns.getDirection() == nextSecond.getDirection()
							&& ns.getDirection() == 2
							&& distanceZ >= navig.get(NavStep.STEP_AHEAD)
									.getDistance()) {
						instruction = roundMeters(distanceX)
								+ context.getString(R.string.meter_later)
								+ MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_go_right_back);
						roomnum = 9;
					}
				}

				ns.setInstruction(instruction);

				ns.setSpokenInstruction(instruction);
				ns.setStepIndex(NavStep.STEP_AHEAD);
				ns.setDirection(roomnum);
				if (navig.get(ns.getStepIndex()).getState() == NavStep.STATE_PENDING) {
					navig.get(NavStep.STEP_AHEAD).setState(NavStep.STATE_READY);
				}

				return ns;
			}
		}

		// 到了转弯的距离
		if (currentLocation.floorNumber == nextGeoNode.floorNumber) {

			// Straight-ahead bands. STEP_STRAIGHT is tried first while it is pending or alternate
			// and the user is at least its distance minus marginBefore away. Otherwise each TURN
			// band runs from the previous band's distance plus marginAfter up to its own, checked
			// from TURN_5 down to TURN_1. For example, with TURN_4 at 40 and TURN_5 at 60
			// (distance plus marginAfter), a distanceX of 50 picks TURN_5.
			if ((navig.get(NavStep.STEP_STRAIGHT).getState() == NavStep.STATE_PENDING || navig
					.get(NavStep.STEP_STRAIGHT).getState() == NavStep.STATE_ALTERNATE)
					&& distanceX >= navig.get(NavStep.STEP_STRAIGHT).getDistance()
							- navig.get(NavStep.STEP_STRAIGHT).getMarginBefore()) {

				ns = applyStraightContinue(distanceX, ns);
				return ns;

			} else if (distanceX >= navig.get(NavStep.STEP_TURN_4).getDistance()
					+ navig.get(NavStep.STEP_TURN_4).getMarginAfter()
					&& distanceX <= navig.get(NavStep.STEP_TURN_5).getDistance()
							+ navig.get(NavStep.STEP_TURN_5).getMarginAfter()) {

				ns = applyStraight(distanceX, ns,
						NavStep.STEP_TURN_5);
				return ns;

			} else if (distanceX >= navig.get(NavStep.STEP_TURN_3).getDistance()
					+ navig.get(NavStep.STEP_TURN_3).getMarginAfter()
					&& distanceX <= navig.get(NavStep.STEP_TURN_4).getDistance()
							+ navig.get(NavStep.STEP_TURN_4).getMarginAfter()) {

				ns = applyStraight(distanceX, ns,
						NavStep.STEP_TURN_4);
				return ns;

			} else if (distanceX >= navig.get(NavStep.STEP_TURN_2).getDistance()
					+ navig.get(NavStep.STEP_TURN_2).getMarginAfter()
					&& distanceX <= navig.get(NavStep.STEP_TURN_3).getDistance()
							+ navig.get(NavStep.STEP_TURN_3).getMarginAfter()) {

				ns = applyStraight(distanceX, ns,
						NavStep.STEP_TURN_3);
				return ns;

			} else if (distanceX >= navig.get(NavStep.STEP_TURN_1).getDistance()
					+ navig.get(NavStep.STEP_TURN_1).getMarginAfter()
					&& distanceX <= navig.get(NavStep.STEP_TURN_2).getDistance()
							+ navig.get(NavStep.STEP_TURN_2).getMarginAfter()) {

				ns = applyStraight(distanceX, ns,
						NavStep.STEP_TURN_2);
				return ns;

			} else if (distanceX >= navig.get(NavStep.STEP_AHEAD).getDistance()
					+ navig.get(NavStep.STEP_AHEAD).getMarginAfter()
					&& distanceX <= navig.get(NavStep.STEP_TURN_1).getDistance()
							+ navig.get(NavStep.STEP_TURN_1).getMarginAfter()) {

				ns = applyStraight(distanceX, ns,
						NavStep.STEP_TURN_1);
				return ns;

			}
		}

		// When no case matches, the live step is returned with whatever text and state it already
		// had.
		return ns;
	}

	public boolean hasStepsOnFloor(int floorToShow) {
		boolean show = false;
		// Looks at steps only, not route points, so a floor the route crosses without a step there
		// gives false.
		for (int id = 0; id < navSteps.size(); id++) {
			if (floorToShow == navSteps.get(id).getPoint().floorNumber) {
				show = true;
				break;
			}
		}
		return show;
	}

	/**
	 * Runs splitSegments, then builds turn and floor-change steps for every run but the last, then
	 * the turn and arrival steps of the last run, records the source floors, and merges the result
	 * into navSteps.
	 */
	public synchronized void generateSteps(List<SAILS.RoutePoint> route) {
		splitSegments(route);

		List<NavStep> tempSteps = new ArrayList<NavStep>();
		// Notify on turns and floor changes
		for (int id = 0; id < pathSegments.size() - 1; id++) {

			List<SAILS.RoutePoint> currentSegment = pathSegments.get(id);
			// Returning here skips mergeSteps, leaving the previous steps in place.
			if (currentSegment == null) {
				return;
			}

			int segmentSize = currentSegment.size();
			// A one-point run produces only a floor-change step at that point: direction 6 when
			// the next run is on a higher floor, 7 otherwise.
			if (segmentSize == 1) {
				SAILS.RoutePoint firstPoint = currentSegment.get(segmentSize - 1);
				SAILS.RoutePoint firstPoint2 = pathSegments.get(id + 1).get(0);
				if (firstPoint2.floorNumber > firstPoint.floorNumber) {
					NavStep floorNav = new NavStep();
					floorNav.setPoint(firstPoint);
					floorNav.setDirection(6);
					floorNav.setToFloor("" + firstPoint2.floorNumber);
					floorNav.setTransportType(transportType(firstPoint2));
					tempSteps.add(floorNav);
				} else {
					NavStep floorNav = new NavStep();
					floorNav.setPoint(firstPoint);
					floorNav.setDirection(7);
					floorNav.setToFloor("" + firstPoint2.floorNumber);
					floorNav.setTransportType(transportType(firstPoint2));
					tempSteps.add(floorNav);
				}

				continue;
			}
			// For each consecutive triple, the bearing change at the middle point picks the step
			// placed there. Examples: a change of 90 is right (2), 270 is left (1), 45 is
			// direction 4 and 315 is direction 3. The range checks run in that order, so the
			// shared edge 67.5 counts as right.
			for (int pointid = 0; pointid < currentSegment.size() - 2; pointid++) {
				SAILS.RoutePoint currentPoint = currentSegment.get(pointid);
				SAILS.RoutePoint nextPoint = currentSegment.get(pointid + 1);
				SAILS.RoutePoint afterNextPoint = currentSegment
						.get(pointid + 2);

				double angle = turnAngle(currentPoint, nextPoint,
						afterNextPoint);
				if (angle >= 90 - turnTolerance
						&& angle <= 90 + turnTolerance) {
					NavStep nav = new NavStep();
					nav.setPoint(currentSegment.get(pointid + 1));
					nav.setDirection(2);
					tempSteps.add(nav);
				} else if (angle >= 270 - turnTolerance
						&& angle <= 270 + turnTolerance) {
					NavStep nav = new NavStep();
					nav.setPoint(currentSegment.get(pointid + 1));
					nav.setDirection(1);
					tempSteps.add(nav);
				} else if (angle >= 45 - turnTolerance
						&& angle <= 45 + turnTolerance) {
					NavStep nav = new NavStep();
					nav.setPoint(currentSegment.get(pointid + 1));
					nav.setDirection(4);
					tempSteps.add(nav);
				} else if (angle >= 315 - turnTolerance
						&& angle <= 315 + turnTolerance) {
					NavStep nav = new NavStep();
					nav.setPoint(currentSegment.get(pointid + 1));
					nav.setDirection(3);
					tempSteps.add(nav);
				}

			}
			Area lastArea = currentSegment.get(currentSegment.size() - 1).area;

			int lastindex = currentSegment.size() - 1;
			NavStep floorNav = new NavStep();
			SAILS.RoutePoint secondrPoint = currentSegment.get(lastindex);
			// The step is placed at this run's last point and targets the first point of the next
			// run; the transport type is read from that next point's area.
			SAILS.RoutePoint lastPoint = pathSegments.get(id + 1).get(0);
			if (lastPoint.floorNumber > secondrPoint.floorNumber) {// 上楼
				floorNav.setDirection(6);
				floorNav.setToFloor("" + lastPoint.floorNumber);
				int tp = transportType(lastPoint);
				floorNav.setTransportType(tp);

				Area area = currentSegment.get(currentSegment.size() - 1).area;
				// The linked floor and connector type come from the area of the run's last point,
				// or from the point before it when the last has none.
				if (area != null) {
					floorNav.setLinkedFloor(area.id);
					floorNav.setConnectorType(area.number);
				} else {
					area = currentSegment.get(lastindex - 1).area;
					if (area != null) {
						floorNav.setLinkedFloor(area.id);
						floorNav.setConnectorType(area.number);
					} else {
						DebugLog.debugArgs(logTag, "last has pointer");
					}
				}

			}
			// When the next kept run is on the same floor, as happens after a lone mid-route point
			// is dropped, neither branch runs. The step is still added, with no direction or
			// target floor.
			if (secondrPoint.floorNumber > lastPoint.floorNumber) {// 下楼
				floorNav.setDirection(7);
				floorNav.setToFloor("" + lastPoint.floorNumber);
				floorNav.setTransportType(transportType(lastPoint));

				Area area = currentSegment.get(currentSegment.size() - 1).area;
				if (area != null) {
					floorNav.setLinkedFloor(area.id);
					floorNav.setConnectorType(area.number);
				} else {
					area = currentSegment.get(lastindex - 1).area;
					if (area != null) {
						floorNav.setLinkedFloor(area.id);
						floorNav.setConnectorType(area.number);
					} else {
						DebugLog.debugArgs(logTag, "last has pointer");
					}
				}
			}

			floorNav.setPoint(secondrPoint);

			tempSteps.add(floorNav);

		}
		// Notify when reaching destination
		if (pathSegments.size() > 0) {
			List<SAILS.RoutePoint> currentSegment = pathSegments
					.get(pathSegments.size() - 1);
			// The last run supplies its turns and the final arrival step; when it is null, no
			// arrival step is added.
			addLastSegmentSteps(currentSegment, tempSteps);
		}

		// Record the floor each step is reached from
		for (int pos = tempSteps.size() - 1; pos > 0; pos--) {
			NavStep current = tempSteps.get(pos);
			NavStep pre = tempSteps.get(pos - 1);
			// Walking backward, each step whose floor differs from the step before it gets that
			// step's floor as fromFloor. For example, steps on floors [1,1,2] give the third step
			// "1"; the first step never gets one.
			if (current.getPoint().floorNumber != pre.getPoint().floorNumber) {
				current.setFromFloor("" + pre.getPoint().floorNumber);
			}
		}

		mergeSteps(tempSteps);

	}

	/**
	 * 为最后一段路线生成转弯步骤和到达终点的步骤
	 * 
	 * @param currentSegment
	 * @param tempSteps
	 */
	public synchronized void addLastSegmentSteps(List<SAILS.RoutePoint> currentSegment,
			List<NavStep> tempSteps) {
		// The final run never reaches this method empty, since splitSegments adds a point whenever
		// it opens a run.
		if (currentSegment == null) {
			return;
		}
		int segmentSize = currentSegment.size();
		// Notify on turns
		for (int pos = 0; pos < segmentSize - 2; pos++) {
			SAILS.RoutePoint currentPoint = currentSegment.get(pos);
			SAILS.RoutePoint nextPoint = currentSegment.get(pos + 1);
			SAILS.RoutePoint afterNextPoint = currentSegment.get(pos + 2);

			double angle = turnAngle(currentPoint, nextPoint, afterNextPoint);
			if (angle >= 90 - turnTolerance && angle <= 90 + turnTolerance) {
				NavStep nav = new NavStep();
				nav.setPoint(currentSegment.get(pos + 1));
				nav.setDirection(2);
				tempSteps.add(nav);
			} else if (angle >= 270 - turnTolerance
					&& angle <= 270 + turnTolerance) {
				NavStep nav = new NavStep();
				nav.setPoint(currentSegment.get(pos + 1));
				nav.setDirection(1);
				tempSteps.add(nav);
			} else if (angle >= 45 - turnTolerance
					&& angle <= 45 + turnTolerance) {
				NavStep nav = new NavStep();
				nav.setPoint(currentSegment.get(pos + 1));
				nav.setDirection(4);
				tempSteps.add(nav);
			} else if (angle >= 315 - turnTolerance
					&& angle <= 315 + turnTolerance) {
				NavStep nav = new NavStep();
				nav.setPoint(currentSegment.get(pos + 1));
				nav.setDirection(3);
				tempSteps.add(nav);
			}
		}

		// The destination step uses direction 5 at the route's last point; nextInstruction
		// replaces it with the arrival text and direction 10.
		NavStep finalNav = new NavStep();
		finalNav.setPoint(currentSegment.get(segmentSize - 1));
		finalNav.setDirection(5);
		tempSteps.add(finalNav);

	}

	/**
	 * Fills each segment with evenly spaced points between consecutive route
	 * points
	 * 
	 * @param sails
	 * @return
	 */
	public List<SAILS.RoutePoint> interpolateRoute(SAILS sails) {
		// The generated points carry floorNumber and floorId but not the area of the source
		// points.
		List<SAILS.RoutePoint> allGeoNodes = new ArrayList<>();
		for (int id = 0; id < pathSegments.size(); id++) {
			List<SAILS.RoutePoint> currentSegment = pathSegments.get(id);

			if (currentSegment == null) {
				return null;
			}

			int segmentSize = currentSegment.size();
			// A one-point run is copied as a new point carrying the same floor fields.
			if (segmentSize == 1) {
				SAILS.RoutePoint node = new SAILS.RoutePoint(currentSegment.get(0).longitude,
						currentSegment.get(0).latitude);
				node.floorNumber = currentSegment.get(0).floorNumber;
				node.floorId = currentSegment.get(0).floorId;
				allGeoNodes.add(node);
			} else {
				for (int pos = 0; pos < segmentSize - 1; pos++) {
					double x1 = currentSegment.get(pos).longitude;
					double y1 = currentSegment.get(pos).latitude;
					double x2 = currentSegment.get(pos + 1).longitude;
					double y2 = currentSegment.get(pos + 1).latitude;
					double distance = sails.scaledDistance(x1, y1, x2, y2);
					// Ten points per unit of scaledDistance, placed evenly from the start point up
					// to and including the end point. For example, 2.35 gives 23 points.
					// Consecutive pairs therefore both emit their shared point, a pair with one
					// point emits only its start, and a pair closer than 0.1 emits nothing.
					int numGeoNodes = (int) (distance * 10);

					for (int k = 0; k < numGeoNodes; k++) {
						if (numGeoNodes == 1) {
							SAILS.RoutePoint node = new SAILS.RoutePoint(x1, y1);
							node.floorNumber = currentSegment.get(pos).floorNumber;
							node.floorId = currentSegment.get(pos).floorId;
							allGeoNodes.add(node);
							break;
						}
						double x = x1 + ((x2 - x1) / (numGeoNodes - 1)) * k;
						double y = y1 + ((y2 - y1) / (numGeoNodes - 1)) * k;

						SAILS.RoutePoint node = new SAILS.RoutePoint(x, y);
						node.floorNumber = currentSegment.get(pos).floorNumber;
						node.floorId = currentSegment.get(pos).floorId;
						allGeoNodes.add(node);
					}
				}
			}
		}
		return allGeoNodes;
	}

	/**
	 * Returns the first step on the given floor whose following step is on
	 * another floor
	 * 
	 * @param currentFloor
	 * @return
	 */
	private NavStep findFloorChangeStep(int currentFloor) {
		// The last step is never returned, since it has no following step to compare with.
		for (int j = 0; j < navSteps.size() - 1; j++) {
			NavStep ni = navSteps.get(j);
			NavStep nj = navSteps.get(j + 1);
			if (currentFloor == ni.getPoint().floorNumber
					&& currentFloor != nj.getPoint().floorNumber) {
				return ni;
			}
		}
		return null;

	}

	/**
	 * Returns the step num places after the first step on the given floor
	 * (within the area of the current location, if it has one), or null
	 * 
	 * @param sails
	 * @param currentLocation
	 * @param num
	 * @param floor
	 * @return
	 */
	private NavStep findStepAhead(SAILS sails, SAILS.RoutePoint currentLocation,
			int num, int floor) {
		// When the user's zone has a name, the step num places ahead must lie in a zone with that
		// same name. In both cases it and the step at j must be on the given floor, so num 0 finds
		// the first such step.
		String currentLocAreaName = null;
		Area area = sails.findZoneAt(currentLocation.longitude,
				currentLocation.latitude);
		if (area != null && area.name != null) {
			currentLocAreaName = area.name;
		}
		NavStep aheadStep = null;
		for (int j = 0; navSteps != null && j + num < navSteps.size(); j++) {
			NavStep ni = navSteps.get(j);
			NavStep nj = navSteps.get(j + num);
			SAILS.RoutePoint preP = ni.getPoint();
			SAILS.RoutePoint nextP = nj.getPoint();
			if (!TextUtils.isEmpty(currentLocAreaName)) {
				Area tarea = sails.findZoneAt(nextP.longitude, nextP.latitude);
				if (tarea != null && tarea.name != null
						&& tarea.name.equals(currentLocAreaName)
						&& floor == preP.floorNumber
						&& floor == nextP.floorNumber) {
					aheadStep = nj;
					break;
				}
			} else {
				if (floor == preP.floorNumber
						&& floor == nextP.floorNumber) {
					aheadStep = nj;
					break;
				}
			}

		}
		return aheadStep;
	}

	private SAILS.RoutePoint findNodeOnFloor(SAILS sails, SAILS.RoutePoint currentLocation,
			int floor) {
		// Only run start points are considered: the first on the floor, restricted to the user's
		// zone name when there is one. Returns null when none matches.
		SAILS.RoutePoint find = null;
		String currentLocAreaName = null;

		Area area = sails.findZoneAt(currentLocation.longitude,
				currentLocation.latitude);
		if (area != null && area.name != null) {
			currentLocAreaName = area.name;
		}
		for (int j = 0; j < pathSegments.size(); j++) {
			List<SAILS.RoutePoint> currentSegment = pathSegments.get(j);

			SAILS.RoutePoint nextGeoNode0 = currentSegment.get(0);

			if (!TextUtils.isEmpty(currentLocAreaName)) {
				Area tarea = sails.findZoneAt(
						nextGeoNode0.longitude, nextGeoNode0.latitude);
				if (tarea != null && tarea.name != null
						&& tarea.name.equals(currentLocAreaName)
						&& floor == nextGeoNode0.floorNumber) {
					find = currentSegment.get(0);
					break;
				}
			} else {
				if (floor == nextGeoNode0.floorNumber) {
					find = currentSegment.get(0);
					break;
				}

			}

		}
		return find;
	}

	/**
	 * first points of the segments on the given floor
	 * 
	 * @param floor
	 * @return
	 */
	private List<SAILS.RoutePoint> nodesOnFloor(int floor) {
		// Each entry is the first point of a run on that floor; a route that returns to the floor
		// contributes one entry per visit.
		List<SAILS.RoutePoint> tempList = new ArrayList<SAILS.RoutePoint>();
		for (int j = 0; j < pathSegments.size(); j++) {
			List<SAILS.RoutePoint> currentSegment = pathSegments.get(j);

			SAILS.RoutePoint nextGeoNode0 = currentSegment.get(0);

			if (floor == nextGeoNode0.floorNumber) {
				tempList.add(nextGeoNode0);
			}
		}
		return tempList;
	}

	/**
	 * 转弯角度
	 * 
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return
	 */
	private double turnAngle(SAILS.RoutePoint p1, SAILS.RoutePoint p2,
			SAILS.RoutePoint p3) {
		// The two bearings are subtracted and 360 is added once when the result is negative. For
		// example, 350 then 80 gives -270, which becomes 90, a right turn.
		double bearing1 = SAILS.bearing(p1.longitude, p1.latitude,
				p2.longitude, p2.latitude);
		double bearing2 = SAILS.bearing(p2.longitude, p2.latitude,
				p3.longitude, p3.latitude);
		double angle = bearing2 - bearing1;
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	private double distanceBetween(SAILS sails, SAILS.RoutePoint a,
			SAILS.RoutePoint b) {
		// Never throws. If scaledDistance fails, this returns the result of the last successful call on any
		// pair, or 0 before the first.
		double distance = lastDistance;
		try {
			distance = sails.scaledDistance(a.longitude, a.latitude,
					b.longitude, b.latitude);
			// This single field is shared by every distanceBetween call, so a failed call returns
			// a distance measured between other points.
			lastDistance = distance;
		} catch (Exception e) {
			// keep the last known distance
		}
		return distance;
	}

	/**
	 * Drops a point lying less than half a metre from its predecessor on the
	 * same floor unless its area is linked, then rescans from the start
	 */
	private synchronized void removeDuplicatePoints(SAILS sails, List<SAILS.RoutePoint> route) {
		if (route == null) {
			return;
		}
		// Any point closer than 0.5 to its predecessor on the same floor is removed, unless its
		// area has a nonzero id. After each removal the scan restarts from the beginning, so
		// removal chains are caught. The caller's list is changed in place, so a list that doesn't
		// support removal would throw here.
		for (int i = 0; i < route.size() - 1; i++) {
			SAILS.RoutePoint currentPoint = route.get(i);
			SAILS.RoutePoint nextPoint = route.get(i + 1);
			if (distanceBetween(sails, currentPoint, nextPoint) < 0.5
					&& currentPoint.floorNumber == nextPoint.floorNumber) {
				Area area = nextPoint.area;
				if (area == null || area.id == 0) {
					route.remove(i + 1);
					i = -1;
				}
			}
		}
	}

	private String instructionText(int direction) {
		String instruction;
		// Direction codes used across this class: 0 straight, 1 left, 2 right, 3 and 4 the header
		// variants, 6 upstairs, 7 downstairs, 8 left back and 9 right back. Any other value,
		// including 5 and the arrival code 10, gives go along.
		switch (direction) {
		case 0:
			instruction = MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_go_straight);
			break;
		case 1:
			instruction = MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_go_left);
			break;
		case 2:
			instruction = MapSdk.appContext.getString(R.string.ipsmap_go_right);
			break;
		case 3:
			instruction = MapSdk.appContext.getString(R.string.ipsmap_go_left_header);
			break;
		case 4:
			instruction = MapSdk.appContext.getString(R.string.ipsmap_go_right_header);
			break;
		case 6:
			instruction = MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_please_upstairs);
			break;
		case 7:
			instruction = MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_please_downstairs);
			break;
		case 8:
			instruction = MapSdk.appContext.getString(R.string.ipsmap_go_left_back);
			break;
		case 9:
			instruction = MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_go_right_back);
			break;
		default:
			instruction = MapSdk.appContext.getString(com.quarovia.location.R.string.ipsmap_go_along);
			break;
		}
		return instruction;
	}

	private NavStep applyStraight(double distanceX, NavStep ns, int i) {
		List<NavStep.NavigationStep> navig;
		navig = ns.getNavigationSteps();
		// Shown text is go straight plus floored metres, spoken text is the continue phrase, and
		// the step's direction is overwritten with 0.
		String instruction = MapSdk.appContext.getString(R.string.ipsmap_go_straight)
				+ roundMeters(distanceX);
		ns.setInstruction(instruction);
		ns.setSpokenInstruction(MapSdk.appContext.getString(R.string.ipsmap_go_stright_continue));
		ns.setDirection(0);
		ns.setStepIndex(i);
		// The band's state moves to ready only while it is pending and the user is at least its
		// distance minus marginBefore away; otherwise only the text changes.
		if (navig.get(ns.getStepIndex()).getState() == NavStep.STATE_PENDING
				&& distanceX >= navig.get(i).getDistance()
						- navig.get(i).getMarginBefore()) {
			navig.get(i).setState(NavStep.STATE_READY);
		}
		return ns;
	}

	private NavStep applyStraightContinue(double distanceX, NavStep ns) {
		List<NavStep.NavigationStep> navig;
		navig = ns.getNavigationSteps();
		String instruction = MapSdk.appContext.getString(R.string.ipsmap_go_straight)
				+ roundMeters(distanceX);
		ns.setInstruction(instruction);
		ns.setSpokenInstruction(MapSdk.appContext.getString(R.string.ipsmap_go_straight));
		ns.setDirection(0);
		ns.setStepIndex(NavStep.STEP_STRAIGHT);
		// Unlike applyStraight, an alternate state is also promoted to ready here.
		if ((navig.get(NavStep.STEP_STRAIGHT).getState() == NavStep.STATE_PENDING || navig
				.get(NavStep.STEP_STRAIGHT).getState() == NavStep.STATE_ALTERNATE)
				&& distanceX >= navig.get(
						NavStep.STEP_STRAIGHT).getDistance()
						- navig.get(NavStep.STEP_STRAIGHT).getMarginBefore()) {
			navig.get(NavStep.STEP_STRAIGHT).setState(NavStep.STATE_READY);
		}
		return ns;
	}

	public boolean isNaN(double value) {
		// NaN is the only double value not equal to itself, so this matches Double.isNaN.
		return value != value;
	}

	/**
	 * 用新步骤替换旧步骤，同一位置的步骤保留之前的播报状态
	 * 
	 * @param tempSteps
	 */
	public synchronized void mergeSteps(List<NavStep> tempSteps) {
		// An empty or null result leaves the current steps untouched.
		if (tempSteps == null || tempSteps.size() <= 0)
			return;

		if (navSteps != null && navSteps.size() > 0) {
			for (int i = 0; i < tempSteps.size(); i++) {
				for (int j = 0; j < navSteps.size(); j++) {
					SAILS.RoutePoint a = navSteps.get(j).getPoint();
					SAILS.RoutePoint b = tempSteps.get(i).getPoint();
					// Points are matched by exact double equality of latitude and longitude plus
					// floor. When several old steps match, the last one's list and index win. The
					// list object itself is passed over, so the old and new steps share the same
					// states.
					if (a.latitude == b.latitude && a.longitude == b.longitude && a.floorNumber == b.floorNumber) {
						tempSteps.get(i).setNavigationSteps(
								navSteps.get(j).getNavigationSteps());// 之前可播报的s赋值给新的
						tempSteps.get(i).setStepIndex(
								navSteps.get(j).getStepIndex());
					}
				}
			}

		}
		navSteps.clear();
		// Clearing and refilling keeps the same list object, so lists handed out earlier by this
		// class are not replaced.
		navSteps.addAll(tempSteps);

	}

	public void updateStepState(NavStep step) {

		if (navSteps == null || navSteps.size() <= 0)
			return;
		for (int i = 0; i < navSteps.size(); i++) {
			SAILS.RoutePoint a = navSteps.get(i).getPoint();
			SAILS.RoutePoint b = step.getPoint();
			// Only the first step at the exact same coordinates and floor takes the given step's
			// navigation list; no match leaves navSteps unchanged.
			if (a.latitude == b.latitude && a.longitude == b.longitude && a.floorNumber == b.floorNumber) {
				navSteps.get(i).setNavigationSteps(step.getNavigationSteps());
				break;
			}

		}

	}
}
