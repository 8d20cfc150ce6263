package com.quarovia.ipsmap.ui.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

    /**
     * Gives a bitmap drawable the screen's density, so that its intrinsic size, which map markers
     * take as their bounds, is the same in dp on every screen.
     */
    public static void adjustSize(Drawable drawable, Context context) {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).setTargetDensity(context.getResources().getDisplayMetrics());
        }
    }
}
