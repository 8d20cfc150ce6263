/*
 * Turns accelerometer readings into step events and hands them to the motion tracker of the shared
 * SAILSLocationManager. Callers feed raw readings through accumulateAcceleration. A Handler tick
 * about every 20 ms averages them into one magnitude, subtracts 9.8 and runs it through a 32-tap
 * filter in filterSample; updateStepState then counts a step each time the filtered value swings
 * across ±stepMinInterval. Before a step is dispatched, projectOntoSegments finds the nearest
 * fingerprint segment of the active floor and decides whether the step is applied along it.
 * startSampling begins the tick loop and stopSampling ends it at the next tick.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

class StepSignalProcessor{

    SAILSLocationManager locationManager;

    /**
     * Weights of the 32-tap filter; index 0 multiplies the newest sample and index 31 the oldest.
     */
    final double[] filterCoefficients = new double[]{
            0.003,0.278,0.556,0.828,1.083,1.308,1.492,1.621,1.682,1.664,
            1.560,1.371,1.102,0.770,0.394,0.001,-0.382,-0.728,-1.018,-1.236,
            -1.378,-1.445,-1.445,-1.392,-1.300,-1.183,-1.053,-0.918,-0.780,-0.638,
            -0.489,-0.326
    };
    /**
     * Next write slot in sampleBuffer, wrapped back to 0 once it reaches 32.
     */
    private int bufferIndex = 0;
    private double filteredValue = 0.0;
    /**
     * Running step counter, not a distance: each threshold crossing adds 0.5 and each pending step
     * while stopped adds 1; only its integer part is compared with stepCount.
     */
    private float stepLength = 0.0F;
    private boolean stepReady = false;
    private double[] sampleBuffer = new double[32];
    /**
     * Hysteresis state: true while waiting for the filtered value to rise above stepMinInterval,
     * false while waiting for it to fall below its negative.
     */
    private boolean rising = true;
    /**
     * Together with headingOffset, strideOffset, strideGain, strideBias and strideLength, a
     * coefficient of the stride formula in updateStepState.
     */
    private double peakThreshold = 20.5;
    private double headingOffset = -0.265487;
    private double strideOffset = -5.84071;
    double strideGain = 1.0;
    double strideBias = 0.0;
    private float stepFrequency = 0.0F;
    private float accelMagnitude = 0.0F;
    private float lateralSpeed = 0.0F;
    private int stepCount = 0;
    /**
     * Nanosecond time of the previous counted step; step frequency is the reciprocal of the gap to
     * it.
     */
    private long lastStepTime = System.nanoTime();
    private float speed = 0.0F;
    float heading = 0.0F;
    float maxHeadingDelta = 55.0F;
    long lastStepTimeMillis = System.currentTimeMillis();
    /**
     * Threshold on the filtered value, used as +10 and -10.
     */
    float stepMinInterval = 10.0F;
    float strideLength = 1.8F;
    /**
     * Number of readings summed into sumX, sumY and sumZ since the last tick.
     */
    int sampleCount = 0;
    private SamplingHandler sampler;
    /**
     * Set by markPendingStep; updateStepState consumes it as a step only while the manager is
     * stopped.
     */
    boolean pendingStep = false;
    List<PositionEstimator> matchedSegments;
    /**
     * Set by projectOntoSegments when the heading lies within maxHeadingDelta of the matched
     * segment's line; steps then use lateralSpeed.
     */
    boolean turning;
    /**
     * Set by projectOntoSegments to mark that a segment was matched within the distance limit.
     */
    boolean reversed;
    boolean segmentFound;
    float sumX;
    float sumY;
    float sumZ;
    private long lastStepNanos;

    StepSignalProcessor(SAILSLocationManager locationRef) {
        this.sampler = new SamplingHandler(this);
        this.locationManager = locationRef;
    }


    /**
     * Walks backwards from the newest slot, so coefficient i meets the sample stored i calls
     * earlier. The buffer starts zeroed, so the first 31 outputs mix in zeros. Each call also runs
     * updateStepState on the new value.
     */
    double filterSample(double sample) {
        if (this.bufferIndex == 32) {
            this.bufferIndex = 0;
        }

        this.sampleBuffer[this.bufferIndex] = sample;
        double sum = 0.0;
        int i = 0;
        int idx = this.bufferIndex;

        for(int n = 32; i < n; ++i) {
            sum += this.filterCoefficients[i] * this.sampleBuffer[idx];
            if (--idx == -1) {
                idx = 31;
            }
        }

        ++this.bufferIndex;
        this.filteredValue = sum;
        this.updateStepState();
        return this.filteredValue;
    }

    /**
     * Only clears the flag; a tick already queued still runs, but runSamplingLoop returns at once
     * without rescheduling, which ends the loop.
     */
    void stopSampling() {
        this.sampler.active = false;
    }

    /**
     * Sums are averaged and reset at the next tick, so any number of readings may arrive between
     * ticks.
     */
    void accumulateAcceleration(float csvX, float csvY, float csvZ) {
        this.sumX += csvX;
        this.sumY += csvY;
        this.sumZ += csvZ;
        ++this.sampleCount;
    }

    /**
     * The first tick runs after delayMs; each tick then schedules the next one.
     */
    void startSampling(int delayMs) {
        this.sampler.active = true;
        this.sampler.scheduleTick((long)delayMs);
    }

    /**
     * While running, a rise above +stepMinInterval and the following fall below -stepMinInterval
     * each add 0.5, so one full swing is one step. While stopped, only a pending step from
     * markPendingStep counts, as a whole step.
     */
    void updateStepState() {
        boolean stepDetected;
        if (this.locationManager.stopped) {
            stepDetected = this.pendingStep;
            this.pendingStep = false;
        } else if (this.rising) {
            if (this.filteredValue > stepMinInterval) {
                stepDetected = true;
                this.rising = false;
            } else {
                stepDetected = false;
            }
        } else if (this.filteredValue < -stepMinInterval) {
            stepDetected = true;
            this.rising = true;
        } else {
            stepDetected = false;
        }

        if (stepDetected) {
            if (this.locationManager.stopped) {
                this.stepLength += 1.0F;
            } else {
                this.stepLength = (float)((double)this.stepLength + 0.5);
            }

            // Acts only when the integer count moves on: at 0.5 the count is 0, equal to stepCount
            // 0, so nothing happens; at 1.0 it differs and the step is processed.
            if (this.stepLength == 0.0F || (int)this.stepLength == this.stepCount) {
                return;
            }

            this.lastStepNanos = System.nanoTime();
            // Steps per second from the nanosecond gap; a 500 ms gap gives 2.0.
            this.stepFrequency = (float)((double)1.0E9F / (double)((float)(this.lastStepNanos - this.lastStepTime)));
            // With the defaults at 2 steps per second: 1.8 × (20.5 × 2 − 0.265487) − 5.84071 ≈
            // 67.48, which runSamplingLoop divides by 100 before passing it to the tracker.
            double strideRaw = this.strideGain
                    * ((double)this.strideLength
                    * (this.peakThreshold * (double)this.stepFrequency + this.headingOffset)
                    + this.strideOffset + this.strideBias);
            this.accelMagnitude = (float)strideRaw;
            this.speed += this.accelMagnitude;
            this.stepCount = (int)this.stepLength;
            this.lastStepTime = this.lastStepNanos;
            this.stepReady = true;
            this.lastStepTimeMillis = System.currentTimeMillis();
        }

    }

    /**
     * Clears the ready flag and returns the running step count.
     */
    float takeStepLength() {
        this.stepReady = false;
        return this.stepLength;
    }

    /**
     * One Handler tick: refreshes the tracker and heading histogram, forms one acceleration
     * magnitude, processes it once for each 20 ms slot that has come due, then schedules the next
     * tick.
     */
    void runSamplingLoop() {
        if (!this.sampler.active) {
            return;
        }
        this.locationManager.motionTracker.smoothPosition();
        this.locationManager.updateHeadingHistogram();
        this.sampler.tickCount += 1L;
        double sample;
        // With no new readings since the last tick the previous magnitude is reused, so the filter
        // still advances at a steady rate; otherwise the mean vector's length is used and the sums
        // restart.
        if (this.sampleCount == 0) {
            sample = (double)this.sampler.lastValue;
        } else {
            sample = Math.pow(
                    Math.pow(this.sumX / this.sampleCount, 2.0)
                            + Math.pow(this.sumY / this.sampleCount, 2.0)
                            + Math.pow(this.sumZ / this.sampleCount, 2.0),
                    0.5);
            this.sumX = 0.0F;
            this.sumY = 0.0F;
            this.sumZ = 0.0F;
            this.sampleCount = 0;
            sampler.lastValue = sample;
        }

        // Process one sample per 20 ms tick until caught up with the clock
        long drift;
        while (true) {
            // Filtering and step dispatch wait until the active floor reports isAllFinished; the
            // timing logic below runs either way.
            if (this.locationManager.activeFloor != null && this.locationManager.activeFloor.isAllFinished()) {
                // Subtracting 9.8 makes a device at rest give a value near zero.
                this.filterSample(sample - 9.8);
                this.projectOntoSegments();
                if (this.stepReady) {
                    takeStepLength();
                    if ((double)this.stepLength != 0.0) {
                        // Dispatch depends on whether floorTracker is locked, on mode flag 512 and
                        // on which sensors are present; with a locked floor and both gyroscope and
                        // magnetometer, the stride moves the tracker and targetFound is set.
                        if (this.locationManager.floorTracker.locked) {
                            if (!this.locationManager.hasMode(512)) {
                                if (this.locationManager.hasGyroscope && this.locationManager.hasMagnetometer) {
                                    this.locationManager.targetFound = true;
                                    this.locationManager.motionTracker.onStep((float)(this.accelMagnitude / 100.0));
                                } else {
                                    this.locationManager.motionTracker.boostAccuracy();
                                }
                            } else {
                                this.locationManager.motionTracker.boostLow();
                            }
                        } else {
                            Log.d("StepSignalProcessing", "enableTriLocation");
                            this.locationManager.updateTraceAngle();
                            if (!this.locationManager.hasMode(512)) {
                                if (this.locationManager.hasWifi || this.locationManager.listening) {
                                    // When projectOntoSegments set turning, the step is the
                                    // stride's component along the matched segment, negated and
                                    // scaled by 1/100, instead of the plain stride.
                                    if (!this.turning) {
                                        this.locationManager.motionTracker.onStep((float)(this.accelMagnitude / 100.0));
                                    } else {
                                        this.locationManager.motionTracker.onSensorStep((float)(-this.lateralSpeed
                                                / 100.0));
                                    }
                                } else if (!this.locationManager.hasMagnetometer) {
                                    this.locationManager.motionTracker.boostAccuracy();
                                } else if (!this.turning) {
                                    this.locationManager.motionTracker.onStep((float)(this.accelMagnitude / 100.0));
                                } else {
                                    this.locationManager.motionTracker.onSensorStep((float)(-this.lateralSpeed
                                            / 100.0));
                                }
                            } else {
                                this.locationManager.motionTracker.boostLow();
                            }
                        }
                    }
                }
            }

            // drift is how far the slot for tickCount lies ahead of now, in nanoseconds. More than
            // 3 ms ahead ends the catch-up; more than 1 s behind restarts the clock base;
            // otherwise the same sample is processed again for the next slot.
            drift = this.sampler.tickCount * 20000000L
                    + this.sampler.startNanos - System.nanoTime();
            if (drift > 3000000L) {
                break;
            }
            if (drift < -1000000000L) {
                this.sampler.startNanos = System.nanoTime();
                this.sampler.tickCount = 0L;
                break;
            }
            ++this.sampler.tickCount;
        }

        // The next tick is due 5 ms before its slot; a drift of 18 ms waits 13 ms. Handler treats
        // a negative delay as zero, so after a reset the next tick runs at once.
        this.sampler.scheduleTick(drift / 1000000L - 5L);
    }

    boolean isSampling() {
        return this.sampler.active;
    }

    /**
     * Finds the nearest fingerprint segment of the active floor whose span contains the foot of
     * the perpendicular from the current position, then derives lateralSpeed, heading and turning
     * from it. Each segment runs from the first to the last estimator of a set, with latitude used
     * as x and longitude as y. Returns turning, which stays false when nothing matches or the
     * floor has no fingerprints.
     */
    boolean projectOntoSegments() {
        List<PositionEstimator> bestCandidate = null;
        this.matchedSegments = null;
        this.turning = false;
        this.reversed = false;
        this.segmentFound = false;
        if (this.locationManager.activeFloor != null && this.locationManager.activeFloor.fingerprints != null) {
            double bestProximity = 1000000.0;

            for (List<PositionEstimator> candidateSet : this.locationManager.activeFloor.fingerprints) {
                if (candidateSet.size() < 1) {
                    continue;
                }

                // Modes 32 or 128 keep only sets whose first sampleCount is 1; otherwise modes 2
                // or 8 keep only sets whose first sampleCount is 0; with none of these modes every
                // non-empty set is kept.
                if (!this.locationManager.hasMode(32) && !this.locationManager.hasMode(128)) {
                    if ((this.locationManager.hasMode(2) || this.locationManager.hasMode(8))
                            && candidateSet.get(0).sampleCount != 0) {
                        continue;
                    }
                } else if (candidateSet.get(0).sampleCount != 1) {
                    continue;
                }

                double x1 = candidateSet.get(0).latitude;
                double y1 = candidateSet.get(0).longitude;
                double xLower = candidateSet.get(candidateSet.size() - 1).latitude;
                double yLower = candidateSet.get(candidateSet.size() - 1).longitude;
                double heading2;
                double perpendicularSlope;
                // Vertical and horizontal segments are marked with the largest double as a slope
                // so they take their own branches below.
                if (x1 == xLower) {
                    heading2 = 1.7976931348623157E308;
                    perpendicularSlope = 0.0;
                } else {
                    heading2 = (yLower - y1) / (xLower - x1);
                    if (heading2 == 0.0) {
                        perpendicularSlope = 1.7976931348623157E308;
                    } else {
                        perpendicularSlope = -1.0 / heading2;
                    }
                }

                // Foot of the perpendicular from the current position onto the segment
                double projX = x1;
                double projY = y1;
                boolean insidePerpendicularSegment;
                if (heading2 != 1.7976931348623157E308 && heading2 != 0.0) {
                    double intercept = y1 - heading2 * x1;
                    double perpendicularIntercept = this.locationManager.getCurrentY()
                            - this.locationManager.getCurrentX() * perpendicularSlope;
                    // yAtStart and yAtEnd are the perpendiculars through the two ends evaluated at
                    // the current x; the current y lying between them means the foot falls within
                    // the segment.
                    double yAtStart = this.locationManager.getCurrentX() * perpendicularSlope + (y1 - x1 * perpendicularSlope);
                    double yAtEnd = this.locationManager.getCurrentX() * perpendicularSlope
                            + (yLower - xLower * perpendicularSlope);
                    if (!((this.locationManager.getCurrentY() - yAtStart) * (this.locationManager.getCurrentY() - yAtEnd) <= 0.0)) {
                        projY = 1.7976931348623157E308;
                        insidePerpendicularSegment = false;
                        projX = 1.7976931348623157E308;
                    } else {
                        double slopeDiff = heading2 - perpendicularSlope;
                        // Intersection of the segment's line with the perpendicular through the
                        // current position.
                        projX = (perpendicularIntercept - intercept) / slopeDiff;
                        projY = (heading2 * perpendicularIntercept - perpendicularSlope * intercept) / slopeDiff;
                        insidePerpendicularSegment = true;
                    }
                } else if (heading2 == 0.0) {
                    // Horizontal segment: the foot is inside when the current x lies between the
                    // end x values, and it keeps y1.
                    if (!((this.locationManager.getCurrentX() - x1) * (this.locationManager.getCurrentX() - xLower) <= 0.0)) {
                        projY = 1.7976931348623157E308;
                        insidePerpendicularSegment = false;
                        projX = 1.7976931348623157E308;
                    } else {
                        projX = this.locationManager.getCurrentX();
                        insidePerpendicularSegment = true;
                    }
                } else if (heading2 != 1.7976931348623157E308
                        || !((this.locationManager.getCurrentY() - y1) * (this.locationManager.getCurrentY() - yLower) <= 0.0)) {
                    projY = 1.7976931348623157E308;
                    insidePerpendicularSegment = false;
                    projX = 1.7976931348623157E308;
                } else {
                    // Vertical segment with the current y between its ends: the foot keeps x1 and
                    // takes the current y.
                    projY = this.locationManager.getCurrentY();
                    insidePerpendicularSegment = true;
                }

                if (insidePerpendicularSegment) {
                    this.segmentFound = true;
                    double gap = this.locationManager.scaledDistance(this.locationManager.getCurrentX(), this.locationManager.getCurrentY(), projX, projY);
                    // Only a scaled distance of 5 or less counts, and the nearest set wins;
                    // segmentFound is set for any covering segment, even one too far away.
                    if (gap <= 5.0 && gap < bestProximity) {
                        this.matchedSegments = candidateSet;
                        this.reversed = true;
                        bestCandidate = candidateSet;
                        bestProximity = gap;
                    }
                }
            }

            if (this.reversed) {
                double x1 = bestCandidate.get(0).latitude;
                double y1 = bestCandidate.get(0).longitude;
                double xLower = bestCandidate.get(bestCandidate.size() - 1).latitude;
                double yLower = bestCandidate.get(bestCandidate.size() - 1).longitude;
                double gap = Math.sqrt(Math.pow(x1 - xLower, 2.0) + Math.pow(y1 - yLower, 2.0));

                // Dot product of the stride, pointed along 90 minus getHeadingVariance degrees,
                // with the unit vector from the segment's last point to its first.
                this.lateralSpeed = (float)(
                        (double)this.accelMagnitude
                                * Math.cos((double)((90.0F - this.locationManager.getHeadingVariance()) / 180.0F) * 3.141592653589793)
                                * ((x1 - xLower) / gap)
                                + (double)this.accelMagnitude
                                * Math.sin((double)((90.0F - this.locationManager.getHeadingVariance()) / 180.0F) * 3.141592653589793)
                                * ((y1 - yLower) / gap));
                this.heading = (float)SAILSLocationManager.bearingDegrees(x1, y1, xLower, yLower);
                this.locationManager.setHeadingOffset(this.heading);
                // The sine's absolute value ignores direction along the line: with maxHeadingDelta
                // 55, a difference of 20 or 160 degrees sets turning, 90 does not.
                double headingDelta = this.locationManager.getHeadingVariance() - this.heading;
                double deviation = Math.abs(Math.sin(headingDelta * 3.141592653589793 / 180.0));
                if (deviation < Math.sin((double)this.maxHeadingDelta * 3.141592653589793 / 180.0)) {
                    this.turning = true;
                }
            }

            return this.turning;
        } else {
            return this.turning;
        }
    }

    void markPendingStep() {
        this.pendingStep = true;
    }

    /**
     * Runs on the looper of the thread that constructs the processor, which must have one. The
     * weak reference keeps queued ticks from holding the processor; once it is collected, ticks do
     * nothing.
     */
    static class SamplingHandler extends Handler {
        long tickCount = 0L;
        boolean active = false;
        long startNanos = 0L;
        double lastValue = 0.0;
        private WeakReference<StepSignalProcessor> owner;

        SamplingHandler(StepSignalProcessor processor) {
            this.startNanos = System.nanoTime();
            this.owner = new WeakReference<>(processor);
        }

        /**
         * Removing pending tick messages first keeps at most one tick queued.
         */
        public void scheduleTick(long delayMs) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.owner.get() == null) {
                return;
            }

            if (this.owner.get() != null) {
                ((StepSignalProcessor) this.owner.get()).runSamplingLoop();
                Log.d("IMUSamplingHandler", "handler");
            }

        }
    }
}
