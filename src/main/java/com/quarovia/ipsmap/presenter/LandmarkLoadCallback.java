/*
 * Carries a list, three strings and an ArrayList fixed at construction. When a Parse find
 * completes, it passes them, the result list and the error to MapDataPresenter.onSynonymsLoaded in
 * constructor order.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public final class LandmarkLoadCallback implements FindCallback {
    public final MapDataPresenter presenter;
    public final List list;
    public final String value;
    public final String secondValue;
    public final String thirdValue;
    public final ArrayList arrayList;

    public LandmarkLoadCallback(MapDataPresenter mapDataPresenter, List list, String str, String str2, String str3, ArrayList arrayList) {
        this.presenter = mapDataPresenter;
        this.list = list;
        this.value = str;
        this.secondValue = str2;
        this.thirdValue = str3;
        this.arrayList = arrayList;
    }

    /**
     * Untyped overload: casts both arguments and takes the same onResult path as the typed one.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List result, ParseException e) {
        presenter.onSynonymsLoaded(list, value, secondValue, thirdValue, arrayList, result, e);
    }

    @Override
    public final void done(List result, ParseException e) {
        onResult(result, e);
    }
}
