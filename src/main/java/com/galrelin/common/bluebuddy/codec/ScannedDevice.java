package com.galrelin.common.bluebuddy.codec;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by a scan.
 */
public class ScannedDevice {
    public String name;
    public String address;
    public short rssi;
    public BluetoothDevice device;
    public byte[] scanRecord;
    public ManufacturerData data;
}
