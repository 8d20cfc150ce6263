package com.quarovia.ipsmap.carcheck;

/**
 * Any caller of getFloorName must handle the exception, since no floor name is ever returned.
 */
public class CarCheckSource {
    // Stub: always throws a NullPointerException
    public String getFloorName() {
        throw null;
    }
}
