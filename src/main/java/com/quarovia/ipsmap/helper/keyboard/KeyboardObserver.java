package com.quarovia.ipsmap.helper.keyboard;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Reports the soft keyboard opening and closing, read from the window insets the system hands the
 * activity's decor view.
 */
public class KeyboardObserver {

    public interface OnToggleListener {
        void onToggle(boolean isOpen);
    }

    public static KeyboardListener observe(Activity activity, OnToggleListener listener) {
        final View decor = activity.getWindow().getDecorView();
        final boolean[] open = {false};
        decor.setOnApplyWindowInsetsListener((v, insets) -> {
            // Before API 30 the keyboard shows only as a large bottom system inset.
            boolean isOpen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.isVisible(WindowInsets.Type.ime())
                    : insets.getSystemWindowInsetBottom() > v.getHeight() / 4;
            if (isOpen != open[0]) {
                open[0] = isOpen;
                listener.onToggle(isOpen);
            }
            return v.onApplyWindowInsets(insets);
        });
        return () -> decor.setOnApplyWindowInsetsListener(null);
    }
}
