package com.quarovia.ipsmap.data.model;

/**
 * Set by the host app on IpsMapSdk.shareListener; told when the map screen asks the user for the
 * name to show in a location-sharing group.
 */
public interface ShareListener {
    void requestUserName();
}
