/*
 * Receives the Parse find result for a BackgroundRecord query and passes it, together with the
 * list it was created with, to the loader that issued the query.
 */
package com.quarovia.location.query;

import com.parse.ParseException;
import com.quarovia.location.remote.model.BackgroundRecord;
import com.parse.FindCallback;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundQueryCallback implements FindCallback<BackgroundRecord> {
    public final BackgroundQueryLoader loader;
    public final ArrayList results;

    public BackgroundQueryCallback(BackgroundQueryLoader loader, ArrayList results) {
        this.loader = loader;
        this.results = results;
    }

    /**
     * Parse calls this when the find finishes, with either the records or an exception.
     */
    @Override
    public void done(List<BackgroundRecord> list, ParseException e) {
        this.loader.onQueryResult(this.results, list, e);
    }
}
