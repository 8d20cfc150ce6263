/*
 * Shows a swipeable run of full-screen guide images and, once the last page is selected, reveals a
 * button that opens the hospital list and closes the guide. initData looks up the pager and the
 * button and wires the click. initViews then builds one ImageView per entry of guideImageIds and
 * hands them to the inner adapter, so initData must have run first. The adapter and the page
 * listener both read the shared pageViews list.
 */
package com.quarovia.xundao.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarovia.xundao.R;
import com.quarovia.xundao.ui.base.BaseActivity;
import com.quarovia.location.ipsmap.utils.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

public class GuideActivity extends BaseActivity {
    private ViewPager viewPager;
    private ArrayList<ImageView> pageViews;
    private ImageView  skipButton;
    /**
     * Each entry becomes one page, in array order, so the array length sets the page count and
     * which position is last.
     */
    private int[] guideImageIds = {2131230917, 2131230918, 2131230919, 2131230920};

    public GuideActivity() {
        Arrays.asList(2131230917, 2131230918, 2131230919, 2131230920);
    }

    @Override protected void initViews() {
        pageViews = new ArrayList<>();
        for (int imageIdex = 0; imageIdex < guideImageIds.length; imageIdex++) {
            ImageView img = new ImageView(GuideActivity.this);
            img.setBackgroundResource(guideImageIds[imageIdex]);
            pageViews.add(img);
        }
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int i) {

            }

            @Override public void onPageScrolled(int i, float v, int i2) {

            }

            // With four images only position 3 shows the button, and moving back to any earlier
            // page hides it again.
            @Override public void onPageSelected(int position) {
                //控制进入主页按钮可见
                if (position == pageViews.size() - 1) {
                    skipButton.setVisibility(View.VISIBLE);
                } else {
                    skipButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override protected void initData(Bundle savedInstanceState) {
        DebugLog.debug("ddd","GuideActivity");
        viewPager = findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(0);
        skipButton= findViewById(R.id.iv_skip_main);
        skipButton.setOnClickListener((view) -> {
            Intent intent = new Intent(mContext, HisSelectActivity.class);
            startActivity(intent);
            finish();
        });
    }

    @Override
    protected int getLayoutId() {
        return 2131427367;
    }

    /**
     * Serves the prebuilt ImageViews instead of creating new ones, so each position always maps to
     * the same view object.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object o) {
            // The cached view must leave its parent here because instantiateItem adds the same
            // instance again when the page returns, and a view that still has a parent can't be
            // added.
            viewGroup.removeView((View) o);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int i) {
            ImageView view = pageViews.get(i);
            viewGroup.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }



}
