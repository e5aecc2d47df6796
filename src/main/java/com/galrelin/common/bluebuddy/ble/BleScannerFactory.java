package com.galrelin.common.bluebuddy.ble;

import android.app.Activity;

public class BleScannerFactory {
    /**
     * @throws UnsupportedOperationException when the phone has no Bluetooth LE.
     */
    public static BleScanner create(Activity activity) {
        return new BleScanner(BleSupport.getAdapterManager(activity).getAdapter());
    }
}
