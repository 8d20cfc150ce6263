/*
 * Shows a splash screen for two seconds, then opens either the guide or the hospital list and
 * finishes itself.
 */
package com.quarovia.xundao.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quarovia.xundao.ui.base.BaseActivity;
import com.quarovia.xundao.ui.utils.StatusBarUtil;
import com.quarovia.location.ipsmap.utils.AppPrefs;

public class SplashActivity extends BaseActivity {

    @Override
    public void setTransparentStatusBar() {
        StatusBarUtil.setWhiteStatusBar(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {}

    @Override protected void initViews() {
        new Handler().postDelayed(() -> {
            // The guide opens only when the stored guide version differs from 36; saving 36 before
            // opening it sends later launches straight to HisSelectActivity.
            if (AppPrefs.getGuideVersion(mContext) != 36) {
                // 新版本，显示新手引导
                AppPrefs.setGuideVersion(mContext, 36);
                startActivity(new Intent(mContext, GuideActivity.class));
            } else {
                // 已经显示过 新手引导，不再显示
                startActivity(new Intent(mContext, HisSelectActivity.class));
            }
            finish();
        },2000);
    }

    @Override
    protected int getLayoutId() {
        return 2131427371;
    }
}
