package com.dalsatix.android.gaiagps.lite.util;

/**
 * Mathematical constants.
 */
public class MathematicalConstants {

	// --------------------------------------------------------------------------
	// Public class members
	// --------------------------------------------------------------------------
	/**
     * PI = 3.141592653589793238462643
     */
    public static final float PI = 3.1415927f;
    /**
     * PI / 2 = 3.141592653589793238462643 / 2
     */
    public static final float PI_HALF = 1.5707964f;
    /**
     * PI / 4 = 3.141592653589793238462643 / 4
     */
    public static final float PI_FURTH = 0.7853982f;
    /**
	 * Degrees to Radians factor
	 */
	public static final float DEG2RAD = 0.017453292f;     // (PI / 180) 
	/**
	 * Radians to Degrees factor
	 */
	public static final float RAD2DEG = 57.29577874317333f; // (180 / PI(approx))

	// --------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------
	private MathematicalConstants() {}
}
