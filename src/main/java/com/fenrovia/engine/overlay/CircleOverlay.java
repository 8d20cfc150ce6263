/*
 * Draws a circle, stroked, filled or both, whose center is a geographic point and whose radius is
 * in meters, so its size on screen follows zoom and latitude. draw converts the center to buffer
 * pixels and scales its offset from the scale center by MapScale.scale. It then rotates that
 * offset by the map angle and paints the stroke and then the fill with the same radius. The
 * setters share draw's lock, so each frame sees a consistent center and radius.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

/**
 * A circle with a radius in meters and a fixed position on the map.
 */
public class CircleOverlay implements Layer {

    private GeoPoint position;
    private float radius;
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Divides meters by the meters per pixel at that latitude and zoom: 100 m at 2 m per pixel
     * gives 50 pixels.
     */
    private static double metersToPixels(double latitude, float radius, float zoomLevel) {
        return radius / MapProjection.calculateGroundResolution(latitude, zoomLevel);
    }

    /**
     * Zero is accepted and yields a circle of radius zero.
     */
    private static void validateRadius(float radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
    }

    public CircleOverlay(GeoPoint position, float radius, Paint fillPaint, Paint strokePaint) {
        super();
        validateRadius(radius);
        this.position = position;
        this.radius = radius;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }


    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas,
                                     Point topLeftPoint,
                                     int scaleCenterX, int scaleCenterY,
                                     float angle) {
        boolean ret = false;

        // Returns false only when there is no center or no paint at all; every other path returns
        // true.
        if (position == null || (strokePaint == null && fillPaint == null)) {
            return false;
        }

        double latitude = position.latitude;
        float pX = (float) (MapProjection.longitudeToPixelX(position.longitude, zoomLevel) - topLeftPoint.x);
        float pY = (float) (MapProjection.latitudeToPixelY(latitude, zoomLevel) - topLeftPoint.y);
        double dx = (pX - scaleCenterX) * MapScale.scale;
        double dy = (pY - scaleCenterY) * MapScale.scale;

        // The angle is negated and converted to radians. At 90 degrees cos is 0 and sin is -1, so
        // an offset of dx 10, dy 0 lands at scaleCenterX, scaleCenterY + 10.
        double a1 = -angle / 180.0 * Math.PI;

        pX = (int) (scaleCenterX + (Math.cos(a1) * (dx) + Math.sin(a1) * (dy)));
        pY = (int) (scaleCenterY + (Math.cos(a1) * (dy) - (Math.sin(a1) * (dx))));


        float scaledRadius = (float) metersToPixels(latitude, radius, zoomLevel) * MapScale.scale;

        if (strokePaint != null) {
            canvas.drawCircle(pX, pY, scaledRadius, strokePaint);
        }
        if (fillPaint != null) {
            canvas.drawCircle(pX, pY, scaledRadius, fillPaint);
        }

        ret = true;

        return ret;
    }

    public synchronized void setPosition(GeoPoint position) {
        this.position = position;
    }

    public synchronized void setRadius(float radius) {
        validateRadius(radius);
        this.radius = radius;
    }
}
