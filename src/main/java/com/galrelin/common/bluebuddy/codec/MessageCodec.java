/*
 * Shared byte-level helpers for the device message codecs, plus nested codecs built on them. The
 * readers take 16- or 32-bit values in either byte order and return 0 instead of throwing when the
 * array is null or too short; requireLength is what rejects short input, so each parser calls it
 * before reading. Timestamps are seconds counted from the epoch2000 Clock, adjusted by the current
 * DST offset in both directions. CommandCodec and LogCodec copy a template, patch bytes and check
 * byte 0 of responses against the template type; Decoder turns reading messages into Telemetry and
 * Sample values.
 */
package com.galrelin.common.bluebuddy.codec;

import com.galrelin.common.util.Clock;
import java.util.Calendar;

/**
 * Base class providing methods for common operations when encoding/decoding BLE messages.
 */
public class MessageCodec {
    // region Byte manipulation
    protected static byte byte3(long val) {
        // Bits 24 to 31: 0x12345678 gives 0x12. An int argument widens to long first, and the mask
        // keeps the right bits for negative values too.
        return (byte)((val>>24)&0xFF);
    }
    protected static byte byte2(long val) {
        return (byte)((val>>16)&0xFF);
    }
    protected static byte byte1(long val) {
        return (byte)((val>>8)&0xFF);
    }
    /**
     * Same result as lowByte and lowestByte, the low 8 bits: 300 gives 0x2C.
     */
    protected static byte byte0(int val) {
        return (byte)(val&0xFF);
    }
    /**
     * Bits 8 to 15: 300 (0x012C) gives 0x01; anything above bit 15 is lost.
     */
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
     * Undoes Java's signed byte: (byte)0xFF, which is -1, gives 255.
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
        // A null or short array yields 0, the same as a stored zero, so a caller that must tell
        // them apart has to check the length first.
        if ((data == null) || (data.length < (position+4)))
            return 0;

        long mask = 0xFF;
        // Little-endian: bytes 78 56 34 12 give 0x12345678. Masking each byte stops sign
        // extension, so the result stays within 0 to 4294967295.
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
        // Big-endian: bytes 12 34 56 78 give 0x12345678, with the same 0 to 4294967295 range.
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
        // Little-endian: bytes 2C 01 give 300, and the result always lies within 0 to 65535.
        return ((int)data[position] & mask) | ((int)(data[position+1] & mask))<<8;
    }

    protected static int readInt16(byte [] data, int posiiton) {
        int val = readUInt16(data,posiiton);
        // Two's complement: 0xFFF6 (65526) becomes -10, while 0x7FFF stays 32767. A short array
        // still yields 0.
        if (val >= 0x8000) {
            val = val - 0x10000;
        }
        return val;
    }

    protected static int readUnsignedByte(byte [] data, int position) {
        // There is no length check, so a position past the end throws
        // ArrayIndexOutOfBoundsException.
        return unsigned(data[position]);
    }

    public static class ScaledReader {
        /**
         * Reads a little-endian 16-bit value at 0 in hundredths: bytes 2C 01 give 3.0. At least 2
         * bytes are required.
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
        // Returns a new instance on each call, so callers may add to it without touching any other
        // date.
        return new Clock(2000,0,1,0,0,0);
    }
    protected static Clock dateFromSeconds(long seconds) {
        Clock date = epoch2000();
        // seconds is cast to int, so only values up to 2147483647 move forward from the epoch as
        // read.
        date.add(Calendar.SECOND, (int) seconds);
        // Calendar.getInstance() reflects the current moment, so the DST offset applied is
        // today's, not that of the date being built.
        int offset = Calendar.getInstance().get(Calendar.DST_OFFSET);
        if (offset != 0) { // account for dst
            // Adding the offset here mirrors its subtraction in secondsSince2000, so a round trip
            // under the same offset returns the original seconds.
            date.add(Calendar.MILLISECOND,offset);
        }
        return date;
    }
    protected static long secondsSince2000(Clock date) {

        long dateTime = date.getMillis();
        long epochTime = epoch2000().getMillis();

        int offset = Calendar.getInstance().get(Calendar.DST_OFFSET);

        if (dateTime < epochTime) {
            // dates before the epoch are clamped to 0
            return 0;
        }

        // Integer division drops leftover milliseconds: 90061500 ms after the epoch with a zero
        // offset gives 90061.
        return (dateTime-epochTime-offset)/1000;
    }
    // endregion

    // region Data validation
    protected static void requireLength(byte [] message, int length) {
        // Null gives IllegalArgumentException rather than NullPointerException; arrays longer than
        // length pass, and the parsers ignore the extra bytes.
        if (message == null) {
            throw new IllegalArgumentException("Message cannot be null");
        }
        if (message.length < length) {
            throw new IllegalArgumentException( "Invalid message length ("+ Integer.toString(message.length)+" < "+Integer.toString(length)+")");
        }
    }
    // endregion

    // Message templates
    public static class CommandCodec {
        /**
         * Byte 0 of each template is the type byte its builders send and its parsers expect. The
         * arrays are public and writable, and the builders copy them before patching so the shared
         * contents stay as declared.
         */
        public static final byte[] BACKLIGHT_SETTING = { 0x12, 0, 0, 0, 0 };
        public static final byte[] SLEEP_TIMER_SETTING = { 0x1C, 0, 0, 0 };
        public static final byte[] SAMPLE_STATUS = { 0x20, 0 };
        public static final byte[] AUTO_DISCONNECT_TIMER = { 0x24, 0, 0, 0, 0 };
        public static final byte[] OXYGEN_SENSOR_LIFETIME = {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        public static final byte[] CO_SENSOR_LIFETIME = {0x26, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        public static final byte[] OXYGEN_REF_LEVEL = {0x27, 0, 0 };
        public static final byte[] STATUS = {0x39};
        public static final byte[] CALIBRATION_INFO = {0x3A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        public static final byte[] GAS_CALIBRATION = {0x3B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        public static final byte[] OXYGEN_SENSOR_CALIBRATION = {0x3D, 0 };
        public static final byte[] OXYGEN_REF_ENABLED = {0x3E, 0, 0 };
        public static final byte[] DIAGNOSTIC_DATA = {0x51, 1, 0, 0, 0, 0 };
        public static final byte[] CO_SENSOR_CALIBRATION = {0x60, 0, 0, 0, 0, 0, 0, 0 };
        public static final byte[] CO_SENSOR_CALIBRATION_DATA = {0x63};
        public static final byte[] CO_SENSOR_CALIBRATION_PERIOD = {0x66};
        public static final byte[] PPM_RESOLUTION_SETTING = {0x67, 0, 0 };
        public static final byte[] CO_AUTO_CALIBRATION_SETTING = {0x68, 0, 0 };
        public static final byte[] LOGGING_SETTINGS = {0x70, 0, 0, 0, 0 };
        public static final byte[] START_LOGGING = {0x71, 0 };
        public static final byte[] STOP_LOGGING = {0x72};

        // Message parsers
        public static float parseOxygenRefValue(byte[] data) {
            // Needs 8 bytes of type OXYGEN_REF_ENABLED, the same type parseOxygenRefEnabled reads;
            // bytes 2 to 3 hold a little-endian value in hundredths, so 2C 01 gives 3.0.
            requireLength(data, 8);
            if (data[0] != OXYGEN_REF_ENABLED[0]) throw new IllegalArgumentException("Invalid message type");
            int value = readUInt16(data, 2);
            return value / 100.0f;
        }

        public static int parseOxygenRefLevel(byte[] data) {
            requireLength(data, 2);
            if (data[0] != OXYGEN_REF_LEVEL[0]) throw new IllegalArgumentException("Invalid message type");
            // Unsigned, so the result lies within 0 to 255.
            return unsigned(data[1]);
        }

        public static boolean isInvalidMarker(byte[] data) {
            requireLength(data, 9);
            if (data[0] != STATUS[0]) throw new IllegalArgumentException("Invalid message type");

            // Returns false as soon as any of bytes 1 to 4 differs from 0xFF, and true only when
            // all four are 0xFF. Bytes 5 to 8 are length-checked but never read.
            for (int i = 1; i < 5; i++) {
                if (data[i] != -1) return false; // 0xFF
            }
            return true;
        }

        public static int parseGasId(byte[] data) {
            requireLength(data, 10);
            if (data[0] != GAS_CALIBRATION[0]) throw new IllegalArgumentException("Invalid message type");
            // Returns the raw signed byte, so 0x80 to 0xFF come back as -128 to -1.
            return data[1];
        }

        public static float parseGasMix(byte[] data) {
            requireLength(data, 10);
            if (data[0] != GAS_CALIBRATION[0]) throw new IllegalArgumentException("Invalid message type");
            // Big-endian at bytes 2 to 5, cast to int before dividing: 00 00 3A 98 (15000) gives
            // 1.5, and raw values from 0x80000000 up come back negative.
            long value = readUInt32BigEndian(data, 2);
            return ((int)value) / 10000.0f;
        }

        public static int parseGasVoltage(byte[] data) {
            requireLength(data, 10);
            if (data[0] != GAS_CALIBRATION[0]) throw new IllegalArgumentException("Invalid message type");
            long value = readUInt32BigEndian(data, 6);
            // Big-endian at 6 to 9; the int cast turns 0xFFFFFFFF into -1.
            return (int)value;
        }

        public static Clock parseCalibrationTime(byte[] data) {
            requireLength(data, 10);
            if (data[0] != CALIBRATION_INFO[0]) throw new IllegalArgumentException("Invalid message type");
            // Big-endian seconds at 2 to 5; parseTimestampAtSix reads the same message type at 6
            // to 9.
            long seconds = readUInt32BigEndian(data, 2);
            return dateFromSeconds(seconds);
        }

        public static Clock parseOxygenSensorStart(byte[] data) {
            requireLength(data, 9);
            if (data[0] != OXYGEN_SENSOR_LIFETIME[0]) throw new IllegalArgumentException("Invalid message type");
            // The start is big-endian at bytes 1 to 4, and the end at 5 to 8 is read by
            // parseOxygenSensorEnd.
            long seconds = readUInt32BigEndian(data, 1);
            return dateFromSeconds(seconds);
        }

        public static Clock parseOxygenSensorEnd(byte[] data) {
            requireLength(data, 9);
            if (data[0] != OXYGEN_SENSOR_LIFETIME[0]) throw new IllegalArgumentException("Invalid message type");
            long seconds = readUInt32BigEndian(data, 5);
            // The all-ones check runs on the long before dateFromSeconds casts it to int.
            return seconds == 0xFFFFFFFFL ? null : dateFromSeconds(seconds);
        }

        public static Clock parseCoSensorStart(byte[] data) {
            requireLength(data, 9);
            if (data[0] != CO_SENSOR_LIFETIME[0]) throw new IllegalArgumentException("Invalid message type");
            // Same layout as the oxygen lifetime parsers, under the CO_SENSOR_LIFETIME type byte.
            long seconds = readUInt32BigEndian(data, 1);
            return dateFromSeconds(seconds);
        }

        public static Clock parseCoSensorEnd(byte[] data) {
            requireLength(data, 9);
            if (data[0] != CO_SENSOR_LIFETIME[0]) throw new IllegalArgumentException("Invalid message type");
            long seconds = readUInt32BigEndian(data, 5);
            // Same rule as parseOxygenSensorEnd: the all-ones value 0xFFFFFFFF yields null.
            return seconds == 0xFFFFFFFFL ? null : dateFromSeconds(seconds);
        }

        public static int parseGasCount(byte[] data) {
            // Requires 10 bytes even though only byte 1 is read.
            requireLength(data, 10);
            if (data[0] != CALIBRATION_INFO[0]) throw new IllegalArgumentException("Invalid message type");
            // Signed read, like parseGasId: 0xFF gives -1.
            return data[1];
        }

        public static int parseLoggingInterval(byte[] data) {
            requireLength(data, 4);
            if (data[0] != LOGGING_SETTINGS[0]) throw new IllegalArgumentException("Invalid message type");
            // The interval is unsigned at byte 1; parseLoggingDuration reads a little-endian
            // 16-bit value at 2 to 3.
            return unsigned(data[1]);
        }

        public static int parseLoggingDuration(byte[] data) {
            requireLength(data, 4);
            if (data[0] != LOGGING_SETTINGS[0]) throw new IllegalArgumentException("Invalid message type");
            return readUInt16(data, 2);
        }

        public static int parseBacklightIntensity(byte[] data) {
            requireLength(data, 4);
            if (data[0] != BACKLIGHT_SETTING[0]) throw new IllegalArgumentException("Invalid message type");
            // Intensity is at byte 1, timeout at 2 and press-to-on at 3; buildBacklightSetting
            // writes the same three values one byte later, after its leading 1.
            return unsigned(data[1]);
        }

        public static int parseBacklightTimeout(byte[] data) {
            requireLength(data, 4);
            if (data[0] != BACKLIGHT_SETTING[0]) throw new IllegalArgumentException("Invalid message type");
            return unsigned(data[2]);
        }

        public static boolean parseBacklightPressToOn(byte[] data) {
            requireLength(data, 4);
            if (data[0] != BACKLIGHT_SETTING[0]) throw new IllegalArgumentException("Invalid message type");
            return unsigned(data[3]) != 0;
        }

        public static Clock parseTimestampAtSix(byte[] data) {
            requireLength(data, 10);
            if (data[0] != CALIBRATION_INFO[0]) throw new IllegalArgumentException("Invalid message type");
            long seconds = readUInt32BigEndian(data, 6);
            return dateFromSeconds(seconds);
        }

        public static boolean parsePpmResolution(byte[] data) {
            requireLength(data, 2);
            if (data[0] != PPM_RESOLUTION_SETTING[0]) throw new IllegalArgumentException("Invalid message type");
            return unsigned(data[1]) != 0;
        }

        public static boolean parseCoAutoCalibration(byte[] data) {
            requireLength(data, 2);
            if (data[0] != CO_AUTO_CALIBRATION_SETTING[0]) throw new IllegalArgumentException("Invalid message type");
            return unsigned(data[1]) != 0;
        }

        public static int parseSleepTimer(byte[] data) {
            requireLength(data, 3);
            if (data[0] != SLEEP_TIMER_SETTING[0]) throw new IllegalArgumentException("Invalid message type");
            // Little-endian at bytes 1 to 2, so 2C 01 gives 300. buildSleepTimerSetting writes the
            // value at 2 to 3, after its leading 1.
            return readUInt16(data, 1);
        }

        public static int parseOffsetAdc(byte[] data) {
            requireLength(data, 16);
            if (data[0] != CO_SENSOR_CALIBRATION_DATA[0]) throw new IllegalArgumentException("Invalid message type");
            // The 16-byte CO calibration data holds the offset ADC at 2, offset gas at 4,
            // reference ADC at 6 and reference gas at 8, each a little-endian 16-bit value.
            return readUInt16(data, 2);
        }

        public static int parseOffsetGas(byte[] data) {
            requireLength(data, 16);
            if (data[0] != CO_SENSOR_CALIBRATION_DATA[0]) throw new IllegalArgumentException("Invalid message type");
            int value = readUInt16(data, 4);
            // Shifting right by 7 divides by 128 and drops the remainder, so 3200 (0x0C80) gives
            // 25, and 3327 gives 25 as well.
            return value >> 7;
        }

        public static int parseReferenceAdc(byte[] data) {
            requireLength(data, 16);
            if (data[0] != CO_SENSOR_CALIBRATION_DATA[0]) throw new IllegalArgumentException("Invalid message type");
            return readUInt16(data, 6);
        }

        public static int parseReferenceGas(byte[] data) {
            requireLength(data, 16);
            if (data[0] != CO_SENSOR_CALIBRATION_DATA[0]) throw new IllegalArgumentException("Invalid message type");
            int value = readUInt16(data, 8);
            return value >> 7;
        }

        public static Clock parseCoCalibrationDate(byte[] data) {
            requireLength(data, 9);
            if (data[0] != CO_SENSOR_CALIBRATION_PERIOD[0]) throw new IllegalArgumentException("Invalid message type");
            // The date is at 1 to 4 and the expiry at 5 to 8, both big-endian; unlike the lifetime
            // end parsers, an all-ones expiry is not mapped to null.
            long seconds = readUInt32BigEndian(data, 1);
            return dateFromSeconds(seconds);
        }

        public static Clock parseCoCalibrationExpiry(byte[] data) {
            requireLength(data, 9);
            if (data[0] != CO_SENSOR_CALIBRATION_PERIOD[0]) throw new IllegalArgumentException("Invalid message type");
            long seconds = readUInt32BigEndian(data, 5);
            return dateFromSeconds(seconds);
        }

        public static boolean parseOxygenRefEnabled(byte[] data) {
            requireLength(data, 8);
            if (data[0] != OXYGEN_REF_ENABLED[0]) throw new IllegalArgumentException("Invalid message type");
            // Reads the raw byte, so any nonzero value, including negative ones, gives true.
            return data[1] != 0;
        }

        public static byte[] buildGasCalibrationRequest(int code) {
            byte[] msg = new byte[GAS_CALIBRATION.length];
            System.arraycopy(GAS_CALIBRATION, 0, msg, 0, GAS_CALIBRATION.length);
            // Byte 1 is 0 here and 1 in buildGasCalibration. The code byte sits at offset 2 in both, and
            // bytes 3 to 10 stay zero from the template.
            msg[1] = 0;
            msg[2] = lowByte(code);
            return msg;
        }

        public static byte[] buildGasCalibration(int code, float value, int voltage) {
            byte[] msg = new byte[GAS_CALIBRATION.length];
            System.arraycopy(GAS_CALIBRATION, 0, msg, 0, GAS_CALIBRATION.length);
            msg[1] = 1;
            msg[2] = lowByte(code);
            // The value is scaled by 10000 and truncated toward zero, so 1.23456 becomes 12345.
            // The float-to-int cast saturates, so every value beyond about 214748.36 encodes as
            // Integer.MAX_VALUE. parseGasMix divides by the same 10000.
            int scaled = (int)(10000.0f * value);
            // The value goes big-endian into 3 to 6 and the voltage into 7 to 10: 1.5 scales to
            // 15000 and is written 00 00 3A 98, and -1.0 scales to -10000 and is written FF FF D8
            // F0.
            msg[3] = byte3(scaled);
            msg[4] = byte2(scaled);
            msg[5] = byte1(scaled);
            msg[6] = lowestByte(scaled);
            msg[7] = byte3(voltage);
            msg[8] = byte2(voltage);
            msg[9] = byte1(voltage);
            msg[10] = lowestByte(voltage);
            return msg;
        }

        public static byte[] buildCalibrationInfo(int code, int value) {
            byte[] msg = new byte[CALIBRATION_INFO.length];
            System.arraycopy(CALIBRATION_INFO, 0, msg, 0, CALIBRATION_INFO.length);
            // Seconds from secondsSince2000 of a freshly constructed Clock go big-endian into 3 to
            // 6; the code sits at 2 and the value big-endian at 7 to 10.
            long seconds = secondsSince2000(new Clock());
            msg[1] = 1;
            msg[2] = lowByte(code);
            msg[3] = byte3(seconds);
            msg[4] = byte2(seconds);
            msg[5] = byte1(seconds);
            msg[6] = lowestByte(seconds);
            msg[7] = byte3(value);
            msg[8] = byte2(value);
            msg[9] = byte1(value);
            msg[10] = lowestByte(value);
            return msg;
        }

        public static byte[] buildCoSensorCalibration(int mode, int refGas, int validitySeconds, int exposure) {
            byte[] msg = new byte[CO_SENSOR_CALIBRATION.length];
            System.arraycopy(CO_SENSOR_CALIBRATION, 0, msg, 0, CO_SENSOR_CALIBRATION.length);
            // mode, refGas and exposure keep only their low 8 bits, so 300 becomes 0x2C;
            // validitySeconds goes big-endian into bytes 3 to 6.
            msg[1] = lowByte(mode);
            msg[2] = lowByte(refGas);
            msg[3] = byte3(validitySeconds);
            msg[4] = byte2(validitySeconds);
            msg[5] = byte1(validitySeconds);
            msg[6] = lowestByte(validitySeconds);
            msg[7] = lowByte(exposure);
            return msg;
        }

        public static byte[] buildBacklightSetting(int intensity, int timeout, boolean pressToOn) {
            byte[] msg = new byte[BACKLIGHT_SETTING.length];
            System.arraycopy(BACKLIGHT_SETTING, 0, msg, 0, BACKLIGHT_SETTING.length);
            // Byte 1 = 1 precedes the settings; intensity and timeout each keep only their low 8
            // bits.
            msg[1] = 1;
            msg[2] = lowByte(intensity);
            msg[3] = lowByte(timeout);
            // When pressToOn is false, byte 4 stays 0 from the template.
            if (pressToOn) msg[4] = 1;
            return msg;
        }

        public static byte[] buildOxygenSensorLifetime(Clock start, Clock end) {
            byte[] msg = new byte[OXYGEN_SENSOR_LIFETIME.length];
            System.arraycopy(OXYGEN_SENSOR_LIFETIME, 0, msg, 0, OXYGEN_SENSOR_LIFETIME.length);
            // Byte 1 = 1 comes before the start seconds, big-endian at 2 to 5, and the end at 6 to
            // 9; dates before 2000 encode as 0.
            msg[1] = 1;
            long startSec = secondsSince2000(start);
            long endSec = secondsSince2000(end);
            msg[2] = byte3(startSec);
            msg[3] = byte2(startSec);
            msg[4] = byte1(startSec);
            msg[5] = lowestByte(startSec);
            msg[6] = byte3(endSec);
            msg[7] = byte2(endSec);
            msg[8] = byte1(endSec);
            msg[9] = lowestByte(endSec);
            return msg;
        }

        public static byte[] buildCoSensorLifetime(Clock start, Clock end) {
            byte[] msg = new byte[CO_SENSOR_LIFETIME.length];
            System.arraycopy(CO_SENSOR_LIFETIME, 0, msg, 0, CO_SENSOR_LIFETIME.length);
            // Same layout as buildOxygenSensorLifetime, under the CO_SENSOR_LIFETIME type byte.
            msg[1] = 1;
            long startSec = secondsSince2000(start);
            long endSec = secondsSince2000(end);
            msg[2] = byte3(startSec);
            msg[3] = byte2(startSec);
            msg[4] = byte1(startSec);
            msg[5] = lowestByte(startSec);
            msg[6] = byte3(endSec);
            msg[7] = byte2(endSec);
            msg[8] = byte1(endSec);
            msg[9] = lowestByte(endSec);
            return msg;
        }

        public static byte[] buildOxygenRefEnabled(boolean flag) {
            byte[] msg = new byte[OXYGEN_REF_ENABLED.length];
            System.arraycopy(OXYGEN_REF_ENABLED, 0, msg, 0, OXYGEN_REF_ENABLED.length);
            msg[1] = 1;
            // False leaves byte 2 at 0 from the copied template, the same value the else branches
            // of the sibling builders write.
            if (flag) msg[2] = 1;
            return msg;
        }

        public static byte[] buildPpmResolutionSetting(boolean flag) {
            byte[] msg = new byte[PPM_RESOLUTION_SETTING.length];
            System.arraycopy(PPM_RESOLUTION_SETTING, 0, msg, 0, PPM_RESOLUTION_SETTING.length);
            msg[1] = 1;
            if (flag) msg[2] = 1;
            else msg[2] = 0;
            return msg;
        }

        public static byte[] buildLoggingSettings(int interval, int duration) {
            byte[] msg = new byte[LOGGING_SETTINGS.length];
            System.arraycopy(LOGGING_SETTINGS, 0, msg, 0, LOGGING_SETTINGS.length);
            msg[1] = 1;
            // interval keeps only its low 8 bits, so 256 is sent as 0.
            msg[2] = lowByte(interval);
            // The 16-bit duration is written byte0 first, then highByte. This is the reverse of the
            // four-byte fields, which start with byte3.
            msg[3] = byte0(duration);
            msg[4] = highByte(duration);
            return msg;
        }

        public static byte[] buildCoAutoCalibrationSetting(boolean flag) {
            byte[] msg = new byte[CO_AUTO_CALIBRATION_SETTING.length];
            System.arraycopy(CO_AUTO_CALIBRATION_SETTING, 0, msg, 0, CO_AUTO_CALIBRATION_SETTING.length);
            msg[1] = 1;
            if (flag) msg[2] = 1;
            else msg[2] = 0;
            return msg;
        }

        public static byte[] buildAutoDisconnectTimer(boolean enabled, int value) {
            byte[] msg = new byte[AUTO_DISCONNECT_TIMER.length];
            System.arraycopy(AUTO_DISCONNECT_TIMER, 0, msg, 0, AUTO_DISCONNECT_TIMER.length);
            msg[1] = 1;
            msg[2] = enabled ? (byte)1 : (byte)0;
            // Little-endian in bytes 3 to 4: 600 (0x0258) gives 58 02; anything above bit 15 is
            // lost.
            msg[3] = byte0(value);
            msg[4] = highByte(value);
            return msg;
        }

        public static byte[] buildStartLogging(int value) {
            byte[] msg = new byte[START_LOGGING.length];
            System.arraycopy(START_LOGGING, 0, msg, 0, START_LOGGING.length);
            // There is no leading 1 here: byte 1 carries the low 8 bits of the value directly.
            msg[1] = lowByte(value);
            return msg;
        }

        public static byte[] buildOxygenSensorCalibration(int id) {
            byte[] msg = new byte[OXYGEN_SENSOR_CALIBRATION.length];
            System.arraycopy(OXYGEN_SENSOR_CALIBRATION, 0, msg, 0, OXYGEN_SENSOR_CALIBRATION.length);
            msg[1] = lowByte(id);
            return msg;
        }

        public static byte[] buildOxygenRefLevel(int code) {
            byte[] msg = new byte[OXYGEN_REF_LEVEL.length];
            System.arraycopy(OXYGEN_REF_LEVEL, 0, msg, 0, OXYGEN_REF_LEVEL.length);
            msg[1] = 1;
            msg[2] = lowByte(code);
            return msg;
        }

        public static byte[] buildSleepTimerSetting(int code) {
            byte[] msg = new byte[SLEEP_TIMER_SETTING.length];
            System.arraycopy(SLEEP_TIMER_SETTING, 0, msg, 0, SLEEP_TIMER_SETTING.length);
            msg[1] = 1;
            msg[2] = byte0(code);
            msg[3] = highByte(code);
            return msg;
        }

        public static byte[] buildSampleStatus(int code) {
            byte[] msg = new byte[SAMPLE_STATUS.length];
            System.arraycopy(SAMPLE_STATUS, 0, msg, 0, SAMPLE_STATUS.length);
            // Like buildStartLogging, the code goes straight into byte 1 with no leading 1.
            msg[1] = lowByte(code);
            return msg;
        }

        public static byte[] buildDiagnosticData(int code, int value) {
            byte[] msg = new byte[DIAGNOSTIC_DATA.length];
            System.arraycopy(DIAGNOSTIC_DATA, 0, msg, 0, DIAGNOSTIC_DATA.length);
            msg[1] = 1;
            // The code is little-endian at 2 to 3 and the value at 4 to 5; byte 1 is already 1 in
            // DIAGNOSTIC_DATA.
            msg[2] = byte0(code);
            msg[3] = highByte(code);
            msg[4] = byte0(value);
            msg[5] = highByte(value);
            return msg;
        }
    }

    public static class LogCodec {
        /**
         * Type 1 is also the type Decoder.decodeStatus accepts; isStatusMessage requires exactly 4
         * bytes, whereas parseLogCount needs at least 7.
         */
        public static final byte[] LOG_COUNT = { 1, 0, 0, 0, 0 };
        public static final byte[] LOG_HEADER = { 2, 0, 0 };
        public static final byte[] LOG_DOWNLOAD = { 15, 1, 0, 0 };
        public static final byte[] template27 = { 27, 71, 16, 5 };

        // Parsers
        public static Triple parseLogCount(byte[] data) {
            requireLength(data, 7);
            if (data[0] != LOG_COUNT[0]) throw new IllegalArgumentException("Invalid message type");
            Triple result = new Triple();
            // The fields are read out of their declared order: first at 1, third at 3 and second
            // at 5, each a little-endian 16-bit value.
            result.first = readUInt16(data, 1);
            result.third = readUInt16(data, 3);
            result.second = readUInt16(data, 5);
            return result;
        }

        public static DiveData parseLogHeader(byte[] data) {
            requireLength(data, 13);
            if (data[0] != LOG_HEADER[0]) throw new IllegalArgumentException("Invalid message type");
            DiveData result = new DiveData();
            // Only bit 0 of byte 1 sets flag. The header mixes byte orders: log number, duration
            // and sample count are little-endian at 2, 8 and 10, while the date seconds at 4 to 7
            // are big-endian.
            result.flag = (data[1] & 1) != 0;
            result.logNumber = readUInt16(data, 2);
            long seconds = readUInt32BigEndian(data, 4);
            result.dateTime = dateFromSeconds(seconds);
            result.duration = readUInt16(data, 8);
            result.sampleCount = readUInt16(data, 10);
            result.logType = unsigned(data[12]);
            return result;
        }

        // Packet builders
        public static byte[] buildLogHeaderRequest(int id) {
            byte[] msg = new byte[LOG_HEADER.length];
            System.arraycopy(LOG_HEADER, 0, msg, 0, LOG_HEADER.length);
            // Little-endian, so id 300 gives 2C 01 in bytes 1 to 2.
            msg[1] = byte0(id);
            msg[2] = highByte(id);
            return msg;
        }

        public static byte[] buildLogDownload(int value) {
            byte[] msg = new byte[LOG_DOWNLOAD.length];
            System.arraycopy(LOG_DOWNLOAD, 0, msg, 0, LOG_DOWNLOAD.length);
            // Byte 1 keeps the 1 that LOG_DOWNLOAD presets. Only bytes 2 and 3 carry the value.
            msg[2] = byte0(value);
            msg[3] = highByte(value);
            return msg;
        }

        public static byte[] buildLogCountRequest(Clock date) {
            byte[] msg = new byte[LOG_COUNT.length];
            System.arraycopy(LOG_COUNT, 0, msg, 0, LOG_COUNT.length);
            // Big-endian seconds at 1 to 4; a date before 2000 is sent as 0.
            long seconds = secondsSince2000(date);
            msg[1] = byte3(seconds);
            msg[2] = byte2(seconds);
            msg[3] = byte1(seconds);
            msg[4] = lowestByte(seconds);
            return msg;
        }
    }

    public static class Decoder {

        public static int decodeStatus(byte[] data) {
            requireLength(data, 4);
            if (data[0] != 1) throw new IllegalArgumentException("Invalid message type");
            // Only bytes 2 to 3 are read, little-endian; byte 1 is ignored.
            return readUInt16(data, 2);
        }

        public static Telemetry decodeReading(byte[] data) {
            requireLength(data, 13);
            // Accepts types 6, 7 and 8, while isReadingMessage admits only 6 and 7.
            if (data[0] != 6 && data[0] != 7 && data[0] != 8)
                throw new IllegalArgumentException("Invalid message type");
            int flags = readUInt16(data, 1);
            // Also passed multiplied by 10 as Telemetry.rawValue, so raw 2150 gives 21500 there.
            int millivoltsRaw = readUInt16(data, 3);
            int oxygenRaw = readUInt16(data, 5);
            int carbonMonoxideRaw = readUInt16(data, 7);
            // Temperature is the one signed field here. Raw 0xFFF6 reads as -10 and decodes to -1.0,
            // where an unsigned read would give 6552.6.
            int temperatureRaw = readInt16(data, 9);
            int pressureRaw = readUInt16(data, 11);
            // Millivolts are in hundredths, so 2150 gives 21.5. Oxygen, carbon monoxide, temperature
            // and pressure are in tenths, so 1013 gives 101.3.
            return new Telemetry(
                    flags,
                    millivoltsRaw / 100.0f,
                    oxygenRaw / 10.0f,
                    millivoltsRaw * 10,
                    carbonMonoxideRaw / 10.0f,
                    temperatureRaw / 10.0f,
                    pressureRaw / 10.0f
            );
        }

        public static Sample decodeExtendedReading(byte[] data) {
            // Needs at least 15 bytes: seven 16-bit fields follow the type byte, at offsets 1 to
            // 13.
            requireLength(data, 15);
            if (data[0] != 9) throw new IllegalArgumentException("Invalid message type");
            // time is unsigned, 0 to 65535, and widens to float in Sample.
            int time = readUInt16(data, 1);
            int pressureRaw = readUInt16(data, 3);
            // temperatureRaw is read signed, unlike the fields around it, so raw 0xFFF6 decodes to -1.0.
            int temperatureRaw = readInt16(data, 5);
            int millivoltsRaw = readUInt16(data, 7);
            int oxygenRaw = readUInt16(data, 9);
            int carbonMonoxideRaw = readUInt16(data, 11);
            // coAdc is passed unscaled and widens to float in Sample.
            int coAdc = readUInt16(data, 13);
            // The values go to Sample in a different order from their offsets. Offset 7 is divided
            // by 100 and comes right after time, and the field at offset 3 comes last.
            return new Sample(
                    time,
                    millivoltsRaw / 100.0f,
                    oxygenRaw / 10.0f,
                    millivoltsRaw * 10,
                    carbonMonoxideRaw / 10.0f,
                    coAdc,
                    temperatureRaw / 10.0f,
                    pressureRaw / 10.0f
            );
        }

        public static int decodeCounter(byte[] data) {
            requireLength(data, 19);
            if (data[0] != 10) throw new IllegalArgumentException("Invalid message type");
            // The counter is little-endian at 1 to 2; extractPayload returns the 16 bytes that
            // follow it.
            return readUInt16(data, 1);
        }

        public static byte[] extractPayload(byte[] data) {
            requireLength(data, 19);
            if (data[0] != 10) throw new IllegalArgumentException("Invalid message type");
            byte[] out = new byte[16];
            // out is a new array, so changes to it leave data untouched.
            System.arraycopy(data, 3, out, 0, 16);
            return out;
        }

        public static boolean isReadingMessage(byte[] data) {
            requireLength(data, 1);
            // Only exactly 13 bytes pass, though decodeReading accepts longer messages.
            return (data[0] == 6 || data[0] == 7) && data.length == 13;
        }

        public static boolean isStatusMessage(byte[] data) {
            requireLength(data, 1);
            return data[0] == 1 && data.length == 4;
        }

        public static boolean isExtendedMessage(byte[] data) {
            requireLength(data, 1);
            return data[0] == 9 && data.length == 15;
        }

        public static boolean isCounterMessage(byte[] data) {
            requireLength(data, 1);
            // Like the other checks here, this one demands the exact length that its decoder sets
            // only as a minimum.
            return data[0] == 10 && data.length == 19;
        }
    }
}
