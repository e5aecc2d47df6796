/*
 * Plain holder for one parsed sample: the constructor copies each of its eight arguments into the
 * public field of the same name, and nothing checks or converts them.
 */
package com.galrelin.common.bluebuddy.codec;

/**
 * One NitroxBuddy sample notification, as parsed by LogMessage.LogRecordParser.
 */
public class LogRecord {
    public byte statusValue;
    public int sensorValue;
    public int millivolts;
    public byte range;
    public int adcRaw;
    public int adcMin;
    public int adcMax;
    public float mInv;

    public LogRecord(byte statusValue, int sensorValue, int millivolts, byte range, int adcRaw, int adcMin, int adcMax, float mInv) {
        this.statusValue = statusValue;
        this.sensorValue = sensorValue;
        this.millivolts = millivolts;
        this.range = range;
        this.adcRaw = adcRaw;
        this.adcMin = adcMin;
        this.adcMax = adcMax;
        this.mInv = mInv;
    }
}
