package com.fenrovia.engine;

import android.content.Context;

/**
 * The zoom range of a MapView. The map shows no built-in zoom buttons, so the controls take no
 * room and have nothing to update when the zoom changes.
 */
public class ZoomControls {
    private static final float MIN_ZOOM_LEVEL = 0;
    private static final float MAX_ZOOM_LEVEL = 22;

    ZoomControls(Context context, MapView mapView) {
    }

    void measure(int widthMeasureSpec, int heightMeasureSpec) {
    }

    void layout(boolean changed, int left, int top, int right, int bottom) {
    }

    int getMinWidth() {
        return 0;
    }

    int getMinHeight() {
        return 0;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    void onZoomLevelChange(float zoomLevel) {
    }

    public void setZoomLevel(float zoomLevel) {
    }

    public void setBuiltInZoomControls(boolean show) {
    }
}
