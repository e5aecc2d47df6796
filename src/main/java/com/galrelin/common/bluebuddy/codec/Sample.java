package com.galrelin.common.bluebuddy.codec;

public class Sample {
    /**
     * The parameter order puts coAdc before temperature and ambientPressure. This differs from the field order
     * below, so pass arguments by position with care.
     */
    public Sample(float x, float y, float z, int count, float pressure, float coAdc, float temperature, float ambientPressure) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.count = count;
        this.pressure = pressure;
        this.temperature = temperature;
        this.ambientPressure = ambientPressure;
        this.coAdc = coAdc;
    }

    public float x;
    public float y;
    public float z;
    public int count;
    public float pressure;
    public float temperature;
    public float ambientPressure;
    public float coAdc;
}
