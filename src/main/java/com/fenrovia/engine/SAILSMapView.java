package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.map.projection.MapProjection;
import com.fenrovia.engine.overlay.BitmapOverlay;
import com.fenrovia.engine.overlay.CircleOverlay;
import com.fenrovia.engine.overlay.MapScale;
import com.fenrovia.engine.overlay.OverlayGroup;
import com.fenrovia.engine.overlay.RotatedBitmapOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view of a SAILS engine: shows one floor of the loaded building, the user's position and
 * the route, follows the user in the locked modes, and reports taps on the floor's areas.
 */
public class SAILSMapView extends RegionMapView {
    /** Mode flags: GENERAL leaves the map where the user puts it. */
    public static final int GENERAL = 0;
    /** Keeps the user's position at the centre (lowered by the y offset ratio). */
    public static final int LOCATION_CENTER_LOCK = 1;
    /** Turns the map so that the phone's heading points up. */
    public static final int FOLLOW_PHONE_HEADING = 2;
    /** Period of the position updates while the engine locates, in ms. */
    private static final long LOCATOR_INTERVAL = 100;

    public enum SAILSMapFormat {VOID, Vector, JPG}

    SAILS sails;
    private String currentBrowseFloorName;
    private int mode = GENERAL;
    private double navigationModeYOffsetHeightRatio = 0;
    private final RoutingManager routingManager;
    private final OverlayLayer markerManager;
    private final OverlayGroup locatorOverlay = new OverlayGroup();
    private final RotatedBitmapOverlay locatorMarker = new RotatedBitmapOverlay(null, null);
    private CircleOverlay accuracyCircle;
    private Bitmap markerBitmap, gpsMarkerBitmap;
    private boolean locatorMarkerVisible = true;
    private final Handler locatorHandler = new Handler(Looper.getMainLooper());
    private int dragX, dragY;

    private OnFloorChangedListener floorChangedListener;
    private OnModeChangedListener modeChangedListener;
    private OnMapClickListener mapClickListener;
    private OnZoomChangedListener zoomChangedListener;
    private OnRegionClickListener regionClickListener;
    private OnClickNothingListener clickNothingListener;
    private OnMoveListener moveListener;

    private final Runnable locatorTick = new Runnable() {
        @Override
        public void run() {
            updateLocator();
            locatorHandler.postDelayed(this, LOCATOR_INTERVAL);
        }
    };

    public SAILSMapView(Context context) {
        super(context, null);
        routingManager = new RoutingManager(this);
        markerManager = new OverlayLayer(this);
        getDynamicOverlays().add(locatorOverlay);
    }

    public void setSAILSEngine(SAILS sails) {
        this.sails = sails;
        sails.mapView = this;
    }

    /**
     * Shows a floor of the engine's building: its vector map, or its JPG plan, with the markers
     * and the route part that lie on it.
     */
    public void showFloor(String floorId) {
        if (floorChangedListener != null) {
            floorChangedListener.onFloorChanging(floorId);
        }
        currentBrowseFloorName = floorId;
        SAILSMapFormat format = sails.getMapFormat(floorId);
        if (format == SAILSMapFormat.Vector) {
            setJPGOverlay(null);
            setMapAndRenderFile(sails.getVectorFile(floorId), null);
        } else if (format == SAILSMapFormat.JPG) {
            BitmapOverlay plan = new BitmapOverlay(BitmapFactory.decodeFile(sails.getMapFormatFile(floorId).getPath()));
            plan.mapView = this;
            clearAll();
            getRidOfMapBoundary();
            setJPGOverlay(plan);
            getMapViewPosition().setCenter(plan.getCenter());
        }
        markerManager.refreshVisibleItems();
        routingManager.drawRoute();
        updateOverlays();
        if (floorChangedListener != null) {
            floorChangedListener.onFloorChanged(floorId);
        }
    }

    /**
     * Shows the floor that the engine places the user on.
     */
    public void showUserFloor() {
        String floorId = sails.getCurrentFloorName();
        if (floorId != null && floorId.length() != 0) {
            showFloor(floorId);
        }
    }

    public String getCurrentBrowseFloorName() {
        return currentBrowseFloorName;
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (modeChangedListener != null) {
            modeChangedListener.onModeChanged(mode);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * True while the map keeps the user's position at its centre.
     */
    public boolean isNavigationMode() {
        return (mode & LOCATION_CENTER_LOCK) == LOCATION_CENTER_LOCK;
    }

    /**
     * In the centre-locked mode the user's position is drawn this part of the view height below
     * the centre.
     */
    public void setNavigationModeYOffsetHeightRatio(double ratio) {
        navigationModeYOffsetHeightRatio = ratio;
    }

    public boolean isInMap(GeoPoint point) {
        return isInsideBoundary(point);
    }

    public RoutingManager getRoutingManager() {
        return routingManager;
    }

    public OverlayLayer getMarkerManager() {
        return markerManager;
    }

    /**
     * The user's marker: the first image while the engine locates by beacons, the second while
     * it uses GPS, turned by the heading, over an accuracy circle drawn with the paint (or in
     * blue at the given alpha).
     */
    public void setLocationMarker(int markerRes, int gpsMarkerRes, Paint accuracyPaint, int accuracyAlpha) {
        markerBitmap = BitmapFactory.decodeResource(getResources(), markerRes);
        gpsMarkerBitmap = BitmapFactory.decodeResource(getResources(), gpsMarkerRes);
        if (accuracyPaint == null) {
            accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            accuracyPaint.setColor(Color.BLUE);
            accuracyPaint.setAlpha(accuracyAlpha);
        }
        accuracyCircle = new CircleOverlay(null, 0, accuracyPaint, null);
        updateLocator();
    }

    public void setLocatorMarkerVisible(boolean visible) {
        locatorMarkerVisible = visible;
        updateLocator();
    }

    /**
     * Called by the engine when it starts locating: the marker, the locked modes and the route
     * follow the engine's position from then on.
     */
    void onLocatingStarted() {
        locatorHandler.removeCallbacks(locatorTick);
        locatorHandler.post(locatorTick);
    }

    void onLocatingStopped() {
        locatorHandler.removeCallbacks(locatorTick);
    }

    /**
     * Places the user's marker at the engine's position when it is on the browsed floor, and
     * moves and turns the map as the mode asks.
     */
    private void updateLocator() {
        List<com.fenrovia.engine.overlay.Layer> layers = locatorOverlay.getOverlays();
        layers.clear();
        if (sails == null || !sails.isLocationAvailable()) {
            refreshView();
            return;
        }
        sails.setRawValues(sails.getLongitude(), sails.getLatitude());
        routingManager.update();
        if (!sails.getCurrentFloorName().equals(currentBrowseFloorName)) {
            refreshView();
            return;
        }
        GeoPoint position = new GeoPoint(sails.getRouteLatitude(), sails.getRouteLongitude());
        float heading = (float) sails.getHeading();
        if (locatorMarkerVisible && markerBitmap != null) {
            accuracyCircle.setPosition(position);
            accuracyCircle.setRadius((float) sails.getAccuracy());
            locatorMarker.setPosition(position);
            locatorMarker.setBitmap(sails.isNavigating() ? gpsMarkerBitmap : markerBitmap);
            locatorMarker.setRotation(heading);
            layers.add(accuracyCircle);
            layers.add(locatorMarker);
        }
        if ((mode & FOLLOW_PHONE_HEADING) == FOLLOW_PHONE_HEADING) {
            setRotationAngle(-heading);
        }
        if (isNavigationMode() && getHeight() > 0) {
            // The centre lies the offset above the user along the view's vertical, turned with the map.
            float zoom = getMapViewPosition().getZoomLevel();
            double angle = Math.toRadians(getRotationAngle());
            double offset = navigationModeYOffsetHeightRatio * getHeight() / MapScale.scale;
            double x = MapProjection.longitudeToPixelX(position.longitude, zoom) - Math.sin(angle) * offset;
            double y = MapProjection.latitudeToPixelY(position.latitude, zoom) - Math.cos(angle) * offset;
            getMapViewPosition().setCenter(new GeoPoint(MapProjection.pixelYToLatitude(y, zoom), MapProjection.pixelXToLongitude(x, zoom)));
        }
        refreshView();
    }

    /**
     * Redraws the view; the engine may call this from any thread.
     */
    public void refresh() {
        refreshView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int[] p = screenToPixel(event.getX(), event.getY());
            dragX = p[0];
            dragY = p[1];
        }
        return super.onTouchEvent(event);
    }

    /**
     * A map click listener may take the tap first. Otherwise the areas of the browsed floor under
     * the finger, highest level first, go to the region click listener, or an empty spot to the
     * click-nothing listener.
     */
    @Override
    protected boolean onSingleTap(int x, int y) {
        if (mapClickListener != null && mapClickListener.onMapClick(x, y)) {
            return true;
        }
        int[] p = screenToPixel(x, y);
        GeoPoint point = getProjection().toGeoPoint(p[0], p[1]);
        List<Area> areas = new ArrayList<>();
        if (sails != null && point != null && sails.locationManager.floorManager != null) {
            for (FloorMap floor : sails.locationManager.floorManager.floors) {
                if (floor.folder.equals(currentBrowseFloorName)) {
                    areas = floor.featuresAt(point.longitude, point.latitude);
                }
            }
        }
        if (!areas.isEmpty()) {
            if (regionClickListener != null) {
                regionClickListener.onRegionClick(areas);
            }
        } else if (clickNothingListener != null) {
            clickNothingListener.onClickNothing();
        }
        return true;
    }

    /**
     * Dragging the map hands it back to the user.
     */
    @Override
    protected void onDrag(int x, int y) {
        if (mode != GENERAL) {
            setMode(GENERAL);
        }
        if (moveListener != null) {
            moveListener.onMove(x - dragX, y - dragY);
        }
        dragX = x;
        dragY = y;
    }

    @Override
    public void onZoomChanged(float level) {
        if (zoomChangedListener != null) {
            zoomChangedListener.onZoomChanged(level);
        }
    }

    @Override
    public void zoomToPoints(List<GeoPoint> pointList, int margin) {
        super.zoomToPoints(pointList, margin);
    }

    @Override
    public void zoomIn() {
        super.zoomIn();
    }

    @Override
    public void zoomOut() {
        super.zoomOut();
    }

    @Override
    public void setAnimatingToRotationAngle(float angle) {
        super.setAnimatingToRotationAngle(angle);
    }

    public void setOnFloorChangedListener(OnFloorChangedListener listener) {
        floorChangedListener = listener;
    }

    public void setOnModeChangedListener(OnModeChangedListener listener) {
        modeChangedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomChangedListener = listener;
    }

    public void setOnRegionClickListener(OnRegionClickListener listener) {
        regionClickListener = listener;
    }

    public void setOnClickNothingListener(OnClickNothingListener listener) {
        clickNothingListener = listener;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    public abstract static class OnFloorChangedListener {
        /** After the floor is shown. */
        public abstract void onFloorChanged(String floorId);

        /** Before the floor is loaded. */
        public void onFloorChanging(String floorId) {
        }
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface OnMapClickListener {
        /** Returns true when the tap is handled and areas are not to be looked up. */
        boolean onMapClick(int x, int y);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoomLevel);
    }

    public interface OnRegionClickListener {
        void onRegionClick(List<Area> regions);
    }

    public interface OnClickNothingListener {
        void onClickNothing();
    }

    public interface OnMoveListener {
        void onMove(int dx, int dy);
    }
}
