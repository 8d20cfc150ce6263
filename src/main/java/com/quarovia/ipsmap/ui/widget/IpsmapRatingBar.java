/*
 * Rating bar that hands only the new rating to a single listener, whether the user or code changed
 * it.
 */
package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Star rating whose listener hears every change, from the user or from setCountSelected.
 */
public class IpsmapRatingBar extends RatingBar {

    public IpsmapRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        // Drops the fromUser flag, so a call to setCountSelected reaches the listener the same way
        // a tap does.
        setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> listener.onRatingChange(rating));
    }

    public void setCountSelected(int count) {
        setRating(count);
    }

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }
}
