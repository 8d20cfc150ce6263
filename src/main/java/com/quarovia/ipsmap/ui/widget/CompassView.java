package com.quarovia.ipsmap.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Compass calibration dial: a ring of the 360 tilt directions, grey until the phone has been
 * tilted that way (orange over 20 degrees, green over 45), and a ball that shows where the phone
 * leans now.
 */
public class CompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float heading;
    private float tilt;
    private List<Integer> bins;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param heading direction of the lean, -180 to 180 degrees
     * @param tilt    amount of the lean, 0 to 90 degrees
     * @param bins    one entry per degree of heading + 180: 0 not yet, 1 leaned over 20 degrees, 2
     *                over 45 degrees
     */
    public void setSouth(float heading, float tilt, List<Integer> bins) {
        this.heading = heading;
        this.tilt = tilt;
        this.bins = bins;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.85f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 8);
        for (int i = 0; i < 360; i++) {
            int state = bins == null || i >= bins.size() || bins.get(i) == null ? 0 : bins.get(i);
            paint.setColor(state == 2 ? Color.parseColor("#0F9D58")
                    : state == 1 ? Color.parseColor("#FF8C00") : Color.LTGRAY);
            // Bin i is heading i - 180, counter-clockwise from the right; the screen's y points down.
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 180 - i - 1, 1.5f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#222222"));
        double angle = Math.toRadians(heading);
        float distance = r * Math.min(Math.abs(tilt), 90f) / 90f;
        canvas.drawCircle(cx + (float) (distance * Math.cos(angle)),
                cy - (float) (distance * Math.sin(angle)), r / 8, paint);
    }
}
