/*
 * Completes MappingPresenter.loadOwnedGroups. It holds the empty list that onOwnedGroupsLoaded
 * fills with group ids from the result before showing it.
 */
package com.quarovia.ipsmap.presenter;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class GroupMemberCallback implements FindCallback {
    public final MappingPresenter presenter;
    public final List list;

    public GroupMemberCallback(MappingPresenter mappingPresenter, List list) {
        this.presenter = mappingPresenter;
        this.list = list;
    }

    /**
     * Casts both arguments and forwards like the typed overload.
     */
    @Override
    public final void done(Object obj, Throwable th) {
        onResult((List) obj, (ParseException) th);
    }

    public final void onResult(List result, ParseException e) {
        presenter.onOwnedGroupsLoaded(list, result, e);
    }

    @Override
    public final void done(List result, ParseException e) {
        onResult(result, e);
    }
}
