/*
 * Fragment counterpart of the presenter activities. The presenter is created and attached in
 * onCreate and detached in onDestroy.
 */
package com.quarovia.ipsmap.base;

import android.os.Bundle;

import com.quarovia.location.ipsmap.utils.IpsException;
import com.quarovia.location.ipsmap.utils.PresenterFactory;
import com.quarovia.location.ipsmap.utils.ToastUtils;

public abstract class PresenterFragment<P extends Presenter> extends BaseFragment implements ErrorView {

    public P presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        presenter = (P) PresenterFactory.create(this, 0);
        presenter.attachView(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void showError(IpsException ex) {
        String message = ex.getMsg();
        // Unlike the activities, code 101 gets no special message here. Every code except 120
        // shows the exception's message.
        if (ex.getCode() != 120) {
            ToastUtils.showShort(message);
        }
    }

}
