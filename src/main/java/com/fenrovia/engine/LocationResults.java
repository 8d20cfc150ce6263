package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fingerprint matching: a scan is compared with every fingerprint point of the active floor, and
 * the best matches (k nearest neighbours in signal space) are averaged, weighted by 1/error.
 */
class LocationResults {
    /**
     * Smallest spread, in scaled distance, that an estimate reports; its square floors the
     * covariance.
     */
    static double distanceThreshold = 3.0;
    /**
     * Observe radius: points farther than this from the last estimate are left out, unless no
     * point lies within it.
     */
    static double rangeLimit = 40.0;
    /**
     * Number of best points averaged.
     */
    static int minSamples = 3;
    /**
     * Number of strongest scanned beacons compared.
     */
    static int windowSize = 10;
    /**
     * Number of best points kept in samples.
     */
    static int maxSamples = 20;
    /**
     * Fewer scanned beacons give no estimate.
     */
    static int minBeacons = 3;

    final SAILSLocationManager manager;
    /**
     * The best matching points of the last estimate, best first.
     */
    List<PositionEstimator> samples = null;
    /**
     * Debug cluster search; never started.
     */
    Thread clusterSearch = null;
    private int scanCount = 0;
    private double anchorLongitude = Double.NaN;
    private double anchorLatitude = Double.NaN;
    private double dispersion = 0.0;

    LocationResults(SAILSLocationManager manager) {
        this.manager = manager;
    }

    void clear() {
        samples = null;
        scanCount = 0;
        anchorLongitude = Double.NaN;
        anchorLatitude = Double.NaN;
    }

    /**
     * Centres the observe radius on the position the tracker was just moved to.
     */
    void reanchor() {
        samples = null;
        anchorLongitude = manager.getCurrentX();
        anchorLatitude = manager.getCurrentY();
    }

    int getScanCount() {
        return scanCount;
    }

    double getObserveRadius() {
        return rangeLimit;
    }

    double getDispersionCoefficient() {
        return dispersion;
    }

    /**
     * BLE scan, strongest first, against the floor's BTLE points. A scan that matches nothing
     * gives an estimate at 0, 0, which callers reject.
     */
    LocationEstimate estimateFromBeacons(List<Beacon> scans, List<Double> levels) {
        List<PositionEstimator.Estimate> found = new ArrayList<PositionEstimator.Estimate>();
        if (scans.size() >= minBeacons && manager.activeFloor != null) {
            List<Beacon> window = scans.subList(0, Math.min(windowSize, scans.size()));
            synchronized (manager.activeFloor.fingerprints) {
                for (List<PositionEstimator> way : manager.activeFloor.fingerprints) {
                    for (PositionEstimator point : way) {
                        if (point.sampleCount != 1) continue;
                        PositionEstimator.Estimate estimate = point.locateByWifi(window, levels);
                        estimate.owner = point;
                        found.add(estimate);
                    }
                }
            }
        }
        return combine(found);
    }

    /**
     * Wi-Fi scan, strongest first, against the floor's WIFI points.
     */
    LocationEstimate estimateFromWifi(List<AddressCodec> scans, List<Double> levels) {
        List<PositionEstimator.Estimate> found = new ArrayList<PositionEstimator.Estimate>();
        if (manager.activeFloor != null) {
            List<AddressCodec> window = scans.subList(0, Math.min(windowSize, scans.size()));
            synchronized (manager.activeFloor.fingerprints) {
                for (List<PositionEstimator> way : manager.activeFloor.fingerprints) {
                    for (PositionEstimator point : way) {
                        if (point.sampleCount != 0) continue;
                        PositionEstimator.Estimate estimate = point.locateByCell(window, levels);
                        estimate.owner = point;
                        found.add(estimate);
                    }
                }
            }
        }
        return combine(found);
    }

    /**
     * As everywhere in the engine (FloorMap, updateTraceAngle, StepSignalProcessor), a fingerprint
     * point's latitude field holds its longitude (x) and its longitude field its latitude (y), and
     * its estimates carry them the same way.
     */
    private LocationEstimate combine(List<PositionEstimator.Estimate> found) {
        LocationEstimate result = new LocationEstimate();
        List<PositionEstimator.Estimate> matched = new ArrayList<PositionEstimator.Estimate>();
        List<PositionEstimator.Estimate> near = new ArrayList<PositionEstimator.Estimate>();
        for (PositionEstimator.Estimate estimate : found) {
            if (estimate.error == Double.MAX_VALUE) continue;
            matched.add(estimate);
            if (Double.isNaN(anchorLongitude) || manager.scaledDistance(anchorLongitude, anchorLatitude,
                    estimate.latitude, estimate.longitude) <= rangeLimit) near.add(estimate);
        }
        if (!near.isEmpty()) matched = near;
        if (matched.isEmpty()) return result;
        Collections.sort(matched);

        int k = Math.min(minSamples, matched.size());
        double weightSum = 0;
        for (int i = 0; i < k; i++) {
            double weight = 1.0 / matched.get(i).error;
            result.longitude += matched.get(i).latitude * weight;
            result.latitude += matched.get(i).longitude * weight;
            weightSum += weight;
        }
        result.latitude /= weightSum;
        result.longitude /= weightSum;

        double spread = 0;
        for (int i = 0; i < k; i++) {
            double d = manager.scaledDistance(result.longitude, result.latitude, matched.get(i).latitude, matched.get(i).longitude);
            spread += d * d / matched.get(i).error;
        }
        spread /= weightSum;
        dispersion = Math.sqrt(spread);
        result.covariance = Math.max(spread, distanceThreshold * distanceThreshold);
        result.errorDistance = Math.sqrt(result.covariance);

        samples = new ArrayList<PositionEstimator>();
        for (int i = 0; i < Math.min(maxSamples, matched.size()); i++) samples.add(matched.get(i).owner);
        scanCount++;
        anchorLongitude = result.longitude;
        anchorLatitude = result.latitude;
        return result;
    }

    static class LocationEstimate {
        double latitude;
        double longitude;
        double covariance = Double.MAX_VALUE;
        double errorDistance;
    }
}
