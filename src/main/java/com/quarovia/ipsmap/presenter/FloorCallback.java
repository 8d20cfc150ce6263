/*
 * Forwards a finished Parse find, result list and error, straight to
 * MapDataPresenter.onLocationsLoaded and holds no state besides the presenter.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class FloorCallback implements FindCallback {
    public final MapDataPresenter presenter;

    public FloorCallback(MapDataPresenter mapDataPresenter) {
        this.presenter = mapDataPresenter;
    }

    /**
     * Casts both arguments and delegates like the typed overload.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onLocationsLoaded(list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
