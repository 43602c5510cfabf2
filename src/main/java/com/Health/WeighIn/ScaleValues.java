/*
 * Holds a start and an end value as package-wide static floats, both 0 until set.
 */
package com.Health.WeighIn;

public class ScaleValues {
	static float startValue;
	static float endValue;
}
