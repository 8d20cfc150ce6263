/*
 * Completes MappingPresenter.loadLandmarkByLink. It passes the LoadingDialog shown before the
 * query, the fetched PoiRecord and any error to onLandmarkLoaded, which closes the dialog.
 */
package com.quarovia.ipsmap.presenter;

import com.quarovia.ipsmap.ui.widget.LoadingDialog;
import com.quarovia.location.remote.model.PoiRecord;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public final class LoadingDialogCallback implements GetCallback {
    public final MappingPresenter presenter;
    public final LoadingDialog loadingDialog;

    public LoadingDialogCallback(MappingPresenter mappingPresenter, LoadingDialog loadingDialog) {
        this.presenter = mappingPresenter;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public final void done(Object obj, Throwable th) {
        onResult((PoiRecord) obj, (ParseException) th);
    }

    /**
     * The object is cast to PoiRecord; a null object on error casts without failure, so the dialog
     * is still dismissed.
     */
    public final void onResult(ParseObject object, ParseException e) {
        presenter.onLandmarkLoaded(loadingDialog, (PoiRecord) object, e);
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        onResult(object, e);
    }
}
