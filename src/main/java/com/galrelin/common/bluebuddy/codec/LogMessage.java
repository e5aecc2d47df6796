package com.galrelin.common.bluebuddy.codec;

import com.galrelin.common.util.Clock;

/**
 * Functional class used to build request messages or parse the responses resulting from such requests.
 */
@SuppressWarnings("unused")
public class LogMessage extends MessageCodec {

    /**
     * Reads log records.
     */
    public static class LogRecordParser {

        /**
         * Parses log data into a <code>LogRecord</code> record.
         * @param message Byte array containing log data.
         * @return Log record corresponding to the data.
         */
        public static LogRecord parseLogRecord(byte [] message) {
            // The 17-byte record has type 0x05 at 0 and status at 1. The sensor value is a
            // little-endian 32-bit value at 2-5 and the range is at 6. Three 16-bit ADC values sit at
            // 7-12, and a 32-bit mInv value at 13-16.
            requireLength(message,17);

            if (message[0] != 0x05) {
                throw new IllegalArgumentException("Invalid message type");
            }

            byte statusValue = message[1];
            int sensorValue = (int)readUInt32(message,0x02);
            byte range = message[6];

            int adcRaw = readUInt16(message,0x07);
            int adcMin = readUInt16(message,0x09);
            int adcMax = readUInt16(message,0x0b);

            long mInvRaw = readUInt32(message,0x0d);
            // The mInv value is divided by 1000. Example: 90000 gives 90.0.
            float mInv = mInvRaw / 1000.0f;

            // Rounds to the nearest multiple of ten, with ties going up. Example: 1234 gives 1230
            // and 1235 gives 1240.
            int truncated = sensorValue % 10;
            int roundedValue;
            // rounded to nearest ten.
            if (truncated < 5) {
                roundedValue = sensorValue - truncated;
            } else {
                roundedValue = sensorValue + (10 - truncated);
            }

            return new LogRecord(statusValue,sensorValue,roundedValue,range,adcRaw,adcMin,adcMax,mInv);
        }
    }

    /**
     * Static class with functions and commands for building and parsing log messages.
     */
    public static class LogCommands {

        // Constants
        public static final byte [] cmd37 = { 0x25, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        public static final byte [] cmd57 = { 0x39 };
        public static final byte [] cmd58 = { 0x3a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        public static final byte [] cmd59 = { 0x3b, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        public static final byte [] STATUS_REQUEST = cmd57;
        public static final byte [] CALIBRATION_INFO_REQUEST = cmd58;
        public static final byte [] LIFETIME_REQUEST = cmd37;

        // Request methods

        /**
         * Builds the message that sets the oxygen sensor lifetime.
         * @param start Date and time the sensor was installed.
         * @param end Date and time the sensor is due for replacement.
         * @return Data to send as a message for the specified period.
         */
        public static byte[] buildOxygenSensorLifetime(Clock start, Clock end) {
            byte [] request = new byte[cmd37.length];
            System.arraycopy(cmd37,0,request,0,cmd37.length);

            // Byte 1 is set to 1. Start seconds go at 2-5 and end seconds at 6-9, both
            // little-endian: 0x12345678 becomes 78 56 34 12.
            request[1] = 0x01;

            long startTime = secondsSince2000(start);
            long endTime = secondsSince2000(end);

            request[5] = byte3(startTime);
            request[4] = byte2(startTime);
            request[3] = byte1(startTime);
            request[2] = lowestByte(startTime);

            request[9] = byte3(endTime);
            request[8] = byte2(endTime);
            request[7] = byte1(endTime);
            request[6] = lowestByte(endTime);

            return request;
        }

        /**
         * Builds the calibration info message that announces a new calibration.
         * @param gasCount Number of calibration points that follow.
         * @return Data to send as a message for the specified count.
         */
        public static byte[] buildCalibrationInfo(int gasCount) {
            byte [] request = new byte[cmd58.length];
            System.arraycopy(cmd58,0,request,0,cmd58.length);

            // The timestamp is the current time at build, the new calibration time.
            Clock date = new Clock();
            long start = secondsSince2000(date);

            request[1] = 0x01;
            // Only the low 8 bits of the count are sent, so 256 becomes 0.
            request[2] = lowByte(gasCount);

            request[6] = byte3(start);
            request[5] = byte2(start);
            request[4] = byte1(start);
            request[3] = lowestByte(start);

            return request;
        }

        /**
         * Builds the message that sets one calibration point.
         * @param gasId Calibration point number (1 or 2).
         * @param mix Oxygen fraction of the calibration gas, sent multiplied by 10000.
         * @param voltage Sensor voltage for that gas, sent as is.
         * @return Data to send as a message for the specified point.
         */
        public static byte[] buildGasCalibration(int gasId, float mix, int voltage) {
            byte [] request = new byte[cmd59.length];
            System.arraycopy(cmd59,0,request,0,cmd59.length);

            // Byte 1 = 1 marks a set. buildGasCalibrationRequest uses the same template with 0
            // and leaves bytes 3-10 zero.
            request[1] = 0x01;
            request[2] = lowByte(gasId);

            // The mix is scaled by 10000 and truncated toward zero. Example: 1.5 gives 15000 and
            // 0.12345 gives 1234. parseGasMix reverses the scaling.
            int scaledMix = (int)(10000*mix);

            request[6] = byte3(scaledMix);
            request[5] = byte2(scaledMix);
            request[4] = byte1(scaledMix);
            request[3] = lowestByte(scaledMix);

            request[10] = byte3(voltage);
            request[9] = byte2(voltage);
            request[8] = byte1(voltage);
            request[7] = lowestByte(voltage);

            return request;
        }

        /**
         * Builds a request for one stored calibration point.
         * @param gasId Calibration point number (1 or 2).
         * @return Data to send as a message for the specified point.
         */
        public static byte[] buildGasCalibrationRequest(int gasId) {
            byte [] request = new byte[cmd59.length];
            System.arraycopy(cmd59,0,request,0,cmd59.length);

            request[1] = 0x00;
            request[2] = lowByte(gasId);

            return request;
        }

        // Response methods

        /**
         * Determines if a status message indicates a valid device.
         * @param message Status message.
         * @return true if any of bytes 1 to 4 is not 0xFF, false otherwise.
         */
        public static boolean isValidStatus(byte [] message) {
            // Nine bytes are required even though only bytes 1-4 are inspected.
            requireLength(message,9);

            if (message[0] != cmd57[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }
            for(int i = 1; i < 5; ++i) {
                // All four bytes 0xFF mark an invalid status.
                if (message[i] != (byte)0xFF)
                    return true;
            }
            return false;
        }

        /** Parses a calibration info response and returns the number of calibration points.
         *
         * @param message Calibration info response message with the count in position 1.
         * @return Number of calibration points.
         */
        public static int parseGasCount(byte [] message) {
            requireLength(message,6);

            if (message[0] != cmd58[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            // Java bytes are signed, so count bytes 0x80-0xFF come back as -128..-1.
            return message[1];
        }

        /**
         * Parses a calibration info response and returns the calibration time.
         * @param message Calibration info response message.
         * @return Calibration time.
         */
        public static Clock parseCalibrationTime(byte [] message) {
            requireLength(message,6);

            if (message[0] != cmd58[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            // Start seconds are little-endian at bytes 2-5.
            return dateFromSeconds(readUInt32(message,2));
        }

        /**
         * Parses a lifetime response and returns the sensor's installation time.
         * @param message Lifetime response message.
         * @return Installation time.
         */
        public static Clock parseOxygenSensorStart(byte [] message) {
            requireLength(message,9);

            if (message[0] != cmd37[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            // Start seconds are little-endian at bytes 1-4. parseOxygenSensorEnd reads the end at
            // 5-8.
            return dateFromSeconds(readUInt32(message,1));
        }

        /**
         * Parses a calibration point response and returns the point number.
         *
         * @param message Calibration point response message with the point number in position 1.
         * @return Point number.
         */
        public static int parseGasId(byte [] message) {
            requireLength(message,10);

            if (message[0] != cmd59[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            // Signed byte, so values 0x80-0xFF come back as -128..-1.
            return message[1];
        }

        /**
         * Parses the replacement time of a lifetime response.
         * @param message Lifetime response message.
         * @return End time, or null if all its bits are set.
         */
        public static Clock parseOxygenSensorEnd(byte [] message) {
            requireLength(message,9);

            if (message[0] != cmd37[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            long seconds = readUInt32(message,5);
            // All 1's is null date
            if (seconds == 0xFFFFFFFFL)
                return null;

            return dateFromSeconds(seconds);
        }

        /**
         * Parses a calibration point response (see {@link #buildGasCalibration(int, float, int)}).
         *
         * @param message Calibration point response message.
         * @return Mix divided by 10000.
         */
        public static float parseGasMix(byte [] message) {
            requireLength(message,10);

            if (message[0] != cmd59[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            long rawVal = readUInt32(message,2);

            // The cast reads the raw value as signed before the division by 10000. Example: 15000
            // gives 1.5, and FF FF FF FF gives -0.0001.
            return ((int)rawVal)/10000.0f;
        }

        /**
         * Parses a calibration point response (see {@link #buildGasCalibration(int, float, int)}).
         *
         * @param message Calibration point response message.
         * @return Voltage read at position 6.
         */
        public static int parseGasVoltage(byte [] message) {
            requireLength(message,10);

            if (message[0] != cmd59[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            // The voltage from buildGasCalibration sits at bytes 6-9, little-endian. Values at or above
            // 2^31 come back negative.
            return (int)readUInt32(message,6);
        }
    }
}
