/*
 * Contract for a drawable group given the visible box, zoom, buffer scale, scale center and angle.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;

public interface Overlay {
    public abstract void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas,
                              float scale, int cX, int cY, float angle);

}
