/*
 * Keeps the camera profile and strength for lens correction; each setter reports only real changes
 * to the owning job.
 */
package org.op.video.job.jobparts;

import java.util.Objects;

import org.op.opencv.profile.Camera;
import org.op.tools.numbers.MathTools;

/**
 * Lens correction with a camera profile.
 */
public class JpFisheye extends JobPart {

	private Camera camera = null;
	private double strength = 1;

	JpFisheye(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setCamera(null);
		setStrength(1);
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		// Objects.equals allows either camera to be null, which is the reset default.
		if (!Objects.equals(this.camera, camera)) {
			this.camera = camera;
			changed();
		}
	}

	/**
	 * @return the strength 0..2 (1 = as calibrated)
	 */
	public double getStrength() {
		return strength;
	}

	public void setStrength(double strength) {
		// Clamped before comparing, so 2.7 stores 2 and is no change when 2 is already set.
		strength = MathTools.clamp(strength, 0, 2);
		if (this.strength != strength) {
			this.strength = strength;
			changed();
		}
	}

}
