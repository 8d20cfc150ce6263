package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;

/**
 * Converts between screen pixel coordinates and geographical coordinates.
 */
public interface Projection {
    /**
     * Projects the specified GeoPoint according to the current map view state.
     *
     * @param in  the GeoPoint that shall be projected
     * @param out a Point that may receive the result
     * @return the Point with the projected coordinates
     */
    Point toScreenPoint(final GeoPoint in, final Point out);


    /**
     * Projects the specified GeoPoint with an extra scale factor.
     */
    Point toScreenPointScaled(final GeoPoint in, final Point out,float factor);

    /**
     * Converts screen pixel coordinates to geographical coordinates.
     *
     * @param x x-component of the screen pixel coordinate
     * @param y y-component of the screen pixel coordinate
     * @return the GeoPoint with the unprojected coordinates.
     */
    GeoPoint toGeoPoint(int x,int y);
}
