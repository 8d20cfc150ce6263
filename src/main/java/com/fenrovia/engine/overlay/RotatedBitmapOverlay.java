/*
 * Draws a bitmap centered on a geographic point and turned by its own rotation plus the map angle.
 * The point is projected to buffer pixels at the zoom, and its offset from the scale center is
 * scaled by MapScale.scale and rotated by the angle. The bitmap is drawn only when a box around it
 * overlaps the canvas. Hit bounds, relative to the scale center and not rotated, are stored on
 * every draw.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

public class RotatedBitmapOverlay implements Layer {
    private Bitmap bitmap = null;
    private Rect bounds = new Rect();
    private final Paint paint;
    private float rotation;
    public GeoPoint position;
    public RotatedBitmapOverlay(GeoPoint position, Bitmap bitmap) {
        this.position = position;
        this.bitmap = bitmap;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setFilterBitmap(true);
    }


    @Override
    public boolean draw(BoundingBox boundingBox, float zoomLevel,
                        Canvas canvas, Point topLeftPoint,
                        int scaleCenterX, int scaleCenterY, float angle) {
        // A missing bitmap still counts as drawn; draw returns true on every path.
        if (this.bitmap == null)
            return true;


        int pX = (int) (MapProjection.longitudeToPixelX(this.position.longitude, zoomLevel) - topLeftPoint.x);
        int pY = (int) (MapProjection.latitudeToPixelY(this.position.latitude, zoomLevel) - topLeftPoint.y);
        double dx = (pX - scaleCenterX) * MapScale.scale;
        double dy = (pY - scaleCenterY) * MapScale.scale;

        double a1 = -angle / 180.0 * Math.PI;
        double rotatedX = Math.cos(a1) * (dx) + Math.sin(a1) * (dy);
        double rotatedY = Math.cos(a1) * (dy) - (Math.sin(a1) * (dx));
        pX = (int) (scaleCenterX + rotatedX);
        pY = (int) (scaleCenterY + rotatedY);

        // hit bounds are kept relative to the scale center
        this.bounds.left = (int) rotatedX - this.bitmap.getWidth() / 2;
        this.bounds.top = (int) rotatedY - this.bitmap.getHeight() / 2;
        this.bounds.right = (int) rotatedX + this.bitmap.getWidth() / 2;
        this.bounds.bottom = (int) rotatedY + this.bitmap.getHeight() / 2;

        // Tests overlap between the canvas and a box that reaches from half the bitmap size before
        // the center to a full size after it.
        if (this.bitmap.getWidth() + pX > 0 && pX - this.bitmap.getWidth() / 2 < canvas.getWidth()
                && this.bitmap.getHeight() + pY > 0
                && pY - this.bitmap.getHeight() / 2 < canvas.getHeight()) {

            Matrix mx = new Matrix();

            // Rotation is set about the bitmap's own center first, then the translate places that
            // center on (pX, pY): a 64x64 bitmap at pX 100 starts at x 68.
            mx.setRotate(this.rotation + angle, this.bitmap.getWidth() / 2, this.bitmap.getHeight() / 2);
            mx.postTranslate(pX - this.bitmap.getWidth() / 2, pY - this.bitmap.getHeight() / 2);
            canvas.drawBitmap(this.bitmap, mx, this.paint);
        }

        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized void setPosition(GeoPoint position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }


}
