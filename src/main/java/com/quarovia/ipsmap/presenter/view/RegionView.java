/*
 * Callbacks MapDataPresenter drives on its attached view. They deliver genre items with or without
 * their names, genre groups of regions, the POIs of one genre, and search results tagged with the
 * map and pano names given to onRegionsSearched.
 */
package com.quarovia.ipsmap.presenter.view;

import com.quarovia.ipsmap.base.ErrorView;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;

import java.util.ArrayList;
import java.util.List;

public interface RegionView extends ErrorView {
    void showSearchNames(List<String> names, List<MapItemInfo> locations);

    void showLocations(List<MapItemInfo> locations);

    void showGroups(List<FloorGroup> genreGroups);

    void showPois(MapItemInfo mapItemInfo, ArrayList<LocationRegionData> datas);

    void showRegionResults(String initialMapName, String panoName, ArrayList<LocationRegionData> datas);
}
