/*
 * Draws its layers in list order each frame, with labels avoiding one another so earlier labels
 * win. It computes one screen origin and passes it to every layer. Labels accepted so far collect
 * in labels, and each later LabelOverlay checks against that list before drawing.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayLayer implements Overlay{
    private final List<Layer> overlays;
    private List<LabelOverlay> labels;

    public OverlayLayer() {
        this.overlays = Collections.synchronizedList(new ArrayList<Layer>());
        this.labels = Collections.synchronizedList(new ArrayList<LabelOverlay>());
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float rotate, int x1, int y1, float x2) {
        double pixelLeft = MapProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
        double pixelTop = MapProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
        // Shifts the origin so scaling by rotate centres on the canvas. For example, rotate 2 with
        // width 800 moves it 200 px; rotate 1 leaves it unchanged.
        pixelLeft -= (double)canvas.getWidth() * 0.5D * (double)(rotate - 1.0F) / (double)rotate;
        pixelTop -= (double)canvas.getHeight() * 0.5D * (double)(rotate - 1.0F) / (double)rotate;
        Point rotatePoint = new Point(pixelLeft, pixelTop);
        // Emptied each frame, so overlaps only count against labels placed in this frame.
        this.labels.clear();
        synchronized(this.overlays) {
            int size = this.overlays.size();

            for(int i1 = 0; i1 < size; ++i1) {
                Layer overlay = this.overlays.get(i1);
                if(overlay instanceof LabelOverlay) {
                    LabelOverlay labelOverlay = (LabelOverlay)overlay;
                    // The same list object is shared, so each label sees the ones accepted before
                    // it.
                    labelOverlay.placedLabels = this.labels;
                    overlay.draw(boundingBox, zoomLevel, canvas, rotatePoint, x1, y1, x2);
                    if(labelOverlay.isVisible()) {
                        this.labels.add(labelOverlay);
                    }
                } else {
                    overlay.draw(boundingBox, zoomLevel, canvas, rotatePoint, x1, y1, x2);
                }
            }

        }
    }

    /**
     * Hands out the live synchronized list; the lock covers only the return, so callers must lock
     * it themselves while iterating.
     */
    public List<Layer> getOverlays() {
        synchronized(this.overlays) {
            return this.overlays;
        }
    }
}
