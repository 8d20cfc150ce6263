/*
 * Abstract fragment base that inflates the subclass layout without attaching it, then runs
 * initData before initView. From onAttach it keeps the host as both Context and Activity.
 */
package com.quarovia.ipsmap.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected View rootView;
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host context is not an Activity.
        activity = (Activity) context;
    }

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initData(savedInstanceState);
        initView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected abstract void lazyLoad();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // lazyLoad runs on every call that leaves the hint true, not only the first. Nothing here
        // ties it to onCreateView, so lazyLoad must cope with repeat calls and a view that is not
        // yet created.
        if (getUserVisibleHint()) {
            lazyLoad();
        }
    }
}
