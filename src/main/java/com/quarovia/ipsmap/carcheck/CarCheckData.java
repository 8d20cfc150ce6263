/*
 * Mutable holder for one car-check record: floor and region names, a project string, latitude and
 * longitude, creation and update dates, and two flags, isFinish and hasStop. Callers fill it
 * through setters and read it through getters, and reset returns every field to its declared
 * initial value so one instance can be reused.
 */
package com.quarovia.ipsmap.carcheck;

import java.util.Date;

public class CarCheckData {
    private String floor = null;
    private String objectId = null;
    /**
     * A boxed Boolean, so setIsFinish can store null even though the initializer and reset use
     * false; callers unboxing getIsFinish must allow for that.
     */
    private Boolean isFinish = false;
    private String regionName = null;
    private String project = null;
    private Date createAt = null;
    private Date updatedAt = null;
    private boolean hasStop = false;
    /**
     * Latitude and longitude default to 0.0, which reset restores, so a stored 0.0 cannot be told
     * apart from an unset coordinate.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Restores exactly the values the field initializers give, so a reset instance matches a new
     * one; keep the two in step when adding fields.
     */
    public void reset() {
        floor = null;
        latitude = 0.0;
        longitude = 0.0;
        objectId = null;
        isFinish = false;
        regionName = null;
        project = null;
        createAt = null;
        updatedAt = null;
        hasStop = false;
    }

    public Boolean getIsFinish() {
        return isFinish;
    }

    public String getFloor() {
        return floor;
    }

    public boolean getHasStop() {
        return hasStop;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRegionName() {
        return regionName;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public void setIsFinish(Boolean isFinish) {
        this.isFinish = isFinish;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setHasStop(boolean hasStop) {
        this.hasStop = hasStop;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Prints all ten fields and quotes the string ones, so a null string appears as 'null' inside
     * the quotes.
     */
    @Override
    public String toString() {
        return "CarCheckData{" +
                "floor='" + floor + '\'' +
                ", objectId='" + objectId + '\'' +
                ", isFinish=" + isFinish +
                ", regionName='" + regionName + '\'' +
                ", project='" + project + '\'' +
                ", createAt=" + createAt +
                ", updatedAt=" + updatedAt +
                ", hasStop=" + hasStop +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
