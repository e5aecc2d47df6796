package com.galrelin.common.bluebuddy.codec;

import com.galrelin.common.util.Clock;
import java.util.Calendar;

/**
 * Base class providing methods for common operations when encoding/decoding BLE messages.
 */
public class MessageCodec {
    // region Byte manipulation
    protected static byte byte3(long val) {
        // These helpers take a long so that 32-bit unsigned values, such as seconds since 2000,
        // split without sign trouble; bits above 31 are dropped. Example: byte3(0x12345678) is
        // 0x12 and lowestByte gives 0x78.
        return (byte)((val>>24)&0xFF);
    }
    protected static byte byte2(long val) {
        return (byte)((val>>16)&0xFF);
    }
    protected static byte byte1(long val) {
        return (byte)((val>>8)&0xFF);
    }
    protected static byte byte0(int val) {
        return (byte)(val&0xFF);
    }
    protected static byte highByte(int val) {
        return (byte)((val >> 8) & 0xFF);
    }
    protected static byte lowByte(int val) {
        return (byte)(val & 0xFF);
    }
    protected static byte lowestByte(long val) {
        return (byte)(val&0xFF);
    }
    /**
     * Java bytes are signed, so masking maps -1 (0xFF) to 255 and keeps results in 0..255.
     */
    protected static int unsigned(byte b) {
        return b & 0xFF;
    }
    // endregion
    // region Read methods

    /**
     * Reads a number from byte array.
     * @param data Byte array in little-endian order.
     * @return Number read.
     */
    protected static long readUInt32(byte [] data, int position) {
        if ((data == null) || (data.length < (position+4)))
            return 0;

        long mask = 0xFF;
        // Little-endian: bytes 78 56 34 12 give 0x12345678. Each byte is widened to long and
        // masked, so the result stays in 0..0xFFFFFFFF and is never negative.
        return ((long)data[position] & mask) | ((long)(data[position+1]) & mask)<<8 | ((long)(data[position+2]) & mask)<<16 | ((long)(data[position+3]) & mask)<<24;
    }

    /**
     * Reads a number from byte array.
     * @param data Byte array in big-endian order.
     * @return Number read big-endian order.
     */
    protected static long readUInt32BigEndian(byte [] data, int position) {
        if ((data == null) || (data.length < (position+4)))
            return 0;

        long mask = 0xFF;
        // Big-endian: the same bytes 78 56 34 12 give 0x78563412.
        return ((((long)data[position]) & mask)<<24) | ((((long)data[position+1]) & mask)<<16) | ((((long)data[position+2]) & mask)<<8) | (((long)data[position+3]) & mask);
    }

    /**
     * Reads a number from byte array.
     * @param data Byte array in little-endian order.
     * @return Number read.
     */
    protected static int readUInt16(byte [] data, int position) {
        if ((data == null) || (data.length < (position+2)))
            return 0;

        int mask = 0xFF;
        // Little-endian 16-bit: bytes 34 12 give 0x1234, range 0..65535.
        return ((int)data[position] & mask) | ((int)(data[position+1] & mask))<<8;
    }

    protected static int readInt16(byte [] data, int posiiton) {
        int val = readUInt16(data,posiiton);
        if (val >= 0x8000) {
            val = val - 0x10000;
        }
        return val;
    }

    protected static int readUnsignedByte(byte [] data, int position) {
        return unsigned(data[position]);
    }

    public static class ScaledReader {
        /**
         * Two little-endian bytes hold hundredths. Example: D2 04 is 1234, which gives 12.34.
         * Throws if there are fewer than 2 bytes.
         */
        public static float parseScaled(byte [] data) {
            requireLength(data,2);
            int value = readUInt16(data,0);
            // Convert to float and return
            return value/100f;
        }
    }

    // endregion

    // region Date manipulation
    protected static Clock epoch2000() {
        // A new instance is built on each call because dateFromSeconds mutates the one it gets.
        return new Clock(2000,0,1,0,0,0);
    }
    protected static Clock dateFromSeconds(long seconds) {
        Clock date = epoch2000();
        date.add(Calendar.SECOND, (int) seconds);
        // The DST offset is the one in effect now, not at the decoded date. secondsSince2000
        // subtracts the same offset, so the two functions round-trip.
        int offset = Calendar.getInstance().get(Calendar.DST_OFFSET);
        if (offset != 0) { // account for dst
            date.add(Calendar.MILLISECOND,offset);
        }
        return date;
    }
    protected static long secondsSince2000(Clock date) {

        long dateTime = date.getMillis();
        long epochTime = epoch2000().getMillis();

        int offset = Calendar.getInstance().get(Calendar.DST_OFFSET);

        // Dates before the epoch encode as 0 rather than as a negative count.
        if (dateTime < epochTime) {
            // dates before the epoch are clamped to 0
            return 0;
        }

        // Example: one hour past the epoch with no DST offset gives (3600000 - 0) / 1000 = 3600.
        return (dateTime-epochTime-offset)/1000;
    }
    // endregion

    // region Data validation
    protected static void requireLength(byte [] message, int length) {
        // Throws instead of returning a default, so a caller's indexes below length are in range
        // after this check.
        if (message == null) {
            throw new IllegalArgumentException("Message cannot be null");
        }
        if (message.length < length) {
            throw new IllegalArgumentException( "Invalid message length ("+ Integer.toString(message.length)+" < "+Integer.toString(length)+")");
        }
    }
    // endregion
}
