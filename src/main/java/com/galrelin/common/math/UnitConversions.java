/*
 * Unit conversions by fixed factors, for example 10 m gives 32.8084 ft, and 25 °C gives 77 °F.
 */
package com.galrelin.common.math;

public class UnitConversions {
	
	public static float metersToFeet(float meters) {
		return meters * 3.28084F;
	}
	
	public static float feetToMeters(float feet) { 
		return feet * 0.3048F;
	}

	public static float barToPsi(float bar) {
		return bar * 14.503774F;
	}

	public static float psiToBar(float psi) {
		return psi * 0.068947576F;
	}
	
	public static float celsiusToFahrenheit(float celsius) {
		return celsius * 1.8F + 32.0F;
	}
}
