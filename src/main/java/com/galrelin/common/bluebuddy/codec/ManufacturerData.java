package com.galrelin.common.bluebuddy.codec;

/**
 * Manufacturer-specific bytes of an advertisement, decoded into numbered fields.
 */
public interface ManufacturerData {
    int getField(int id);
    boolean parse(byte[] bytes);
    byte[] getData();
    ManufacturerDataType getType();
}
