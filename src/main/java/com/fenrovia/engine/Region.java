/*
 * Holds one map region: its points, style, display flags, names and centroid, with regions ordered
 * by their order field and styles by title. setPoints derives the centroid by projecting the
 * points to pixels at zoom 22 relative to the first point, running computeCentroid on the closed
 * ring, and projecting the result back; an open polyline takes its last point instead.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * A map region given by a list of points, with its style, flags, text
 * attributes and centroid. Regions are ordered by {@link #order}.
 */
class Region implements Comparable<Region> {

    static class Style implements Comparable<Style> {
        String title;
        Paint strokePaint;
        Paint fillPaint, borderPaint, textPaint;
        byte level = 0;
        byte priority = 0;

        public int compareTitle(Style otherStyle) {
            return this.title.compareTo(otherStyle.title);
        }

        @Override
        public int compareTo(Style another) {
            return compareTitle(another);
        }
    }

    public int order = 0 ;
    public byte type = 0 ; // type
    public List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
    public List<Integer> ids = new ArrayList<Integer>();
    public Style style = new Style();
    public boolean visible = true;
    Drawable icon = null;
    public boolean showRegion = true, iconCenter = false;
    public boolean showLabel = true, hidden = false;
    public boolean frame = false, wall = false, gateway = false;
    public boolean isVisible() {
        return this.visible;
    }

    public double errorDistance = 0, centroidLng, centroidLat;
    public String name = null;
    public String  chineseT = null, chineseS = null, english = null, japanese = null,
            typeName = null, subtype = null, title = null, uuid = null, url = null, iconSails = null;
    public long id = 0 ;
    public String getName() {
        return name;
    }

    /**
     * Integer.MAX_VALUE means no self id: RegionMapView copies selfId into an Area only when it
     * differs from this default.
     */
    public int selfId = Integer.MAX_VALUE ;
    public void setStyle(Style style2) {
        this.style  =style2;
    }

    public Style getStyle() {
        return style;

    }

    /**
     * Returns 1 only when this order is strictly greater and -1 otherwise, so two regions with
     * equal order never compare as 0.
     */
    public int compareOrder(Region anotherOverlay) {
        if (this.order > anotherOverlay.order) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public int compareTo(Region another) {
        return compareOrder(another);
    }

    public List<GeoPoint> getPoints() {
        return mPoints;
    }

    public double getCentroidLat() {
        return centroidLat;
    }

    public double getCentroidLng() {
        return centroidLng;
    }

    /**
     * Sets the points and computes the centroid. An open polyline takes its
     * last point as centroid.
     */
    public void setPoints(List<GeoPoint> points) {
        mPoints = points;
        // With more than one point, a first point that differs from the last marks an open line:
        // the region becomes invisible and the last point is the centroid.
        if (mPoints != null && mPoints.size() > 1) {
            GeoPoint f = points.get(0), l = points.get(points.size() - 1);
            if (f.compareTo(l) != 0) {
                visible = false;
                this.centroidLng = l.longitude;
                this.centroidLat = l.latitude;
                return;

            } else {
                visible = true;
            }
        }

        // One extra slot repeats the first point so the loop in computeCentroid also covers the
        // closing edge; for a ring that is already closed, that edge has zero length and adds
        // nothing.
        PlanarPoint[] m_points = new PlanarPoint[points.size()+ 1];
        PlanarPoint origin2 = null;
        int o = 0;
        for (GeoPoint p : points) {
            // pixel coordinates at zoom 22, relative to the first point

            double[] n =
                    {MapProjection.longitudeToPixelX(p.longitude, 22.0F), MapProjection.latitudeToPixelY(p.latitude, 22.0F)};
            if (o == 0) {
                origin2 = new PlanarPoint(n[0], n[1]);
            }
            // Subtracting the first point's pixel position keeps the cross products small; the
            // origin is added back before converting to degrees.
            PlanarPoint pt2 = new PlanarPoint(n[0] - origin2.x, n[1] - origin2.y);
            if (o == 0) {
                m_points[points.size()] = pt2;
            }
            m_points[o] = pt2;
            o++;
        }

        PlanarPoint centroid = computeCentroid(m_points);
        // centroid
        try {
            double cx = MapProjection.pixelXToLongitude(centroid.x + origin2.x, 22.0F), cy = MapProjection.pixelYToLatitude(centroid.y + origin2.y, 22.0F);
            // Coordinates that come back as NaN are stored as 0, 0, while any exception falls back
            // to the last input point.
            if (Double.isNaN(cx) || Double.isNaN(cy)) {
                this.centroidLng = 0;
                this.centroidLat = 0;
            } else {
                this.centroidLat = cy;
                this.centroidLng = cx;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GeoPoint last = points.get(points.size() - 1);
            this.centroidLng = last.longitude;
            this.centroidLat = last.latitude;
        }
    }

    public class PlanarPoint {
        final double x, y;

        PlanarPoint(double ax, double ay) {
            this.x = ax;
            this.y = ay;
        }
    }

    // polygon centroid by the shoelace formula
    public PlanarPoint computeCentroid(PlanarPoint[] m_points) {
        // Each edge's w is x_i*y_(i+1) - x_(i+1)*y_i, so the sum is twice the signed area, and
        // three times it divides the sums. For the unit square (0,0),(1,0),(1,1),(0,1),(0,0), the
        // w values are 0,1,1,0; cx and cy each sum to 3, and 3/6 gives (0.5, 0.5).
        double cx = 0, cy = 0, weighted = 0;
        for (int i = 0; i < m_points.length - 1; i++) {
            double w = -(m_points[i].y * m_points[i + 1].x - m_points[i].x * m_points[i + 1].y);
            cx += (m_points[i].x + m_points[i + 1].x) * w;
            cy += (m_points[i].y + m_points[i + 1].y) * w;
            weighted += w;


        }
        weighted *= 3;
        return new PlanarPoint(cx / weighted, cy / weighted);
    }

}
