/*
 * Draws a polyline as a stroked route with rounded corners, then places small open chevrons along
 * it, each pointing the way its segment runs. draw lets the Polyline build the screen path.
 * drawArrows repeats the same projection, scale and rotation for each point, walks each segment in
 * 500 equal steps and drops a chevron whenever the distance walked exceeds minSpacing. The stroke
 * width sets both the chevron size and, through configure, the spacing, and both are multiplied by
 * the shared MapScale.scale.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrowPathOverlay implements Layer {
    private Polyline path;
    private Paint paint;
    /**
     * Chevron stroke colour as an ARGB int; -1 is opaque white and stays in place when the
     * three-argument constructor is used.
     */
    int color;
    private int strokeWidth;
    /**
     * Pixels of route that must build up before the next chevron; configure overwrites the 5.0
     * default with 1.5 × strokeWidth × MapScale.scale.
     */
    public double minSpacing;

    public ArrowPathOverlay(Polyline path, Paint paint, int width) {
        this.minSpacing = 5.0D;
        this.color = -1;
        // configure runs after the defaults, so minSpacing ends up derived from the stroke width,
        // not 5.0.
        this.configure(path, paint, width);
    }

    public ArrowPathOverlay(Polyline path, Paint paint, int width, int color) {
        this.minSpacing = 5.0D;
        this.color = -1;
        this.color = color;
        this.configure(path, paint, width);
    }

    /**
     * x1 and y1 are the pivot for scaling and rotation, and x2 is the rotation in degrees;
     * chevrons go straight to the canvas and nothing is cached between frames.
     */
    private void drawArrows(float zoomLevel, Canvas canvas, Point rotatePoint, int x1, int y1, float x2) {
        List points = this.path.getPoints();
        int count = points.size();
        // One point has no direction to point in; draw only calls here after toPath succeeded,
        // which also needs two points.
        if(count < 2) {
            return;
        }

        // project the points to the screen and collect the arrow positions
        ArrayList arrows = new ArrayList();
        ArrowPathOverlay.ArrowPoint lastPoint = null;
        int i = 0;
        // Distance walked since the last chevron; it is not reset at vertices, so spacing carries
        // on smoothly across segment joins.
        double spaceLeft = 0d;

        while(i < count){
            GeoPoint point = (GeoPoint)this.path.getPoints().get(i);
            double latitude = point.latitude;
            float x = (float)(MapProjection.longitudeToPixelX(point.longitude, zoomLevel) - rotatePoint.x);
            float y = (float)(MapProjection.latitudeToPixelY(latitude, zoomLevel) - rotatePoint.y);
            double dx = (x - x1) * MapScale.scale;
            double dy = (y - y1) * MapScale.scale;

            // Same transform as Polyline.toPath but kept as doubles: the offset from (x1, y1) is
            // scaled, then rotated by -x2 degrees. For example, x2 = 90 maps an offset of (10, 0)
            // to (x1, y1 + 10).
            ArrowPathOverlay.ArrowPoint currentPoint = new ArrowPathOverlay.ArrowPoint(
                    (double)x1 + (Math.cos((double)(-x2) / 180.0D * 3.141592653589793D) * dx + Math.sin((double)(-x2) / 180.0D * 3.141592653589793D) * dy),
                    (double)y1 + (dy * Math.cos((double)(-x2) / 180.0D * 3.141592653589793D) - dx * Math.sin((double)(-x2) / 180.0D * 3.141592653589793D)),
                    0.0D);
            // The first point only becomes lastPoint; segments start from the second point.
            if(i != 0) {
                // set angle of point
                lastPoint.angle = Math.atan2(currentPoint.posY - lastPoint.posY, currentPoint.posX - lastPoint.posX);

                // add all necessary points for spacing
                double delta = 500.0D;

                // Placement is accurate to 1/500 of the segment. For example, a 1000 px segment
                // with minSpacing 15 has 2 px steps; spaceLeft first exceeds 15 (at 16) on step 8,
                // so a chevron lands about every 16 px.
                for(int j = 0; (double)j < delta; ++j) {
                    if(spaceLeft > this.minSpacing) {
                        double posX = lastPoint.posX + (currentPoint.posX - lastPoint.posX) * (double)((float)j) / delta;
                        double posY = lastPoint.posY + (currentPoint.posY - lastPoint.posY) * (double)((float)j) / delta;
                        double angle = Math.atan2(currentPoint.posY - lastPoint.posY, currentPoint.posX - lastPoint.posX);
                        arrows.add(new ArrowPathOverlay.ArrowPoint(posX, posY, angle));
                        spaceLeft = 0.0D;
                    }

                    // Adds one step's length, which is the segment length divided by 500.
                    spaceLeft += Math.pow(Math.pow((currentPoint.posY - lastPoint.posY) / delta, 2.0D) + Math.pow((currentPoint.posX - lastPoint.posX) / delta, 2.0D), 0.5D);
                }
            }

            ++i;
            lastPoint = currentPoint;
        }

        // Arm length of each chevron. For example, strokeWidth 30 at scale 1 gives about 7.07 px,
        // with the tip 1.5 times that far ahead.
        double maxStroke = (double)this.strokeWidth * 0.23566666666666666D;
        maxStroke *= (double)MapScale.scale;
        // A copy, so setting colour, width and style here leaves the route's own paint unchanged.
        Paint arrowPaint = new Paint(this.paint);
        arrowPaint.setColor(this.color);
        arrowPaint.setStrokeWidth(3.0F);
        arrowPaint.setStyle(Paint.Style.STROKE);
        if(arrows.size() > 0) {
            Iterator paint = arrows.iterator();

            while(paint.hasNext()) {
                ArrowPathOverlay.ArrowPoint point = (ArrowPathOverlay.ArrowPoint)paint.next();
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                // An open V: it starts 60° (π/3) off the heading at radius maxStroke, runs to the
                // tip ahead, then back to -60°. With heading 0 and maxStroke 10 the points are (5,
                // 8.66), (15, 0) and (5, -8.66) from the position.
                path.moveTo((float)((double)point.posX + Math.cos(point.angle + 1.0471975511965976D) * maxStroke), (float)((double)point.posY + Math.sin(point.angle + 1.0471975511965976D) * maxStroke));
                path.lineTo((float)((double) point.posX + Math.cos(point.angle) * (1.5D * maxStroke)), (float)((double)point.posY + (1.5D * maxStroke) * Math.sin(point.angle)));
                path.lineTo((float)((double) point.posX + Math.cos(point.angle - 1.0471975511965976D) * maxStroke), (float)((double)point.posY + Math.sin(point.angle - 1.0471975511965976D) * maxStroke));
                canvas.drawPath(path, arrowPaint);
            }
        }

    }

    private void configure(Polyline polyline, Paint paint, int strokeWidth) {
        this.path = polyline;
        this.paint = paint;
        this.strokeWidth = strokeWidth;
        // For example, width 10 at scale 2 gives spacing 30. The scale is read only here, so a
        // later scale change does not update the spacing.
        double min = (double)strokeWidth * 1.5D;
        min *= (double)MapScale.scale;
        this.minSpacing = min;
    }

    /**
     * Synchronized with setPath, so the path cannot be swapped mid-frame. The route is drawn first
     * and the chevrons on top; false means nothing was drawn.
     */
    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point rotatePoint, int x1, int y1, float x2) {
        if(this.path != null && this.paint != null) {
            // false keeps the route open rather than joining its ends.
            Path path = this.path.toPath(zoomLevel, rotatePoint, false, x1, y1, x2);
            if(path == null) {
                return false;
            } else {
                Paint paint = new Paint(this.paint);
                // A 15 px corner radius rounds the joints of the base line only; the chevrons use
                // their own paint.
                paint.setPathEffect(new CornerPathEffect(15.0F));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
                this.drawArrows(zoomLevel, canvas, rotatePoint, x1, y1, x2);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Does not rerun configure, so the spacing and stroke width stay as they were.
     */
    public synchronized void setPath(Polyline path) {
        this.path = path;
    }

    /**
     * Screen position plus heading in radians from atan2. Vertex points only get an angle once the
     * next point is known.
     */
    static class ArrowPoint {
        double posX;
        double posY;
        double angle;

        ArrowPoint(double x, double y, double angle) {
            this.posX = x;
            this.posY = y;
            this.angle = angle;
        }
    }
}
