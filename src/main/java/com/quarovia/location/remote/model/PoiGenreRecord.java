/*
 * Typed view of the Parse POIGenre class: icon url, name, order, type, subtype and a useMap flag.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("POIGenre")
public class PoiGenreRecord extends ParseObject{
    public PoiGenreRecord() {
    }

    public String getIconUrl() {
        return getString("iconUrl");
    }

    public String getName() {
        return getString("name");
    }

    public int getOrder() {
        return getInt("order");
    }

    public String getSubtype() {
        return getString("subtype");
    }

    public String getType() {
        return getString("type");
    }

    /**
     * Boxes the primitive from getBoolean, so the result is never null and is false when the field
     * is missing.
     */
    public Boolean getUseMap() {
        return getBoolean("useMap");
    }
}
