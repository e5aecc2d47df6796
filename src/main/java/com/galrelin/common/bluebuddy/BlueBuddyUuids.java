package com.galrelin.common.bluebuddy;

/**
 * The analyzers' GATT service and its characteristics. GattDevice addresses a characteristic by
 * these strings.
 */
public final class BlueBuddyUuids {
    public static final String SERVICE = "5a1e0000-6c4b-4f3a-9d2e-3b7c8a1f0e52";
    public static final String COMMAND_CHARACTERISTIC = "5a1e0001-6c4b-4f3a-9d2e-3b7c8a1f0e52";
    public static final String SAMPLE_CHARACTERISTIC = "5a1e0002-6c4b-4f3a-9d2e-3b7c8a1f0e52";
    public static final String LOG_CHARACTERISTIC = "5a1e0003-6c4b-4f3a-9d2e-3b7c8a1f0e52";
    public static final String CONFIG_CHARACTERISTIC = "5a1e0004-6c4b-4f3a-9d2e-3b7c8a1f0e52";
    public static final String BATTERY_CHARACTERISTIC = "5a1e0005-6c4b-4f3a-9d2e-3b7c8a1f0e52";
}
