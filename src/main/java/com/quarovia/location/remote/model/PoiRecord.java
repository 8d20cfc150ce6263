/*
 * Typed view of the Parse POI class: floor, genre pointer, coordinates, order and two names.
 */
package com.quarovia.location.remote.model;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("POI")
public class PoiRecord extends ParseObject {
    public PoiRecord() {

    }

    public String getFloor() {
        return getString("floor");
    }

    public ParseObject getGenre() {
        return getParseObject("genre");
    }

    public double getLat() {
        return getDouble("lat");
    }

    public double getLon() {
        return getDouble("lon");
    }

    /**
     * Prefers showName. TextUtils.isEmpty treats null and "" alike, so a row whose showName is ""
     * falls back to name.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(getShowName()) ? getString("name") : getShowName();
    }

    public int getOrder() {
        return getInt("order");
    }

    public String getShowName() {
        return getString("showName");
    }

}
