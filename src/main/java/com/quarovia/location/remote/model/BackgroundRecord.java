/*
 * Typed view of the Parse Background class. Each getter reads one server field by its key, and
 * BackgroundQueryLoader copies these values into BackgroundData.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

@ParseClassName("Background")
public class BackgroundRecord extends ParseObject{
    public String getDeviceId() {
        return getString("deviceId");
    }

    /**
     * getInt yields 0 when the field is missing, so a record without durationTime reads as zero
     * length.
     */
    public int getDurationTime() {
        return getInt("durationTime");
    }

    public Date getEnterAt() {
        return getDate("enterAt");
    }

    public String getFloorName() {
        return getString("floorName");
    }

    public Date getLeaveAt() {
        return getDate("leaveAt");
    }

    public String getLocationRegion() {
        return getString("locationRegion");
    }

    /**
     * getList returns null when the field is absent, and that null reaches BackgroundData as its
     * locationRegions.
     */
    public List<String> getLocationRegions() {
        return getList("locationRegions");
    }

    public ParseGeoPoint getLonLat() {
        return getParseGeoPoint("lonLat");
    }

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public String getUserDescription() {
        return getString("userDescription");
    }
}
