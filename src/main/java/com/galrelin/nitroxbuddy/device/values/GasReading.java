package com.galrelin.nitroxbuddy.device.values;

/**
 * One reading; type tells which gas or quantity value and mix hold, time when it was taken.
 */
public class GasReading {
    public enum GasType {
        Unknown,
        Oxygen,
        CarbonMonoxide,
        Millivolts,
        CoAdc,
        AirPressure,
        AirTemperature,
        NoGas
    }

    public float value;
    public float time;
    public GasType type;
    public float mix;
}
