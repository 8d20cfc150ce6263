package com.quarovia.location.mapdata;

/**
 * One position fix of IpsLocator: where, on which floor, and whether it lies inside this map.
 */
public class IpsLocation {
    private double latitude;
    private double longitude;
    private String floor;
    private boolean inThisMap;

    IpsLocation(double latitude, double longitude, String floor, boolean inThisMap) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.inThisMap = inThisMap;
    }

    public boolean isInThisMap() {
        return inThisMap;
    }

    public String getFloor() {
        return floor;
    }

    @Override
    public String toString() {
        return "IpsLocation{latitude=" + latitude + ", longitude=" + longitude + ", floor='" + floor
                + "', inThisMap=" + inThisMap + '}';
    }
}
