/*
 * Extends SensorResult with a calibration's offset, slope and curve points. Every constructor only
 * forwards its arguments to the matching SensorResult constructor, so these three fields start at
 * zero or null until callers set them.
 */
package com.galrelin.nitroxbuddy.device.values;

import android.graphics.PointF;

import com.galrelin.common.util.Clock;

public class CalibrationResult extends SensorResult {
    public float offset;
    public float slope;
    public PointF[] curvePoints;

    public CalibrationResult(ResultStatus status) {
        super(status);
    }

    @Deprecated
    public CalibrationResult(ResultStatus status, float value, float mix, int index) {
        super(status, value, mix, index);
    }

    public CalibrationResult(ResultStatus status, float value, float[] values, GasReading.GasType[] gases, int index, Clock time) {
        super(status, value, values, gases, index, time);
    }
}
