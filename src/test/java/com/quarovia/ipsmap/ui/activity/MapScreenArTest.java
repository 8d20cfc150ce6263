/*
 * Drives the map screen through Robolectric into live navigation, opens the camera preview and
 * checks that the route is painted over it, then checks the display orientation worked out for a
 * phone whose only camera faces back. Before each test, setUp passes the camera permission to
 * MapScreenSupport.setUpHost. The tests run in name order, so the one-camera case ("aPhone…")
 * comes before "navigating…". drawnPixels measures the path overlay by rendering it into a bitmap,
 * which relies on the native graphics mode declared on the class.
 */
package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.find;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.locate;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fenrovia.engine.PositioningTest;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.widget.ar.CameraHelper;
import com.quarovia.ipsmap.ui.widget.ar.CameraSurfaceView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// by name: the one-camera phone's case runs before any camera has been opened in the process
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapScreenArTest {
    @Before
    public void setUp() {
        MapScreenSupport.setUpHost(Manifest.permission.CAMERA);
    }

    /**
     * Counts pixels that are not fully transparent on a two-pixel grid, so only a quarter of the
     * pixels are sampled: a 320x470 view gives 160x235 = 37,600 samples. A view of width 0 returns
     * 0 instead of asking Bitmap.createBitmap for a zero-width bitmap, which it rejects.
     */
    static int drawnPixels(View view) {
        if (view.getWidth() == 0) return 0;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so any alpha above zero was painted by
        // the view's draw.
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
            }
        }
        return count;
    }

    @Test
    public void navigatingFromHereTheCameraShowsThePathAndClosesBackToTheMap() {
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        locate(activity);
        MapScreenSupport.tapRoom(activity, "卫生间");
        find(R.id.iv_nav).performClick();
        // currentMode is 3 after the navigation button and 4 after tv_navigation; the assertions
        // pin each step before the test goes on.
        assertEquals(3, activity.currentMode);
        // Route planning completes asynchronously, so the test polls the routing manager before
        // starting guided navigation; idle(500) then lets queued work run for half a second.
        waitFor(() -> MapScreenSupport.mapView(activity).getRoutingManager().isNavigating());
        MapScreenSupport.idle(500);
        find(R.id.tv_navigation).performClick();
        assertEquals(4, activity.currentMode);
        // Scans are fed until the top hint holds text, the point at which guidance has given its
        // first step.
        MapScreenSupport.feed(PositioningTest.floorScans(10001, 0), () -> ((TextView) find(R.id.tv_hint)).getText().length() > 0);

        // the camera button opens the preview; the system then creates its surface
        View preview = activity.findViewById(R.id.rl_preview);
        // Clicking iv_camera_close makes rl_preview visible, and clicking iv_camera_open later
        // sets it back to GONE.
        activity.findViewById(R.id.iv_camera_close).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        CameraSurfaceView surface = activity.findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric creates no real surface, so each registered callback is called by hand,
        // first surfaceCreated and then surfaceChanged at 320x470; the camera is opened only after
        // this, as the next assertion checks.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 470);
        }
        assertNotNull(ShadowCamera.getLastOpenedCameraId());
        // while the user stands at the registration desk the route is drawn over the camera picture
        View path = activity.findViewById(R.id.path_view);
        // Scans keep being fed until drawnPixels counts more than 100 painted sample points on
        // path_view.
        MapScreenSupport.feed(PositioningTest.floorScans(10001, 0), () -> drawnPixels(path) > 100);
        MapScreenSupport.screenshot(activity, "ar-path");
        activity.findViewById(R.id.iv_camera_open).performClick();
        assertEquals(View.GONE, preview.getVisibility());

        // back during navigation asks first
        activity.onBackPressed();
        // Accepting the dialog ends navigation and returns currentMode to 0.
        MapScreenSupport.confirm();
        assertEquals(0, activity.currentMode);
    }

    @Test
    public void aPhoneWithOnlyABackCameraOpensTheMapWithThatCamerasOrientation() {
        // one camera, facing back, its sensor turned a quarter
        ShadowCamera.clearCameraInfo();
        // Robolectric's camera table is replaced with a single back-facing entry at index 0, so
        // that entry's sensor orientation of 90 is the only one the helper can use.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        IpsMapActivity activity = openMap(MapScreenSupport.MAP_ID).get();
        // the upright screen turns the back camera's picture by its sensor's quarter
        assertEquals(90, CameraHelper.getDisplayOrientation(activity));
    }
}
