/*
 * Keeps the sharpening strength, default 2, unclamped; the setter reports only real changes to the
 * owning job.
 */
package org.op.video.job.jobparts;

/**
 * Sharpening.
 */
public class JpSharpen extends JobPart {

	private double strength = 2;

	JpSharpen(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setStrength(2);
	}

	public double getStrength() {
		return strength;
	}

	public void setStrength(double strength) {
		if (this.strength != strength) {
			this.strength = strength;
			changed();
		}
	}

}
