/*
 * Loaded sample sets are sorted into a private copy, and a single self-rescheduling Runnable walks
 * them by index. play posts it, pause removes it but keeps the index, stop also rewinds, and seek
 * moves the index and reposts it if running. Each step hands the sample to the one Listener, then
 * reports progress to every registered PositionCallback.
 */
package com.fenrovia.engine;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Replays recorded sample sets on a Handler of the creating thread, in timestamp order and with
 * their recorded gaps divided by the speed. Type 1 carries a heading, type 2 a GPS fix and type 3 a
 * BLE scan (SampleSet.withSamples). Progress goes to the position callbacks as the played fraction,
 * the seconds played and the seconds left.
 */
class LocationSignalPlayer {
    interface Listener {
        void onReset();
        void onHeading(double heading);
        void onSamples(List<SmoothedSample> samples);
        void onLocation(Location location);
    }

    private final Handler handler = new Handler();
    private List<SampleSet> samples = new ArrayList<SampleSet>();
    private Listener listener = null;
    private final List<PositionCallback> callbacks = new ArrayList<PositionCallback>();
    private float speed = 1.0F;
    /**
     * Index of the next sample to play.
     */
    private int next = 0;
    private boolean playing = false;
    boolean recording = false;

    /**
     * Plays one sample, then schedules itself for the next after the recorded gap divided by
     * speed: a 1000 ms gap at speed 2 waits 500 ms. At the last sample it clears playing instead
     * of rescheduling.
     */
    private final Runnable playNext = new Runnable() {
        public void run() {
            if (!playing || next >= samples.size()) return;
            SampleSet sample = samples.get(next);
            play(sample);
            next++;
            reportProgress();
            if (next < samples.size()) {
                handler.postDelayed(this, (long) ((samples.get(next).timestamp - sample.timestamp) / speed));
            } else {
                playing = false;
            }
        }
    };

    void setSamples(List<SampleSet> sampleSets) {
        // Stopping first drops any queued run and rewinds, so the old index never points into the
        // new list. The copy keeps later changes to the caller's list out.
        stop();
        samples = new ArrayList<SampleSet>(sampleSets);
        Collections.sort(samples, new Comparator<SampleSet>() {
            public int compare(SampleSet s1, SampleSet s2) {
                return Long.compare(s1.timestamp, s2.timestamp);
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void addCallback(PositionCallback callback) {
        callbacks.add(callback);
    }

    void setSpeed(float speed) {
        // A speed of 0 or below is ignored, since speed divides every delay.
        if (speed > 0) this.speed = speed;
    }

    /**
     * Starts or resumes; starting from the first sample resets the listener first.
     */
    void play() {
        if (playing || samples.isEmpty()) return;
        // After the end, play starts over from the first sample. Resuming from a pause mid-way
        // keeps next and skips onReset.
        if (next >= samples.size()) next = 0;
        if (next == 0 && listener != null) listener.onReset();
        playing = true;
        // Posted without delay, so the current sample plays at once.
        handler.post(playNext);
    }

    void pause() {
        playing = false;
        // next is kept, so play resumes at the same sample.
        handler.removeCallbacks(playNext);
    }

    void stop() {
        pause();
        next = 0;
        reportProgress();
    }

    /**
     * Moves to the first sample at or after the given percentage of the recorded time.
     */
    void seek(int percent) {
        if (samples.isEmpty()) return;
        long start = samples.get(0).timestamp;
        // percent is multiplied before dividing, so timestamps 0 to 10000 at 30 give a target of
        // 3000.
        long target = start + (samples.get(samples.size() - 1).timestamp - start) * percent / 100;
        // The search stops at the last index, so percent 100 or more lands on the last sample and
        // never past it. seek never calls onReset.
        next = 0;
        while (next < samples.size() - 1 && samples.get(next).timestamp < target) next++;
        reportProgress();
        if (playing) {
            handler.removeCallbacks(playNext);
            // A running replay is reposted at once from the new index instead of waiting out the
            // old delay.
            handler.post(playNext);
        }
    }

    boolean startRecording() {
        // Returns false when already recording, leaving the flag unchanged.
        if (recording) return false;
        recording = true;
        return true;
    }

    void stopRecording() {
        recording = false;
    }

    private void play(SampleSet sample) {
        if (listener == null) return;
        // Types other than 1, 2 and 3, and type 3 sets without entries, are skipped.
        if (sample.type == 1) {
            listener.onHeading(sample.heading);
        } else if (sample.type == 2) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(sample.latitude);
            location.setLongitude(sample.longitude);
            location.setAccuracy((float) sample.accuracy);
            location.setSpeed((float) sample.speed);
            // The fix keeps its recorded timestamp, not the replay time.
            location.setTime(sample.timestamp);
            listener.onLocation(location);
        } else if (sample.type == 3 && sample.entries != null) {
            listener.onSamples(toSmoothedSamples(sample.entries));
        }
    }

    /**
     * Entries name beacons by address; those of the loaded building become smoothed samples
     * already smoothed once.
     */
    private List<SmoothedSample> toSmoothedSamples(List<SampleSet.Entry> entries) {
        List<SmoothedSample> result = new ArrayList<SmoothedSample>();
        // With no location manager, no beacon can be matched, so the result is empty.
        if (PositionEstimator.locationManager == null) return result;
        List<Beacon> beacons = PositionEstimator.locationManager.floorManager.beacons;
        // One key Beacon is reused for every lookup, and only its address is set.
        Beacon key = new Beacon();
        for (SampleSet.Entry entry : entries) {
            key.address = entry.key;
            // The binary search needs floorManager.beacons sorted by address. Entries with no
            // match are dropped.
            int index = Collections.binarySearch(beacons, key, new Beacon.BeaconAddressComparator());
            if (index < 0) continue;
            SmoothedSample sample = new SmoothedSample(beacons.get(index));
            sample.setRawValue(entry.value);
            sample.smooth();
            result.add(sample);
        }
        Collections.sort(result, new SmoothedSample.SmoothedDescComparator());
        return result;
    }

    private void reportProgress() {
        // An empty list reports nothing, so stop on an empty player calls no callback.
        if (samples.isEmpty()) return;
        long start = samples.get(0).timestamp;
        float total = (samples.get(samples.size() - 1).timestamp - start) / 1000F;
        // Timestamps 0, 4000 and 10000 with next at 2 give used 4.0 s, total 10.0 s, fraction 0.4
        // and 6.0 s left.
        float used = next == 0 ? 0F : (samples.get(next - 1).timestamp - start) / 1000F;
        // When all samples share one timestamp, total is 0, and the fraction is 1 only after the
        // last sample plays.
        float fraction = total > 0 ? used / total : (next == samples.size() ? 1F : 0F);
        for (PositionCallback callback : callbacks) callback.onPosition(fraction, used, total - used);
    }
}
