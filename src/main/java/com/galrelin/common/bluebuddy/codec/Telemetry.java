package com.galrelin.common.bluebuddy.codec;

public class Telemetry {
    public int mode;
    public float valueB;
    public float valueC;
    public int valueD;
    public float valueE;
    public float valueF;
    public float valueG;

    public Telemetry(int mode, float valueB, float valueC, int valueD, float valueE, float valueF, float valueG) {
        this.mode = mode;
        this.valueB = valueB;
        this.valueC = valueC;
        this.valueD = valueD;
        this.valueE = valueE;
        this.valueF = valueF;
        this.valueG = valueG;
    }

    /**
     * Single-bit flags from 1 to 2048, combined into masks. The fields are static but not final,
     * so they can be reassigned at runtime.
     */
    public static class TelemetryFlags {
        public static int noFlags = 0;
        public static int flag1 = 1;
        public static int flag2 = 2;
        public static int flag3 = 4;
        public static int flag4 = 8;
        public static int flag5 = 16;
        public static int flag6 = 32;
        public static int flag7 = 64;
        public static int flag8 = 128;
        public static int flag9 = 256;
        public static int flag10 = 512;
        public static int flag11 = 1024;
        public static int flag12 = 2048;

        /**
         * maskAll is 1|2|4|8|16|32|512|2048 = 2623. It does not include flag7, flag8, flag9 or
         * flag11.
         */
        public static int maskAll = flag1 | flag2 | flag3 | flag4 | flag5 | flag6 | flag10 | flag12;
        public static int maskB = flag2 | flag4 | flag5 | flag6 | flag10 | flag11 | flag12;
        public static int maskC = flag7 | flag8 | flag9 | flag6 | flag10 | flag12;
        public static int maskD = flag1 | flag11;
        public static int maskE = flag2 | flag4 | flag9 | flag5 | flag8 | flag10;
        public static int maskF = flag2 | flag4 | flag9 | flag10;
    }
}
