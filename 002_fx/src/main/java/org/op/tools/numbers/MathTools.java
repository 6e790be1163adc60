package org.op.tools.numbers;

/** Numeric helpers. */
public class MathTools{

	private static final double EPSILON = 1e-6;

	public static double clamp(final double v, final double min, final double max){
		return Math.max(min, Math.min(max, v));
	}

	public static int clamp(final int v, final int min, final int max){
		return Math.max(min, Math.min(max, v));
	}

	/** true if a and b differ by less than 1e-6 */
	public static boolean equals(final double a, final double b){
		return Math.abs(a-b)<EPSILON;
	}

}
