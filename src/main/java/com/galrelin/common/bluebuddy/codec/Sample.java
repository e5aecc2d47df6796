package com.galrelin.common.bluebuddy.codec;

public class Sample {
    /**
     * The parameter order puts valueF before valueG and valueH. This differs from the field order
     * below, so pass arguments by position with care.
     */
    public Sample(float x, float y, float z, int count, float pressure, float valueF, float valueG, float valueH) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.count = count;
        this.pressure = pressure;
        this.valueG = valueG;
        this.valueH = valueH;
        this.valueF = valueF;
    }

    public float x;
    public float y;
    public float z;
    public int count;
    public float pressure;
    public float valueG;
    public float valueH;
    public float valueF;
}
