/*
 * Holds the map center and zoom level under this object's lock and turns changes into pan and zoom
 * calls on the view's overlay controller. panTo projects the old and new centers to screen pixels
 * and pans the overlays by their difference. setZoom clamps the level, notifies the view and zoom
 * controls and returns the scale factor 2^(new − old), which applyZoom passes on around the view
 * center. The bounding-box methods project a center to pixels, extend it by half a size, clamp to
 * the map and convert back to latitude and longitude.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.MapScale;
import com.fenrovia.engine.map.projection.MapProjection;

public class MapController {
    private final MapView mapView;
    private double latitude;
    private double longitude;
    private float zoomLevel;

    MapController(MapView mapView) {
        this.mapView = mapView;
        this.latitude = 0;
        this.longitude = 0;
        this.zoomLevel = 0;
    }

    /**
     * Example with limits 2 and 20: 25 gives 20 and 0 gives 2. If the minimum were above the
     * maximum, the minimum would win.
     */
    private float clampZoom(float zoom) {
        float minZoom = this.mapView.getMapZoomControls().getMinZoomLevel();
        float maxZoom = this.mapView.getZoomLevelMax();
        return Math.max(Math.min(zoom, maxZoom), minZoom);
    }


    /**
     * Both points use the same zoom, so their difference is the pixel shift. Moving the center 10
     * px east gives pan(-10, 0), which moves the overlays opposite to the new center. Only the
     * field writes take the lock here.
     */
    private void panTo(GeoPoint newCenter) {
        MapPosition currentPosition = getMapPosition();
        Point pointBefore = this.mapView.getProjection().toScreenPointScaled(currentPosition.geoPoint, null, currentPosition.zoomLevel);
        synchronized (this) {
            this.latitude = newCenter.latitude;
            this.longitude = newCenter.longitude;
        }
        MapPosition newPosition = getMapPosition();
        Point pointAfter = this.mapView.getProjection().toScreenPointScaled(getCenter(), null, newPosition.zoomLevel);
        this.mapView.getOverlayController().pan(pointBefore.x - pointAfter.x, pointBefore.y - pointAfter.y);
    }

    private synchronized float zoomByDelta(float delta) {
        float newZoom = zoomLevel + delta;
        return setZoom(newZoom);
    }

    private void applyZoom(float zoom) {
        float zoomFactor = setZoom(zoom);
        int centerX = this.mapView.getWidth() / 2;
        int centerY = this.mapView.getHeight() / 2;
        this.mapView.getOverlayController().zoom(zoomFactor, centerX, centerY, this.mapView.getRotationAngle());
    }

    /**
     * Returns 1 without notifying anyone when clamping leaves the level unchanged. Otherwise,
     * going from 10 to 12 returns 4 and from 10 to 9 returns 0.5.
     */
    private synchronized float setZoom(float newZoom) {
        float oldZoom = this.zoomLevel;
        float clamped = clampZoom(newZoom);
        if (clamped == oldZoom) {
            return 1.0F;
        }
        this.zoomLevel = clamped;
        this.mapView.onZoomChanged(clamped);
        this.mapView.getMapZoomControls().onZoomLevelChange(clamped);
        return (float) Math.pow(2.0, clamped - oldZoom);
    }

    /**
     * Uses the full half view size in pixels at the current zoom. The box is clamped to
     * 0..mapSize, so near the map edges it is smaller than the view rather than wrapping.
     */
    public BoundingBox getBoundingBox() {
        synchronized (this) {
            double pixelX = MapProjection.longitudeToPixelX(this.longitude, this.zoomLevel);
            double pixelY = MapProjection.latitudeToPixelY(this.latitude, this.zoomLevel);
            int halfWidth = this.mapView.getWidth() / 2;
            int halfHeight = this.mapView.getHeight() / 2;
            long mapSize = MapProjection.getMapSize(this.zoomLevel);

            double minX = Math.max(0.0d, pixelX - (double) halfWidth);
            double minY = Math.max(0.0d, pixelY - (double) halfHeight);
            double maxX = Math.min((double) mapSize, pixelX + (double) halfWidth);
            double maxY = Math.min((double) mapSize, pixelY + (double) halfHeight);
            // pixel y grows southwards, so the largest y gives the smallest latitude
            double minLatitude = MapProjection.pixelYToLatitude(maxY, this.zoomLevel);
            double minLongitude = MapProjection.pixelXToLongitude(minX, this.zoomLevel);
            double maxLatitude = MapProjection.pixelYToLatitude(minY, this.zoomLevel);
            double maxLongitude = MapProjection.pixelXToLongitude(maxX, this.zoomLevel);
            return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
        }
    }

    /**
     * Builds a square box around the given point, independent of the stored center. Its half
     * extent is size / 2 divided by MapScale.scale, e.g. size 512 at scale 2 gives ±128 px.
     */
    public BoundingBox getBoundingBoxAt(double newLatitude, double newLongitude, int size, float zoom) {
        synchronized (this) {
            double pixelX = MapProjection.longitudeToPixelX(newLongitude, zoom);
            double pixelY = MapProjection.latitudeToPixelY(newLatitude, zoom);
            int halfWidth = size / 2;
            int halfHeight = size / 2;
            long mapSize = MapProjection.getMapSize(zoom);

            double minX = Math.max(0.0d, pixelX - (double) halfWidth / (double) MapScale.scale);
            double minY = Math.max(0.0d, pixelY - (double) halfHeight / (double) MapScale.scale);
            double maxX = Math.min((double) mapSize, pixelX + (double) halfWidth / (double) MapScale.scale);
            double maxY = Math.min((double) mapSize, pixelY + (double) halfHeight / (double) MapScale.scale);
            double minLatitude = MapProjection.pixelYToLatitude(maxY, zoom);
            double minLongitude = MapProjection.pixelXToLongitude(minX, zoom);
            double maxLatitude = MapProjection.pixelYToLatitude(minY, zoom);
            double maxLongitude = MapProjection.pixelXToLongitude(maxX, zoom);
            return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
        }
    }


    /**
     * Like getBoundingBox but at a zoom other than the current one, with the half view size
     * divided by MapScale.scale; useful for knowing the area before applying a zoom.
     */
    public BoundingBox getBoundingBoxForZoom(float newZoom) {
        synchronized (this) {
            double pixelX = MapProjection.longitudeToPixelX(this.longitude, newZoom);
            double pixelY = MapProjection.latitudeToPixelY(this.latitude, newZoom);
            int halfWidth = this.mapView.getWidth() / 2;
            int halfHeight = this.mapView.getHeight() / 2;
            long mapSize = MapProjection.getMapSize(newZoom);

            double minX = Math.max(0.0d, pixelX - (double) halfWidth / (double) MapScale.scale);
            double minY = Math.max(0.0d, pixelY - (double) halfHeight / (double) MapScale.scale);
            double maxX = Math.min((double) mapSize, pixelX + (double) halfWidth / (double) MapScale.scale);
            double maxY = Math.min((double) mapSize, pixelY + (double) halfHeight / (double) MapScale.scale);
            double minLatitude = MapProjection.pixelYToLatitude(maxY, newZoom);
            double minLongitude = MapProjection.pixelXToLongitude(minX, newZoom);
            double maxLatitude = MapProjection.pixelYToLatitude(minY, newZoom);
            double maxLongitude = MapProjection.pixelXToLongitude(maxX, newZoom);
            return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
        }
    }


    public synchronized GeoPoint getCenter() {
        return new GeoPoint(this.latitude, this.longitude);
    }

    public synchronized MapPosition getMapPosition() {
        return new MapPosition(getCenter(), this.zoomLevel);
    }

    public synchronized float getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Only a pan, followed by updateOverlays; setMapPosition and setZoomLevel call rebuildOverlays
     * instead.
     */
    public void setCenter(GeoPoint geoPoint) {
        panTo(geoPoint);
        this.mapView.updateOverlays();
    }

    /**
     * Holding the lock across both steps keeps other synchronized readers from seeing the new
     * center with the old zoom.
     */
    public void setMapPosition(MapPosition mapPosition) {
        synchronized (this) {
            panTo(mapPosition.geoPoint);
            applyZoom(mapPosition.zoomLevel);
        }
        this.mapView.rebuildOverlays();
    }

    public void setZoomLevel(float zoomLevel) {
        applyZoom(zoomLevel);
        this.mapView.rebuildOverlays();
    }

    /**
     * Changes only the level, clamped and notified through setZoom; unlike setZoomLevel, it is
     * followed by no overlay zoom call or rebuild.
     */
    public void zoomAround(float zoomDelta, float scaleFactor) {
        zoomByDelta(zoomDelta);
        int centerX = this.mapView.getWidth() / 2;
        int centerY = this.mapView.getHeight() / 2;
    }

    /**
     * At the maximum level, clamping turns this into a no-op.
     */
    public void zoomIn() {
        zoomAround(1.0F, 1.0F);
    }

    public void zoomOut() {
        zoomAround(-1.0F, 1.0F);
    }
}
