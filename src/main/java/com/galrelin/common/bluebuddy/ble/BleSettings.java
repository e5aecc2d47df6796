package com.galrelin.common.bluebuddy.ble;

/**
 * Defaults of the Bluetooth settings.
 */
public class BleSettings {
    /** The passkey hint is shown before connecting until the user turns it off. */
    public static boolean defaultConnectionDialogShow() {
        return true;
    }
}
