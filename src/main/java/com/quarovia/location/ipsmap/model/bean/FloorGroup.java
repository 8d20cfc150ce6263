/*
 * Groups LocationRegionData entries under a name and a floor name, with order deciding where the
 * group falls when a list of groups is sorted. The regions list is stored by reference and is not
 * copied.
 */
package com.quarovia.location.ipsmap.model.bean;

import java.util.List;

public class FloorGroup implements Comparable<FloorGroup> {
    private String name;
    private List<LocationRegionData> regions;
    private String floorName;
    private int order;

    public FloorGroup(){

    }

    public void setVisible(boolean visible) {
    }

    public void setSubtitle(String subtitle) {
    }

    /**
     * Subtracts the two orders so lower values sort first; for orders 2 and 5 the result is -3,
     * which places this group ahead.
     */
    @Override
    public int compareTo(FloorGroup another) {
        return this.order - another.getOrder();
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public List<LocationRegionData> getRegions() {
        return this.regions;
    }

    public void setRegions(List<LocationRegionData> regions) {
        this.regions = regions;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
