package com.fenrovia.engine;

public interface PositionCallback {
    /**
     * Receives the played fraction of a replay, the seconds played and the seconds left.
     */
    void onPosition(float x, float y, float z);
}
