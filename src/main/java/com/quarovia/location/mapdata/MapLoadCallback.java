package com.quarovia.location.mapdata;

/**
 * Receives the hospital list of MapSdk.loadMapInfo as JSON, or the failure.
 */
public interface MapLoadCallback {
    void onSuccess(String json);

    void onError(Exception e);
}
