/*
 * Completes MappingPresenter.searchSynonyms. It passes the empty list to be filled with synonyms,
 * the search term held as groupId, the project id held as input, and the result to
 * onSynonymsLoaded.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class SynonymSearchCallback implements FindCallback {
    public final MappingPresenter presenter;
    public final List list;
    public final String groupId;
    public final String input;

    public SynonymSearchCallback(MappingPresenter mappingPresenter, List list, String str, String str2) {
        this.presenter = mappingPresenter;
        this.list = list;
        this.groupId = str;
        this.input = str2;
    }

    /**
     * Casts both arguments and joins the typed path.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List result, ParseException e) {
        presenter.onSynonymsLoaded(list, groupId, input, result, e);
    }

    @Override
    public final void done(List result, ParseException e) {
        onResult(result, e);
    }
}
