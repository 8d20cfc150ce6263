package com.quarovia.location.mapdata;

import android.content.Context;

import com.fenrovia.engine.Area;
import com.fenrovia.engine.SAILS;
import com.quarovia.location.query.BackgroundListener;
import com.quarovia.location.query.BackgroundQueryLoader;

/**
 * Locates the user in one map through a LocationMapController of its own, and pages the device's
 * background records of a building.
 */
public class IpsLocator {
    /**
     * Read by BackgroundQueryLoader when a page arrives.
     */
    public static BackgroundListener globalCallback;

    LocationMapController controller;
    private LocationListener2 listener;
    private BackgroundQueryLoader loader = new BackgroundQueryLoader();

    public IpsLocator(Context context, String mapId) {
        controller = new LocationMapController(context, mapId);
    }

    public void setListener(LocationListener2 listener) {
        this.listener = listener;
    }

    public void setCallback(BackgroundListener callback) {
        globalCallback = callback;
    }

    /**
     * Queries one page of the Background rows of deviceId in the project buildingId.
     */
    public void submitFeedback(String deviceId, int page, String buildingId) {
        loader.setPage(page);
        loader.queryBackgrounds(buildingId, deviceId);
    }

    /**
     * Reports the current fix to the listener, or null while there is none.
     */
    public void requestLocation() {
        SAILS engine = controller.engine;
        if (listener == null) {
            return;
        }
        if (engine == null || !engine.isLocationAvailable()) {
            listener.onLocated(null);
            return;
        }
        listener.onLocated(new IpsLocation(engine.getLatitude(), engine.getLongitude(),
                engine.getCurrentFloorName(), controller.isPositionValid()));
    }

    /**
     * The name of the room around the current fix, or null.
     */
    public String getLocationName() {
        Area room = controller.nearestRoom();
        return room == null ? null : room.getDisplayName();
    }

    public void release() {
        controller.release();
    }
}
