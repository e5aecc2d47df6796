/*
 * Runs one calibration step for an oxygen sensor. Each telemetry sample becomes a queued millivolt
 * reading plus filtered air temperature, pressure and carbon monoxide readings. Once the base task
 * reports a stable value, that value is paired with the next reference gas to extend the
 * calibration curve. applySettings must run first, because it picks the reference gas at index
 * curveSize and sets the validity limits that buildResult relies on. The new point, together with
 * the first point when one exists, defines a line whose slope and offset convert every queued
 * reading back into an oxygen fraction.
 */
package com.galrelin.nitroxbuddy.device;

import android.graphics.PointF;
import android.util.Log;

import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.OxygenSensorModel;
import com.galrelin.nitroxbuddy.device.values.SensorResult;

public class CalibrationTask extends SensorTask {

    /**
     * Reference gas values indexed by curve position; the entry at curveSize is the one being
     * calibrated in this run.
     */
    private float[] referencePoints;
    private CalibrationResult calibration;
    /**
     * Count of points already in the stored curve, 0 when there is no calibration; it is also the
     * index of the point this run appends.
     */
    private int curveSize;
    /**
     * Bounds computed by the sensor model around the current reference gas. A stable value outside
     * them produces a range status instead of a curve.
     */
    private float upperLimit;
    private float lowerLimit;
    /**
     * Last value taken from a sample whose CARBON_MONOXIDE flag was clear; it is copied into the
     * result values.
     */
    private float carbonMonoxide;

    /**
     * Left empty, so unlike the base class it sends no start-logging command; the device is put
     * into calibration mode in applySettings instead.
     */
    @Override
    protected void startMeasuring() {
    }

    @Override
    protected void processSample(Telemetry telemetry) {
        float timestamp = elapsedSeconds();
        // A set MILLIVOLTS flag goes through handleError, which drops the sample unless only a
        // warning is set; otherwise the raw value is queued with mix rawValue / 1000, e.g. 1500
        // gives 1.5.
        if ((telemetry.flags & Telemetry.TelemetryFlags.MILLIVOLTS) != Telemetry.TelemetryFlags.NONE) {
            if (handleError(telemetry.flags))
                return;
        } else {
            GasReading gasReading = new GasReading();
            gasReading.value = telemetry.rawValue;
            gasReading.time = timestamp;
            gasReading.mix = telemetry.rawValue / 1000.0f;
            gasReading.type = GasReading.GasType.Millivolts;
            enqueue(gasReading);
        }
        // Ambient values are stored in inherited fields and filtered for every sample that was not
        // dropped above.
        airTemperature = telemetry.airTemperature;
        airPressure = telemetry.airPressure;
        float millivolts = telemetry.millivolts;
        GasReading reading = new GasReading();
        reading.value = 0;
        reading.type = GasReading.GasType.AirTemperature;
        reading.mix = airTemperature;
        reading.time = timestamp;
        addFiltered(reading);
        reading = new GasReading();
        reading.value = 0;
        reading.type = GasReading.GasType.AirPressure;
        reading.mix = airPressure;
        reading.time = timestamp;
        addFiltered(reading);
        // Both the millivolts channel and the CO channel below are filtered only when their own
        // flag is clear.
        if ((telemetry.flags & Telemetry.TelemetryFlags.MILLIVOLTS) == Telemetry.TelemetryFlags.NONE) {
            reading = new GasReading();
            reading.value = 0;
            reading.type = GasReading.GasType.Millivolts;
            reading.mix = millivolts;
            reading.time = timestamp;
            addFiltered(reading);
        }
        if ((telemetry.flags & Telemetry.TelemetryFlags.CARBON_MONOXIDE) == Telemetry.TelemetryFlags.NONE) {
            carbonMonoxide = telemetry.carbonMonoxide;
            reading = new GasReading();
            reading.value = 0;
            reading.type = GasReading.GasType.CarbonMonoxide;
            reading.mix = carbonMonoxide;
            reading.time = timestamp;
            addFiltered(reading);
        }
    }

    @Override
    protected boolean applySettings(DiveSettings settings) {
        OxygenSensorModel model;
        try {
            // Any other DiveSettings subtype fails this cast, and the settings are rejected before
            // anything is stored.
            model = (OxygenSensorModel) settings;
        } catch (ClassCastException e) {
            Log.w("CalibrationTask", e);
            return false;
        }
        super.applySettings(settings);
        referencePoints = model.refGases;
        calibration = model.calibration;
        if (calibration == null) {
            curveSize = 0;
        } else {
            curveSize = calibration.curvePoints.length;
        }
        // A reference point must exist at that index, e.g. two existing points need at least three
        // reference gases.
        if (referencePoints == null || referencePoints.length <= curveSize) return false;
        // For example, with one existing curve point, referencePoints[1] is the gas calibrated
        // now.
        float currentReferencePoint = referencePoints[curveSize];
        upperLimit = model.calculateUpperBound(currentReferencePoint);
        lowerLimit = model.calculateLowerBound(currentReferencePoint);
        // The device enters calibration mode only once the settings are accepted.
        if (communicationManager.isConnected()) {
            // The duration passed to the device is the sum of the measurement time and the warmup
            // time.
            communicationManager.beginOxygenSensorCalibration(settings.maxMeasurementTime + settings.warmupTime);
        }
        return true;
    }

    @Override
    protected void stopMeasuring() {
    }

    @Override
    protected SensorResult buildResult() {
        SensorResult result = super.buildResult();
        // An unstable result is returned as a plain SensorResult, without curve, slope or offset.
        if (!result.isStable()) return result;
        CalibrationResult calibrationResult;
        float currentReferencePoint = referencePoints[curveSize];
        // Out-of-range results keep the measured value but carry null curve data and no slope or
        // offset.
        if (result.value > upperLimit) {
            calibrationResult = new CalibrationResult(SensorResult.ResultStatus.ValidityRangeTooHigh, result.value, null, null, result.index, new Clock(startTime));
        } else if (result.value < lowerLimit) {
            calibrationResult = new CalibrationResult(SensorResult.ResultStatus.ValidityRangeTooLow, result.value, null, null, result.index, new Clock(startTime));
        } else {
            calibrationResult = new CalibrationResult(result.status, result.value, null, null, result.index, new Clock(startTime));
            // Existing points are copied by reference, and the new point (reference gas, measured
            // value) is appended last.
            calibrationResult.curvePoints = new PointF[curveSize + 1];
            for (int i = 0; i < curveSize; i++) {
                calibrationResult.curvePoints[i] = calibration.curvePoints[i];
            }
            calibrationResult.curvePoints[curveSize] = new PointF(currentReferencePoint, result.value);
            float slope, offset;
            // With no earlier point the line passes through zero, so 10 at reference 0.2 gives
            // slope 50 and offset 0. Otherwise it runs from (referencePoints[0], first y) to the
            // new point: (0.2, 11) and (1.0, 51) give slope 40 / 0.8 = 50 and offset 11 - 0.2 * 50
            // = 1.
            if (curveSize == 0) {
                slope = result.value / currentReferencePoint;
                offset = 0;
            } else {
                slope = (calibrationResult.curvePoints[curveSize].y - calibrationResult.curvePoints[0].y) / (currentReferencePoint - referencePoints[0]);
                offset = calibrationResult.curvePoints[0].y - referencePoints[0] * slope;
            }
            // Every queued reading is rewritten in place under the lock as (value - offset) /
            // slope, so with slope 50 and offset 1 a value of 26 becomes 0.5.
            synchronized (results) {
                for (int i = 0; i < results.size(); i++) {
                    GasReading reading = results.get(i);
                    reading.mix = (reading.value - offset) / slope;
                    reading.type = GasReading.GasType.Oxygen;
                    // Only the last reading fills values, in the gas order set on the next line;
                    // if results is empty, values and gases stay null.
                    if (i == results.size() - 1) {
                        calibrationResult.values = new float[]{reading.mix, reading.value, carbonMonoxide, airPressure, airTemperature};
                        calibrationResult.gases = new GasReading.GasType[]{GasReading.GasType.Oxygen, GasReading.GasType.Millivolts, GasReading.GasType.CarbonMonoxide, GasReading.GasType.AirPressure, GasReading.GasType.AirTemperature};
                    }
                }
            }
            calibrationResult.offset = offset;
            calibrationResult.slope = slope;
        }
        return calibrationResult;
    }
}
