/*
 * Contract for an item drawn into the buffer canvas from the visible box, zoom, top-left world
 * pixel, scale center and map rotation.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

public interface Layer {
    public abstract boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas,
                                 Point topLeftPoint, int scaleCenterX,
                                 int scaleCenterY, float angle);

}
