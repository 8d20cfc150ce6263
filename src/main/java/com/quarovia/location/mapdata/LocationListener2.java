package com.quarovia.location.mapdata;

/**
 * Receives the answer of IpsLocator.requestLocation; null means no fix.
 */
public interface LocationListener2 {
    void onLocated(IpsLocation location);
}
