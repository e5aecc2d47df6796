/*
 * Maps the integer stored for a record to a kind of manufacturer data, and builds an empty decoder
 * for that kind so stored or scanned bytes can then be parsed into it.
 */
package com.galrelin.common.bluebuddy.codec;

/**
 * Kinds of manufacturer data; the value is what DeviceRecord stores in mfr_data_type.
 */
public enum ManufacturerDataType {
    BlueBuddyScan(1),
    GasAnalyzerGen2Scan(2);

    private final int value;

    ManufacturerDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ManufacturerDataType fromValue(int value) {
        for (ManufacturerDataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // An unknown stored value is an error rather than a default, so fromValue(3) throws.
        throw new IllegalArgumentException("Unknown manufacturer data type " + value);
    }

    public ManufacturerData createData() {
        if (this == BlueBuddyScan) {
            return new ScanMessage();
        }
        // Any kind other than BlueBuddyScan, which here is only GasAnalyzerGen2Scan, gets a
        // GasAnalyzerScan.
        return new GasAnalyzerScan();
    }
}
