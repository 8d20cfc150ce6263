package com.quarovia.ipsmap.service;

import com.fenrovia.engine.SAILS;

import java.util.ArrayList;
import java.util.List;

/**
 * One guidance point of a route (a turn, a floor change or the arrival) with the instruction that
 * RouteInstructor gives for it. Each step keeps one NavigationStep per announcement stage (the
 * STEP_* indices); a stage goes from STATE_PENDING to STATE_READY when the user reaches its
 * distance from the step, and to STATE_DONE (or STATE_SKIPPED) once it has been spoken, so every
 * announcement is made once.
 */
public class NavStep {
    /** Facing away from the route: turn round. */
    public static final int STEP_ROUND = 0;
    /** Change floor by stairs, escalator or elevator. */
    public static final int STEP_FLOOR = 1;
    /** The turn ahead ("N m later turn right"). */
    public static final int STEP_AHEAD = 2;
    /** Arrival. */
    public static final int STEP_REACH = 3;
    /** The turn right here. */
    public static final int STEP_NEAR = 4;
    /** Far from the next step: go straight. */
    public static final int STEP_STRAIGHT = 5;
    /** Reminders to go on straight, from the nearest band (TURN_1) to the farthest (TURN_5). */
    public static final int STEP_TURN_1 = 6;
    public static final int STEP_TURN_2 = 7;
    public static final int STEP_TURN_3 = 8;
    public static final int STEP_TURN_4 = 9;
    public static final int STEP_TURN_5 = 10;

    public static final int STATE_PENDING = 0;
    /** Reached; its text is due to be spoken. */
    public static final int STATE_READY = 1;
    /** Spoken. */
    public static final int STATE_DONE = 2;
    /** Not spoken because speech was busy. */
    public static final int STATE_SKIPPED = 3;
    /** May be announced again (go straight). */
    public static final int STATE_ALTERNATE = 4;

    /**
     * Distance from the step and the margins before (nearer) and after (farther) it, in metres,
     * by stage index. Ordered NEAR < AHEAD < TURN_1 .. TURN_5 < STRAIGHT; each TURN band runs from
     * the previous band's distance + marginAfter to its own distance + marginAfter.
     */
    private static final double[][] STAGES = {
            {5, 0, 5},     // ROUND: 5 m farther from the next step than the route start
            {10, 0, 5},    // FLOOR: within 15 m of the floor change
            {10, 2, 4},    // AHEAD: 8 to 14 m
            {0, 0, 0},     // REACH
            {4, 2, 2},     // NEAR: 2 to 6 m
            {120, 15, 0},  // STRAIGHT: 105 m and more
            {20, 0, 5},    // TURN_1: 14 to 25 m
            {40, 0, 5},    // TURN_2: 25 to 45 m
            {60, 0, 5},    // TURN_3
            {80, 0, 5},    // TURN_4
            {100, 0, 5},   // TURN_5: 85 to 105 m
    };

    private SAILS.RoutePoint point;
    private int direction;
    private String toFloor;
    private String fromFloor;
    private int linkedFloor;
    private String connectorType;
    private int transportType;
    private int stepIndex;
    private String instruction;
    private String spokenInstruction;
    private boolean important;
    private List<NavigationStep> navigationSteps = new ArrayList<>();

    public NavStep() {
        for (double[] stage : STAGES) {
            navigationSteps.add(new NavigationStep(stage[0], stage[1], stage[2]));
        }
    }

    public static class NavigationStep {
        private final double distance;
        private final double marginBefore;
        private final double marginAfter;
        private int state = STATE_PENDING;

        NavigationStep(double distance, double marginBefore, double marginAfter) {
            this.distance = distance;
            this.marginBefore = marginBefore;
            this.marginAfter = marginAfter;
        }

        public double getDistance() {
            return distance;
        }

        public double getMarginBefore() {
            return marginBefore;
        }

        public double getMarginAfter() {
            return marginAfter;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    public SAILS.RoutePoint getPoint() {
        return point;
    }

    public void setPoint(SAILS.RoutePoint point) {
        this.point = point;
    }

    /**
     * 0 straight, 1 left, 2 right, 3 front left, 4 front right, 5 go along, 6 up, 7 down,
     * 8 front right twice, 9 right back, 10 arrive.
     */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getToFloor() {
        return toFloor;
    }

    public void setToFloor(String toFloor) {
        this.toFloor = toFloor;
    }

    public String getFromFloor() {
        return fromFloor;
    }

    public void setFromFloor(String fromFloor) {
        this.fromFloor = fromFloor;
    }

    /** Id of the connector area (stairs, elevator) where the floor changes. */
    public int getLinkedFloor() {
        return linkedFloor;
    }

    public void setLinkedFloor(int linkedFloor) {
        this.linkedFloor = linkedFloor;
    }

    /** "stair", "escalator" or "elevator". */
    public String getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(String connectorType) {
        this.connectorType = connectorType;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public List<NavigationStep> getNavigationSteps() {
        return navigationSteps;
    }

    public void setNavigationSteps(List<NavigationStep> navigationSteps) {
        this.navigationSteps = navigationSteps;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getSpokenInstruction() {
        return spokenInstruction;
    }

    public void setSpokenInstruction(String spokenInstruction) {
        this.spokenInstruction = spokenInstruction;
    }

    /** Turn round, floor change and arrival: spoken even over other speech. */
    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }
}
