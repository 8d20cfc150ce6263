/*
 * Holds one visit record for display, filled field by field by BackgroundQueryLoader.onQueryResult
 * from a BackgroundRecord fetched from the Parse server. The constructor sets every default
 * explicitly, so a fresh object has null references, zero duration and lastOne false until the
 * setters run. Only a few fields have getters. The rest can be seen only through toString, which
 * builds a one-line text for logs.
 */
package com.quarovia.location.ipsmap.model.bean;

import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;

public class BackgroundData {
    /**
     * Keeps the very list reference passed to setLocationRegions, so later changes to that list
     * also show up here.
     */
    private ArrayList<String> locationRegions;
    private String locationRegion;
    private String deviceId;
    private String userDescription;
    private String phoneNumber;
    private String floorNumber;
    private Date enterAt;
    private Date leaveAt;
    private String floorName;
    private String project;
    private ParseGeoPoint lonLat;
    /**
     * Kept as long, although the loader copies it from BackgroundRecord.getDurationTime, which
     * returns an int that is widened on assignment.
     */
    private long durationTime;
    private boolean lastOne;

    public BackgroundData() {
        locationRegions = null;
        locationRegion = null;
        deviceId = null;
        userDescription = null;
        phoneNumber = null;
        floorNumber = null;
        enterAt = null;
        leaveAt = null;
        floorName = null;
        project = null;
        lonLat = null;
        durationTime = 0;
        // Stays false for objects built by the loader, because onQueryResult never calls
        // setLastOne.
        lastOne = false;
    }

    public String getLocationRegion() {
        return locationRegion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public Date getEnterAt() {
        return enterAt;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLocationRegions(ArrayList<String> locationRegions) {
        this.locationRegions = locationRegions;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEnterAt(Date enterAt) {
        this.enterAt = enterAt;
    }

    public void setLeaveAt(Date leaveAt) {
        this.leaveAt = leaveAt;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setLonLat(ParseGeoPoint lonLat) {
        this.lonLat = lonLat;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    /**
     * Prints every field in declaration order: string fields are quoted, unset references print as
     * null, and dates use the Date.toString form.
     */
    @Override
    public String toString() {
        return "BackgroundData{" +
                "locationRegions=" + locationRegions +
                ", locationRegion='" + locationRegion + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", userDescription='" + userDescription + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", floorNumber='" + floorNumber + '\'' +
                ", enterAt=" + enterAt +
                ", leaveAt=" + leaveAt +
                ", floorName='" + floorName + '\'' +
                ", project='" + project + '\'' +
                ", lonLat=" + lonLat +
                ", durationTime=" + durationTime +
                ", lastOne=" + lastOne +
                '}';
    }
}
