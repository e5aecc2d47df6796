/*
 * Float clamping and tolerance checks; isNear is strict, so a difference equal to the tolerance is
 * not near.
 */
package com.galrelin.common.math;

public class MathUtils {
	
	public static float clamp(float v, float minValue, float maxValue) {
		if (v < minValue) v = minValue;
		else if (v > maxValue) v = maxValue;
		
		return v;
	}
	
	public static boolean isNear(double a, double b, double tolerance) {
		return Math.abs(a - b) < tolerance;
	}
	
	public static boolean isNearFloat(float a, float b, float tolerance) {
		return Math.abs(a - b) < tolerance;
	}

}
