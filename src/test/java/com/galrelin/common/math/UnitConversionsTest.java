/*
 * Round-trips lengths and pressures through the converters within 0.01, checks one Celsius to
 * Fahrenheit point, and exercises clamp and the near-equality tolerance check.
 */
package com.galrelin.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitConversionsTest {
	@Test
	public void convertsUnitsBothWays() {
		assertEquals(100f, UnitConversions.feetToMeters(UnitConversions.metersToFeet(100f)), 0.01f);
		assertEquals(200f, UnitConversions.psiToBar(UnitConversions.barToPsi(200f)), 0.01f);
		assertEquals(212f, UnitConversions.celsiusToFahrenheit(100f), 0.01f);
		assertEquals(5f, MathUtils.clamp(7f, 0f, 5f), 0f);
		assertTrue(MathUtils.isNearFloat(1.0f, 1.05f, 0.1f));
	}
}
