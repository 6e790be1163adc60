package org.op.video.job;

/**
 * Stores and restores the settings of jobs (implemented by the application).
 */
public interface IJobPersistor {

	/**
	 * Loads the stored settings into a newly created job.
	 * @return true when settings were found
	 */
	boolean loadSettings(Job job);

	/**
	 * Called whenever a setting of the job changed.
	 * @param isUndoingOrRedoing true while an undo or redo step is applied
	 */
	void saveSettings(Job job, boolean isUndoingOrRedoing);

}
