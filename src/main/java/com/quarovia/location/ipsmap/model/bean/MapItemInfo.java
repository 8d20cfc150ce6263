/*
 * Carries one item for a map list: ids, floor name, picture, title, a code and two flags, selected
 * and localSearch. The constructor sets nothing, so every field is null or false until its setter
 * runs.
 */
package com.quarovia.location.ipsmap.model.bean;

public class MapItemInfo {
    private String name;
    private String objectId;
    private String floorName;
    private String picture;
    private String title;
    /**
     * Changed only through setSelected; no other method in the class writes it.
     */
    private boolean selected;
    private String code;
    /**
     * Set through setLocalSearch and returned unchanged by isLocalSearch; the class attaches no
     * other behavior to it.
     */
    private boolean localSearch;

    public MapItemInfo() {
    }

    public String getFloorName() {
        return floorName;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getTitle() {
        return title;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setOrder(int order) {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isLocalSearch() {
        return localSearch;
    }

    public void setLocalSearch(boolean localSearch) {
        this.localSearch = localSearch;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
