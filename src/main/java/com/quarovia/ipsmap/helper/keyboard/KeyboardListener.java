package com.quarovia.ipsmap.helper.keyboard;

/**
 * Handle of one KeyboardObserver registration.
 */
public interface KeyboardListener {
    void unregister();
}
