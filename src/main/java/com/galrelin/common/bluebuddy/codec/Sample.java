package com.galrelin.common.bluebuddy.codec;

public class Sample {
    /**
     * The parameter order puts coAdc before temperature and ambientPressure. This differs from the field order
     * below, so pass arguments by position with care.
     */
    public Sample(float time, float millivolts, float oxygen, int count, float carbonMonoxide, float coAdc, float temperature, float ambientPressure) {
        this.time = time;
        this.millivolts = millivolts;
        this.oxygen = oxygen;
        this.count = count;
        this.carbonMonoxide = carbonMonoxide;
        this.temperature = temperature;
        this.ambientPressure = ambientPressure;
        this.coAdc = coAdc;
    }

    public float time;
    public float millivolts;
    public float oxygen;
    public int count;
    public float carbonMonoxide;
    public float temperature;
    public float ambientPressure;
    public float coAdc;
}
