package org.op.video.job;

import org.op.video.job.jobparts.JobParts;

/**
 * A range of frames of a job, optionally with its own filter settings.
 */
public class CutSection {

	private Job job;
	private final JobParts jobParts;
	private int startFrame = 0;
	private int endFrame;
	private boolean enabled = true;
	private boolean overrideJobParts = false;

	/**
	 * A section spanning the whole clip of the job.
	 */
	public CutSection(Job job) {
		this.job = job;
		this.endFrame = job.getFramesCount();
		this.jobParts = new JobParts(job);
	}

	private void changed() {
		if (job != null) {
			job.changed(false);
		}
	}

	/**
	 * Moves the section (and its parts) to another job.
	 */
	public void setJob(Job job) {
		this.job = job;
		jobParts.setJob(job);
	}

	public JobParts getJobParts() {
		return jobParts;
	}

	public int getStartFrame() {
		return startFrame;
	}

	public void setStartFrame(int frame) {
		if (startFrame != frame) {
			startFrame = frame;
			changed();
		}
	}

	public int getEndFrame() {
		return endFrame;
	}

	public void setEndFrame(int frame) {
		if (endFrame != frame) {
			endFrame = frame;
			changed();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		if (enabled != b) {
			enabled = b;
			changed();
		}
	}

	/**
	 * @return true when the section uses its own parts instead of the job's
	 */
	public boolean isOverrideJobParts() {
		return overrideJobParts;
	}

	public void setOverrideJobParts(boolean b) {
		if (overrideJobParts != b) {
			overrideJobParts = b;
			changed();
		}
	}

}
