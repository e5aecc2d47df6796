/*
 * Carries the outcome of one sensor measurement: a status, a main value, arrays of values with the
 * gas type for each, an index and a time. isStable counts NotUsed and Stable as success and every
 * other status as failure. Fields are public and are set only through the constructors shown here.
 */
package com.galrelin.nitroxbuddy.device.values;

import com.galrelin.common.util.Clock;

public class SensorResult {
    public enum ResultStatus {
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

    public ResultStatus status;
    public float value;
    public float[] values;
    public int index;
    public GasReading.GasType[] gases;
    public Clock time;

    public boolean isStable() {
        return status == ResultStatus.NotUsed || status == ResultStatus.Stable;
    }

    /**
     * A status-only result uses -1 for value and index and empty arrays, so callers can loop over
     * values and gases without a null check; time stays null.
     */
    public SensorResult(ResultStatus status) {
        this.status = status;
        value = -1;
        values = new float[0];
        gases = new GasReading.GasType[0];
        index = -1;
    }

    @Deprecated
    public SensorResult(ResultStatus status, float value, float mix, int index) {
        this.status = status;
        this.value = value;
        // The single mix is wrapped in a one-element array, and gases holds the matching Oxygen
        // tag.
        values = new float[] { mix};
        gases = new GasReading.GasType[] { GasReading.GasType.Oxygen };
        this.index = index;
        time = null;
    }

    public SensorResult(ResultStatus status, float value, float[] values, GasReading.GasType[] gases, int index, Clock time) {
        this.status = status;
        this.value = value;
        // The arrays and the time are stored exactly as passed, not copied, so the caller and this
        // object share them.
        this.values = values;
        this.gases = gases;
        this.index = index;
        this.time = time;
    }
}
