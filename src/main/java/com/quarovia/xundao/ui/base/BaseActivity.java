/*
 * Base class that fixes the start-up order of every screen and folds runtime permission results
 * into two hooks. onCreate sets the layout, records this in mContext, registers the activity with
 * App and colours the status bar, then calls initData and initViews. onDestroy unregisters the
 * activity again. requestRuntimePermissions asks only on Marshmallow and later, and
 * onRequestPermissionsResult reduces the answer to onPermissionGranted or onPermissionDenied,
 * which do nothing unless a subclass overrides them.
 */
package com.quarovia.xundao.ui.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.quarovia.xundao.App;
import com.quarovia.xundao.ui.utils.StatusBarUtil;

/**
 * Base screen of the app: sets the layout, the status bar, then runs initData before initViews,
 * so initViews may use the views that initData found.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate has assigned it.
     */
    protected Context mContext;

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initData, so findViewById already works there.
        setContentView(getLayoutId());
        mContext = this;
        // Paired with removeActivity in onDestroy; a subclass that overrides either method must
        // call super to keep the pair.
        App.getInstance().addActivity(this);
        setTransparentStatusBar();
        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Public so that a subclass can override it to use a different bar style.
     */
    public void setTransparentStatusBar() {
        StatusBarUtil.setTransparentStatusBar(this);
    }

    /** True only when every listed permission is granted. */
    public boolean hasPermissions(String... permissions) {
        // An empty argument list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestRuntimePermissions(int requestCode, String... permissions) {
        // Below Marshmallow nothing is requested and no result arrives, so neither hook fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    /** Every permission granted calls onPermissionGranted, any denial onPermissionDenied. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result comes from an interrupted request and counts as a denial. requestCode is
        // not checked, so every request ends in the same two hooks.
        if (grantResults.length == 0) {
            onPermissionDenied();
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied();
                return;
            }
        }
        onPermissionGranted();
    }

    /**
     * No-op by default; subclasses override the hook they need.
     */
    public void onPermissionGranted() {
    }

    public void onPermissionDenied() {
    }
}
