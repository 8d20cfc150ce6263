package com.quarovia.ipsmap.service;

/**
 * Told by RouteInstructor.nextInstruction, on every call, the bearing of the route to the next
 * step, the compass bearing and their difference (compass - route, not normalised), in degrees.
 */
public interface AngleCallback {
    void onAngle(double routeBearing, double compassBearing, double relativeBearing);
}
