/*
 * Same presenter lifecycle and error toasts as BaseIpsMapActivity, without vibration. The
 * presenter is attached before setup and detached before super.onDestroy.
 */
package com.quarovia.ipsmap.base;

import android.os.Bundle;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.IpsException;
import com.quarovia.location.ipsmap.utils.PresenterFactory;
import com.quarovia.location.ipsmap.utils.ToastUtils;

public abstract class BasePresenterActivity<P extends Presenter> extends BaseActivity implements ErrorView {

    public P presenter;

    @Override
    public void showError(IpsException ex) {
        String message = ex.getMsg();
        if (ex.getCode() == 101) {
            ToastUtils.showShortRes(R.string.ipsmap_no_result);
        } else if (ex.getCode() != 120){
            ToastUtils.showShort(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter = (P) PresenterFactory.create(this, 0);
        presenter.attachView(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Detaching first means later presenter callbacks find no view and show nothing.
        presenter.detachView();
        super.onDestroy();
    }
}
