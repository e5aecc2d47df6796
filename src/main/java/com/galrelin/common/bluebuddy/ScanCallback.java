package com.galrelin.common.bluebuddy;

import com.galrelin.common.bluebuddy.codec.ScannedDevice;

/**
 * Progress of a BLE scan, on the main thread.
 */
public interface ScanCallback {
    void onScanStarted();
    void onDeviceFound(ScannedDevice device);
    void onScanFinished();
}
