/*
 * Completes MappingPresenter.loadQuitMembers. It carries the prompt flag and the group id, so
 * onQuitMembersLoaded can decide whether to show an error and which group the records belong to.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class GroupQuitCallback implements FindCallback {
    public final MappingPresenter presenter;
    public final boolean prompt;
    public final String groupId;

    public GroupQuitCallback(MappingPresenter mappingPresenter, boolean z, String str) {
        this.presenter = mappingPresenter;
        this.prompt = z;
        this.groupId = str;
    }

    /**
     * Casts both arguments and joins the typed path in onResult.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onQuitMembersLoaded(prompt, groupId, list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
