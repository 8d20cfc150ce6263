/*
 * Holds an ordered list of geographic points and turns it into an Android Path in screen pixels
 * for the overlays. Each point is projected at the zoom level, made relative to the shared origin,
 * then scaled and rotated about (x1, y1), and truncated to whole pixels. isClosed lets closed
 * rings avoid being closed twice.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Path;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Polyline {
    private final List<GeoPoint> points;

    public Polyline(Collection<GeoPoint> points) {
        // Copies the given points, so later changes to that collection are not seen; null gives an
        // empty list.
        this.points = points == null?Collections.<GeoPoint>synchronizedList(new ArrayList<GeoPoint>()):Collections.synchronizedList(new ArrayList<>(points));
    }

    protected Path toPath(float zoomLevel, Point rotatePoint, boolean autoClose, int x1, int y1, float x2) {
        synchronized(this.points) {
            int size = this.points.size();
            // Fewer than two points gives null, which every overlay here treats as nothing to
            // draw.
            if(size < 2) {
                return null;
            } else {
                Path path = new Path();

                for(int i = 0; i < size; ++i) {
                    GeoPoint point = this.points.get(i);
                    double latitude = point.latitude;
                    float x = (float)(MapProjection.longitudeToPixelX(point.longitude, zoomLevel) - rotatePoint.x);
                    float y = (float)(MapProjection.latitudeToPixelY(latitude, zoomLevel) - rotatePoint.y);
                    // scale around (x1, y1), then rotate by the negated angle given in degrees
                    double dx = (x - x1) * MapScale.scale;
                    double dy = (y - y1) * MapScale.scale;
                    // The int cast truncates toward zero, so -0.7 becomes 0 and 3.9 becomes 3.
                    x = (int)(dx * Math.cos((double)(-x2) / 180.0D * 3.141592653589793D) + dy * Math.sin((double)(-x2) / 180.0D * 3.141592653589793D) + (double)x1);
                    y = (int)(dy * Math.cos((double)(-x2) / 180.0D * 3.141592653589793D) - dx * Math.sin((double)(-x2) / 180.0D * 3.141592653589793D) + (double)y1);
                    if(i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }

                // A closing segment is added only when the first and last points differ, so a ring
                // whose ends already match is not closed twice.
                if(autoClose && !this.isClosed()) {
                    path.close();
                }

                return path;
            }
        }
    }

    /**
     * The lock covers only the return. The caller gets the live list, and changes to it show up in
     * the next toPath.
     */
    public List<GeoPoint> getPoints() {
        synchronized(this.points) {
            return this.points;
        }
    }

    public boolean isClosed() {
        synchronized(this.points) {
            int size = this.points.size();
            // Closed means the first and last points are equal by GeoPoint.equals; fewer than two
            // points is never closed.
            return size >= 2?(this.points.get(0)).equals(this.points.get(size - 1)):false;
        }
    }
}
