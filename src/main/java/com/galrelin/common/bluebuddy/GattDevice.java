/*
 * Declares the operations of a BLE GATT device link: connecting by address, reporting connection
 * state through a callback, filling caller-supplied SignalInfo and DeviceInfo objects, and
 * reading, writing, subscribing to or probing characteristics by name.
 */
package com.galrelin.common.bluebuddy;

import com.galrelin.common.bluebuddy.model.DeviceInfo;

public interface GattDevice {
    String getDeviceAddress();
    String getDeviceName();
    boolean connect(String address);
    boolean disconnect();
    boolean isConnected();
    boolean getRssi(SignalInfo info);
    boolean getDeviceInfo(DeviceInfo info);
    boolean readCharacteristic(String name,CharacteristicCallback callback);
    boolean setCharacteristic(String name, byte[] value);
    byte[] getCharacteristicValue(String name);
    boolean setCharacteristicNotify(String name,CharacteristicCallback callback);
    boolean removeCharacteristicNotify(String name);
    boolean canNotifyCharacteristic(String name);
    boolean hasCharacteristic(String name);
    void setOnConnectionStateChangedCallback(ConnectionStateCallback callback);
}
