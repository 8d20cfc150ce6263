package com.fenrovia.engine;

public interface PositionCallback {
    /**
     * Receives one position as three float coordinates.
     */
    void onPosition(float x, float y, float z);
}
