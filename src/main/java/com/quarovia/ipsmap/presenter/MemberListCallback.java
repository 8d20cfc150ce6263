/*
 * Completes MappingPresenter.loadBuildingRecords. It hands the result and error to
 * onBuildingRecordsLoaded together with the items list that method clears and refills.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MemberListCallback implements FindCallback {
    public final MappingPresenter presenter;
    public final List items;

    public MemberListCallback(MappingPresenter mappingPresenter, List list) {
        this.presenter = mappingPresenter;
        this.items = list;
    }

    /**
     * Casts both arguments and forwards like the typed overload.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onBuildingRecordsLoaded(items, list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
