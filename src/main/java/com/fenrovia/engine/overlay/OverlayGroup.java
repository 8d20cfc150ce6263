/*
 * Works out the world pixel at the canvas's top-left corner, then draws its layers in list order,
 * so later layers paint over earlier ones. Layers are held in a synchronized list that getOverlays
 * hands out directly. Callers that add to it or iterate it must hold that list's lock.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Overlay that draws a group of layers.
 * 
 * @see Layer
 */
public class OverlayGroup implements Overlay {
    private final List<Layer> overlays;

    public OverlayGroup() {
        super();
        this.overlays = Collections.synchronizedList(new ArrayList<Layer>());
    }

    @Override
    public void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float scale, int scaleCenterX, int scaleCenterY, float angle) {
        synchronized (this) {
            int size;

            double leftUpX = MapProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
            double leftUpY = MapProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);

            // The canvas is larger than the view by scale, so the corner moves up and left by half
            // the extra size: width 1527 and scale 1.414 give 763.5 * 0.414 / 1.414, about 223.5
            // pixels.
            leftUpX -= (double) canvas.getWidth() / 2 * (scale - 1) / scale;
            leftUpY -= (double) canvas.getHeight() / 2 * (scale - 1) / scale;

            Point leftUpPoint = new Point(leftUpX, leftUpY);
            synchronized (this.overlays) {
                size = this.overlays.size();
                for (int i = 0; i < size; ++i) {
                    Layer layer = this.overlays.get(i);
                    layer.draw(boundingBox, zoomLevel, canvas, leftUpPoint, scaleCenterX, scaleCenterY, angle);
                }
            }
        }
    }

    /**
     * @return list of all layers contained in this group.
     */
    public List<Layer> getOverlays() {
        synchronized (this.overlays) {
            return this.overlays;
        }
    }
}
