/*
 * Completes MappingPresenter.queryLandmarks. It holds the regions read from LocationRegionStore,
 * the synonym list and the project id passed as input, and hands them with the PoiRecord results
 * to onLandmarksLoaded.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public final class RelatedRegionCallback implements FindCallback {
    public final MappingPresenter presenter;
    public final ArrayList regions;
    public final List synonyms;
    public final String input;

    public RelatedRegionCallback(MappingPresenter mappingPresenter, ArrayList arrayList, List list, String str) {
        this.presenter = mappingPresenter;
        this.regions = arrayList;
        this.synonyms = list;
        this.input = str;
    }

    /**
     * Untyped overload: casts both arguments and takes the same onResult path.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onLandmarksLoaded(regions, synonyms, input, list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
