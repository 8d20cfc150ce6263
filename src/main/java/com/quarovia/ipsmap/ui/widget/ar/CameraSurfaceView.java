/*
 * Ties the camera's lifetime to this view's surface: creation opens the camera, each size change
 * sizes and starts the preview, and destruction releases it. Because CameraHelper holds a single
 * static camera, a second of these views creating its surface while the first is live makes the
 * open throw.
 */
package com.quarovia.ipsmap.ui.widget.ar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;

    public CameraSurfaceView(Context context) {
        super(context);
        initHolder();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHolder();
    }

    private void initHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CameraHelper.startPreview(holder, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 30 reaches setBestPreviewFps as 30000, requesting a fixed range at that value.
        CameraHelper.openCamera(30, getContext());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraHelper.releaseCamera();
    }
}
