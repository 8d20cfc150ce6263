/*
 * Base screen that creates and attaches its presenter before the BaseActivity setup runs and turns
 * presenter errors into toasts. It also offers a short vibration. On destroy it detaches the
 * presenter and cancels any vibration.
 */
package com.quarovia.ipsmap.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.IpsException;
import com.quarovia.location.ipsmap.utils.PresenterFactory;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.quarovia.location.remote.model.MappingProjectRecord;

public abstract class BaseIpsMapActivity<P extends Presenter> extends BaseActivity implements ErrorView {
    public P presenter;
    public MappingProjectRecord locationSource;
    public Vibrator vibrator;

    public void vibrate2() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // No initial delay, then 200 ms of vibration; -1 means no repeat.
        vibrator.vibrate(new long[]{0, 200}, -1);
    }

    @Override
    public void showError(IpsException ex) {
        String message = ex.getMsg();
        // Code 101 shows a fixed no-result message, code 120 shows nothing, and any other code
        // shows the exception's own message.
        if (ex.getCode() == 101) {
            ToastUtils.showShortRes(R.string.ipsmap_no_result);
        } else if (ex.getCode() != 120){
            ToastUtils.showShort(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the presenter is already attached when initData and
        // initViews run.
        presenter = (P) PresenterFactory.create(this, 0);
        presenter.attachView(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        if (vibrator != null) {
            vibrator.cancel();
        }

        super.onDestroy();
    }


}
