/*
 * Carries two lists and two strings fixed at construction. When a Parse find completes, it passes
 * them, the result list and the error to MapDataPresenter.onRegionsSearched in constructor order.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public final class BuildingTagCallback implements FindCallback {
    public final MapDataPresenter presenter;
    public final ArrayList arrayList;
    public final List list;
    public final String value;
    public final String secondValue;

    public BuildingTagCallback(MapDataPresenter mapDataPresenter, ArrayList arrayList, List list, String str, String str2) {
        this.presenter = mapDataPresenter;
        this.arrayList = arrayList;
        this.list = list;
        this.value = str;
        this.secondValue = str2;
    }

    /**
     * Both done overloads end in onResult, so the presenter gets the same call whichever one runs.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List result, ParseException e) {
        presenter.onRegionsSearched(arrayList, list, value, secondValue, result, e);
    }

    @Override
    public final void done(List result, ParseException e) {
        onResult(result, e);
    }
}
