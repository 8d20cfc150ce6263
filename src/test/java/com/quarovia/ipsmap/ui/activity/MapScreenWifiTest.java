package com.quarovia.ipsmap.ui.activity;

import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.mapView;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.openMap;
import static com.quarovia.ipsmap.ui.activity.MapScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.fenrovia.engine.SAILSMapView;
import com.quarovia.ipsmap.R;
import com.quarovia.location.mapdata.MapSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The Wi-Fi hospital: the debug one (VhsehJzuZA), which the host opens in debug mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenWifiTest {
    // Wi-Fi fingerprint of the registration desk (access point Wn-1) on each floor (rss_wifi.xml)
    static final int[] NEAR_FIRST_AP = {-40, -87, -79, -88};
    static final double LATITUDE = 31.2302246, LONGITUDE = 121.470042;

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        MapSdk.debugMode = true;
        MapScreenSupport.setUpHost();
    }

    @After
    public void tearDown() {
        MapSdk.debugMode = false;
    }

    /** A scan of one floor's access points (W1-1 … W1-4 on 1F), loudest at the first one. */
    static List<ScanResult> floorScans(int floor) {
        List<ScanResult> scans = new ArrayList<>();
        for (int ap = 1; ap <= 4; ap++) {
            ScanResult scan = new ScanResult();
            scan.BSSID = String.format("F0:B4:29:%02X:00:%02X", floor, ap);
            scan.SSID = "W" + floor + "-" + ap;
            scan.level = NEAR_FIRST_AP[ap - 1];
            scans.add(scan);
        }
        return scans;
    }

    /**
     * Hands one scan per broadcast every 200 ms until the condition holds. The engine asks for the
     * next scan at once, and the shadow answers each request while it holds results, so they are
     * taken away once the engine has read them.
     */
    void feed(List<ScanResult> scans, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 30000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(wifi).setScanResults(scans);
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            MapScreenSupport.idle(200);
        }
    }

    @Test
    public void wifiScansPlaceTheUserOnTheirFloorAndRoutesStartThere() {
        IpsMapActivity activity = openMap("VhsehJzuZA").get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shadowOf(wifi).setScanResults(new ArrayList<>());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SAILSMapView map = mapView(activity);
        View card = activity.findViewById(R.id.ll_my_loc);

        // at the 1F registration desk: the marker shows there and the map locks on the user
        feed(floorScans(1), () -> card.getVisibility() == View.VISIBLE);
        TextView where = card.findViewById(R.id.tv_my_location);
        assertTrue(where.getText().toString().endsWith("1F"));
        assertTrue(map.isNavigationMode());
        double metres = Math.hypot((activity.sailsEngine.getLatitude() - LATITUDE) * 111320,
                (activity.sailsEngine.getLongitude() - LONGITUDE) * 95200);
        assertTrue(metres < 5);
        MapScreenSupport.screenshot(activity, "wifi-1f");

        // upstairs: the map follows the user to 2F, and a route to the nearest toilet starts there
        feed(floorScans(2), () -> "2".equals(map.getCurrentBrowseFloorName()) && where.getText().toString().endsWith("2F"));
        MapScreenSupport.search(activity, activity.findViewById(R.id.et_search), "卫生间");
        MapScreenSupport.chooseResult(activity, 0);
        waitFor(() -> map.getRoutingManager().isNavigating());
        assertEquals(2, map.getRoutingManager().getRoutePoints().get(0).floorNumber);
        MapScreenSupport.screenshot(activity, "wifi-2f-route");
    }
}
