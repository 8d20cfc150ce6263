package com.quarovia.xundao.widget;

import android.content.Context;
import android.content.Intent;

import com.lxj.xpopup.core.CenterPopupView;
import com.quarovia.location.ipsmap.utils.PrefsUtils;
import com.quarovia.location.ipsmap.utils.ToastUtils;
import com.quarovia.xundao.R;
import com.quarovia.xundao.ui.activity.HtmlActivity;

/**
 * The privacy consent popup of the first visit. "Agree" stores isAgree and closes it; "disagree"
 * asks again and keeps it open. The two links open the service agreement and the privacy page.
 */
public class PrivacyView extends CenterPopupView {

    public PrivacyView(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_privacy;
    }

    @Override
    protected void onCreate() {
        findViewById(R.id.service_link).setOnClickListener(v -> openPage("0"));
        findViewById(R.id.privacy_link).setOnClickListener(v -> openPage("1"));
        findViewById(R.id.agree_button).setOnClickListener(v -> {
            PrefsUtils.putBoolean("isAgree", true, getContext());
            dismiss();
        });
        findViewById(R.id.disagree_button).setOnClickListener(v -> ToastUtils.showShortRes(R.string.please_agree));
    }

    private void openPage(String urlType) {
        Intent intent = new Intent(getContext(), HtmlActivity.class);
        intent.putExtra("urlType", urlType);
        getContext().startActivity(intent);
    }
}
