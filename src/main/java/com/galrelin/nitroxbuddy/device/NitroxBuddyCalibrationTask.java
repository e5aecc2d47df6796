/*
 * Calibrates an oxygen sensor one reference gas at a time. Raw samples are queued as millivolts,
 * the base sampling loop averages them until they are stable, and the stable average becomes the
 * next point of a calibration curve. applySettings must run first, because it picks the reference
 * gas at index pointCount (the number of points already on the curve) and that gas's allowed
 * range. buildResult then checks the average against that range, fits a line and rewrites every
 * collected reading as an oxygen mix.
 */
package com.galrelin.nitroxbuddy.device;

import android.graphics.PointF;
import android.util.Log;

import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.device.values.OxygenSensorModel;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.device.values.SensorResult.ResultStatus;

public class NitroxBuddyCalibrationTask extends OxygenTask {

	private float[] referencePoints;
	private int pointCount;
	private float maxValidRange;
	private float minValidRange;
	private CalibrationResult calibrationCurve;
	
	@Override
	protected void onSample(LogRecord record){
		float timestamp = elapsedSeconds();
		GasReading reading = new GasReading();
		reading.value = record.sensorValue;
		reading.time = timestamp;
		// For example, a sensor value of 12 gives a mix of 0.012.
		reading.mix = ((float)record.sensorValue)/1000;
		reading.type = GasType.Millivolts;
		enqueue(reading);
	}

	@Override
	public boolean applySettings(DiveSettings settings){
		OxygenSensorModel model;
		try{
			// If the settings object is not an OxygenSensorModel, the cast throws and false is
			// returned, so the task fails before sampling starts.
			model = (OxygenSensorModel) settings;
		}catch(ClassCastException e){
			Log.w("CalibrationTask", e);
			return false;
		}
		super.applySettings(settings);
		referencePoints = model.refGases;
		calibrationCurve = model.calibration;
		if(calibrationCurve == null){
			pointCount = 0;
		}else{
			pointCount = calibrationCurve.curvePoints.length;
		}
		// A reference gas must exist at index pointCount, which is the next point to add. If the
		// curve already has as many points as there are reference gases, the settings are
		// rejected.
		if(referencePoints == null || referencePoints.length <= pointCount){
			return false;
		}
		else{
			float current = referencePoints[pointCount];
			maxValidRange = model.calculateUpperBound(current);
			minValidRange = model.calculateLowerBound(current);
		}
		return true;
	}	

	@Override
	protected SensorResult buildResult(){
		SensorResult result = super.buildResult();
		if(result.isStable()){
			float current = referencePoints[pointCount];
			// A stable average outside the bounds computed for this reference gas gives a result
			// with a range status and no curve points.
			if(result.value > maxValidRange){
				return new CalibrationResult(ResultStatus.ValidityRangeTooHigh, result.value, null, null, result.index, new Clock(startTime));
			}else if(result.value < minValidRange){
				return new CalibrationResult(ResultStatus.ValidityRangeTooLow, result.value, null, null, result.index, new Clock(startTime));
			}else{
				CalibrationResult calibration = new CalibrationResult(result.status, result.value, null, null, result.index, new Clock(startTime));
				calibration.curvePoints = new PointF[pointCount + 1];
				// The earlier curve points are carried into the longer array, and the measured
				// average becomes the point for the current reference.
				for(int i = 0; i < pointCount; i++){
					calibration.curvePoints[i] = calibrationCurve.curvePoints[i];
				}
				calibration.curvePoints[pointCount] = new PointF(current, result.value);
				// Line through the origin for the first point, otherwise through the first and the new point
				float slope;
				float offset;
				// For example, a first point with reference 0.21 and average 10 gives a slope of
				// about 47.6 and an offset of 0. Adding reference 1.0 at 48 gives a slope of (48 -
				// 10) / 0.79, about 48.1, and an offset of about -0.1.
				if(pointCount == 0){
					slope = result.value / current;
					offset = 0;
				}else{
					// The first point's reference is taken from referencePoints[0].
					slope = (calibration.curvePoints[pointCount].y - calibration.curvePoints[0].y) / (current - referencePoints[0]);
					offset = calibration.curvePoints[0].y - (slope * referencePoints[0]);
				}
				synchronized(results){
					// Every collected reading, warmup included, is converted with the new line,
					// and the last one is reported as the calibration's value.
					for(int i = 0; i < results.size(); i++){
						GasReading r = results.get(i);
						r.mix = (r.value - offset) / slope;
						r.type = GasType.Oxygen;
						if(i == results.size() - 1){
							calibration.values = new float[]{r.mix};
							calibration.gases = new GasType[]{GasType.Oxygen};
						}
					}
				}
				calibration.offset = offset;
				calibration.slope = slope;
				return calibration;
			}
		}
		return result;
	}
}
