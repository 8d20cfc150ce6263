/*
 * Stores the twenty values that toString lists, all written through setters. Only objectId, name
 * and districtName have getters, so the other values reach callers only as part of toString. Unset
 * fields keep Java defaults: null for strings, 0 for numbers and false for selected.
 */
package com.quarovia.location.remote.model;

/**
 * Plain holder of per-building map settings (the rows of the hospital list). Fields are private,
 * with setters, and getters for the fields the list reads.
 */
public class MapData2 {
    private String objectId;
    private String name;
    /**
     * Several fields share names with MappingProjectRecord getters: title, picture, floorName,
     * floorNumber, zoom, angle, powerThreshold, inToOut, outToIn, gpsFloorlayer and
     * navigationZoom. The setters here take the same types those getters return.
     */
    private String title;
    private String picture;
    private String buildingId;
    private String token;
    private int floorNumber;
    private String floorName;
    private double zoom; // 缩放比例
    private double angle; // 夹角
    private int powerThreshold;
    private int inToOut;
    private int outToIn;
    private int gpsFloorlayer;
    private double navigationZoom;
    private double lat;
    private double lng;
    private long markerId;
    private String districtName; // 区域名
    private boolean selected;

    /**
     * Leaves every field at its default; objects are then filled one setter at a time.
     */
    public MapData2() {
    }

    /**
     * Quotes string fields and prints null for unset ones; numbers use Java's default form, so an
     * unset double prints as 0.0.
     */
    @Override
    public String toString() {
        return "MapData{" +
                "objectId='" + objectId + '\'' +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", picture='" + picture + '\'' +
                ", buildingId='" + buildingId + '\'' +
                ", token='" + token + '\'' +
                ", floorNumber=" + floorNumber +
                ", floorName='" + floorName + '\'' +
                ", zoom=" + zoom +
                ", angle=" + angle +
                ", powerThreshold=" + powerThreshold +
                ", inToOut=" + inToOut +
                ", outToIn=" + outToIn +
                ", gpsFloorlayer=" + gpsFloorlayer +
                ", navigationZoom=" + navigationZoom +
                ", lat=" + lat +
                ", lng=" + lng +
                ", markerId=" + markerId +
                ", districtName='" + districtName + '\'' +
                ", selected=" + selected +
                '}';
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getDistrictName() {
        return districtName;
    }

    /**
     * The setters store values exactly as given, with no range or null handling, so a negative
     * zoom or a null name is kept unchanged.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setPowerThreshold(int powerThreshold) {
        this.powerThreshold = powerThreshold;
    }

    public void setInToOut(int inToOut) {
        this.inToOut = inToOut;
    }

    public void setOutToIn(int outToIn) {
        this.outToIn = outToIn;
    }

    public void setGpsFloorlayer(int gpsFloorlayer) {
        this.gpsFloorlayer = gpsFloorlayer;
    }

    public void setNavigationZoom(double navigationZoom) {
        this.navigationZoom = navigationZoom;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }
}
