/*
 * Decodes a 17-byte manufacturer data payload into five little-endian 16-bit values at offsets 6,
 * 8, 10, 12 and 14 and one unsigned byte at 16. getField takes the offset as the field id and
 * throws IndexOutOfBoundsException for any other id.
 */
package com.galrelin.common.bluebuddy.codec;

import java.util.Arrays;

public final class ScanMessage implements ManufacturerData {
    private int value6;
    private int value8;
    private int value10;
    private int value12;
    private int value14;
    private int value16;

    private byte [] rawBytes;

    ScanMessage() {
    }

    @Override
    public int getField(int id) {
        switch (id) {
            case 6:
                return value6;
            case 8:
                return value8;
            case 10:
                return value10;
            case 12:
                return value12;
            case 14:
                return value14;
            case 16:
                return value16;
        }

        throw new IndexOutOfBoundsException(String.format("%d is not a valid field id",id));
    }

    @Override
    public boolean parse(byte[] bytes) {
        // Any other length returns false and leaves earlier parsed values and raw bytes in place.
        if ((bytes == null) || (bytes.length != 17)) {
            return false;
        }

        // Stores the caller's array, not a copy; getData copies it and throws NullPointerException
        // before the first successful parse.
        rawBytes = bytes;
        value6 = MessageCodec.readUInt16(rawBytes,6);
        value8 = MessageCodec.readUInt16(rawBytes,8);
        value10 = MessageCodec.readUInt16(rawBytes,10);
        value12 = MessageCodec.readUInt16(rawBytes,12);
        value14 = MessageCodec.readUInt16(rawBytes,14);
        value16 = MessageCodec.unsigned(rawBytes[16]);

        return true;
    }

    @Override
    public byte[] getData() {
        return Arrays.copyOf(rawBytes,rawBytes.length);
    }

    @Override
    public ManufacturerDataType getType() {
        return ManufacturerDataType.BlueBuddyScan;
    }
}
