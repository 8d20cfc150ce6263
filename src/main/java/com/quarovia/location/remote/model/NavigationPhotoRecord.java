/*
 * Typed view of the Parse NavigationPhoto class: building id, comment, url and an integer selfId
 * that reads 0 when missing.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("NavigationPhoto")
public class NavigationPhotoRecord extends ParseObject{
    public String getBuildingId() {
        return getString("buildingId");
    }

    public String getComment() {
        return getString("comment");
    }

    public int getSelfId() {
        return getInt("selfId");
    }

    public String getUrl() {
        return getString("url");
    }
}
