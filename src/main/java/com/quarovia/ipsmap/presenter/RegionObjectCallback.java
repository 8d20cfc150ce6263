/*
 * Receives a single object from a Parse get, casts it to MappingProjectRecord and passes it with
 * the error to MapDataPresenter.loadHotPois.
 */
package com.quarovia.ipsmap.presenter;

import com.quarovia.location.remote.model.MappingProjectRecord;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public final class RegionObjectCallback implements GetCallback {
    public final MapDataPresenter presenter;

    public RegionObjectCallback(MapDataPresenter mapDataPresenter) {
        this.presenter = mapDataPresenter;
    }

    /**
     * A null object casts without failure, so errors still reach loadHotPois.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((MappingProjectRecord) obj, (ParseException) th);
    }

    public final void onResult(ParseObject object, ParseException e) {
        presenter.loadHotPois((MappingProjectRecord) object, e);
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        onResult(object, e);
    }
}
