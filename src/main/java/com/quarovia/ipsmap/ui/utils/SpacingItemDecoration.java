/*
 * Gives every RecyclerView item the same four pixel offsets, which are all zero until setOffsets
 * stores them.
 */
package com.quarovia.ipsmap.ui.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same pixel offsets around every item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final Rect offsets = new Rect();

    public SpacingItemDecoration(Context context) {
    }

    public void setOffsets(int left, int top, int right, int bottom) {
        offsets.set(left, top, right, bottom);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // One stored Rect serves every item, and each call copies it into the outRect that
        // RecyclerView reads.
        outRect.set(offsets);
    }
}
