/*
 * A single global flag shared through a static field, false until some code sets it.
 */
package com.Health.WeighIn;

public class Settings2 {
	public static boolean enabled = false;
}
