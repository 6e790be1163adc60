/*
 * Keeps the stabilisation settings and derives a recommended output size from the analysed shake
 * offset; setters report only real changes.
 */
package org.op.video.job.jobparts;

import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Stabilisation.
 */
public class JpShake extends JobPart {

	private double sensitivity = 0.2;
	private double smoothNrFrames = 10 / 16d; // the UI slider's default (10, value / 16)
	private boolean adaptiveCrop = false;

	JpShake(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setSensitivity(0.2);
		setSmoothNrFrames(10 / 16d);
		setAdaptiveCrop(false);
	}

	public double getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(double sensitivity) {
		if (this.sensitivity != sensitivity) {
			this.sensitivity = sensitivity;
			changed();
		}
	}

	public double getSmoothNrFrames() {
		return smoothNrFrames;
	}

	public void setSmoothNrFrames(double frames) {
		if (smoothNrFrames != frames) {
			smoothNrFrames = frames;
			changed();
		}
	}

	public boolean isAdaptiveCrop() {
		return adaptiveCrop;
	}

	public void setAdaptiveCrop(boolean b) {
		if (adaptiveCrop != b) {
			adaptiveCrop = b;
			changed();
		}
	}

	/**
	 * @return the original size minus twice the largest stabilisation offset
	 * (the original size when the motion is not analysed)
	 */
	public Size getRecommendedSize() {
		// getJob() is used without a null check, so call this only while the parts belong to a
		// job.
		Job job = getJob();
		Size orig = job.getOriginalSize();
		double[] offset = job.getAnalysisData().getMaxShakeOffset(this);
		if (offset == null) {
			return orig;
		}
		// For example, 1920x1080 with offset {-30, 12} gives 1860x1056; abs ignores the sign, and
		// max keeps each side at least one pixel.
		return new Size(Math.max(1, Math.round(orig.width - 2 * Math.abs(offset[0]))),
				Math.max(1, Math.round(orig.height - 2 * Math.abs(offset[1]))));
	}

}
