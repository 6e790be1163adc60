package org.op.video.job.jobparts;

import org.op.video.analyzer.AnalysisData;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

/**
 * The filter settings of a job or of a cut section.
 */
public class JobParts {

	public final JpFisheye jpFisheye = new JpFisheye(this);
	public final JpSharpen jpSharpen = new JpSharpen(this);
	public final JpNoise jpNoise = new JpNoise(this);
	public final JpShake jpShake = new JpShake(this);
	public final JpColor jpColor = new JpColor(this);
	public final JpFlip jpFlipV = new JpFlip(this);
	public final JpFlip jpFlipH = new JpFlip(this);
	public final JpRotate jpRotate = new JpRotate(this);
	public final JpEffect jpEffect = new JpEffect(this);
	public final JpFlicker jpFlicker = new JpFlicker(this);

	private volatile Job job;

	public JobParts(Job job) {
		this.job = job;
	}

	Job getJob() {
		return job;
	}

	/**
	 * Sets the owner job (the one notified of changes and holding the analysis data).
	 */
	public void setJob(Job job) {
		this.job = job;
	}

	/**
	 * Disables all parts and sets their defaults.
	 */
	public void reset() {
		JobPart[] parts = { jpFisheye, jpSharpen, jpNoise, jpShake, jpColor, jpFlipV, jpFlipH, jpRotate, jpEffect, jpFlicker };
		for (JobPart part : parts) {
			part.setEnabled(false);
			part.reset();
		}
	}

	/**
	 * @return true when an enabled part needs analysis data of the job that is missing;
	 * for the job's own parts the parts of the overriding cut sections are checked too
	 */
	public boolean needsAnalysis() {
		Job j = job;
		if (j == null) {
			return false;
		}
		if (needsAnalysis(j)) {
			return true;
		}
		if (this == j.getJobParts()) {
			for (CutSection cs : j.getCutSections().getList()) {
				if (cs.isOverrideJobParts() && cs.getJobParts().needsAnalysis(j)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean needsAnalysis(Job j) {
		AnalysisData ad = j.getAnalysisData();
		boolean video = !j.isImage();
		return (video && jpShake.isEnabled() && ad.getFrameTransList() == null)
				|| (video && jpFlicker.isEnabled() && ad.getExposureDiffs() == null)
				|| (jpColor.isEnabled() && jpColor.isAutoLevelsRequested() && ad.getHistogramMinMax() == null);
	}

}
