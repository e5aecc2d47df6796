package com.galrelin.common.bluebuddy.model;

/**
 * Device information of a connected analyzer, filled by GattDevice.getDeviceInfo.
 */
public class DeviceInfo {
    public String manufacturer;
    public String model;
    public String uid;
    public String firmware;
    public String hardware;
    public String software;
    public String upc;
    public String productName;
}
