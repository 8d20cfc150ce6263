package com.fenrovia.engine;

import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a floor's path graph. x and y are its zoom-22 pixels, which route costs measure.
 */
class LocationPoint {
    final int id;
    private final double longitude;
    private final double latitude;
    final double x;
    final double y;
    Area area;
    List<LocationPoint> neighbors = new ArrayList<LocationPoint>();

    LocationPoint(int id, double longitude, double latitude) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.x = MapProjection.longitudeToPixelX(longitude, 22.0F);
        this.y = MapProjection.latitudeToPixelY(latitude, 22.0F);
    }

    double getLongitude() {
        return longitude;
    }

    double getLatitude() {
        return latitude;
    }
}
