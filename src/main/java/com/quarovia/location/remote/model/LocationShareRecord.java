/*
 * Typed view of the Parse LocationShare class: device id, floor, group id, user name and a geo
 * point. Each is read by its key and is null when absent.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

@ParseClassName("LocationShare")
public class LocationShareRecord extends ParseObject{
    public String getDeviceId() {
        return getString("deviceId");
    }

    public String getFloor() {
        return getString("floor");
    }

    public String getGroupId() {
        return getString("groupId");
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }

    public String getUserName() {
        return getString("userName");
    }
}
