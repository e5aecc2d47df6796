package com.galrelin.common.bluebuddy;

/**
 * Signal strength of a link, filled by GattDevice.getRssi.
 */
public class SignalInfo {
    public int rssi;
}
