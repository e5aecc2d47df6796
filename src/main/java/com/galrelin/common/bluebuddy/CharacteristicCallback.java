package com.galrelin.common.bluebuddy;

/**
 * Receives the value of a characteristic read or notification, on the main thread.
 */
public interface CharacteristicCallback {
    void onCharacteristic(String address, byte[] data);
}
