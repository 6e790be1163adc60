package org.op.video.job.jobparts;

import org.op.video.job.Job;

/**
 * One filter setting of a {@link JobParts}; every change is reported to the owning job.
 */
public abstract class JobPart {

	private final JobParts parts;
	private boolean enabled = false;

	protected JobPart(JobParts parts) {
		this.parts = parts;
	}

	/**
	 * Sets the part's values (not the enabled state) to their defaults.
	 */
	protected abstract void reset();

	/**
	 * @return the job owning the parts, null if none
	 */
	protected Job getJob() {
		return parts.getJob();
	}

	/**
	 * Reports a changed value to the owning job.
	 */
	protected void changed() {
		Job job = getJob();
		if (job != null) {
			job.changed(false);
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

}
