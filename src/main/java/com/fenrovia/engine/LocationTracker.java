/*
 * Follows GPS fixes from Android's LocationManager, keeping a raw position and a smoothed
 * position. Listener callbacks grade each fix against accuracy thresholds and store it, shifted by
 * an optional offset. A main-looper timer then blends the raw position into the smoothed one.
 * Updates are requested in requestGpsUpdates and removed in stop, both on the main thread; the
 * listener is registered there, so callbacks and timer ticks run on the same thread. start must
 * come before the smoothed getters return anything but zero.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenrovia.engine.core.model.GeoPoint;

import java.lang.ref.WeakReference;

public class LocationTracker implements LocationListener{

    /**
     * Holds the tracker weakly, so a queued message does not keep it alive. start fires the first
     * tick after its delay; later ticks repeat every intervalMs, which is 50 ms.
     */
    static class SmoothingTimer extends Handler {
        WeakReference<LocationTracker> owner;
        SmoothingTimer(LocationTracker tracker) {
            super(Looper.getMainLooper());
            owner = new WeakReference<LocationTracker>(tracker);
        }
        boolean running = true;
        int intervalMs = 50;
        void start(int intervalMs) {
            running = true;
            schedule(intervalMs);
        }
        /**
         * Removing pending message 0 first leaves at most one tick queued.
         */
        public void schedule(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
        @Override public void handleMessage(Message msg) {
            // Timer expired => run smoothing method, and schedule next timer event
            if (owner.get() == null)  return;
            if (owner.get() != null) owner.get().smoothPosition();
            if (running) {
                this.schedule(this.intervalMs);
            }
        }
    };

    private boolean accurate = false;
    private LocationManager locationManager = null;
    /**
     * 1000 means started; start returns early in that state, and stop resets it to 0.
     */
    private int state = 0;
    private double rawLongitude = 0.0;
    private double rawLatitude = 0.0;
    private double smoothedLongitude = 0.0;
    private double smoothedLatitude = 0.0;
    private double accuracy;
    private Context context = null;
    private long lastFixTime = 0;
    /**
     * Grace period after the last good fix, during which a weaker fix does not clear accurate.
     */
    private long maxFixAgeMs = 10000;
    private SmoothingTimer smoothingTimer;
    private GeoPoint offset;
    /**
     * Upper accuracy bound in metres, used together with the speed test in handleLocation.
     */
    float accuracyThreshold = 35;
    /**
     * When true, update requests, location callbacks and stop all return immediately.
     */
    boolean stopped = false;
    boolean recording = false;
    private int retryDelayMs = 5000;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     * The offset is added to both coordinates when set. Otherwise the fix is stored unchanged.
     */
    private void setRawPosition(double rawLongitude, double rawLatitude) {
        this.rawLongitude = rawLongitude;
        this.rawLatitude = rawLatitude;
        if (offset != null) {
            this.rawLongitude = rawLongitude + offset.longitude;
            this.rawLatitude = rawLatitude + offset.latitude;
        }
    }

    private void requestGpsUpdates(final int minTimeMs) {
        if (stopped) {
            return;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // Location updates are registered on the main thread
        final LocationManager manager = locationManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Registered even while GPS is off, so onProviderEnabled retries. A device without a
                // GPS provider registers nothing.
                if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    // Removing first leaves exactly one registration, with the new minimum time.
                    manager.removeUpdates(LocationTracker.this);
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, 1.0f, LocationTracker.this);
                }
            }
        });
    }

    /**
     * Either smoothed coordinate at 0 counts as unset and copies raw. Before the first fix that
     * copies 0 again, so copying continues until a fix arrives. After that, each tick moves 5%
     * toward raw: smoothed 10.0 and raw 11.0 give 10.05.
     */
    private void smoothPosition() {
        if (smoothedLongitude == 0 || smoothedLatitude == 0) {
            smoothedLongitude = rawLongitude;
            smoothedLatitude = rawLatitude;
            return;
        }
        // Weighted average (Exponential moving average)
        double previousWeight =  1.0 - 0.05;
        smoothedLongitude = smoothedLongitude * previousWeight + rawLongitude * (1.0 - previousWeight);
        smoothedLatitude = smoothedLatitude * previousWeight + rawLatitude * (1.0 - previousWeight);
    }

    /**
     * The strict bound is the smaller of accuracyThreshold and 10. A fix within 10 m is accepted.
     * A fix within 35 m is accepted only if it reports a speed under 7 m/s: accuracy 20 at speed 2
     * passes, accuracy 20 without a speed does not. A rejected fix still moves the raw position.
     * It clears accurate only when it has no accuracy or the last good fix is at least 10 s old.
     */
    void handleLocation(Location loc) {

        float locAccuracyThreshold = accuracyThreshold < 10 ? accuracyThreshold : 10;
        Log.e("SAILS",  "GPS Acc:" + loc.getAccuracy());
        if ((loc.hasAccuracy() && loc.getAccuracy() <= locAccuracyThreshold) || (loc.hasAccuracy() && loc.getAccuracy() <= accuracyThreshold && loc.hasSpeed() && loc.getSpeed() < 7)) {
            Log.e("SAILS",  "GPS Acc check in");
            accurate = true;
            accuracy = loc.getAccuracy();
            lastFixTime = System.currentTimeMillis();
        } else {
            // Keep the accurate state for up to maxFixAgeMs after the last good fix,
            // when updating without good accuracy.
            if (!loc.hasAccuracy() || System.currentTimeMillis() - lastFixTime >= maxFixAgeMs) {
                if (loc.hasAccuracy()) accuracy = loc.getAccuracy();
                accurate = false;
            }
        }

        // A location has been found (accurate or not..)
        setRawPosition(loc.getLongitude(), loc.getLatitude());
    }


    @Override
    public void onLocationChanged(Location location) {

        if (stopped) return;
        handleLocation(location);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Re-registers with retryDelayMs (5000) as the minimum time, not the 1000 used by start.
     */
    @Override
    public void onProviderEnabled(String provider) {
        // Request GPS updates again once the provider is enabled.
        requestGpsUpdates(retryDelayMs);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Zeroing the smoothed position makes the first timer tick copy the raw position.
     */
    void start() {
        if (state == 1000) return;
        state = 1000;
        requestGpsUpdates(1000);
        smoothedLongitude = 0.0;
        smoothedLatitude = 0.0;
        smoothingTimer = new SmoothingTimer(this);
        smoothingTimer.start(500);
    }

    /**
     * Stops the timer before unregistering, so no tick runs after this point on the main thread.
     */
    void stop() {
        if (stopped) {
            return;
        }
        accurate = false;
        state = 0;
        if (smoothingTimer != null) {
            smoothingTimer.running = false;
            smoothingTimer.removeMessages(0);
        }
        // Updates are removed on the main thread, like they were requested.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager != null) {
                    locationManager.removeUpdates(LocationTracker.this);
                    locationManager = null;
                }
            }
        });

    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getSmoothedLatitude() {
        return smoothedLatitude;
    }

    public double getSmoothedLongitude() {
        return smoothedLongitude;
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setOffset(GeoPoint geoPoint) {
        this.offset = geoPoint;
    }
}
