/*
 * Keeps one camera in static fields and manages its lifecycle. openCamera picks the first
 * back-facing camera, falling back to the default, and sets frame rate and orientation;
 * startPreview sizes the preview and attaches a surface; stopPreview, resumePreview and
 * releaseCamera follow. The orientation applied at open is whatever getDisplayOrientation last
 * stored, so that method must run before openCamera for it to take effect. Only one camera can be
 * open at a time; a second openCamera without releaseCamera throws.
 */
package com.quarovia.ipsmap.ui.widget.ar;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraHelper {

    /**
     * Written only by getDisplayOrientation and read by openCamera; it stays 0 until the former
     * runs.
     */
    private static int displayOrientation = 0;
    private static Camera camera;
    private static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static int findBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Falls back to index 0 when no camera faces back.
        return 0;
    }

    public static int getDisplayOrientation(Activity active) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Uses the open camera's id, or the back camera when none is open yet.
        Camera.getCameraInfo(camera != null ? cameraId : findBackCameraId(), cameraInfo);
        int rotation = active.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // For example, a back camera mounted at 90 on a device turned to 90 gives (90 - 90 + 360)
        // % 360 = 0. A front camera at 270 with no rotation gives (270 + 0) % 360 = 270, then (360
        // - 270) % 360 = 90; the extra step undoes the front camera's mirroring.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        displayOrientation = result;
        return result;
    }

    public static int setBestPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        List<int[]> fpsRangeNames = parameters.getSupportedPreviewFpsRange();
        for (int[] fpsRange : fpsRangeNames) {
            // Only a fixed range equal to the request counts, for example 30000 to 30000 when
            // 30000 is asked for.
            if (fpsRange[0] == fpsRange[1] && fpsRange[0] == desiredThousandFps) {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                return fpsRange[0];
            }
        }
        // Otherwise the parameters keep their current range, and the return value is its fixed
        // value or half its upper bound, so 15000 to 30000 returns 15000.
        int[] range = new int[] { 0, 0 };
        parameters.getPreviewFpsRange(range);
        if (range[0] == range[1]) {
            return range[0];
        }
        return range[1] / 2;
    }

    private static Camera.Size findBestPreviewSize(int w, int h, List<Camera.Size> sizes, boolean portrait) {
        // Landscape callers get width and height swapped before matching.
        if (!portrait) {
            int t;
            t = h;
            h = w;
            w = t;
        }
        for (Camera.Size s : sizes) {
            if (s.width == w && s.height == h) {
                return s;
            }
        }
        // No exact match: pick the size with the closest aspect ratio
        float ratio = (float) w / h;
        float ratioDiff = Float.MAX_VALUE;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            float currentRatio = (float) s.width / s.height;
            float diff = Math.abs(ratio - currentRatio);
            // The strict comparison keeps the first of several equally close sizes.
            if (diff < ratioDiff) {
                ratioDiff = diff;
                best = s;
            }
        }
        return best;
    }

    public static void openCamera(int ms, Context context) {
        if (camera != null) {
            throw new RuntimeException("camera already initialized!");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(i);
                cameraId = i;
                break;
            }
        }
        if (camera == null) {
            camera = Camera.open();
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        // ms times 1000 gives the thousandths-of-a-frame-per-second unit that preview ranges use,
        // so 30 becomes 30000.
        setBestPreviewFps(parameters, ms * 1000);
        parameters.setRecordingHint(true);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayOrientation);
    }

    public static void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so openCamera can
            // run again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static void setCameraPreviewSize(Camera camera, int requestedWidth, int requestedHeight) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size optimalSize = findBestPreviewSize(requestedWidth, requestedHeight,
                params.getSupportedPreviewSizes(), true);
        params.setPreviewSize(optimalSize.width, optimalSize.height);
        camera.setParameters(params);
    }

    /**
     * Restarts a stopped preview, reusing the surface and size set by startPreview; does nothing
     * when no camera is open.
     */
    public static void resumePreview() {
        if (camera != null) {
            camera.startPreview();
            // The focus result is ignored; this call only triggers one focus pass.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
        }
    }

    public static void startPreview(SurfaceHolder surfaceHolder, int width, int height) {
        if (camera == null) {
            throw new IllegalStateException("Camera must be set when start preview");
        }
        try {
            // The size must be set before the preview starts, and the surface size is treated as
            // portrait when choosing it.
            setCameraPreviewSize(camera, width, height);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
        } catch (IOException e) {
            // A failure to attach the surface is only printed, so the preview is not started while
            // the method still returns normally.
            e.printStackTrace();
        }
    }

    public static void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
