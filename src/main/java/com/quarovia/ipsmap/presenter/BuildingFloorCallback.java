/*
 * Receives a finished Parse find and passes its list and error, together with the MapItemInfo
 * given at construction, to MapDataPresenter.onPoiRegionsLoaded.
 */
package com.quarovia.ipsmap.presenter;

import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class BuildingFloorCallback implements FindCallback {
    public final MapDataPresenter presenter;
    public final MapItemInfo mapItemInfo;

    public BuildingFloorCallback(MapDataPresenter mapDataPresenter, MapItemInfo mapItemInfo) {
        this.presenter = mapDataPresenter;
        this.mapItemInfo = mapItemInfo;
    }

    /**
     * Untyped overload: casts the list and error and forwards to onResult, as the typed overload
     * does.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onPoiRegionsLoaded(mapItemInfo, list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
