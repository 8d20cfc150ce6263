/*
 * Forwards a finished Parse find, list and error, to MapDataPresenter.onGroupedPoisLoaded; the
 * presenter is its only state.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class RegionListCallback implements FindCallback {
    public final MapDataPresenter presenter;

    public RegionListCallback(MapDataPresenter mapDataPresenter) {
        this.presenter = mapDataPresenter;
    }

    /**
     * Casts both arguments and joins the typed path.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onGroupedPoisLoaded(list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
