/*
 * Completes MappingPresenter.loadGroupMembers and keeps the group id, so onGroupMembersLoaded can
 * hand it to the view with the share records found.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class GroupCheckCallback implements FindCallback {
    public final MappingPresenter presenter;
    public final String groupId;

    public GroupCheckCallback(MappingPresenter mappingPresenter, String str) {
        this.presenter = mappingPresenter;
        this.groupId = str;
    }

    /**
     * Untyped overload: casts and joins the typed path in onResult.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List list, ParseException e) {
        presenter.onGroupMembersLoaded(groupId, list, e);
    }

    @Override
    public final void done(List list, ParseException e) {
        onResult(list, e);
    }
}
