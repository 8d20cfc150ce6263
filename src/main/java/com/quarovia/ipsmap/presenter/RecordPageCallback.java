/*
 * Completes LocationRecordPresenter.queryRecords and passes the fresh records list made for that
 * page, the result and the error to onRecordsLoaded.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class RecordPageCallback implements FindCallback {
    public final LocationRecordPresenter presenter;
    /**
     * queryRecords creates a new list for each query, so each reply fills its own list.
     */
    public final List records;

    public RecordPageCallback(LocationRecordPresenter locationRecordPresenter, List list) {
        this.presenter = locationRecordPresenter;
        this.records = list;
    }

    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onRecordsLoaded(records, list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
