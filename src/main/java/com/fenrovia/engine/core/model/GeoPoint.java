/*
 * Immutable degree position whose equals and hashCode follow the latitude-then-longitude ordering
 * of compareTo.
 */
package com.fenrovia.engine.core.model;

/**
 * A geographic position in degrees. Points order by latitude, then longitude.
 */
public class GeoPoint implements Comparable<GeoPoint> {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compareTo(GeoPoint other) {
        // Latitude decides first and longitude only breaks ties, so (1, 9) sorts before (2, 0).
        int c = Double.compare(this.latitude, other.latitude);
        return c != 0 ? c : Double.compare(this.longitude, other.longitude);
    }

    @Override
    public boolean equals(Object obj) {
        // Double.compare makes 0.0 and -0.0 differ and NaN equal itself, which matches
        // Double.hashCode below.
        return obj instanceof GeoPoint && compareTo((GeoPoint) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.latitude) * 31 + Double.hashCode(this.longitude);
    }
}
