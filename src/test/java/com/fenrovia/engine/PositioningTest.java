package com.fenrovia.engine;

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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 3: BLE scans handed to the scanner's callback locate the user near the sample beacons on the
 * right floor (simulation mode: SAILSMapViewTest). BleScanner times its reports by the wall clock,
 * so the scans are fed for some real seconds while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    static final String UUID = "FDA50693A4E24FB1AFCFC6EB07647825";
    // Fingerprint of the registration desk (beacon B1-1) on each floor: beacons minor 1 to 4.
    static final int[] NEAR_FIRST_BEACON = {-69, -88, -85, -88};
    static final double LATITUDE = 31.2302156, LONGITUDE = 121.4700735;

    SAILS sails;
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        sails = new SAILS(app);
        sails.loadMapFile(new File("stubs/building"));
    }

    /** An iBeacon advertisement of the sample building's beacon major/minor, as BleScanner reads it. */
    public static ScanResult scan(int major, int minor, int rssi) {
        byte[] record = new byte[62];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(UUID.substring(2 * i, 2 * i + 2), 16);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        String mac = String.format("FD:A5:%02X:%02X:%02X:%02X", major >> 8, major & 0xFF, minor >> 8, minor & 0xFF);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** Scans of one floor's beacons (major 10001 on 1F, 10002 on 2F), loudest at the first one. */
    public static List<ScanResult> floorScans(int major, int offset) {
        List<ScanResult> scans = new ArrayList<>();
        for (int minor = 1; minor <= 4; minor++) scans.add(scan(major, minor, NEAR_FIRST_BEACON[minor - 1] + offset));
        return scans;
    }

    /**
     * Hands the scans to the callback every 100 ms, running the main looper alongside, until the
     * engine has reported the floor for 3 s (BleScanner times its reports by the wall clock; a
     * loaded machine gets up to 40 s).
     */
    void feed(ScanCallback callback, List<ScanResult> scans, String floor) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000, settled = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settled)) {
            for (ScanResult scan : scans) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (settled == Long.MAX_VALUE && floor.equals(sails.getCurrentFloorName()) && sails.isLocationAvailable()) {
                settled = System.currentTimeMillis() + 3000;
            }
        }
    }

    @Test
    public void scansNearTheBeaconsLocateTheUserAndFollowTheFloor() throws Exception {
        List<String> floors = new ArrayList<>();
        sails.setBuildingChangeListener(floors::add);
        sails.applyMode(2080);
        sails.startLocating();
        assertTrue(sails.isLocating());
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        feed(callback, floorScans(10001, 0), "1");
        assertEquals("1", sails.getCurrentFloorName());
        assertTrue(sails.isLocationAvailable());
        double metres = SAILSLocationManager.distance(sails.getLongitude(), sails.getLatitude(), LONGITUDE, LATITUDE);
        assertTrue("position " + metres + " m from the beacon", metres < 6);

        // Upstairs the 2F beacons are heard, louder than the fading 1F ones.
        feed(callback, floorScans(10002, 10), "2");
        assertEquals("2", sails.getCurrentFloorName());
        assertEquals(Arrays.asList("1", "2"), floors);
        // A route from the user now starts on 2F.
        assertEquals(2, sails.routeTo(SailsMapFileTest.find(sails.getZoneFeatures("2"), "外科")).getRoute().get(0).floorNumber);

        sails.stopLocating();
        assertTrue(!sails.isLocating());
    }

    @Test
    public void startingAgainWithBluetoothOffSwitchesItOnAndScans() throws Exception {
        sails.applyMode(2080);
        sails.startLocating();
        sails.stopLocating();
        adapter.disable();

        // The scanner switches Bluetooth on and retries the start a second later.
        sails.startLocating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(adapter.isEnabled());
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        feed(callbacks.get(0), floorScans(10001, 0), "1");
        assertTrue(sails.isLocationAvailable());
        sails.stopLocating();
    }
}
