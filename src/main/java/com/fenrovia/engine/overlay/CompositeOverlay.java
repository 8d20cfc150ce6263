/*
 * Fills and outlines a group of polylines as one even-odd path, so a ring inside another ring is
 * cut out as a hole. Each polyline is turned into a closed screen path and appended to it. The
 * fill is drawn before the outline so the border stays on top.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompositeOverlay implements Layer {
    private Paint outlinePaint;
    private Paint fillPaint;
    private final List<Polyline> overlays;

    public CompositeOverlay(Collection<Polyline> polylines, Paint paint1, Paint paint2) {
        // Copies the given collection, so later changes to it are not seen; null gives an empty
        // list.
        this.overlays = polylines == null?Collections.<Polyline>synchronizedList(new ArrayList<Polyline>()):Collections.synchronizedList(new ArrayList<>(polylines));
        this.outlinePaint = paint1;
        this.fillPaint = paint2;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float v, Canvas canvas, Point origin, int deltaX, int deltaY, float zoomRotate) {
        // Holds the list's own lock so no polyline is added or removed during the indexed loop.
        synchronized(this.overlays) {
            if(!this.overlays.isEmpty() && (this.fillPaint != null || this.outlinePaint != null)) {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);

                for(int i = 0; i < this.overlays.size(); ++i) {
                    // true closes each ring. Polylines with fewer than two points return null and
                    // are skipped.
                    Path p = (this.overlays.get(i)).toPath(v, origin, true, deltaX, deltaY, zoomRotate);
                    if(p != null) {
                        path.addPath(p);
                    }
                }

                // Every polyline was skipped, so nothing is drawn and the caller gets false.
                if(path.isEmpty()) {
                    return false;
                } else {
                    if(this.fillPaint != null) {
                        canvas.drawPath(path, this.fillPaint);
                    }

                    if(this.outlinePaint != null) {
                        canvas.drawPath(path, this.outlinePaint);
                    }

                    return true;
                }
            } else {
                return false;
            }
        }
    }
}
