package com.galrelin.common.bluebuddy;

/**
 * Told on the main thread when a link is ready for use (connected) or gone.
 */
public interface ConnectionStateCallback {
    void onConnectionStateChanged(String address, boolean connected);
}
