/*
 * Typed view of the Parse MappingProject class, the kind of row that BackgroundQueryLoader matches
 * background records against by object id. Each getter reads one field by key. When a field is
 * missing, numbers come back as 0 and booleans as false, while strings, objects, arrays and geo
 * points come back as null. The genre relation links to PoiGenreRecord rows.
 */
package com.quarovia.location.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;

import org.json.JSONArray;

@ParseClassName("MappingProject")
public class MappingProjectRecord extends ParseObject{
    public MappingProjectRecord() {

    }

    public double getNavigationZoom() {
        return getDouble("navigationZoom");
    }

    public int getOutToIn() {
        return getInt("outToIn");
    }

    public String getPicture() {
        return getString("picture");
    }

    public int getPowerThreshold() {
        return getInt("powerThreshold");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getIpsmapCloudToken() {
        return getString("ipsmap_cloud_token");
    }

    public double getZoom() {
        return getDouble("zoom");
    }

    public boolean isWifi() {
        return getBoolean("wifi");
    }

    public double getAngle() {
        return getDouble("angle");
    }

    public String getIpsmapCloudBuildingId() {
        return getString("ipsmap_cloud_buildingid");
    }

    public String getBgCloudBuildingId() {
        return getString("bg_cloud_buildingid");
    }

    public ParseGeoPoint getCenterPoint() {
        return getParseGeoPoint("centerPoint");
    }

    /**
     * The returned district may hold only its id; its other fields need a fetch before they can be
     * read.
     */
    public ParseObject getDistrict() {
        return getParseObject("district");
    }

    /**
     * getJSONArray returns null when the field is absent or is not an array.
     */
    public JSONArray getEscalatorFirst() {
        return getJSONArray("escalatorFirst");
    }

    public String getFloorName() {
        return getString("floorName");
    }

    public int getFloorNumber() {
        return getInt("floorNumber");
    }

    /**
     * Returns the relation handle; listing its PoiGenreRecord rows takes a query on it.
     */
    public ParseRelation<PoiGenreRecord> getGenre() {
        return getRelation("genre");
    }

    public int getGpsFloorlayer() {
        return getInt("gpsFloorlayer");
    }

    public double getGpsOffsetLat() {
        return getDouble("gps_offset_lat");
    }

    public double getGpsOffsetLon() {
        return getDouble("gps_offset_lon");
    }

    public int getInToOut() {
        return getInt("inToOut");
    }

    public String getName() {
        return getString("name");
    }
}
