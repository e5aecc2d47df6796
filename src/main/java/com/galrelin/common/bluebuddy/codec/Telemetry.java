/*
 * Holds one reading decoded by Decoder.decodeReading; TelemetryFlags supplies single-bit values
 * and grouped masks for testing its flags field.
 */
package com.galrelin.common.bluebuddy.codec;

public class Telemetry {
    public int flags;
    public float millivolts;
    public float oxygen;
    /**
     * Receives the raw millivolt count times 10, not a scaled value.
     */
    public int rawValue;
    public float carbonMonoxide;
    public float airTemperature;
    public float airPressure;

    public Telemetry(int flags, float millivolts, float oxygen, int rawValue, float carbonMonoxide, float airTemperature, float airPressure) {
        this.flags = flags;
        this.millivolts = millivolts;
        this.oxygen = oxygen;
        this.rawValue = rawValue;
        this.carbonMonoxide = carbonMonoxide;
        this.airTemperature = airTemperature;
        this.airPressure = airPressure;
    }

    /**
     * Single-bit flags from 1 to 4096, combined into masks. The fields are static but not final,
     * so they can be reassigned at runtime.
     */
    public static class TelemetryFlags {
        public static int NONE = 0;
        public static int BATTERY = 1;
        public static int CO_CALIBRATION = 2;
        public static int CO_LIFE = 4;
        public static int CO_RANGE = 8;
        public static int O2_AUTORANGING = 16;
        public static int O2_FACTORY_CAL = 32;
        public static int O2_LIFE = 64;
        public static int O2_USER_CAL = 128;
        public static int O2_RANGE = 256;
        public static int BATTERY_CAL = 512;
        public static int CO_AUTORANGING = 1024;
        public static int TEMPERATURE_RANGE = 2048;
        public static int MINISTART_READY = 4096;

        /**
         * MILLIVOLTS is 1|2|4|8|16|32|512|2048 = 2623. It does not include O2_LIFE, O2_USER_CAL,
         * O2_RANGE or CO_AUTORANGING.
         */
        public static int MILLIVOLTS = BATTERY | CO_CALIBRATION | CO_LIFE | CO_RANGE | O2_AUTORANGING | O2_FACTORY_CAL | BATTERY_CAL | TEMPERATURE_RANGE;
        /**
         * The masks are computed once, at class initialization, from the bit values at that
         * moment, so reassigning a bit later leaves them unchanged. CARBON_MONOXIDE is
         * 2|8|16|32|512|1024|2048 = 3642.
         */
        public static int CARBON_MONOXIDE = CO_CALIBRATION | CO_RANGE | O2_AUTORANGING | O2_FACTORY_CAL | BATTERY_CAL | CO_AUTORANGING | TEMPERATURE_RANGE;
        /**
         * OXYGEN is 32|64|128|256|512|2048 = 3040.
         */
        public static int OXYGEN = O2_LIFE | O2_USER_CAL | O2_RANGE | O2_FACTORY_CAL | BATTERY_CAL | TEMPERATURE_RANGE;
        /**
         * WARNING is 1|1024 = 1025.
         */
        public static int WARNING = BATTERY | CO_AUTORANGING;
        /**
         * CRITICAL is 2|8|16|128|256|512 = 922.
         */
        public static int CRITICAL = CO_CALIBRATION | CO_RANGE | O2_RANGE | O2_AUTORANGING | O2_USER_CAL | BATTERY_CAL;
        /**
         * MANUFACTURER is 2|8|256|512 = 778.
         */
        public static int MANUFACTURER = CO_CALIBRATION | CO_RANGE | O2_RANGE | BATTERY_CAL;
    }
}
