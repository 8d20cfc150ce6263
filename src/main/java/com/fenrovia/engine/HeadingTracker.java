/*
 * Tracks a device heading from sensor samples. OrientationFilter turns each setSensors sample into
 * a wrapped bearing, integrates a rotation rate weighted by accelerometer tilt into
 * smoothedHeading, smooths the bearing and sets a stability flag. updateHeading chooses which of
 * these becomes heading. adjustHeading snaps the integrated heading onto the location manager's
 * trace heading or bearingTarget, or onto their opposite, when the bearing lies within
 * alignmentWindow; the window narrows after a fix and widens again after timeouts. setSensors must
 * run before updateFilter and updateStability, because the arrays and timestamps they read are
 * assigned there.
 */
package com.fenrovia.engine;

class HeadingTracker {
    /**
     * The four static limits are read only by isOutOfRange: magnitudeAverage must lie within
     * headingTolerance of headingCenter, and offsetDegrees plus offsetCorrection must lie within
     * offsetTolerance.
     */
    static float offsetCorrection = 35;
    static float offsetTolerance = 40;
    static float headingCenter = 35;
    static float headingTolerance = 30;
    double heading;
    SAILSLocationManager locationManager;
    double biasA = 0;
    double biasB = 0;
    /**
     * Degrees added to the integrated headingDegF to form smoothedHeading; setHeading replaces it
     * on every fix and reset sets it back to zero.
     */
    double offset = 0;
    double pendingSample;
    /**
     * Second reference direction for adjustHeading; it is compared only through cosines, so it
     * needs no wrapping into -180..180.
     */
    double bearingTarget = 1000;
    OrientationFilter filter = new OrientationFilter();
    float accuracy = Float.MAX_VALUE;
    boolean adjusting = false;
    boolean locked = false;
    long lastUpdate = 0;
    long startTime = System.currentTimeMillis();
    /**
     * Half-width in degrees of the cone around a reference direction that counts as aligned: 22.5
     * while searching or after a timeout, 11.25 right after a fix.
     */
    double alignmentWindow = (float) 22.5;
    boolean searching = true;
    long lastSearchTime = System.currentTimeMillis();
    int fixCount = 0;

    HeadingTracker(SAILSLocationManager locationManager) {
        this.locationManager = locationManager;
    }

    class OrientationFilter {

        double bearing;
        private double elapsedSeconds;
        private double angularRate;
        double smoothedRate;
        double rateDifference;
        private float[] accel;
        private float[] orientationVector;
        private float[] magneticField;
        private float rawAngle;
        private double gravityMagnitude;
        double magneticMagnitude;
        float tilt;
        private float[] gravityUnit;
        private float[] magneticUnit;
        private double timeStep;
        private double rawRate;
        private double filteredRate;
        double angularAcceleration;
        double filteredAccel;
        private double smoothing;
        /**
         * -1 after construction and reset. The first setSensors raises it to 0, and updateFilter
         * integrates only from the second sample, once a previous rate and timestamp exist.
         */
        int updateCount = -1;
        private double magnitudeAverage = 35.0;
        float offsetDegrees = -35.0F;
        private long prevNanos = System.nanoTime();
        private long nowNanos = System.nanoTime();
        private double prevRate = 0.0;
        double smoothedHeading = 0.0;
        private float headingDegF = 90.0F;
        private double deltaDegrees = 0.0;
        double rawBearing = 0.0;
        double smoothedBearing = 0.0;
        float rawDegrees = 0.0F;
        private float prevDegrees = 0.0F;
        private long prevTimeNanos = System.nanoTime();
        private long timeNanos = System.nanoTime();
        double threshold = 1000;
        boolean stable = false;
        private boolean stableLocked = false;
        long lastFixTime = System.currentTimeMillis();
        long lastStableCheck = System.currentTimeMillis();

        /**
         * Projects orientationVector[1] and [2] onto one axis, weighted by the horizontal share of
         * gravity (sqrt of accel x² + y² over its full magnitude) and its complement. Rates under
         * 0.17 in size are zeroed, and the result is integrated over the nanoTime step into
         * headingDegF. Reads accel, gravityMagnitude and orientationVector as set by the latest
         * setSensors.
         */
        void updateFilter() {
            double tx, norm;
            double sqrt = Math.sqrt(Math.pow(accel[0], 2.0) + Math.pow(accel[1], 2.0));
            double gravity = sqrt / gravityMagnitude;
            double sqrt2 = Math.sqrt(1.0 - Math.pow(gravity, 2.0));
            double dot;
            dot = gravity * ((double) this.orientationVector[1]) + sqrt2 * ((double) this.orientationVector[2]);
            this.rawRate = dot;
            this.filteredRate = dot;
            // small rotation rates are treated as noise
            if (Math.abs(dot) < 0.17) {
                this.filteredRate = 0.0;
            }
            this.nowNanos = System.nanoTime();
            double elapsedNanos = nowNanos - this.prevNanos;
            this.timeStep = elapsedNanos / 1.0E9;
            if (this.updateCount > 0) {
                // trapezoidal integration of the rotation rate
                double angle = Math.toDegrees(-((this.filteredRate + this.prevRate) * this.timeStep * 0.5));
                // Example: rates 0.5 and 0.3 over a 0.02 s step give -(0.8 × 0.02 × 0.5) = -0.008
                // rad, about -0.46 degrees; the minus sign turns headingDegF down for positive
                // rates.
                this.deltaDegrees = angle;
                double heading = this.headingDegF;
                heading += angle;
                this.headingDegF = (float) heading;
                tx = Math.sin(Math.toRadians(this.headingDegF + offset));
                double off = this.headingDegF;
                double off2 = offset;
                norm = Math.cos(Math.toRadians(off + off2));
                // atan2 of the sine and cosine wraps headingDegF + offset into -180..180, so 200
                // becomes -160.
                this.smoothedHeading = Math.toDegrees(Math.atan2(tx, norm));
            }
            // Degrees per second over the last step. Until integration starts it reuses the
            // previous deltaDegrees. updateStability low-pass filters this value into
            // filteredAccel.
            this.angularAcceleration = deltaDegrees / timeStep;
            this.prevRate = this.filteredRate;
            this.prevNanos = this.nowNanos;
        }

        /**
         * Rebases the integrated heading on a fix: the fix goes into offset and headingDegF
         * restarts at 0, so smoothedHeading equals the fix wrapped, e.g. 270 gives -90, until
         * further rotation accumulates.
         */
        void setHeading(double heading) {
            HeadingTracker.this.offset = heading;
            this.headingDegF = 0.0f;
            this.smoothedHeading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(heading)), Math.cos(Math.toRadians(heading))));
        }

        /**
         * Copies the three arrays, so later changes by the caller do not reach the filter. Derives
         * gravity and magnetic unit vectors and the running field magnitude. Turns rawAngleValue,
         * read as radians, plus biasA and biasB into bearing in -180..180.
         */
        void setSensors(float[] accelValues, float[] magValues, float[] orientationValues, float rawAngleValue) {
            this.accel = accelValues.clone();
            this.magneticField = magValues.clone();
            this.orientationVector = orientationValues.clone();
            this.rawAngle = rawAngleValue;
            this.updateCount += 1;

            this.gravityMagnitude = Math.sqrt(Math.pow(this.accel[0], 2.0) + Math.pow(this.accel[1], 2.0) + Math.pow(this.accel[2], 2.0));

            this.gravityUnit = new float[3];
            this.gravityUnit[0] = (float) (-this.accel[0] / this.gravityMagnitude);
            this.gravityUnit[1] = (float) (-this.accel[1] / this.gravityMagnitude);
            this.gravityUnit[2] = (float) (-this.accel[2] / this.gravityMagnitude);

            this.magneticMagnitude = (float) Math.sqrt(Math.pow(magneticField[0], 2.0) + Math.pow(magneticField[1], 2.0) + Math.pow(magneticField[2], 2.0));
            // Average of 0.9 old plus 0.1 new: starting from 35, a sample of 45 gives 36.
            this.magnitudeAverage = (this.magnitudeAverage * 0.9) + (this.magneticMagnitude * 0.1);

            this.magneticUnit = new float[3];
            this.magneticUnit[0] = (float) (this.magneticField[0] / this.magneticMagnitude);
            this.magneticUnit[1] = (float) (this.magneticField[1] / this.magneticMagnitude);
            this.magneticUnit[2] = (float) (this.magneticField[2] / this.magneticMagnitude);

            this.rawDegrees = (float) Math.toDegrees(this.rawAngle);

            double headingRad = Math.sin(Math.PI * (this.rawDegrees + biasA + biasB) / 180.0);
            double headingCos = Math.cos(Math.PI * (this.rawDegrees + biasA + biasB) / 180.0);
            // Example: 170 degrees plus a bias of 20 gives 190, which atan2 returns as -170.
            this.bearing = (Math.atan2(headingRad, headingCos) / Math.PI) * 180.0;

            // Paired with prevTimeNanos in updateStability to time the change in rawDegrees.
            this.timeNanos = System.nanoTime();
        }

        /**
         * Sets rawBearing to the latest bearing. When a step was seen within 3 s and minDistance
         * is set, it may replace the target with minDistance. The target is then low-pass filtered
         * into smoothedBearing, keeping 0.9 of the old value.
         */
        void updateBearing() {
            double target = this.bearing;
            this.rawBearing = target;

            // Hysteresis: a snap starts only when the bearing is within 25 degrees (0.436 rad) of
            // minDistance and holds until it drifts past 50 degrees (0.873 rad), so the target
            // does not flicker near one edge.
            if (System.currentTimeMillis() - locationManager.traceTracker.lastStepTimeMillis < 3000 && locationManager.minDistance != Float.MAX_VALUE) {
                if (!stableLocked) {
                    double diff = HeadingTracker.this.locationManager.headingFusion.filter.rawBearing - locationManager.minDistance;
                    double wrapped = Math.cos(Math.PI * diff / 180.0);
                    if (wrapped > Math.cos(0.4363323129985824)) {
                        stableLocked = true;
                        target = locationManager.minDistance;
                    }
                } else {
                    double diff = HeadingTracker.this.locationManager.headingFusion.filter.rawBearing - locationManager.minDistance;
                    double wrapped = Math.cos(Math.PI * diff / 180.0);
                    if (wrapped > Math.cos(0.8726646259971648)) {
                        target = locationManager.minDistance;
                    } else {
                        stableLocked = false;
                    }
                }
            }
            this.smoothing = 0.9;
            // unwrap so the smoothing does not jump across the 180 degree seam
            if (this.smoothedBearing - target > 180.0) {
                this.smoothedBearing -= 360.0;
            } else if (this.smoothedBearing - target < -180.0) {
                this.smoothedBearing += 360.0;
            }
            // Example: smoothed 170 and target -170 first unwrap to -190, then blend to -188,
            // which the next line wraps to 172.
            this.smoothedBearing = (target * (1.0 - this.smoothing)) + (this.smoothing * this.smoothedBearing);
            this.smoothedBearing = (Math.atan2(Math.sin(Math.PI * this.smoothedBearing / 180.0), Math.cos(Math.PI * this.smoothedBearing / 180.0)) / Math.PI) * 180.0;
        }

        /**
         * Returns the stable flag, which adjustHeading treats as a veto on fixes. With only a
         * magnetometer, the flag is re-evaluated from isOutOfRange at most every 3 s after a true
         * result. With neither sensor or only a gyroscope, it is returned unchanged. With both
         * sensors, it compares a smoothed rate from rawDegrees with filteredAccel.
         */
        boolean updateStability() {
            if (!locationManager.hasMagnetometer || !locationManager.hasGyroscope) {
                if (locationManager.hasMagnetometer && !locationManager.hasGyroscope) {
                    if (System.currentTimeMillis() - lastStableCheck > 3000) {
                        if (!isOutOfRange()) {
                            stable = false;
                        } else {
                            stable = true;
                            lastStableCheck = System.currentTimeMillis();
                        }
                    }
                }
                return stable;
            } else {
                double diff = this.timeNanos - this.prevTimeNanos;
                this.elapsedSeconds = diff / 1.0E9;

                double degreeDelta;
                // Only same-sign angles give a rate, so a jump across ±180 (179 to -179 would read
                // as -358) is skipped and the previous angularRate is kept.
                if (this.rawDegrees * this.prevDegrees > 0.0f) {
                    degreeDelta = this.rawDegrees - this.prevDegrees;
                    this.angularRate = degreeDelta / this.elapsedSeconds;
                }

                this.smoothedRate = (this.smoothedRate * 0.9) + (this.angularRate * 0.1 / 13.0);
                this.filteredAccel = (this.filteredAccel * 0.95) + (this.angularAcceleration * 0.05);
                this.rateDifference = this.smoothedRate - this.filteredAccel;

                // A true result is held for 3 s, because lastStableCheck advances only when the
                // flag turns true.
                if (System.currentTimeMillis() - this.lastStableCheck > 3000) {
                    if (Math.abs(this.rateDifference) > threshold) {
                        this.stable = true;
                        this.lastStableCheck = System.currentTimeMillis();
                    } else {
                        this.stable = false;
                    }
                }

                this.prevDegrees = this.rawDegrees;
                this.prevTimeNanos = this.timeNanos;
                return stable;
            }
        }

        /**
         * Returns false only when both magnitudeAverage and offsetDegrees are inside their
         * tolerances; with the starting values 35 and -35 both deviations are 0.
         */
        boolean isOutOfRange() {
            double magDelta = this.magnitudeAverage - headingCenter;
            if (Math.abs(magDelta) < headingTolerance) {
                if (Math.abs(this.offsetDegrees + offsetCorrection) < offsetTolerance) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Records a fix: seeds minDistance when the manager has no path points, rebases the filter,
     * narrows the window to 11.25 degrees and restarts the 25 s fix timeout checked in
     * updateHeading.
     */
    private void applyHeading(float heading) {
        this.accuracy = heading;
        if (this.locationManager.pathPoints == null) {
            this.locationManager.minDistance = heading;
        }
        this.filter.setHeading(heading);
        this.locked = true;
        this.alignmentWindow = 22.5 / 2.0;
        this.filter.lastFixTime = System.currentTimeMillis();
    }

    /**
     * Clears locked, then tries one fix. While filteredAccel stays under 11, the fix aligns with
     * the trace heading. Otherwise, while the floor tracker is locked and filteredAccel stays
     * under 80, it aligns with bearingTarget. Returns whether applyHeading ran.
     */
    private boolean adjustHeading() {
        this.locked = false;
        if ((this.filter.updateStability())) {
            this.adjusting = false;
        } else if (Math.abs(this.filter.filteredAccel) < 11.0) {
            // Example with a 22.5 window: rawBearing 100 against a reference of 85 gives cos 15° ≈
            // 0.966 > 0.924 and snaps to 85. Against -90 the difference is 190°, whose cosine ≈
            // -0.985 < -0.924, so it snaps to the opposite, -270.
            if (Math.cos(Math.toRadians((this.filter.rawBearing - this.locationManager.traceTracker.heading))) > Math.cos(Math.toRadians((this.alignmentWindow)))) {
                applyHeading((float) this.locationManager.traceTracker.heading);
            } else if (Math.cos(Math.toRadians((this.filter.rawBearing - this.locationManager.traceTracker.heading))) < -Math.cos(Math.toRadians((this.alignmentWindow)))) {
                applyHeading((float) this.locationManager.traceTracker.heading - 180.0f);
            } else {
                this.adjusting = false;
            }
        } else if (!this.locationManager.floorTracker.locked) {
            this.adjusting = false;
        } else if (Math.abs(this.filter.filteredAccel) < 80.0) {
            if (Math.cos(Math.toRadians((this.filter.rawBearing - this.bearingTarget))) > Math.cos(Math.toRadians((this.alignmentWindow)))) {
                applyHeading((float) this.bearingTarget);
            } else if (Math.cos(Math.toRadians((this.filter.rawBearing - this.bearingTarget))) < -Math.cos(Math.toRadians((this.alignmentWindow)))) {
                applyHeading((float) this.bearingTarget - 180.0f);
            } else {
                this.adjusting = false;
            }
        } else {
            this.adjusting = false;
        }
        return this.locked;
    }

    /**
     * Takes a heading from outside, ends the search and overwrites rawBearing, so the next
     * updateBearing replaces it again.
     */
    void onHeadingUpdate(double heading) {
        this.searching = false;
        this.heading = heading;
        this.filter.rawBearing = heading;
        this.locationManager.setFilteredX((float) heading);
        this.locationManager.setHeadingVariance((float) heading);
    }

    /**
     * Without both sensors, or in mode 2048, outputs rawBearing and attempts fixes only when a
     * magnetometer exists. Otherwise it attempts a fix only when a target is found or force is
     * set. It outputs rawBearing while searching and the gyro-integrated smoothedHeading
     * afterwards.
     */
    void updateHeading(boolean force) {
        boolean locked;
        if (!this.locationManager.hasMagnetometer || !this.locationManager.hasGyroscope || this.locationManager.hasMode(2048)) {
            if (this.locationManager.hasMagnetometer) {
                adjustHeading();
                this.heading = this.filter.rawBearing;
            }
            return;
        } else {
            if ((this.locationManager.targetFound || force)) {
                locked = adjustHeading();
            } else {
                locked = false;
            }

            if (this.searching) {
                this.heading = this.filter.rawBearing;

                // lastSearchTime is set only at construction and reset, so after 7 s of searching
                // the window stays wide on every call without a fix.
                if (System.currentTimeMillis() - this.lastSearchTime > 7000) {
                    if (!locked) {
                        this.alignmentWindow = 22.5;
                    }
                }
            } else {
                this.heading = this.filter.smoothedHeading;
            }
            if (locked) {
                this.searching = false;
                this.alignmentWindow = 22.5 / 2.0;
                this.fixCount += 1;
            } else  if (System.currentTimeMillis() - this.filter.lastFixTime > 25000) {
                this.alignmentWindow = 22.5;
            }
        }
    }

    /**
     * Restarts integration and searching and refreshes every timestamp, so the first time step
     * after a pause is not inflated. headingDegF, smoothedBearing, stable and locked are left as
     * they are.
     */
    public void reset() {
        this.filter.updateCount = -1;
        this.alignmentWindow = 22.5;
        this.offset = 0.0;
        this.fixCount = 0;
        this.searching = true;
        this.lastSearchTime = System.currentTimeMillis();
        this.startTime = System.currentTimeMillis();

        this.filter.prevNanos = System.nanoTime();
        this.filter.nowNanos = System.nanoTime();
        this.filter.prevTimeNanos = System.nanoTime();
        this.filter.timeNanos = System.nanoTime();
        this.filter.lastFixTime = System.currentTimeMillis();
    }

    /**
     * While searching without a fix, returns false as long as the filter reports stable. Otherwise
     * it ends the search as a side effect and reports ready.
     */
    public boolean checkReady() {
        if (this.searching && !this.locked) {
            if (this.filter.stable) {
                return false;
            } else {
                this.searching = false;
                return true;
            }
        } else {
            return true;
        }
    }
}
