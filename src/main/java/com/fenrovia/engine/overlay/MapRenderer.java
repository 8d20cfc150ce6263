/*
 * Renders the map's overlays on a background thread into an offscreen bitmap larger than the view,
 * while the UI thread shows the last finished frame. The thread runs while needsBuffers or dirty
 * is set. doWork recreates the two buffers under the write lock when the view size changed, then
 * renders into the back buffer under the read lock and swaps it to the front. Between renders,
 * pan, zoom and setRotation adjust the transform that draw applies to the front buffer, so the old
 * frame follows gestures.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.PausableThread;
import com.fenrovia.engine.Projection;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.MapPosition;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MapRenderer extends PausableThread {
    private static final String TAG = MapRenderer.class.getSimpleName();
    private final MapView mapView;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean dirty = false;
    private int width, height;
    private Bitmap frontBuffer;
    private Bitmap backBuffer;
    /**
     * Transform from the last rendered frame to the view: offsets in buffer pixels at that frame's
     * zoom, rotation in degrees and a zoom factor.
     */
    double offsetX = 0;
    double offsetY = 0;
    double rotation = 0;
    double scale = 1;
    private float lastAngle = 0;
    private boolean needsBuffers;
    private long lastDrawTime = 0;
    private boolean mapOnly = false;
    /**
     * Each buffer is this many times the view size per side. Renders center on the enlarged
     * buffer, and draw shifts it back by half the margin.
     */
    float bufferScale = 1.414f;
    private int pivotX = 0, pivotY = 0;
    private Canvas canvas;
    private final Object bufferLock = new Object();

    /**
     * Both centers are projected at the last zoom, so offsetX and offsetY are the shift in that
     * frame's pixels. scale is 2 raised to the zoom difference, so zoom 14 to 15 gives 2. These
     * assignments replace any gesture values accumulated during the render.
     */
    private void updateTransform(MapPosition lastMapPosition, MapPosition currentMapPosition, int scaleCenterX, int scaleCenterY, float lastAngle, float currentAngle) {

        Projection p = this.mapView.getProjection();
        Point lastSP = p.toScreenPointScaled(lastMapPosition.geoPoint, null, lastMapPosition.zoomLevel);
        Point currentSP = p.toScreenPointScaled(currentMapPosition.geoPoint, null, lastMapPosition.zoomLevel);

        float localScale = (float) Math.pow(2, currentMapPosition.zoomLevel - lastMapPosition.zoomLevel);

        pivotX = this.canvas.getWidth() / 2;
        pivotY = this.canvas.getHeight() / 2;

        // 利用 lastxy计算当前中心点到上次l中心点的距离  和 带上次中心点的角度
        double offsetLength = Math.sqrt((lastSP.x - currentSP.x) * (lastSP.x - currentSP.x) + (lastSP.y - currentSP.y) * (lastSP.y - currentSP.y));
        offsetLength = offsetLength * MapScale.scale;
        double offsetA = Math.atan2(lastSP.y - currentSP.y, lastSP.x - currentSP.x);

        this.rotation = currentAngle - lastAngle;
        this.offsetX = lastSP.x - currentSP.x;
        this.offsetY = lastSP.y - currentSP.y;
        this.scale = localScale;

    }


    /**
     * Returns true only when new buffers were made. A view with no size leaves needsBuffers set,
     * so hasWork stays true. An unchanged size clears both flags, so this pass draws nothing.
     */
    private boolean prepareBuffers() {
        int w = this.mapView.getWidth();
        int h = this.mapView.getHeight();

        if (w <= 0 || h <= 0) {
            return false;
        }

        if (this.width == w && this.height == h) {
            needsBuffers = false;
            dirty = false;
            return false;
        }

        releaseBuffers();

        this.width = w;
        this.height = h;

        // A 1080x1920 view gives 1527x2714 buffers, since each product is truncated.
        this.frontBuffer = Bitmap.createBitmap((int) (w * bufferScale),
                (int) (h * bufferScale),
                Bitmap.Config.ARGB_8888);

        this.backBuffer = Bitmap.createBitmap((int) (w * bufferScale),
                (int) (h * bufferScale),
                Bitmap.Config.ARGB_8888);

        needsBuffers = false;
        dirty = true;

        return true;
    }

    private void renderIfDirty() {
        this.lock.readLock().lock();
        try {
            if (this.dirty) {
                this.dirty = false;

                {
                    // Throttles rendering: a frame within 50 ms of the previous one waits a full
                    // 50 ms first.
                    if (System.currentTimeMillis() - lastDrawTime < 50) {
                        Thread.sleep(50);
                    }
                    lastDrawTime = System.currentTimeMillis();
                }
                // renderAll also paints the image overlay and the map layers; renderOverlays
                // paints only the overlay list.
                if (mapOnly == false )
                    renderAll();
                else renderOverlays();

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns true when no recreation is pending, otherwise whether buffers were just made; doWork
     * renders only on true.
     */
    private boolean ensureBuffers() {
        this.lock.writeLock().lock();
        try {
            if (this.needsBuffers) {
                return prepareBuffers();
            } else {
                return true;
            }

        } finally {
            this.lock.writeLock().unlock();
        }
    }

    private void releaseBuffers() {
        synchronized (bufferLock) {
        if (this.frontBuffer != null) {
            this.frontBuffer.recycle();
            this.frontBuffer = null;
        }

        if (this.backBuffer != null) {
            this.backBuffer.recycle();
            this.backBuffer = null;
        }
        }

        // The canvas may still point at a recycled bitmap, so the next render builds a new one.
        this.canvas = null;
    }
    private void renderOverlays() {
        if (this.canvas == null) this.canvas = new Canvas();
        this.backBuffer.eraseColor(Color.TRANSPARENT);
        this.canvas.setBitmap(this.backBuffer);

        MapPosition lastMapPosition = this.mapView.getMapViewPosition().getMapPosition();
        BoundingBox boundingBox = this.mapView.getMapViewPosition().getBoundingBox();

        List<Overlay> overlays = this.mapView.getOverlays();

        // Buffer center: a 1080-wide view with bufferScale 1.414 gives 763.
        int scaleCenterX = (int) (this.width * this.bufferScale / 2);
        int scaleCenterY = (int) (this.height * this.bufferScale / 2);
        float angle = this.mapView.getRotationAngle();

        synchronized (overlays) {
            for (Overlay overlay : overlays) {
                overlay.draw(boundingBox, lastMapPosition.zoomLevel,
                        this.canvas, this.bufferScale, scaleCenterX, scaleCenterY, angle);
            }
        }

        MapPosition currentMapPosition = this.mapView.getMapViewPosition().getMapPosition();
        updateTransform(lastMapPosition, currentMapPosition, scaleCenterX, scaleCenterY, angle, this.mapView.getRotationAngle());

        swapBuffers();
        //A View invalidate and redraw itself
        this.mapView.postInvalidate();
    }


    private void renderAll() {
        if (this.canvas == null) this.canvas = new Canvas();
        if (this.backBuffer == null) return;

        this.backBuffer.eraseColor(Color.TRANSPARENT);
        this.canvas.setBitmap(this.backBuffer);

        MapPosition lastMapPosition = this.mapView.getMapViewPosition().getMapPosition();
        BoundingBox boundingBox = this.mapView.getMapViewPosition().getBoundingBox();

        List<Overlay> overlays = this.mapView.getOverlays();
        List<Overlay> layers = this.mapView.getMapOverlays();
        int scaleCenterX = (int) (this.width * this.bufferScale / 2);
        int scaleCenterY = (int) (this.height * this.bufferScale / 2);

        float angle = this.mapView.getRotationAngle();

        // Drawing order sets stacking: the image overlay goes first, then the map layers, then the
        // overlays on top.
        if (this.mapView.getJPGOverlay() != null)
            this.mapView.getJPGOverlay().draw(boundingBox, lastMapPosition.zoomLevel,
                    this.canvas, this.bufferScale, scaleCenterX, scaleCenterY, angle);


        synchronized (layers) {
            for (Overlay overlay : layers) {
                overlay.draw(boundingBox, lastMapPosition.zoomLevel,
                        this.canvas, this.bufferScale, scaleCenterX, scaleCenterY, angle);
            }
        }

        synchronized (overlays) {
            for (Overlay overlay : overlays) {
                overlay.draw(boundingBox, lastMapPosition.zoomLevel,
                        this.canvas, this.bufferScale, scaleCenterX, scaleCenterY, angle);
            }
        }

        // The position is read again after drawing, so any movement during the render becomes the
        // transform that draw applies.
        MapPosition currentMapPosition = this.mapView.getMapViewPosition().getMapPosition();
        updateTransform(lastMapPosition, currentMapPosition, scaleCenterX, scaleCenterY, angle, this.mapView.getRotationAngle());


        swapBuffers();

        //A View invalidate and redraw itself
        this.mapView.postInvalidate();
        // Once the view is detached, the buffers are freed right after the swap.
        if (this.mapView.detached()) {
            releaseBuffers();
        }

    }


    /**
     * Swapping under bufferLock keeps draw from seeing the front and back references half
     * exchanged.
     */
    private void swapBuffers() {
        synchronized (bufferLock) {
            Bitmap temp = this.frontBuffer;
            this.frontBuffer = this.backBuffer;
            this.backBuffer = temp;
        }
    }


    /**
     * Wakes the worker if it is waiting on this object's monitor.
     */
    private void wakeUp() {
        synchronized (this) {
            notify();
        }
    }

    public MapRenderer(MapView mapView) {
        super();
        this.mapView = mapView;
        this.needsBuffers = true;
    }

    @Override
    protected void afterRun() {
        releaseBuffers();
    }

    @Override
    protected void doWork() {
        if (ensureBuffers()) {
            renderIfDirty();
        }
    }

    @Override
    protected String getThreadName() {
        return MapRenderer.TAG;
    }

    @Override
    protected ThreadPriority getThreadPriority() {
        return ThreadPriority.BELOW_NORMAL;
    }

    @Override
    protected boolean hasWork() {
        return this.needsBuffers || this.dirty;
    }


    /**
     * Shows the front buffer. The stored offset is turned by lastAngle minus rotation, its length
     * is multiplied by MapScale.scale, and it moves the frame. The frame is then rotated and
     * scaled about the view center.
     */
    public void draw(Canvas canvas
    ) {
        synchronized (bufferLock) {
        if (frontBuffer == null) return;

        Matrix matrix = new Matrix();
        double offsetLength = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        offsetLength = offsetLength * MapScale.scale;

        double offsetA = Math.atan2(offsetY, offsetX) + (lastAngle - rotation) / 180 * Math.PI;
        // translate
        matrix.postTranslate((float) (Math.cos(offsetA) * offsetLength), (float) (Math.sin(offsetA) * offsetLength));
        // rotate
        matrix.postRotate((float) rotation, this.pivotX, this.pivotY);
        // scale

        matrix.postScale((float) scale, (float) scale, this.pivotX, this.pivotY);
        // Shifts back by half the extra buffer size: width 1080 and bufferScale 1.414 give 1080 *
        // 414 / 2000, about 223.6 pixels.
        matrix.postTranslate(-width * (this.bufferScale * 1000 - 1000) / 2000, -height * (this.bufferScale * 1000 - 1000) / 2000);
        canvas.drawBitmap(this.frontBuffer, matrix, null);
        }
    }
    public void requestRecreate() {
        this.needsBuffers = true;
        wakeUp();


    }

    /**
     * Adds the change since the last call to rotation, so successive calls accumulate.
     */
    public void setRotation(float angle) {
        this.rotation += angle - this.lastAngle;
        this.lastAngle = angle;
    }

    public void zoom(float scale, float x, float y, float angle) {
        this.scale *= scale;
    }

    /**
     * Offsets are divided by scale so they stay in the last frame's pixels: a 10-pixel pan at
     * scale 2 adds 5.
     */
    public void pan(float offsetX, float offsetY) {

        this.offsetX += offsetX / this.scale;
        this.offsetY += offsetY / this.scale;
    }

    /**
     * Marks the frame stale and wakes the thread; calls made before the render starts collapse
     * into one frame.
     */
    public void requestRedraw() {
        this.dirty = true;
        wakeUp();
    }
}
