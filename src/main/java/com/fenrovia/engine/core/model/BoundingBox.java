/*
 * Holds four immutable degree bounds and derives the rectangle's center as the midpoint of each
 * axis.
 */
package com.fenrovia.engine.core.model;

/**
 * A latitude/longitude rectangle in degrees.
 */
public class BoundingBox {
    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;

    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    /**
     * Averages each axis separately, so latitudes 10 and 20 with longitudes 30 and 50 give the
     * point (15, 40).
     */
    public GeoPoint getCenterPoint() {
        return new GeoPoint((this.minLatitude + this.maxLatitude) / 2, (this.minLongitude + this.maxLongitude) / 2);
    }
}
