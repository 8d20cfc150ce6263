/*
 * Draws a route polyline as a wide translucent band overlaid with stamped chevrons, placed
 * relative to a fixed anchor near the bottom centre and turned by a bearing. setPoints rebuilds
 * the path and takes its first point as the pivot. The bearing is set separately through
 * setPathBear or the public field, and onDraw applies both on each pass. Point coordinates are
 * offsets from that anchor, not view coordinates.
 */
package com.quarovia.ipsmap.ui.widget.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.quarovia.location.ipsmap.utils.DisplayUtils;

import java.util.List;

public class ArPathView extends View {
    private Path path;
    private Paint strokePaint;
    private Paint dashPaint;
    private int width;
    private int height;
    /**
     * First point of the route; it is null when there are no points, which turns off rotation.
     */
    private Point pivot = null;
    public float bearing = 0.0f;

    public ArPathView(Context context) {
        this(context, null);
    }

    public ArPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        path = new Path();

        strokePaint = new Paint();
        // 路线
        strokePaint.setStrokeWidth(DisplayUtils.dp2px(getContext(), 50.0F));
        strokePaint.setColor(Color.parseColor("#4405c8b8"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);

        dashPaint = new Paint();
        dashPaint.setStrokeWidth(1);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setAntiAlias(true);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);

        // Chevron shape stamped along the path
        Path p = new Path();
        p.moveTo(0, -20);
        p.lineTo(20, 0);
        p.lineTo(0, 20);
        p.lineTo(0, 18);
        p.lineTo(12, 0);
        p.lineTo(0, -18);
        p.close();

        // Stamps the chevron every 60 pixels along the path starting at phase 0; MORPH bends each
        // chevron to follow curves.
        PathDashPathEffect mPathDashEffect =
                new PathDashPathEffect(p, 60, 0, PathDashPathEffect.Style.MORPH);
        CornerPathEffect cornerPathEffect = new CornerPathEffect(5f);
        // ComposePathEffect applies the inner corner effect first, rounding the polyline's joins
        // with a 5 pixel radius before the chevrons are stamped.
        ComposePathEffect composePathEffect =
                new ComposePathEffect(mPathDashEffect, cornerPathEffect);
        dashPaint.setPathEffect(composePathEffect);
    }

    public void setPoints(List<Point> points) {
        path.reset();
        pivot = null;
        // A null or empty list leaves an empty path, so nothing is drawn.
        if (points == null || points.isEmpty()) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            if (i == 0) {
                path.moveTo(point.x, point.y);
                pivot = points.get(0);
            } else {
                path.lineTo(point.x, point.y);
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to mid-width, 95dp above the bottom; on a 1080 by 1920 view where 95dp
        // is 285 pixels, the origin lands at 540, 1635.
        canvas.translate(width / 2f, height - DisplayUtils.dp2px(getContext(), 95.0F));
        if(pivot != null) {
            // bearing is in degrees, clockwise on screen, and turns the whole route around its
            // first point.
            canvas.rotate(bearing, pivot.x, pivot.y);
        }
        // The band is drawn first so the chevrons sit on top of it.
        canvas.drawPath(path, strokePaint);
        canvas.drawPath(path, dashPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    public void setPathBear(final float bear) {
        bearing = bear;
    }
}
