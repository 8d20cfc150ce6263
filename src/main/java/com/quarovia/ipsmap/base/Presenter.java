/*
 * Holds a strong reference to one view between attachView and detachView. It turns Parse errors
 * into an IpsException with the same code, delivered only while a view is attached.
 */
package com.quarovia.ipsmap.base;

import com.quarovia.location.ipsmap.utils.IpsException;
import com.parse.ParseException;

public class Presenter<V extends ErrorView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public void handleError(ParseException e) {
        e.printStackTrace();
        int code = e.getCode();
        IpsException ex = new IpsException(e, code);
        if (isViewAttached()) {
            getView().showError(ex);
        }
    }
}
