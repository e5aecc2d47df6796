/*
 * Builds and saves a log as a finished measurement would, with no device involved. It wraps the
 * oxygen fraction in a stable SensorResult, or a CalibrationResult with one curve point for
 * calibrations, and turns it into a NitroxBuddyLog. It then sets the title, date and fixed sensor
 * fields and fills the profile with five readings. Finally it inserts the log through LogManager
 * and updates it.
 */
package com.galrelin.nitroxbuddy.log;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.SensorResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stores logs the way AnalyzeFragment and CalibrationFragment do (no device connected). */
public final class StoredLogs {
	private StoredLogs() {}

	public static NitroxBuddyLog store(Context ctx, NitroxBuddyLog.MeasureType type, String title, float o2, Clock date) {
		float[] mix = new float[] { o2 };
		GasReading.GasType[] gases = new GasReading.GasType[] { GasReading.GasType.Oxygen };
		SensorResult result = new SensorResult(SensorResult.ResultStatus.Stable, 1000 * o2, mix, gases, 40, date);
		List<PointF> curve = null;
		if (type == NitroxBuddyLog.MeasureType.Calibration) {
			CalibrationResult cal = new CalibrationResult(SensorResult.ResultStatus.Stable, 1000 * o2, mix, gases, 40, date);
			// One point (o2, 1000 × o2), e.g. (0.209, 209) for air; analyses pass a null curve.
			cal.curvePoints = new PointF[] { new PointF(o2, 1000 * o2) };
			curve = Arrays.asList(cal.curvePoints);
			result = cal;
		}
		NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(result, ctx);
		log.setMeasureType(type);
		log.setDate(result.time);
		log.setTitle(title);
		log.setSensorId("00:11:22:33:44:55");
		log.setSensorType("GalreLin-cootwo");
		List<GasReading> readings = new ArrayList<GasReading>();
		for (int i = 0; i < 5; i++) {
			GasReading r = new GasReading();
			r.type = GasReading.GasType.Oxygen;
			// Five values from o2 − 0.01 to o2 + 0.01 in 0.005 steps: 0.31, 0.315, 0.32, 0.325 and
			// 0.33 for 0.32.
			r.value = o2 - 0.01f + i * 0.005f;
			readings.add(r);
		}
		log.getProfile().setSingleData(readings, readings, curve);
		// Both calls go through the same LogManager singleton that the tests later read from.
		log.setId(LogManager.getInstance().insertLog(log, ctx));
		LogManager.getInstance().updateLog(ctx, log);
		return log;
	}

	/** An analysis of 32 % (10 Jan 2023) and a calibration of air (5 Mar 2023). */
	public static void storeTwo(Context ctx) {
		// The Clock month argument counts from 0: 0 is January and 2 is March, matching the
		// javadoc above.
		store(ctx, NitroxBuddyLog.MeasureType.Analysis, "Alpha", 0.32f, new Clock(2023, 0, 10, 9, 30, 0));
		store(ctx, NitroxBuddyLog.MeasureType.Calibration, "Bravo", 0.209f, new Clock(2023, 2, 5, 14, 0, 0));
	}
}
