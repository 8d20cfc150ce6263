/*
 * Replays recorded scan sets through the engine's signal player and checks both the resulting
 * position and the progress reports. scanNearFirstBeacon builds one scan from the readings
 * PositioningTest keeps for a spot near the first beacon, and both tests pass lists of these scans
 * to SAILS.setLocationSamples. The first test enables BLE, loads the sample building, starts
 * locating and plays six scans to the end. The second test drives seek, play, pause and stop on
 * eleven scans without locating. Player callbacks run only as far as the test advances the main
 * looper.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: recorded BLE sample sets played by LocationSignalPlayer give positions and progress. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {

    /**
     * Builds one scan of type 3 with the given timestamp. Entries use minors 1 to 4, so
     * PositioningTest.NEAR_FIRST_BEACON must hold at least four readings. Each entry's key adds
     * its minor to a fixed base, and its value is the reading at index minor - 1.
     */
    static SampleSet scanNearFirstBeacon(long timestamp) {
        SampleSet set = new SampleSet();
        set.type = 3;
        set.timestamp = timestamp;
        set.entries = new ArrayList<>();
        for (int minor = 1; minor <= 4; minor++) {
            SampleSet.Entry entry = new SampleSet.Entry();
            entry.key = 278885766856704L + minor;
            entry.value = PositioningTest.NEAR_FIRST_BEACON[minor - 1];
            set.entries.add(entry);
        }
        return set;
    }

    @Test
    public void replayedScansGivePositionsAndProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE support and enables the adapter before the engine is built and locating
        // starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        SAILS sails = new SAILS(app);
        sails.loadMapFile(new File("stubs/building"));
        sails.applyMode(32);
        sails.startLocating();

        List<SampleSet> recording = new ArrayList<>();
        // Timestamps run 1000000, 1001000 … 1005000, so the recording spans 5 s. That span is why
        // the last report is 5 s played and 0 s left.
        for (int i = 0; i < 6; i++) recording.add(scanNearFirstBeacon(1000000L + 1000L * i));
        sails.setLocationSamples(recording);
        List<float[]> progress = new ArrayList<>();
        sails.addPositionCallback((fraction, played, left) -> progress.add(new float[] {fraction, played, left}));
        sails.playSignalPlayer();
        // Advances 6 s of looper time in total, which covers the 5 s recording. The real 20 ms
        // sleep between idles also lets wall-clock time pass.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // One progress report per played scan.
        assertEquals(6, progress.size());
        float[] last = progress.get(progress.size() - 1);
        assertEquals(1f, last[0], 0);
        assertEquals(5f, last[1], 0);
        assertEquals(0f, last[2], 0);
        assertEquals("1", sails.getCurrentFloorName());
        // The position must be on floor "1" and within 6 m of PositioningTest's coordinates;
        // longitude comes before latitude in both pairs.
        double metres = SAILSLocationManager.distance(sails.getLongitude(), sails.getLatitude(),
                PositioningTest.LONGITUDE, PositioningTest.LATITUDE);
        assertTrue("position " + metres + " m from the beacon", metres < 6);
    }

    @Test
    public void seekAndStopMoveTheProgress() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        List<SampleSet> recording = new ArrayList<>();
        // Timestamps 0, 1000 … 10000, so the recording spans 10 s.
        for (int i = 0; i < 11; i++) recording.add(scanNearFirstBeacon(1000L * i));
        sails.setLocationSamples(recording);
        List<Float> played = new ArrayList<>();
        sails.addPositionCallback((fraction, seconds, left) -> played.add(seconds));

        // Seeking reports at once, without idling the looper, and 60 lands at 5 s played.
        sails.seekSignalPlayer(60);
        assertEquals(5f, played.get(played.size() - 1), 0);
        sails.playSignalPlayer();
        // After 2.5 s of looper time the last report is 8 s, three seconds past the seek point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(8f, played.get(played.size() - 1), 0);
        sails.pauseSignalPlayer();
        // While paused, 5 s of looper time leave the last report at 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(8f, played.get(played.size() - 1), 0);
        // Stop reports 0 s at once, so playback is back at the start.
        sails.stopSignalPlayer();
        assertEquals(0f, played.get(played.size() - 1), 0);
    }
}
