/*
 * Decodes a one-byte manufacturer data payload into one unsigned value, returned by getField for
 * id 0; any other id throws IndexOutOfBoundsException.
 */
package com.galrelin.common.bluebuddy.codec;

import java.util.Arrays;

public final class GasAnalyzerScan implements ManufacturerData {
    private byte [] rawBytes;
    private int value;

    GasAnalyzerScan() {
    }

    @Override
    public int getField(int id) {
        switch (id) {
            case 0x0:
                return value;
        }

        throw new IndexOutOfBoundsException(String.format("%d is not a valid field id",id));
    }

    @Override
    public boolean parse(byte[] bytes) {
        if ((bytes == null) || (bytes.length != 1)) {
            return false;
        }

        // Keeps the caller's array itself; getData hands out copies and throws
        // NullPointerException until a parse has succeeded.
        rawBytes = bytes;
        // Read unsigned, so 0xFF gives 255.
        value = MessageCodec.readUnsignedByte(rawBytes,0);

        return true;
    }

    @Override
    public byte[] getData() {
        return Arrays.copyOf(rawBytes,rawBytes.length);
    }

    @Override
    public ManufacturerDataType getType() {
        return ManufacturerDataType.GasAnalyzerGen2Scan;
    }
}
