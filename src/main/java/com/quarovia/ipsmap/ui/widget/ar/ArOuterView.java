/*
 * Clips everything its children draw to the layout's area, minus a shallow arc cut upward into the
 * middle of the bottom edge.
 */
package com.quarovia.ipsmap.ui.widget.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quarovia.location.ipsmap.utils.DisplayUtils;

public class ArOuterView extends RelativeLayout {
    private Path path;
    private int width;
    private int height;

    public ArOuterView(Context context) {
        this(context, null);
    }

    public ArOuterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArOuterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPath();
    }

    private void initPath() {
        path = new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Size is read on every draw, so the clip follows any layout change.
        width = getWidth();
        height = getHeight();
        // Clip children to a region whose bottom edge curves upward in the middle
        path.reset();
        path.lineTo(0, height);
        // After reset the path starts at the top-left origin. The control point sits 50dp above
        // the bottom at mid-width, so the visible edge rises 25dp at the centre, half the control
        // point's height, and meets the bottom at both corners.
        path.quadTo(width / 2.0f, height - DisplayUtils.dp2px(getContext(), 50.0F), width, height);
        path.lineTo(width, 0);
        path.close();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
