/*
 * Draws one bitmap stretched between two geographic corners into the renderer's buffer canvas:
 * position gives the top-left and scalePoint gives the right edge. The public mapView must be set
 * before draw runs, because both corners are projected through its projection and the topLeftPoint
 * argument is not used. Only the width sets the scale, and it is applied to both axes, so the
 * bitmap keeps its aspect ratio. The bitmap is then placed relative to the scale center and
 * rotated about it by the map angle. setBitmap and recycle free the held bitmap, so callers must
 * not use a bitmap after it has been replaced.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;

public class BitmapOverlay implements Layer {
    public MapView mapView = null;
    public static int serial = 0;

    private Bitmap bitmap = null;
    private Point topLeft = new Point();
    private Point bottomRight = new Point();

    private final Paint paint;
    GeoPoint position = new GeoPoint(0, 0);
    GeoPoint scalePoint = new GeoPoint(0.01, 0.01);

    public BitmapOverlay(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas,
                                     com.fenrovia.engine.core.model.Point topLeftPoint,
                                     int scaleCenterX, int scaleCenterY, float angle) {
        if (this.bitmap == null)
            return true;

        {
            mapView.getProjection().toScreenPoint(position, topLeft);
            mapView.getProjection().toScreenPoint(scalePoint, bottomRight);


            double dx = (this.topLeft.x - scaleCenterX) * MapScale.scale;
            double dy = (this.topLeft.y - scaleCenterY) * MapScale.scale;

            Point point = new Point();
            // The uniform factor comes from the projected width: 200 screen pixels between the
            // corners, a 100-pixel-wide bitmap and MapScale.scale 1 give 2, used for both x and y.
            float scaleX = MapScale.scale * (this.bottomRight.x - topLeft.x) / this.bitmap.getWidth();


            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleX);
            matrix.postTranslate((int) dx + (int) scaleCenterX + canvas.getWidth() * 1465 / 10000 * MapScale.scale,
                    (int) dy + (int) scaleCenterY + canvas.getHeight() * 1465 / 10000 * MapScale.scale);
            matrix.postRotate(angle, scaleCenterX, scaleCenterY);
            canvas.drawBitmap(this.bitmap, matrix, this.paint);


        }
        return true;

    }

    public synchronized void recycle() {
        if (this.bitmap != null)
            this.bitmap.recycle();
        this.bitmap = null;
    }

    public GeoPoint getCenter() {
        if (bitmap == null)
            return new GeoPoint(0, 0);
        return new GeoPoint(-scalePoint.longitude / bitmap.getWidth() * bitmap.getHeight() / 2, scalePoint.longitude / 2);
    }
    public boolean hasBitmap() {
        return bitmap != null;
    }
    /**
     * Recycling happens under the same lock as draw, so a frame never paints a bitmap in the
     * middle of being recycled.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null) this.bitmap.recycle();
        this.bitmap = bitmap;

    }
}
