/*
 * Keeps a list of areas paired with drawable markers and shows only the markers on the floor the
 * map view is currently browsing. The constructor registers one OverlayGroup with the map view's
 * dynamic overlays. Each change rebuilds that group's contents from the item list through
 * refreshVisibleItems, which then invalidates the view.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.OverlayGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OverlayLayer {
    private List<LocationItem> items = new ArrayList<>();
    OverlayGroup overlay = new OverlayGroup();
    final SAILSMapView mapView;

    OverlayLayer(SAILSMapView mapView) {
        this.mapView = mapView;
        mapView.getDynamicOverlays().add(this.overlay);
    }

    /**
     * The group is emptied first, so with no browse floor name nothing is shown and the view is
     * not invalidated; items whose area has no floor id are never shown.
     */
    void refreshVisibleItems() {
        List<Layer> overlayList = this.overlay.getOverlays();
        overlayList.clear();
        String mapId = this.mapView.getCurrentBrowseFloorName();
        if (mapId == null) {
        } else {
            Iterator<LocationItem> itemIterator = this.items.iterator();

            while(true) {
                OverlayLayer.LocationItem item;
                do {
                    if (!itemIterator.hasNext()) {
                        this.mapView.invalidate();
                        return;
                    }

                    item = itemIterator.next();
                } while(item.location.getFloorId() == null);

                if (item.location.getFloorId().equals(mapId)) {
                    overlayList.add(item.marker);
                }
            }
        }
    }

    public void clearItems() {
        this.items.clear();
        this.overlay.getOverlays().clear();
        this.mapView.invalidate();
    }

    /**
     * Null arguments are ignored. Areas are matched by reference, not equals, so a separate but
     * equal Area object adds a new item; a matched item keeps its place and only gets the new
     * marker, built at the area's latitude and longitude.
     */
    public void addOrUpdateItem(Area location, Drawable image) {
        if (location != null && image != null) {
            DrawableOverlay markerOverlay = new DrawableOverlay(new GeoPoint(location.getLatitude(), location.getLongitude()), image);
            Iterator<LocationItem> found = this.items.iterator();

            OverlayLayer.LocationItem item;
            do {
                if (!found.hasNext()) {
                    this.items.add(new OverlayLayer.LocationItem(location, markerOverlay));
                    this.refreshVisibleItems();
                    return;
                }

                item = found.next();
            } while(item.location != location);

            item.marker = markerOverlay;
            this.refreshVisibleItems();
        }
    }

    public static class LocationItem {
        public final Area location;
        public DrawableOverlay marker;

        LocationItem(Area item, DrawableOverlay markerOverlay) {
            this.location = item;
            this.marker = markerOverlay;
        }
    }
}
