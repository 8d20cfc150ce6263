package com.fenrovia.engine;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the floor from BLE scans, the counterpart of WifiFloorLocator, and decides from the
 * beacons' power whether the user is inside the building. Its state is static, one per process.
 */
class FloorResolver {
    /**
     * The floor set by SAILS.setActiveFloor, used under mode 8192.
     */
    static FloorMap simulatedFloor = null;
    /**
     * True once outToIn scans in a row had a beacon at or above powerThreshold; inToOut weaker
     * scans in a row clear it.
     */
    static boolean inBuilding = false;
    /**
     * Scans in a row that argue against the current inBuilding value.
     */
    static int stableCount = 0;
    static Activity activity = null;
    private static SAILS sails = null;
    private static int inToOut = 3;
    private static int outToIn = 2;
    private static int powerThreshold = -85;
    /**
     * Per-floor score, smoothed over scans.
     */
    private static Map<FloorMap, Double> scores = new HashMap<FloorMap, Double>();
    private static FloorMap currentFloor = null;

    static class Result {
        final int index;
        final FloorMap floor;
        final float confidence;
        final boolean valid;

        Result(int index, FloorMap floor, float confidence, boolean valid) {
            this.index = index;
            this.floor = floor;
            this.confidence = confidence;
            this.valid = valid;
        }
    }

    static void setSails(SAILS engine) {
        sails = engine;
    }

    static void setParameters(int inToOutScans, int outToInScans, int threshold) {
        inToOut = inToOutScans;
        outToIn = outToInScans;
        powerThreshold = threshold;
    }

    /**
     * A new session starts with no floor decided.
     */
    static void resetToDefaults() {
        scores.clear();
        currentFloor = null;
    }

    static void resetScores(SAILS engine) {
        sails = engine;
        resetToDefaults();
        inBuilding = false;
        stableCount = 0;
    }

    /**
     * GPS may take over (SAILS.updateGpsState) and its fix is used (MotionTracker) while this is
     * true, that is while the beacons do not place the user inside.
     */
    static boolean isInBuilding() {
        return !inBuilding;
    }

    /**
     * True while the position lies in a "freedom" zone of the current floor, where the floor is
     * kept whatever the scans say.
     */
    static boolean isFreedomActive() {
        return sails != null && findZone(sails.locationManager.pendingFloors) != null;
    }

    /**
     * Each sample votes for its beacon's floor with its power above -100 dBm; the votes are
     * averaged with the previous scores and the best floor is kept.
     */
    static FloorMap pickBestFloor(FloorManager manager, List<SmoothedSample> samples) {
        Map<FloorMap, Double> votes = new HashMap<FloorMap, Double>();
        for (SmoothedSample sample : samples) {
            FloorMap floor = sample.building.floor;
            if (floor == null) continue;
            Double vote = votes.get(floor);
            votes.put(floor, (vote == null ? 0.0 : vote) + Math.max(0.0, sample.getSmoothed() + 100.0));
        }
        FloorMap best = null;
        for (FloorMap floor : manager.floors) {
            Double old = scores.get(floor);
            Double vote = votes.get(floor);
            double score = (old == null ? 0.0 : old) * 0.5 + (vote == null ? 0.0 : vote) * 0.5;
            scores.put(floor, score);
            if (score > 0 && (best == null || score > scores.get(best))) best = floor;
        }
        if (best != null) currentFloor = best;
        return currentFloor;
    }

    /**
     * A "lock" or "lock_gps" zone that holds the position keeps its floor; otherwise the scans
     * vote. Without any floor the result is not valid.
     */
    static Result locate(FloorManager manager, List<SmoothedSample> samples, List<Area> lockZones) {
        double strongest = -Double.MAX_VALUE;
        for (SmoothedSample sample : samples) strongest = Math.max(strongest, sample.getSmoothed());
        // inBuilding changes only after enough scans in a row argue for the change.
        boolean strong = strongest >= powerThreshold;
        if (strong != inBuilding) stableCount++;
        else stableCount = 0;
        if (stableCount >= (inBuilding ? inToOut : outToIn)) {
            inBuilding = strong;
            stableCount = 0;
        }

        FloorMap floor = pickBestFloor(manager, samples);
        Area lock = findZone(lockZones);
        if (lock != null) floor = lock.floor;
        if (floor == null) return new Result(manager.floors.size(), null, 0f, false);

        double total = 0;
        for (Double score : scores.values()) total += score;
        Double score = scores.get(floor);
        float confidence = total > 0 && score != null ? (float) (score / total) : 1f;
        return new Result(manager.floors.indexOf(floor), floor, confidence, true);
    }

    /**
     * The zone of the current floor that holds the current position, or null.
     */
    private static Area findZone(List<Area> zones) {
        if (sails == null || currentFloor == null) return null;
        double longitude = sails.locationManager.getCurrentX();
        double latitude = sails.locationManager.getCurrentY();
        if (Double.isNaN(longitude) || Double.isNaN(latitude)) return null;
        for (Area zone : zones) {
            if (zone.floor == currentFloor && zone.contains(longitude, latitude)) return zone;
        }
        return null;
    }
}
