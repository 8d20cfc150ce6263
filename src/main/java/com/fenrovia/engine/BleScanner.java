/*
 * Turns Bluetooth LE advertisements into per-beacon signal samples for a location engine. At
 * construction it picks either the pre-Lollipop adapter callback or the Lollipop scanner API. Each
 * result the scan callbacks deliver goes to onDeviceFound on its own worker thread. That method
 * parses the advertisement and, depending on the location manager's mode bits, merges it into
 * scanResults, legacyResults and beaconSnapshot, each guarded by locking on the list itself.
 * Handler subclasses then tick periodically: ResultsPollHandler smooths, prunes and reports
 * scanResults, and ReportHandler smooths, prunes and groups legacyResults by floor. startScan
 * begins a session and stopScan ends it, and both coordinate an optional automatic Bluetooth
 * enable through a generation counter.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BleScanner {
    /**
     * Optional debug view. When it is set and not INVISIBLE, ResultsPollHandler writes one line
     * per live sample into it on the UI thread each tick.
     */
    public TextView infoView = null;
    private ScanCallback scanCallback = null;
    private BluetoothLeScanner leScanner = null;
    /**
     * Time of the last new legacy sample insertion. startScan resets it, and updateLegacyResults
     * compares it against a 2000 ms window to latch rangeTimedOut.
     */
    private long lastLegacyScanTime;
    private ScanSettings scanSettings = null;
    /**
     * Starts at construction time so the 3000 ms no-result check in ResultsPollHandler does not
     * fire on its first tick. updateScanResults refreshes it whenever it accepts a sample.
     */
    private long lastResultTime = System.currentTimeMillis();
    /**
     * Raised by onScanFailed and cleared by any later scan result; the delayed failure report only
     * runs if it is still raised 3 seconds later.
     */
    private boolean scanFailed = false;
    /**
     * When true, startScan asks the system to turn Bluetooth on instead of giving up while the
     * adapter is off.
     */
    boolean autoEnable = true;
    /**
     * Non-null while a delayed failure report is pending, so repeated onScanFailed calls within
     * the 3 second window schedule only one report.
     */
    private Handler restartHandler = null;
    private BluetoothAdapter.LeScanCallback legacyCallback = null;
    private LegacyScanCycleHandler legacyScanCycle = new LegacyScanCycleHandler(this);
    private LegacyScanner legacyScanner = new LegacyScanner();
    private FlushScanHandler lollipopScanner = new FlushScanHandler(this);

    /**
     * Token for auto-enable retries. startScan captures the incremented value, and its delayed
     * retry runs only if nothing has bumped the token since, so stopScan or a newer startScan
     * cancels older retries.
     */
    int enableGeneration = 0;
    /**
     * Latches after the first bluetoothAdapter.enable() call so repeated auto-enable passes
     * request enabling only once; stopScan clears it.
     */
    boolean enableRequested = false;

    /**
     * Substrings matched against Build.MODEL in startScan. On a match, API 18 to 20 devices get
     * one continuous scan instead of the on/off cycle.
     */
    private String[] problematicModels = {
            "GT-I950",
            "HTC One",
            "SM-G900",
            "X920",
            "901e",
            "F1f",
    };

    @TargetApi(18)
    class LegacyScanner{
        void startLegacy() {
            if (bluetoothAdapter != null && legacyCallback != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.startLeScan(legacyCallback);
            }
        }
        void stopLegacy() {
            if (bluetoothAdapter != null && legacyCallback != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.stopLeScan(legacyCallback);
            }
        }
    }


    @TargetApi(18)
    class LegacyScanCycleHandler extends Handler {
        boolean running = false;
        boolean scanOn = false;
        int scanOnMs = 638;
        int scanOffMs = 100;
        WeakReference<BleScanner> owner;

        LegacyScanCycleHandler(BleScanner owner) {
            this.owner = new WeakReference<BleScanner>(owner);
        }

        void start() {
            running = true;
            // The first toggle comes 100 ms later; because scanOn starts false, that toggle turns
            // scanning on.
            schedule(100);
        }

        public void schedule(long delay) {
            // Removing the pending message first keeps at most one toggle queued, so overlapping
            // schedule calls cannot speed up the cycle.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        void stop() {
            // Clearing running makes the still-queued message return at once, which ends the
            // cycle.
            running = false;
            if (bluetoothAdapter != null && legacyCallback != null) {
                bluetoothAdapter.stopLeScan(legacyCallback);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            // The handler holds its owner weakly, so once the scanner is collected the pending
            // message is dropped and nothing is rescheduled.
            final BleScanner owner = this.owner.get();
            if (owner == null) return;

            if (!scanOn) {
                if (owner.bluetoothAdapter != null && legacyCallback != null && bluetoothAdapter.isEnabled()) {
                    owner.bluetoothAdapter.startLeScan(legacyCallback);
                }
                // The phase flips even when the adapter was off, so the timing keeps running and
                // scanning resumes on a later on phase once Bluetooth is back.
                scanOn = true;
                schedule(scanOnMs);
            } else {
                if (owner.bluetoothAdapter != null && legacyCallback != null && bluetoothAdapter.isEnabled()) {
                    owner.bluetoothAdapter.stopLeScan(legacyCallback);
                }
                scanOn = false;
                schedule(scanOffMs);
            }
        }
    }

    @TargetApi(21)
    class LollipopScanCycleHandler extends Handler {
        boolean running = false;
        boolean scanOn = false;
        int scanOnMs = 5000;
        int scanOffMs = 600;
        WeakReference<BleScanner> owner;

        LollipopScanCycleHandler(BleScanner owner) {
            this.owner = new WeakReference<BleScanner>(owner);
        }

        public void schedule(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        void stop() {
            running = false;
            if (leScanner != null && scanCallback != null && bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            final BleScanner owner = this.owner.get();
            if (owner == null) return;

            if (!scanOn) {
                if (owner.leScanner != null && scanCallback != null && owner.bluetoothAdapter.isEnabled()) {
                    owner.leScanner.startScan(null, scanSettings, scanCallback);
                }
                scanOn = true;
                schedule(scanOnMs);
            } else {
                if (owner.leScanner != null && scanCallback != null && owner.bluetoothAdapter.isEnabled()) {
                    owner.leScanner.stopScan(scanCallback);
                }
                scanOn = false;
                schedule(scanOffMs);
            }
        }
    }

    @TargetApi(21)
    class BatchScanHandler extends Handler {
        boolean running = false;
        final Map<String, ScanResult> pendingResults = new HashMap<>();

        private final WeakReference<BleScanner> owner;

        BatchScanHandler(BleScanner owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void schedule(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        public void stop() {
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            final BleScanner owner = this.owner.get();
            if (owner != null) {
                final List<ScanResult> results;
                // Copy and clear happen under the map's lock, so any writer that also locks
                // pendingResults lands its entry either in this batch or the next one.
                synchronized (pendingResults) {
                    results = new ArrayList<>(pendingResults.values());
                    pendingResults.clear();
                    owner.leScanner.flushPendingScanResults(scanCallback);
                }

                // Results older than half a second are skipped
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (ScanResult result : results) {
                            // 500000000 ns is 0.5 s. For example, a result stamped 700 ms before
                            // elapsedRealtimeNanos() gives 700000000 here.
                            if ((SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos()) > 500000000) {
                                continue;
                            }

                            owner.onDeviceFound(
                                    result.getDevice(),
                                    result.getRssi(),
                                    result.getScanRecord().getBytes());
                            if (owner.rssiListener != null) {
                                owner.rssiListener.onRssi(result.getDevice(), result.getRssi());
                            }
                        }
                    }
                }).start();
            }

            // Rescheduling happens even when the owner is gone; only stop, by clearing running,
            // ends the loop.
            schedule(scanIntervalMs);
        }
    }

    @TargetApi(21)
    class FlushScanHandler extends Handler {
        WeakReference<BleScanner> owner;
        boolean running = false;

        FlushScanHandler(BleScanner owner) {
            this.owner = new WeakReference<BleScanner>(owner);
        }

        void startScan() {
            if (leScanner != null && scanCallback != null && bluetoothAdapter.isEnabled()) {
                leScanner.startScan(null, scanSettings, scanCallback);
            }
            // running is set even when the scan could not start, so queued flush messages keep
            // rescheduling.
            running = true;
        }

        public void schedule(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        void stopScan() {
            if (leScanner != null && scanCallback != null && bluetoothAdapter.isEnabled()) {
                leScanner.stopScan(scanCallback);
            }
            // Clearing running makes the next queued flush message return without rescheduling.
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            final BleScanner owner = this.owner.get();
            if (owner != null && owner.leScanner != null && scanCallback != null) {
                owner.leScanner.flushPendingScanResults(scanCallback);
            }
            schedule(scanIntervalMs);
        }
    }

    /**
     * Converts raw advertisement bytes into upper-case hex text, two characters per byte, which
     * onDeviceFound uses for prefix matching and field extraction.
     */
    final static class HexUtil {
        private static final byte[] decodeTable;
        private static final char[] encodeTable;

        static {
            // Maps ASCII hex digits, either case, to their 4-bit value; every other ASCII code
            // maps to 0xFF.
            decodeTable = new byte[128];
            for (int i = 0; i < decodeTable.length; i++)
                decodeTable[i] = (byte) 0xFF;

            for (byte i = '9'; i >= '0'; i--)
                decodeTable[i] = (byte) (i - '0');

            for (byte i = 'F'; i >= 'A'; i--)
                decodeTable[i] = (byte) ((i - 'A') + 10);

            for (byte i = 'f'; i >= 'a'; i--)
                decodeTable[i] = (byte) ((i - 'a') + 10);


            // encodeTable[n] is the hex digit for nibble n, in upper case for 10 to 15.
            encodeTable = new char[16];
            for (byte i = 0; i < 10; i++)
                encodeTable[i] = (char) (i + '0');

            for (byte i = 10; i <= 15; i++)
                encodeTable[i] = (char) ((i + 'A') - 10);
        }

        public static String toHex(byte[] chars) {
            if (chars == null) return null;
            // The output is twice the input length; an empty array yields an empty string.
            char[] encoded = new char[chars.length << 1];

            for (int i = 0; i < chars.length; i++) {
                int b = chars[i];
                // Java bytes are signed, so negative values are moved into 0..255 before splitting
                // into nibbles. For example, byte -59 becomes 197, whose nibbles 12 and 5 give
                // "C5".
                if (b < 0) b += 256;

                encoded[i << 1] = encodeTable[b >> 4];
                encoded[(i << 1) + 1] = encodeTable[b & 0x0F];
            }
            return new String(encoded);
        }
    }

    @TargetApi(18)
    BleScanner(final SAILSLocationManager owner) {
        locationManager = owner;

        if (owner.context.getPackageManager() != null) {
            hasBle = owner.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        if (!hasBle)
            return;

        final BluetoothManager bluetoothManager =
                (BluetoothManager) owner.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // API 18 to 20 get the adapter-level callback, and API 21 and above get a
        // BluetoothLeScanner with a low-latency ScanCallback; only one of legacyCallback and
        // scanCallback is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            legacyCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Each advertisement is handled on its own new thread, so onDeviceFound and
                    // rssiListener can run concurrently for different results.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceFound(device, rssi, scanRecord);
                            if (rssiListener != null) {
                                rssiListener.onRssi(device, rssi);
                            }
                        }
                    }).start();
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            scanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanFailed(final int errorCode) {
                    // Failures are debounced: the flag is raised now, and the report 3000 ms later
                    // runs only if no result has cleared the flag in between.
                    scanFailed = true;
                    if (restartHandler != null) return;

                    restartHandler = new Handler();
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first so a failure after this point can schedule a new
                            // report.
                            restartHandler = null;
                            if (!scanFailed) return;

                            // The tracking listener receives the raw errorCode through
                            // onFloorChanged before the code is logged.
                            SAILS.FloorListener listener = owner.trackingTarget;
                            if (listener != null) {
                                listener.onFloorChanged(errorCode);
                            }
                            String msg = null;
                            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                                msg = "SCAN_FAILED_ALREADY_STARTED'扫描失败'";
                            } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                                msg = "SCAN_FAILED_INTERNAL_ERROR扫描失败内部错误";
                            } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                                msg = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED扫描失败应用注册失败";
                            } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                                msg = "SCAN_FAILED_FEATURE_UNSUPPORTED扫描失败功能不受支持";
                            } else {
                                // Unknown error codes return here without logging, after the
                                // listener has already been told.
                                return;
                            }

                            Log.e("ScanFailed", msg);
                        }
                    }, 3000);
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Any delivered result shows the scan works and cancels a pending failure
                    // report.
                    scanFailed = false;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceFound(
                                    result.getDevice(),
                                    result.getRssi(),
                                    result.getScanRecord().getBytes());
                            if (rssiListener != null) {
                                rssiListener.onRssi(result.getDevice(), result.getRssi());
                            }
                        }
                    }).start();

                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results only clear the failure flag here; this callback does not
                    // pass them to onDeviceFound.
                    scanFailed = false;
                }
            };
        }
    }

    /**
     * Reference time for checkTimeout; startScan sets it when a session begins.
     */
    private long lastSeenTime;
    private boolean timedOut = false;
    /**
     * Latched by updateLegacyResults after 2000 ms without a new legacy sample. ReportHandler only
     * delivers groups once it is set.
     */
    private boolean rangeTimedOut = false;
    /**
     * Latching timeout. Once more than 3000 ms have passed since lastSeenTime it returns true and
     * calls onTimeout, but only on the first such call. It keeps returning true until startScan
     * clears timedOut.
     */
    private boolean checkTimeout() {
        if (timedOut) return true;

        if (System.currentTimeMillis() - lastSeenTime > 3000L) {
            timedOut = true;
            if (listener != null){
                listener.onTimeout();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the Lollipop scan, then starts it again 300 ms later if scanning is still flagged. The
     * scanning flag is not changed here, so a stopScan within those 300 ms prevents the restart.
     */
    private void restartScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (scanning) {
            lollipopScanner.stopScan();
        }

        // new Handler() binds to the calling thread's Looper, which must exist.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanning) {
                    lollipopScanner.startScan();
                }
            }
        }, 300);
    }

    /**
     * Builds a Beacon from one advertisement and fans it out by mode. With the building database
     * loaded, it keeps only records of at least 60 bytes whose bytes 3..8 match a fixed prefix and
     * whose UUID is enabled in uuidSet. The address is then built from the payload. Without the
     * database, every advertisement is kept under the radio's own MAC.
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] advertisement) {
        Beacon beacon = new Beacon();
        if (locationManager.databaseLoaded) {
            if (advertisement.length < 60) return;

            // Bytes 3..8 become 12 hex characters compared to a fixed prefix; records that differ
            // are dropped.
            String test = HexUtil.toHex(Arrays.copyOfRange(advertisement, 3, 9));
            if ("1AFF4C000215".equals(test)) {
                String front = HexUtil.toHex(Arrays.copyOfRange(advertisement, 0, 9));
                // Bytes 9..24 give the 32-character UUID key for the uuidSet lookup; a missing or
                // false entry drops the record.
                String uuid = HexUtil.toHex(Arrays.copyOfRange(advertisement, 9, 25));

                Boolean uuidInSet = locationManager.uuidSet.get(uuid);
                if (uuidInSet == null || !uuidInSet) return;

                String major = HexUtil.toHex(Arrays.copyOfRange(advertisement, 25, 27));
                String minor = HexUtil.toHex(Arrays.copyOfRange(advertisement, 27, 29));
                String txNum = HexUtil.toHex(Arrays.copyOfRange(advertisement, 29, 30));
                // The byte is read as unsigned and shifted down by 256. For example, "C5" parses
                // to 197 and gives -59.
                int tx = Integer.parseInt(txNum, 16) - 256;

                // The address comes from UUID bytes 0-1, major and minor rather than the radio
                // MAC. For example, a UUID starting "FDA5" with major "0001" and minor "00A2"
                // gives "FD:A5:00:01:00:A2".
                String macString = uuid.substring(0, 2) + ":" + uuid.substring(2, 4) + ":" + major.substring(0, 2) + ":" + major.substring(2, 4) + ":" + minor.substring(0, 2) + ":" + minor.substring(2, 4);
                beacon.address = AddressCodec.macToLong(macString);
                beacon.rssi = rssi;
                beacon.deviceName = device.getName();
                beacon.macString = macString;
                beacon.lastSeen = System.currentTimeMillis();
                beacon.data = new Beacon.BeaconData(front, uuid, major, minor, tx);
            } else {
                return;
            }
        } else {
            // With the database not loaded, every advertisement is accepted and identified by the
            // device's own MAC.
            beacon.lastSeen = System.currentTimeMillis();
            beacon.address = AddressCodec.macToLong(device.getAddress());
            beacon.rssi = rssi;
            beacon.deviceName = device.getName();
            beacon.macString = device.getAddress();
            // This check compares only bytes 4..8, one byte fewer than the database-loaded check.
            if ("FF4C000215".equals(HexUtil.toHex(Arrays.copyOfRange(advertisement, 4, 9)))) {
                String front = HexUtil.toHex(Arrays.copyOfRange(advertisement, 0, 9));
                String uuid = HexUtil.toHex(Arrays.copyOfRange(advertisement, 9, 25));
                String major = HexUtil.toHex(Arrays.copyOfRange(advertisement, 25, 27));
                String minor = HexUtil.toHex(Arrays.copyOfRange(advertisement, 27, 29));
                String txNum = HexUtil.toHex(Arrays.copyOfRange(advertisement, 29, 30));
                int tx = 0;
                try {
                    tx = Integer.parseInt(txNum, 16) - 256;
                } catch (NumberFormatException e) {
                    Log.e("SAILS", e.toString());
                }
                // Keeps the low three bits of tx in two's complement; for example, tx -59 gives
                // position 5.
                byte position = (byte) (tx & 0b111);

                beacon.data = new Beacon.BeaconEntry(new Beacon.BeaconData(front, uuid, major, minor, tx), position);
            } else {
                // Advertisements that do not match still produce an entry, with fixed placeholder
                // data and weight 100.
                beacon.data  = new Beacon.BeaconEntry(new Beacon.BeaconData("1234FF4C000215", "00000000", "000", "000", 10));
                ((Beacon.BeaconEntry) beacon.data).weight = 100;
            }
        }
        // Mode bits 32 or 16 feed scanResults, and 128 or 64 feed legacyResults; one beacon can go
        // to both.
        if (locationManager.hasMode(32) || locationManager.hasMode(16)) {
            updateScanResults(beacon);
        }
        if (locationManager.hasMode(128) || locationManager.hasMode(64)) {
            updateLegacyResults(beacon);
        }

        synchronized (sortedBeacons) {
            // sortedBeacons stays in address order. Only the first Beacon seen for an address is
            // inserted, and later sightings are not merged into it.
            int idx = Collections.binarySearch(sortedBeacons, beacon, new Beacon.BeaconAddressComparator());
            if (idx < 0) {
                sortedBeacons.add(-idx - 1, beacon);
            }
        }
        if (locationManager.hasMode(256)) {

            synchronized (beaconSnapshot) {
                int idx = Collections.binarySearch(beaconSnapshot, beacon, new Beacon.BeaconAddressComparator());
                if (idx < 0) {
                    beaconSnapshot.add(-idx - 1, beacon);
                } else {
                    // elapsed is taken before lastSeen is overwritten, so it is the gap since the
                    // previous sighting.
                    beaconSnapshot.get(idx).elapsed = System.currentTimeMillis() - beaconSnapshot.get(idx).lastSeen;
                    beaconSnapshot.get(idx).lastSeen = System.currentTimeMillis();
                    // Blends the stored and new RSSI with equal weight. For example, stored -70
                    // and new -60 give -65, so one outlier moves the value only halfway.
                    beaconSnapshot.get(idx).rssi = (beaconSnapshot.get(idx).rssi * 0.5) + (rssi * 0.5f);
                }
            }

            if (listener != null && reporting) {
                // The listener gets a new list of clones built while holding the snapshot lock, so
                // it never iterates beaconSnapshot itself.
                List<Beacon> beaconClone = Collections.synchronizedList(new ArrayList<Beacon>());
                synchronized (beaconSnapshot) {
                    for (Beacon b : beaconSnapshot) {
                        beaconClone.add(b.clone());
                    }
                }

                listener.onBeacons(beaconClone);
            }
        }
    }

    /**
     * Cancels pending auto-enable work first, then, if a session is active, stops every scan path
     * and poller. For paths that were never started, the stop calls only reset running flags or
     * skip their guarded adapter calls.
     */
    void stopScan() {
        enableRequested = false;
        // This makes a pending auto-enable retry from startScan skip, and lets a later
        // startScan request enabling again.
        enableGeneration++;

        if (!hasBle || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (scanning) {
            legacyScanCycle.stop();
            legacyScanner.stopLegacy();

            lollipopScanCycle.stop();
            batchScanner.stop();
            lollipopScanner.stopScan();

            if (locationManager.hasMode(32) || locationManager.hasMode(16)) {
                resultsPoller.stop();
            }
            if (locationManager.hasMode(128) || locationManager.hasMode(64)) {
                reportPoller.stop();
            }
            // reporting is cleared only for mode 256, matching how startScan sets it.
            if (locationManager.hasMode(256)) {
                reporting = false;
            }

            scanning = false;
        }
    }

    /**
     * onResults comes from ResultsPollHandler and onGroups from ReportHandler. onBeacons comes
     * from onDeviceFound in mode 256, and onTimeout from checkTimeout and updateLegacyResults.
     */
    interface BleScanListener {
        void onGroups(List<List<SmoothedSample>> floorReports);
        void onBeacons(List<Beacon> beacons);
        void onResults(List<SmoothedSample> scanresults);
        void onTimeout();
    }

    private BluetoothAdapter bluetoothAdapter = null;
    private boolean hasBle = false;
    private boolean scanning = false;
    private boolean reporting = false;

    private List<SmoothedSample> pendingRawResults = new ArrayList<SmoothedSample>();
    /**
     * The raw list is only reached through this synchronized wrapper; code locks on the wrapper
     * before iterating or doing compound updates.
     */
    private List<SmoothedSample> scanResults = Collections.synchronizedList(pendingRawResults);
    private List<SmoothedSample> pendingLegacyRaw = new ArrayList<SmoothedSample>();
    private List<SmoothedSample> legacyResults = Collections.synchronizedList(pendingLegacyRaw);
    /**
     * Address-ordered beacons seen in mode 256, with their blended RSSI.
     */
    private List<Beacon> beaconSnapshot = Collections.synchronizedList(new ArrayList<Beacon>());
    List<Beacon> sortedBeacons = Collections.synchronizedList(new ArrayList<Beacon>());
    /**
     * Replaced by each ReportHandler tick with a fresh list of per-floor sample lists; startScan
     * clears it.
     */
    private List<List<SmoothedSample>> groups = new ArrayList<>();

    /**
     * Merges a beacon into legacyResults. A known sample gets the new RSSI; otherwise the beacon
     * is added only if its address is in floorManager.lostBeacons, which must be sorted by address
     * for the binary search to hold.
     */
    void updateLegacyResults(Beacon beacon) {

        // Raises rangeTimedOut once if more than 2000 ms have passed since the last new sample
        // insertion; it stays set until startScan.
        if (!rangeTimedOut && System.currentTimeMillis() - lastLegacyScanTime > 2000L) {
            rangeTimedOut = true;
            if (listener != null) listener.onTimeout();
        }

        SmoothedSample s = new SmoothedSample(beacon);
        synchronized (legacyResults) {
            // A negative idx encodes the insertion point as -idx - 1, which is reused below so
            // legacyResults stays in the comparator's order.
            int idx = Collections.binarySearch(legacyResults, s, new SmoothedSample.TimestampComparator());
            if (idx >= 0) {
                legacyResults.get(idx).setRawValue(beacon.rssi);
            } else {
                int buildingIdx = Collections.binarySearch(locationManager.floorManager.lostBeacons, beacon, new Beacon.BeaconAddressComparator());
                if (buildingIdx >= 0) {
                    // The sample wraps the building's own Beacon record rather than the parsed
                    // one.
                    SmoothedSample sample = new SmoothedSample(locationManager.floorManager.lostBeacons.get(buildingIdx));
                    sample.setRawValue(beacon.rssi);
                    synchronized (legacyResults) {
                        legacyResults.add(-idx - 1, sample);
                    }
                    // Only a new insertion refreshes lastLegacyScanTime; updates to known samples
                    // do not.
                    lastLegacyScanTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Same merge for scanResults against floorManager.beacons, which must be sorted by address.
     * Unlike the legacy path, lastResultTime is refreshed on both updates and insertions, and it
     * feeds the restart check in ResultsPollHandler.
     */
    private void updateScanResults(Beacon beacon) {
        // Runs the timeout latch on every sample, so onTimeout can fire between poll ticks.
        checkTimeout();
        SmoothedSample s = new SmoothedSample(beacon);
        synchronized (scanResults) {
            int idx = Collections.binarySearch(scanResults, s, new SmoothedSample.TimestampComparator());
            if (idx >= 0) {
                double rssi = beacon.rssi;
                scanResults.get(idx).setRawValue(rssi);
                lastResultTime = System.currentTimeMillis();
            } else {
                int buildingIdx = Collections.binarySearch(locationManager.floorManager.beacons, beacon, new Beacon.BeaconAddressComparator());
                if (buildingIdx >= 0) {
                    lastResultTime = System.currentTimeMillis();
                    double rssi = beacon.rssi;
                    SmoothedSample sample = new SmoothedSample(locationManager.floorManager.beacons.get(buildingIdx));
                    sample.setRawValue(rssi);
                    synchronized (scanResults) {
                        scanResults.add(-idx - 1, sample);
                    }
                }
            }
        }
    }

    private SAILSLocationManager locationManager;
    private BleScanListener listener = null;

    /**
     * Period in ms of the flush loops in BatchScanHandler and FlushScanHandler; it is static, so
     * all instances share it.
     */
    private static long scanIntervalMs = 50;

    private LollipopScanCycleHandler lollipopScanCycle = new LollipopScanCycleHandler(this);
    private BatchScanHandler batchScanner = new BatchScanHandler(this);
    private ResultsPollHandler resultsPoller = new ResultsPollHandler(this);
    private ReportHandler reportPoller = new ReportHandler(this);

    /**
     * Every tick it restarts a silent scan where needed, smooths and prunes scanResults, and
     * refreshes the debug view. At most once per second it sends a strongest-first copy either to
     * onResults or to FloorResolver.
     */
    static class ResultsPollHandler extends Handler {
        static int STALE_MS = 5000;
        static int UI_INTERVAL_MS = 1000;

        int intervalMs = 100;
        long lastUiTime = 0;
        private boolean running = false;

        private WeakReference<BleScanner> owner = null;
        ResultsPollHandler(BleScanner m) {
            this.owner = new WeakReference<>(m);
        }

        public void stop() {
            running = false;
        }

        /**
         * The argument only sets the first delay; later ticks use the intervalMs field (100 ms),
         * which this parameter shadows.
         */
        public void start(int intervalMs) {
            running = true;
            schedule(intervalMs);
        }

        public void schedule(long delayMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            BleScanner m = owner.get();
            if (m == null) return;
            if (m != null) {

                long now = System.currentTimeMillis();
                // On API 23 and below, after 3 s without an accepted sample it restarts the scan
                // and resets lastResultTime, so restarts come at most about once every 3 s.
                if (now - m.lastResultTime > 3000 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    Log.d("SAILS", "由于没有扫描信标，重新启动BLE扫描程序!");
                    m.lastResultTime = System.currentTimeMillis();
                    m.restartScan();
                }

                // Drop samples that have not been updated recently
                {
                    List<SmoothedSample> alive = Collections.synchronizedList(new ArrayList<SmoothedSample>());
                    synchronized (m.scanResults) {
                        for (SmoothedSample s : m.scanResults) {
                            // Each sample is smoothed once per tick, before its age is checked.
                            s.smooth();
                            now = System.currentTimeMillis();
                            // Samples not refreshed for more than STALE_MS (5000 ms) have their
                            // raw value cleared and are dropped; the rebuilt list keeps the
                            // survivors' relative order.
                            if (now - s.getTimestamp() > STALE_MS) {
                                s.clearRawValue();
                            } else {
                                alive.add(s);
                            }
                        }
                        m.scanResults.clear();
                        m.scanResults.addAll(alive);
                    }

                }

                // 间隔一秒向外广播一秒内扫描到 蓝牙扫描结果
                if (m.listener != null) {

                    // The context must be an Activity, or this cast throws ClassCastException.
                    if (m.infoView != null && m.infoView.getVisibility() != View.INVISIBLE) {
                        final List<SmoothedSample> results = Collections.synchronizedList(new ArrayList<>(m.scanResults));

                        // uiTime captures lastUiTime before this tick may update it, so the text
                        // shows the previous report time.
                        final long uiTime =  lastUiTime;
                        ((Activity)m.locationManager.context).runOnUiThread(new Runnable() {
                            public void run() {
                                String rawTest = "\r\n";
                                for (SmoothedSample r : results) {
                                    rawTest += r.building.address + " , " + r.building.macString + " , " + (int)r.getSmoothed() + " , " + r.building.elapsed + "\r\n";
                                }
                                rawTest += Long.toString(uiTime);
                                m.infoView.setText(rawTest);
                                Log.d("定位蓝牙数据信息", rawTest);
                            }
                        });
                    }

                    now = System.currentTimeMillis();
                    // Reports at most once per UI_INTERVAL_MS (1000 ms), although ticks run every
                    // 100 ms.
                    if (now - lastUiTime > UI_INTERVAL_MS) {
                        lastUiTime = System.currentTimeMillis();

                        final List<SmoothedSample> results = Collections.synchronizedList(new ArrayList<SmoothedSample>());
                        synchronized (m.scanResults) {
                            for (SmoothedSample r : m.scanResults) {
                                // Copies are taken under the lock, so sorting and handing out the
                                // list never touches the live samples.
                                results.add(r.copy());
                            }
                        }

                        synchronized (results) {
                            // Strongest first: smoothed values -68, -60, -75 sort to -60, -68,
                            // -75.
                            Collections.sort(results, new Comparator() {
                                public int compareSmoothedDesc(SmoothedSample lhs, SmoothedSample rhs) {
                                    if (lhs.getSmoothed() == rhs.getSmoothed()) return 0;
                                    return lhs.getSmoothed() > rhs.getSmoothed() ? -1 : 1;
                                }

                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareSmoothedDesc((SmoothedSample) lhs, (SmoothedSample) rhs);
                                }
                            });
                        }

                        // After the 3 s timeout latch, results go to onResults unless the manager
                        // is stopped; before it, they go to FloorResolver.pickBestFloor instead.
                        if (m.checkTimeout()) {
                            if (!m.locationManager.stopped) {
                                m.listener.onResults(results);
                            }

                        } else {
                            FloorResolver.pickBestFloor(m.locationManager.floorManager, results);
                        }
                    }

                }
            }


            // Reached on every path once running is set, including when the listener is null.
            schedule(intervalMs);
        }
    }

    /**
     * Every 20 ms tick it smooths and prunes legacyResults and groups the survivors by floor, each
     * group strongest first. The groups go to onGroups at most once per 700 ms, once rangeTimedOut
     * is set.
     */
    static class ReportHandler extends Handler {
        static int TIMEOUT_MS = 5208;
        static int REPORT_INTERVAL_MS = 700;

        int intervalMs = 20;
        long lastReportTime = 0;
        private boolean running = false;

        private WeakReference<BleScanner> owner = null;
        ReportHandler(BleScanner m) {
            this.owner = new WeakReference<>(m);
        }

        public void stop() {
            running = false;
        }

        public void start(int intervalMs) {
            running = true;
            schedule(intervalMs);
        }

        public void schedule(long delayMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;

            BleScanner m = owner.get();
            if (m == null) return;
            if (m != null) {

                {
                    List<SmoothedSample> alive = new ArrayList<>();
                    synchronized (m.legacyResults) {
                        for (SmoothedSample s : m.legacyResults) {
                            s.smooth();
                            long now = System.currentTimeMillis();
                            // TIMEOUT_MS (5208 ms) is the age after which a sample's raw value is
                            // cleared and the sample dropped.
                            if (now - s.getTimestamp() > TIMEOUT_MS) {
                                s.clearRawValue();
                            } else {
                                alive.add(s);
                            }
                        }
                        m.legacyResults.clear();
                        m.legacyResults.addAll(alive);
                    }
                }

                // A new groups list is built each tick instead of clearing the old one, so a list
                // already given to onGroups is not emptied by the next tick.
                m.groups = new ArrayList<>();
                // The copy constructor reads legacyResults through the synchronized wrapper's
                // toArray, giving a consistent snapshot for the grouping loop.
                for (SmoothedSample sample : new ArrayList<>(m.legacyResults)) {
                    boolean found = false;
                    for (List<SmoothedSample> group : m.groups) {
                        // Samples are bucketed by floor. Each bucket is kept in the order
                        // SmoothedDescComparator defines through binary-search insertion, so the
                        // first sample of a group also fixes its key.
                        if (group.size() > 0 && sample.building.floor == group.get(0).building.floor) {
                            found = true;
                            int idx = Collections.binarySearch(group, sample, new SmoothedSample.SmoothedDescComparator());
                            group.add(-idx - 1, sample);
                            break;
                        }
                    }
                    // A floor seen for the first time starts a new group holding only this sample.
                    if (!found) {
                        List<SmoothedSample> newGroup = new ArrayList<>();
                        newGroup.add(sample);
                        m.groups.add(newGroup);
                    }
                }

                // Groups are reported only after updateLegacyResults has latched its 2000 ms
                // no-new-sample timeout.
                if (m.listener != null && m.rangeTimedOut) {
                    long now = System.currentTimeMillis();
                    if (now - lastReportTime > REPORT_INTERVAL_MS) {
                        m.listener.onGroups(m.groups);
                        lastReportTime = System.currentTimeMillis();
                    }
                }
            }


            schedule(intervalMs);
        }
    }

    /**
     * Power-cycles the adapter. It disables it, polls every 500 ms through enableChecker and then
     * enableRetry until the adapter is back on, and then calls the callback. Returns false only
     * when there is no adapter.
     */
    boolean disableBluetooth(SAILS.ResultListener callback) {
        if (bluetoothAdapter == null) return false;

        bluetoothAdapter.disable();
        pendingDisableCallback = callback;
        new Handler().postDelayed(enableChecker, 500);
        return true;
    }

    /**
     * Waits for the adapter to report off, then requests enable and hands over to enableRetry;
     * while the adapter still reads as on, it keeps polling itself.
     */
    private Runnable enableChecker = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter == null) return;

            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                new Handler().postDelayed(enableRetry, 500);
            } else {
                new Handler().postDelayed(enableChecker, 500);
            }
        }
    };

    /**
     * Polls until the adapter is on, then fetches the adapter and, on Lollipop, the scanner again,
     * so later scans use objects obtained after the restart.
     */
    private Runnable enableRetry = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter == null) return;

            if (bluetoothAdapter.isEnabled()) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (pendingDisableCallback != null) {
                    pendingDisableCallback.onResult();
                }
            } else {
                new Handler().postDelayed(enableRetry, 500);
            }
        }
    };

    /**
     * Callback for the latest disableBluetooth call; a second call before completion replaces it.
     */
    private SAILS.ResultListener pendingDisableCallback = null;

    /**
     * Starts one session; a call while scanning is ignored. With the adapter off and autoEnable
     * true, it schedules an enable request after 200 ms and a retry after 1000 ms, then returns
     * without scanning.
     */
    void startScan() {
        if (!hasBle || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || scanning) {
            return;
        } else if (!bluetoothAdapter.isEnabled() && autoEnable) {
            // Each retry pass increments the generation again, so only the newest retry survives;
            // stopScan bumps it too and cancels them.
            final int generation = ++enableGeneration;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (generation != enableGeneration) {
                        return;
                    }
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }

                    autoEnable = true;
                    scanning = false;
                    Log.d("sails_bt", "enablesource");
                    // Re-entering startScan loops back into the adapter-off branch every second
                    // until Bluetooth is on or stopScan bumps the generation.
                    startScan();
                }
            }, 1000);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // enableRequested makes the enable call happen once per start request, even
                    // though each retry pass schedules this task again.
                    if (enableRequested) return;
                    bluetoothAdapter.enable();
                    enableRequested = true;
                }
            }, 200);
            return;
        }

        boolean badDevice = false;
        for (int i = 0; i < problematicModels.length; i++) {
            // Substring match, so any model string containing a list entry counts.
            if (Build.MODEL.contains(problematicModels[i])) {
                badDevice = true;
                break;
            }
        }

        // Buffers from a previous session are cleared before any new sample is merged.
        scanResults.clear();
        legacyResults.clear();
        groups.clear();
        beaconSnapshot.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Listed models on API 18 to 20 scan continuously instead of cycling 638 ms on and 100
            // ms off.
            if (badDevice) {
                legacyScanner.startLegacy();
            } else {
                legacyScanCycle.start();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (bluetoothAdapter != null) {
                bluetoothAdapter.isOffloadedFilteringSupported();
            }

            // The Lollipop path runs one continuous low-latency scan through FlushScanHandler.
            lollipopScanner.startScan();
        }

        if (locationManager.hasMode(32) || locationManager.hasMode(16)) {
            resultsPoller.start(100);
        }
        if (locationManager.hasMode(128) || locationManager.hasMode(64)) {
            // floorTracker.initialized is reset before the report poller's first tick.
            locationManager.floorTracker.initialized = false;
            reportPoller.start(100);
        }
        if (locationManager.hasMode(256)) {
            reporting = true;
        }

        // scanning and the timeout baselines are set last; checkTimeout and updateLegacyResults
        // measure their 3000 ms and 2000 ms windows from here.
        scanning = true;
        timedOut = false;
        rangeTimedOut = false;
        lastSeenTime = System.currentTimeMillis();
        lastLegacyScanTime = System.currentTimeMillis();

    }

    void setListener(BleScanner.BleScanListener m) {
        listener = m;
    }

    /**
     * When set, receives each device and RSSI right after onDeviceFound has handled it, on the
     * same worker thread.
     */
    private SAILS.RssiListener rssiListener = null;

}
