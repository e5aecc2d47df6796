package com.galrelin.nitroxbuddy.device.values;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.math.MathUtils;
import com.galrelin.nitroxbuddy.AppPreferences;

public class OxygenSensorModel extends DiveSettings {

    public boolean enabled;
    public float sensorGain;
    public float[] refGases;
    public float validityRangeAir;
    public float validityRangeO2;
    public CalibrationResult calibration = null;

    /**
     * Calls super first, so every DiveSettings preference is loaded before the fields below are
     * set.
     */
    public OxygenSensorModel(Context context, float[] refGases) {
        super(context);

        this.refGases = refGases;

        // These fixed points overwrite any points super(context) copied from a running NitroxBuddy
        // manager, so that calibration never survives in this subclass.
        calibrationPointOne = new PointF(1, 100000);
        calibrationPointTwo = new PointF(0, 0);

        enabled = AppPreferences.isCalibrationValidityRangeUsed(context);
        sensorGain = AppPreferences.getCalibrationRefValue(context);
        validityRangeAir = AppPreferences.getCalibrationValidityRangeAir(context);
        validityRangeO2 = AppPreferences.getCalibrationValidityRangeO2(context);
    }

    /**
     * Differs from the two-argument constructor only in keeping the given calibration, which is
     * otherwise null.
     */
    public OxygenSensorModel(Context context, float[] refGases, CalibrationResult calibration) {
        this(context, refGases);
        this.calibration = calibration;
    }

    /**
     * Returns Float.MAX_VALUE when disabled, so every reading is under the bound. Otherwise f is 0
     * at 0.209 or below and 1 at 1.0, blending the air and O2 tolerances. Example: value 0.209,
     * sensorGain 10, validityRangeAir 0.1 gives f = 0, factor = 0.1, v = 10, and a result of 11.
     */
    public float calculateUpperBound(float value) {
        float result = Float.MAX_VALUE;
        if (enabled) {
            // tolerance is interpolated between the air and the pure oxygen setting
            float f = MathUtils.clamp((value - 0.209f) / (1f - 0.209f), 0, 1f);
            float factor = (1f - f) * validityRangeAir + f * validityRangeO2;
            float v = value * sensorGain / 0.209f;
            result = v + v * factor;
        }
        return result;
    }

    /**
     * Mirrors calculateUpperBound but subtracts the tolerance, and returns 0 when disabled. With
     * the same example inputs (0.209, gain 10, air 0.1), the bound is 10 - 1 = 9.
     */
    public float calculateLowerBound(float value) {
        float result = 0;
        if (enabled) {
            float f = MathUtils.clamp((value - 0.209f) / (1f - 0.209f), 0, 1f);
            float factor = (1f - f) * validityRangeAir + f * validityRangeO2;
            float v = value * sensorGain / 0.209f;
            result = v - v * factor;
        }
        return result;
    }

    /**
     * Always true when disabled. Otherwise only a negative gain fails, so zero passes, and NaN
     * also passes because NaN < 0f is false.
     */
    public boolean isValid() {
        boolean result = true;

        if (enabled)
            result = !(sensorGain < 0f);

        return result;
    }
}
