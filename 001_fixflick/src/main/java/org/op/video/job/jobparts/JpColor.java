package org.op.video.job.jobparts;

import org.op.tools.numbers.MathTools;
import org.op.video.analyzer.MinMax;
import org.op.video.job.Job;

/**
 * Colour: levels (fractions 0..1), exposure, saturation, white balance (temperature and tint).
 */
public class JpColor extends JobPart {

	private double levelsLow = 0;
	private double levelsMid = 0.5;
	private double levelsHigh = 1;
	private double exposure = 0;
	private double saturation = 1;
	private int temp = 0;
	private int tint = 0;
	private boolean autoLevelsRequested = false;

	JpColor(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setLevels(0, 0.5, 1);
		setExposure(0);
		setSaturation(1);
		setTemp(0);
		setTint(0);
		setAutoLevelsRequested(false);
	}

	public double getLevelsLow() {
		return levelsLow;
	}

	public double getLevelsMid() {
		return levelsMid;
	}

	public double getLevelsHigh() {
		return levelsHigh;
	}

	public void setLevels(double low, double mid, double high) {
		low = MathTools.clamp(low, 0, 1);
		mid = MathTools.clamp(mid, 0, 1);
		high = MathTools.clamp(high, 0, 1);
		if (levelsLow != low || levelsMid != mid || levelsHigh != high) {
			levelsLow = low;
			levelsMid = mid;
			levelsHigh = high;
			changed();
		}
	}

	/**
	 * Sets the levels to the histogram's range (mid 0.5).
	 */
	public void setLevels(MinMax mm) {
		setLevels(mm.getMin(), 0.5, mm.getMax());
	}

	/**
	 * @return the exposure -4..4
	 */
	public double getExposure() {
		return exposure;
	}

	public void setExposure(double exposure) {
		exposure = MathTools.clamp(exposure, -4, 4);
		if (this.exposure != exposure) {
			this.exposure = exposure;
			changed();
		}
	}

	/**
	 * @return the saturation 0..2 (1 = unchanged)
	 */
	public double getSaturation() {
		return saturation;
	}

	public void setSaturation(double saturation) {
		saturation = MathTools.clamp(saturation, 0, 2);
		if (this.saturation != saturation) {
			this.saturation = saturation;
			changed();
		}
	}

	/**
	 * @return the colour temperature shift -50..50
	 */
	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		temp = MathTools.clamp(temp, -50, 50);
		if (this.temp != temp) {
			this.temp = temp;
			changed();
		}
	}

	/**
	 * @return the tint shift -50..50
	 */
	public int getTint() {
		return tint;
	}

	public void setTint(int tint) {
		tint = MathTools.clamp(tint, -50, 50);
		if (this.tint != tint) {
			this.tint = tint;
			changed();
		}
	}

	/**
	 * @return true when the user asked for auto levels
	 */
	public boolean isAutoLevelsRequested() {
		return autoLevelsRequested;
	}

	public void setAutoLevelsRequested(boolean b) {
		if (autoLevelsRequested != b) {
			autoLevelsRequested = b;
			changed();
		}
	}

	/**
	 * @return true when auto levels are requested and the job's histogram is known
	 */
	public boolean isAutoLevels() {
		Job job = getJob();
		return autoLevelsRequested && job != null && job.getAnalysisData().getHistogramMinMax() != null;
	}

}
