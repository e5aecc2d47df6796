/*
 * Verifies that the phone offers Bluetooth LE, throwing UnsupportedOperationException otherwise,
 * and hands the BluetoothManager to the scanner factory.
 */
package com.galrelin.common.bluebuddy.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks once, at application start, that the phone can use Bluetooth LE.
 */
public class BleSupport {
    /**
     * Runs only for the check and discards the result, so an unsupported phone fails at startup.
     */
    public static void init(Context context) {
        getAdapterManager(context);
    }

    static BluetoothManager getAdapterManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || manager == null || manager.getAdapter() == null) {
            throw new UnsupportedOperationException("Bluetooth LE is not supported on this device");
        }
        return manager;
    }
}
