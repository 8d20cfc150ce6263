/*
 * Callbacks a screen implements to receive POI data. They deliver synonym strings, hot and
 * per-genre location shares for a map code, a single POI, all map files, named count groups and
 * the POIs of one region, while errors come through ErrorView.
 */
package com.quarovia.ipsmap.presenter.view;

import com.quarovia.ipsmap.base.ErrorView;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.model.bean.NamedCountItem;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.remote.model.PoiRecord;

import java.util.ArrayList;
import java.util.List;

public interface PoiView extends ErrorView {
    void showSynonyms(List<String> codes);

    void showHotItems(String mapCode, List<LocationShareRecord> locationShares);

    void showPoi(PoiRecord poiRecord);

    void showGenreItems(String mapCode, List<LocationShareRecord> locationShares);

    void showAllPois(ArrayList<MapFileInfo> datas);

    void showPoiGroups(List<NamedCountItem> datas);

    void showRegionPois(String regionId, ArrayList<LocationRegionData> datas);
}
