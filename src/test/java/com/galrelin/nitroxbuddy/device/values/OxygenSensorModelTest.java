package com.galrelin.nitroxbuddy.device.values;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The calibration validity range: around the reference scaled to the gas, tolerance from the air to the O2 setting. */
@RunWith(RobolectricTestRunner.class)
public class OxygenSensorModelTest {
	@Test
	public void rangeScalesTheReferenceAndInterpolatesTheTolerance() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("calibrations_validitiy_range_use", true)
				.putFloat("calibrations_ref_value", 10.45f).putInt("calibrations_validity_range_air", 5)
				.putInt("calibrations_validity_range_o2", 10).commit();
		OxygenSensorModel model = new OxygenSensorModel(context, new float[] {0.209f, 1f});
		assertTrue(model.isValid());
		assertEquals(10450f * 1.05f, model.calculateUpperBound(0.209f), 1f);
		assertEquals(10450f * 0.95f, model.calculateLowerBound(0.209f), 1f);
		assertEquals(50000f * 1.10f, model.calculateUpperBound(1f), 1f);
		// Halfway between air and O2 the tolerance is halfway too (7.5 %).
		assertEquals(30225f * 0.925f, model.calculateLowerBound(0.6045f), 2f);

		// Without a reference value the range can't be used: the settings are refused.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("calibrations_ref_value").commit();
		assertFalse(new OxygenSensorModel(context, new float[] {0.209f}).isValid());
		// Range off: any reading is inside.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("calibrations_validitiy_range_use", false).commit();
		OxygenSensorModel off = new OxygenSensorModel(context, new float[] {0.209f});
		assertTrue(off.isValid());
		assertEquals(Float.MAX_VALUE, off.calculateUpperBound(0.209f), 0f);
		assertEquals(0f, off.calculateLowerBound(0.209f), 0f);
	}
}
