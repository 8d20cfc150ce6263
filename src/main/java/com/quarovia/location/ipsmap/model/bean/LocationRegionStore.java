/*
 * Shares one list of LocationRegionData through the static instance, which is created when the
 * class loads. The list is held by reference, so clearRegions empties the very list that callers
 * passed to setRegions or got from getRegions.
 */
package com.quarovia.location.ipsmap.model.bean;

import com.quarovia.location.remote.model.MapData2;

import java.util.ArrayList;
import java.util.List;

public class LocationRegionStore {
    private final static LocationRegionStore instance = new LocationRegionStore();
    private ArrayList<LocationRegionData> regions;

    public static LocationRegionStore getInstance(){
        return instance;
    }

    public LocationRegionStore(){

    }

    public void setRegions(ArrayList<LocationRegionData> regions){
        this.regions=regions;
    }

    public ArrayList<LocationRegionData> getRegions(){
        return this.regions;
    }

    public void clearRegions(){
        // The list is null until setRegions runs, and in that case clearing is skipped.
        if(null!=this.regions){
            this.regions.clear();
        }
    }

    public void setMapDataList(List<MapData2> list){

    }
}
