package org.op.video.analyzer;

/**
 * Darkest and brightest level of a histogram, as fractions 0..1.
 */
public class MinMax {

	private final double min, max;

	public MinMax(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
