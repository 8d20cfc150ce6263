/*
 * Keeps one beacon's value with exponential smoothing, plus the beacon's position projected to
 * zoom-22 pixels. setRawValue records a value and its time, and smooth folds the latest raw value
 * into smoothed. Two comparators sort samples by beacon address ascending or by smoothed value
 * descending.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.map.projection.MapProjection;

import java.util.Comparator;

class SmoothedSample {
    /**
     * 0 counts as unset: smooth copies the raw value in before blending.
     */
    private double smoothed = 0.0;
    private double rawValue = 0.0;
    public Beacon building;
    double projectedX;
    double projectedY;
    double baseline;
    private long timestamp;
    private static double smoothingFactor = 0.90;

    public SmoothedSample(Beacon building) {
        this.building = building;
        this.projectedX = MapProjection.longitudeToPixelX(building.longitude, 22.0F);
        this.projectedY = MapProjection.latitudeToPixelY(building.latitude, 22.0F);
    }

    /**
     * The constructor recomputes the projection, then this sample's fields overwrite it, including
     * baseline and timestamp.
     */
    public SmoothedSample copy() {
        SmoothedSample d = new SmoothedSample(building);
        d.projectedX = projectedX;
        d.projectedY = projectedY;
        d.baseline = baseline;
        d.smoothed = smoothed;
        d.rawValue = this.rawValue;
        d.timestamp = timestamp;
        return d;
    }

    /**
     * Stamps the wall-clock time of each raw update; clearRawValue leaves that time unchanged.
     */
    public void setRawValue(double rawValue) {
        this.rawValue = rawValue;
        this.timestamp = System.currentTimeMillis();
    }

    public double getSmoothed() {
        return smoothed;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public void clearRawValue() {
        this.rawValue = 0.0;
    }

    /**
     * Keeps 90% of the old value: smoothed -70 and raw -80 give -71. Starting from 0, smoothed
     * becomes the raw value, and blending it with itself leaves it unchanged.
     */
    public void smooth() {
        if (smoothed == 0.0) smoothed = rawValue;
        smoothed = smoothed * SmoothedSample.smoothingFactor + rawValue * (1.0 - SmoothedSample.smoothingFactor);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Ascending by the beacon's address, not this sample's own timestamp.
     */
    static class TimestampComparator implements Comparator  {
        /**
         * Compares the beacon addresses as longs; equal addresses return 0.
         */
        public int compareTimestamp(SmoothedSample d1, SmoothedSample d2) {

            long k1 = d1.building.address;
            long k2 = d2.building.address;

            if (k1 > k2) return 1;
            if (k1 == k2) return 0;
            return -1;
        }
        @Override public int compare(Object o1, Object o2) {
            return compareTimestamp ((SmoothedSample)o1, (SmoothedSample)o2);
        }
    }

    /**
     * Larger smoothed values sort first: 0.8 before 0.3.
     */
    static class SmoothedDescComparator implements Comparator {
        public int compareSmoothed(SmoothedSample d1, SmoothedSample d2) {

            double s1 = d1.getSmoothed();
            double s2 = d2.getSmoothed();

            if (s1 > s2) return -1;
            if (s1 == s2) return 0;
            return 1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareSmoothed((SmoothedSample)o1, (SmoothedSample)o2);
        }
    }
}
