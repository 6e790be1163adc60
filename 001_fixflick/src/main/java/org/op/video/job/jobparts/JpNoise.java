package org.op.video.job.jobparts;

import org.op.tools.numbers.MathTools;

/**
 * Denoising on the CPU ("cpu") or an OpenCL device.
 */
public class JpNoise extends JobPart {

	private double strength = 3;
	private String denoiseDevice = "cpu";

	JpNoise(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setStrength(3);
		setDenoiseDevice("cpu");
	}

	/**
	 * @return the strength 1..10
	 */
	public double getStrength() {
		return strength;
	}

	public void setStrength(double strength) {
		strength = MathTools.clamp(strength, 1, 10);
		if (this.strength != strength) {
			this.strength = strength;
			changed();
		}
	}

	/**
	 * @return "cpu" or the name of an OpenCL device
	 */
	public String getDenoiseDevice() {
		return denoiseDevice;
	}

	public void setDenoiseDevice(String device) {
		device = device != null ? device : "cpu";
		if (!denoiseDevice.equals(device)) {
			denoiseDevice = device;
			changed();
		}
	}

}
