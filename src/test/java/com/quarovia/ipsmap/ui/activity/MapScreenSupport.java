package com.quarovia.ipsmap.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.os.SystemClock;
import android.graphics.Point;
import android.view.MotionEvent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;

import com.fenrovia.engine.Area;
import com.fenrovia.engine.PositioningTest;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.quarovia.ipsmap.IpsMapSdk;
import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.common.SettingsStore;
import com.quarovia.location.remote.model.LocationShareRecord;
import com.quarovia.location.mapdata.MapSdk;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Helpers for the map screen's tests, which run against the seeded servers (stubs/start): the
 * visible hospital BmWlsPE3JH, building demo-building with floors "1" and "2".
 */
public class MapScreenSupport {
    public static final String MAP_ID = "BmWlsPE3JH";

    /** The host's part: the granted permissions, Bluetooth, Picasso's provider, and the App row loaded. */
    public static void setUpHost(String... morePermissions) {
        // a fresh app process: no speech engine left from an earlier test
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).release();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(morePermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter().enable();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        // animations off, as on a test device: Robolectric would move the clock to each one's end
        ValueAnimator.setDurationScale(0);
        waitFor(() -> MapSdk.currentBuilding != null);
    }

    /** IpsMapSdk.openMap from a host screen, then the screen that it starts. */
    public static ActivityController<IpsMapActivity> openMap(String mapId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IpsMapSdk.openMap(host, mapId);
        return start(shadowOf(host).getNextStartedActivity());
    }

    public static ActivityController<IpsMapActivity> start(Intent intent) {
        ActivityController<IpsMapActivity> controller = Robolectric.buildActivity(IpsMapActivity.class, intent).setup();
        IpsMapActivity activity = controller.get();
        // the map is downloaded from the map cloud stand-in and its first floor shown
        waitFor(() -> activity.floorPicker.getVisibility() == View.VISIBLE && activity.activeOverlay != null);
        // the loading dialog is gone: the window manager hands the focus back to the map screen
        controller.windowFocusChanged(true);
        // the speech engine comes up
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    static SAILSMapView mapView(IpsMapActivity activity) {
        return (SAILSMapView) ((ViewGroup) activity.findViewById(R.id.fl_map)).getChildAt(0);
    }

    /**
     * Taps the map on a room of the browsed floor, found by its label; again while the map moved
     * under the tap (it follows the user, zooms, and handles a tap 195 ms after it).
     */
    static void tapRoom(IpsMapActivity activity, String label) {
        SAILSMapView map = mapView(activity);
        Area room = null;
        for (Area area : activity.sailsEngine.getZoneFeatures(map.getCurrentBrowseFloorName())) {
            if (label.equals(area.rawName)) room = area;
        }
        GeoPoint at = new GeoPoint(room.getLatitude(), room.getLongitude());
        Point p;
        do {
            p = map.getProjection().toScreenPoint(at, null);
            long now = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
            idle(400);
        } while (!p.equals(map.getProjection().toScreenPoint(at, null)));
    }

    /** Clicks the view that opens the search screen, searches there and hands its result back to the map. */
    static void search(IpsMapActivity activity, View opener, String text) {
        opener.performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        IpsSearchActivity screen = Robolectric.buildActivity(IpsSearchActivity.class, search).setup().get();
        SearchSupport.submit(screen, text);
        waitFor(screen::isFinishing);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    /** Takes a row of the search-result sheet: its "go here" (or "start here") button. */
    static void chooseResult(IpsMapActivity activity, int position) {
        View sheet = activity.findViewById(R.id.ll_region_search);
        waitFor(() -> sheet.getVisibility() == View.VISIBLE);
        idle(200);
        SearchSupport.row(sheet.findViewById(R.id.recyclerView), position).findViewById(R.id.ll_nav).performClick();
        idle(200);
    }

    /** The map screen's windows on screen, bottom first: the activity, then its popups and dialogs. */
    static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            Context context = root.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (root.isShown() && (context instanceof IpsMapActivity || root.getClass().getSimpleName().equals("DecorView")
                    && root.findViewById(R.id.fl_map) != null)) roots.add(root);
        }
        return roots;
    }

    /** A view in the topmost window that holds one with that id (the map screen's cards are popup windows). */
    static View find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 30000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Hands the scans to the engine's scanner every 100 ms, running the main looper, until the condition holds. */
    static void feed(List<ScanResult> scans, BooleanSupplier until) {
        ScanCallback callback = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        long end = System.currentTimeMillis() + 30000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            for (ScanResult scan : scans) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan);
            idle(100);
        }
    }

    /** BLE scans near the 1F registration desk until the screen has handled the first fix (the my-location card shows). */
    static void locate(IpsMapActivity activity) {
        View card = activity.findViewById(R.id.ll_my_loc);
        feed(PositioningTest.floorScans(10001, 0), () -> card.getVisibility() == View.VISIBLE);
    }

    /** A friend's phone in a location-sharing group, near the 1F cashier: its LocationShare row, saved. */
    static ParseObject friend(String groupId) throws ParseException {
        ParseObject friend = new LocationShareRecord();
        friend.put("groupId", groupId);
        friend.put("deviceId", "friend-phone");
        friend.put("userName", "小李");
        friend.put("floor", "1");
        friend.put("isQuit", false);
        friend.put("location", new ParseGeoPoint(31.2300539, 121.4702626));
        friend.put("project", ParseObject.createWithoutData("MappingProject", MAP_ID));
        friend.save();
        return friend;
    }

    /** Answers yes to the question the screen asks (an AlertDialog). */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Draws the screen into a bitmap; saved as a PNG when -Dscreens names a folder. */
    public static Bitmap screenshot(Activity activity, String name) {
        idle(100);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(shot);
        // the cards are popup windows (and dialogs) over the activity, placed by their gravity
        for (View window : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int y = vertical == Gravity.BOTTOM ? root.getHeight() - window.getHeight() - lp.y
                    : vertical == Gravity.CENTER_VERTICAL ? (root.getHeight() - window.getHeight()) / 2 : lp.y;
            canvas.save();
            canvas.translate(window == root ? 0 : (root.getWidth() - window.getWidth()) / 2, window == root ? 0 : y);
            window.draw(canvas);
            canvas.restore();
        }
        String dir = System.getProperty("screens");
        if (dir != null) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return shot;
    }
}
