package com.galrelin.nitroxbuddy.device.values;

import com.galrelin.common.util.Clock;

public class SensorResult {
    public enum Status2 {
        NotUsed,
        Stable,
        Canceled,
        InvalidSettingsError,
        InterruptedError,
        InternalError,
        TimeLimitExceeded,
        ValidityRangeTooHigh,
        ValidityRangeTooLow,
        CootwoInvalidTransientError,
        CootwoInvalidFixableError,
        CootwoInvalidCriticalError,
        CootwoInvalidManufacturerError
    }

    public Status2 status;
    public float value;
    public float[] values;
    public int index;
    public GasReading.GasType[] gases;
    public Clock time;

    /**
     * NotUsed counts as stable as well; every other status is an error.
     */
    public boolean isStable() {
        return status == Status2.NotUsed || status == Status2.Stable;
    }

    /**
     * Status-only result: value and index are -1, both arrays are empty, and time is null.
     */
    public SensorResult(Status2 status) {
        this.status = status;
        value = -1;
        values = new float[0];
        gases = new GasReading.GasType[0];
        index = -1;
    }

    @Deprecated
    public SensorResult(Status2 status, float value, float mix, int index) {
        this.status = status;
        this.value = value;
        values = new float[] { mix};
        gases = new GasReading.GasType[] { GasReading.GasType.Oxygen };
        this.index = index;
        time = null;
    }

    public SensorResult(Status2 status, float value, float[] values, GasReading.GasType[] gases, int index, Clock time) {
        this.status = status;
        this.value = value;
        // The arrays are stored by reference, not copied.
        this.values = values;
        this.gases = gases;
        this.index = index;
        this.time = time;
    }
}
