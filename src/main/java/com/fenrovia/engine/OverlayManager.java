package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers placed on a {@link SAILSMapView} and shows those that belong
 * to the floor being browsed.
 */
public class OverlayManager {

    final SAILSMapView mapView;
    boolean addMode = false;
    AddListener addListener = null;
    ClickListener clickListener = null;
    private List<OverlayLayer.LocationItem> markers = new ArrayList<>();
    Drawable markerIcon;

    OverlayGroup overlay = new OverlayGroup();

    OverlayManager(SAILSMapView mapView) {
        this.mapView = mapView;
        mapView.getDynamicOverlays().add(overlay);
    }

    /**
     * Returns the marker hit by the given view coordinates, or null.
     *
     * @param x x coordinate relative to the view
     * @param y y coordinate relative to the view
     */
    OverlayLayer.LocationItem markerAt(int x, int y) {
        // marker hit tests work relative to the view centre
        x -= (mapView.getWidth() / 2);
        y -= (mapView.getHeight() / 2);
        for (OverlayLayer.LocationItem m : markers) {
            if (m.marker.containsPoint(x, y)) {
                return m;
            }
        }

        return null;
    }

    void addMarkerAt(int x, int y, SAILS engine) {
        if (!addMode) {
            return;
        }

        Area p2 = new Area();
        // convert screen coordinates to a geographic point
        GeoPoint gp = this.mapView.getProjection().toGeoPoint(x, y);
        p2.bindFloor(engine, mapView.getCurrentBrowseFloorName());
        List<SAILS.RoutePoint> points = new ArrayList<>();

        points.add(new SAILS.RoutePoint(gp.longitude, gp.latitude));
        p2.setPoints(points);
        DrawableOverlay marker = new DrawableOverlay(new GeoPoint(p2.getLatitude(), p2.getLongitude()), markerIcon);
        OverlayLayer.LocationItem item = new OverlayLayer.LocationItem(p2, marker);
        markers.add(item);
        refreshOverlay();
        if (addListener != null) addListener.onMarker(item);
        addMode = false;
    }

    public void refreshOverlay() {
        List<Layer> overlays = overlay.getOverlays();
        overlays.clear();
        String floor = mapView.getCurrentBrowseFloorName();
        for (OverlayLayer.LocationItem m : markers) {
            if (m.location.getFloorId() != null && m.location.getFloorId().equals(floor)) {
                overlays.add(m.marker);
            }
        }
        mapView.invalidate();
    }

    /**
     * Called after a marker has been added.
     */
    public interface AddListener {
        void onMarker(OverlayLayer.LocationItem item);
    }

    public interface ClickListener {
        void onMarker(OverlayLayer.LocationItem item);
    }


}
