/*
 * Places a Drawable at a geographic point, using the drawable's own bounds as its offset around
 * that point. draw projects the point into buffer pixels, then scales and rotates it about the
 * scale center. It shifts the anchor bounds onto that point and paints only when the result
 * overlaps the canvas. Each draw also records hit bounds relative to the scale center, which
 * containsPoint then tests.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

/* 覆盖在地图上的Drawable*/
public class DrawableOverlay implements Layer {
    private GeoPoint position;
    private Drawable drawable;
    private Rect bounds = new Rect();
    private int alpha = 255;
    private static boolean isVisible(Canvas canvas, float minX, float minY,
                                     float maxX, float maxY) {
        return maxX >= 0 && minX <= canvas.getWidth() && maxY >= 0
                && minY <= canvas.getHeight();
    }

    /**
     * Centers the bounds on the anchor: a 40x30 drawable gets (-20,-15,20,15). Odd sizes lose a
     * pixel, so 41 wide gives -20 to 20.
     */
    public static Drawable centerOn(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(w / -2, h / -2, w / 2, h / 2);
        return d;
    }

    /**
     * Puts the anchor at the bottom middle: a 40x30 drawable gets (-20,-30,20,0), so the image
     * sits above the point.
     */
    public static Drawable anchorBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(w / -2, -h, w / 2, 0);
        return d;
    }

    public DrawableOverlay(GeoPoint position, Drawable drawable) {
        this.position = position;
        this.drawable = drawable;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas,
                                     Point topLeftPoint,
                                     int scaleCenterX, int scaleCenterY,
                                     float angle) {
        if (this.position == null || this.drawable == null) {
            return false;
        }

        double latitude = this.position.latitude;
        int pX = (int) (MapProjection.longitudeToPixelX(this.position.longitude, zoomLevel) - topLeftPoint.x);
        int pY = (int) (MapProjection.latitudeToPixelY(latitude, zoomLevel) - topLeftPoint.y);
        double dx = (pX - scaleCenterX) * MapScale.scale;
        double dy = (pY - scaleCenterY) * MapScale.scale;

        double a1 = -angle / 180.0 * Math.PI;

        double rotatedX = Math.cos(a1) * (dx) + Math.sin(a1) * (dy);
        double rotatedY = Math.cos(a1) * (dy) - (Math.sin(a1) * (dx));
        pX = (int) (scaleCenterX + rotatedX);
        pY = (int) (scaleCenterY + rotatedY);

        // Reads the anchor-relative bounds set by centerOn, anchorBottom or the caller; they are
        // restored after drawing.
        Rect dRect = this.drawable.copyBounds();

        int left = pX + dRect.left;
        int top = pY + dRect.top;
        int right = pX + dRect.right;
        int bottom = pY + dRect.bottom;

        // hit bounds are kept relative to the scale center
        this.bounds.left = (int) rotatedX + dRect.left;
        this.bounds.top = (int) rotatedY + dRect.top;
        this.bounds.right = (int) rotatedX + dRect.right;
        this.bounds.bottom = (int) rotatedY + dRect.bottom;

        // Hit bounds are updated even when the drawable is off screen and skipped.
        if (!isVisible(canvas, left, top, right, bottom)) {
            return false;
        }


        this.drawable.setAlpha(this.alpha);
        this.drawable.setBounds(left, top, right, bottom);
        this.drawable.draw(canvas);
        // Restoring the anchor bounds stops the next draw from adding the screen offset on top of
        // the previous one.
        this.drawable.setBounds(dRect);

        return true;
    }

    public synchronized GeoPoint getPosition() {
        return this.position;
    }

    /**
     * Edges are excluded, and x and y must be measured from the scale center to match the stored
     * bounds.
     */
    public boolean containsPoint(int x, int y) {
        return x > this.bounds.left && x < this.bounds.right
                && y > this.bounds.top && y < this.bounds.bottom;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
