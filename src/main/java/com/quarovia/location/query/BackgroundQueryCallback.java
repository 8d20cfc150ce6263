package com.quarovia.location.query;

import com.parse.ParseException;
import com.parse.j;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the loader and the result list so the async reply fills the list that its own query
 * created.
 */
public final class BackgroundQueryCallback implements j {
    public final BackgroundQueryLoader loader;
    public final ArrayList results;

    public BackgroundQueryCallback(BackgroundQueryLoader loader, ArrayList results) {
        this.loader = loader;
        this.results = results;
    }

    /**
     * Casts the result to List and the error to ParseException; any other error type fails the
     * cast.
     */
    @Override
    public void a(Object result, Throwable error) {
        deliverResult((List) result, (ParseException) error);
    }

    public void deliverResult(List list, ParseException e) {
        this.loader.onQueryResult(this.results, list, e);
    }
}
