/*
 * Strokes one open polyline with a single paint and no extra effects, returning false when the
 * path or paint is missing or the line has fewer than two points.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

public class PathOverlay implements Layer {
    private Polyline path;
    private Paint paint;

    public PathOverlay(Polyline polyline, Paint paint1) {
        this.path = polyline;
        this.paint = paint1;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point rotatePoint, int x1, int y1, float x2) {
        if(this.path != null && this.paint != null) {
            Path path = this.path.toPath(zoomLevel, rotatePoint, false, x1, y1, x2);
            if(path == null) {
                return false;
            } else {
                canvas.drawPath(path, this.paint);
                return true;
            }
        } else {
            return false;
        }
    }
}
