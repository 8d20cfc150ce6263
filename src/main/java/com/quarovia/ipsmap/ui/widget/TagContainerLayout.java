/*
 * Lays out tag views in rows: each row takes children left to right until the next one would pass
 * the right padding, and then a new row starts below. onMeasure and onLayout apply the same wrap
 * rule, so the measured height matches where children are placed, and changing one means changing
 * the other. setTags rebuilds the tags from a list of strings, and clicks reach the listener held
 * here.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.DisplayUtils;

import java.util.List;

/**
 * Tags laid out left to right, wrapping onto new rows.
 */
public class TagContainerLayout extends ViewGroup {
    /**
     * Package-private so that each TagView reads it at click time; a listener set after setTags
     * still applies.
     */
    TagView.OnTagClickListener listener;
    private final int gap;

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Gap in pixels between tags and between rows; half of it is also each tag's vertical
        // padding.
        gap = DisplayUtils.dp2px(context, 8);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    public void setTags(List<String> tags) {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            TagView tag = new TagView(getContext(), i, tags.get(i), this);
            tag.setBackgroundResource(R.drawable.ipsmap_border_black4);
            tag.setPadding(gap, gap / 2, gap, gap / 2);
            addView(tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A tag wraps only when the row already holds one, so a tag wider than the row sits
            // alone on its own row. For example, with gap 8, width 300, no padding and tags 120
            // wide, x goes 0, 128, 256; since 256 + 120 > 300, the third tag wraps.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // resolveSize keeps the content height unless the parent's spec limits it.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
