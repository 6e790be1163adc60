package org.op.video.job.jobparts;

import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;

/**
 * Deflickering: brightness differences up to the threshold count as flicker,
 * the window is the number of frames the correction is smoothed over.
 */
public class JpFlicker extends JobPart {

	private int threshold = 30;
	private int window = 2;

	JpFlicker(JobParts parts) {
		super(parts);
	}

	@Override
	protected void reset() {
		setThreshold(30);
		setWindow(2);
	}

	/**
	 * @return the threshold 1..100
	 */
	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		threshold = MathTools.clamp(threshold, 1, 100);
		if (this.threshold != threshold) {
			this.threshold = threshold;
			// the exposure differences were computed with the old threshold
			Job j = getJob();
			if (j != null) {
				j.getAnalysisData().setExposureDiffs(null);
			}
			changed();
		}
	}

	/**
	 * @return the window 1..10
	 */
	public int getWindow() {
		return window;
	}

	public void setWindow(int window) {
		window = MathTools.clamp(window, 1, 10);
		if (this.window != window) {
			this.window = window;
			changed();
		}
	}

}
