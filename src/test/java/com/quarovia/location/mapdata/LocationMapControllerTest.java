package com.quarovia.location.mapdata;

import static com.quarovia.location.mapdata.MapSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fenrovia.engine.SAILS;
import com.quarovia.location.ipsmap.model.bean.ErrorInfo;
import com.quarovia.location.ipsmap.model.bean.UserToTargetData;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationMapController against the seeded Parse server and the map cloud stand-in (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class LocationMapControllerTest {
    static final String MAP_ID = "BmWlsPE3JH";
    BluetoothAdapter adapter;

    /** A phone with Bluetooth LE switched on, and MapSdk with the App row loaded. */
    static BluetoothAdapter setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        MapSdkTest.init();
        waitFor(() -> MapSdk.currentBuilding != null);
        return adapter;
    }

    @Before
    public void setUp() {
        adapter = setUpPhone();
    }

    static LocationMapController started(String mapId) {
        LocationMapController controller = new LocationMapController(RuntimeEnvironment.getApplication(), mapId);
        waitFor(() -> controller.engine.isLocating());
        return controller;
    }

    @Test
    public void theProjectsMapIsDownloadedAndPositioningStarts() {
        LocationMapController controller = started(MAP_ID);

        assertEquals(MAP_ID, controller.currentMap.getObjectId());
        assertEquals(2, controller.engine.getFloorIds().size());
        controller.release();
    }

    @Test
    public void anUnknownMapIdEndsInErrorOne() {
        LocationMapController controller = new LocationMapController(RuntimeEnvironment.getApplication(), "noSuchMap0");
        ErrorInfo[] error = new ErrorInfo[1];
        controller.setListener(e -> error[0] = e);
        waitFor(() -> error[0] != null);

        assertTrue(error[0].toString(), error[0].toString().contains("code=1,"));
    }

    /** An iBeacon advertisement of beacon 10001/minor (1F) as BleScanner reads it. */
    ScanResult scan(int minor, int rssi) {
        byte[] record = new byte[62];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String uuid = "FDA50693A4E24FB1AFCFC6EB07647825";
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        record[25] = 0x27;
        record[26] = 0x11;
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        String mac = String.format("FD:A5:27:11:00:%02X", minor);
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /**
     * Hears the 1F beacons as next to the registration desk (B1-1) until the engine has a position;
     * the seeded project wants 5 strong scans in a row before it counts the user as inside.
     */
    void standAtTheRegistrationDesk(SAILS engine) throws InterruptedException {
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        int[] rssi = {-69, -88, -85, -88};
        long end = System.currentTimeMillis() + 20000;
        while (!(engine.getLatitude() > 0) && System.currentTimeMillis() < end) {
            for (int minor = 1; minor <= 4; minor++) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan(minor, rssi[minor - 1]));
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theTargetIsFoundAndTheDistanceToItFollowsThePosition() throws Exception {
        LocationMapController controller = started(MAP_ID);
        UserToTargetData[] target = new UserToTargetData[1];
        controller.searchTarget("Mv22bb4QWI", data -> target[0] = data);
        waitFor(() -> target[0] != null);

        assertEquals(31.2302156, target[0].getLatitude(), 1e-7);
        assertTrue(target[0].toString(), target[0].toString().contains("nearLocationRegionName='挂号处'"));
        assertTrue(target[0].toString().contains("targetFloor=1,"));

        standAtTheRegistrationDesk(controller.engine);
        String result = controller.getLocationResult().toString();
        assertTrue(result, result.contains("errorCode=0,") && result.contains("locationFloor=1,"));
        assertTrue(result, result.contains("nearLocationRegionName='挂号处'"));
        float distance = Float.parseFloat(result.replaceAll(".*toTargetDistance=([-0-9.E]+),.*", "$1"));
        assertTrue(result, distance >= 0 && distance < 6);
        controller.release();
    }
}
