package np.app.fixflick.model;

import org.op.tools.app.undo.UndoRedoStep;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobXml;

/**
 * A undo redo step for the handling of Jobs
 *
 */
public class JobUndoRedo implements UndoRedoStep {

	private final Job job;
	private final Job undoJob;
	private final Job redoJob;


	/**
	 * Ctor for a single job
	 *
	 * @param job           the job of this undo redo step
	 * @param settingsUndo  the settings of the undo state in XML format
	 * @param settingsRedo  the settings of the redo state in XML format
	 */
	public JobUndoRedo(Job job, String settingsUndo, String settingsRedo) {
		super();
		// The undo and redo states are parsed once into separate dummy jobs. Each undo or redo
		// later copies settings from them.
		this.job = job;
		JobXml jobXml = new JobXml();
		if (settingsUndo != null) {
			// create a dummy job containing all settings and attach it to the job later
			this.undoJob = createDummyJob(job);
			jobXml.parseSettings(this.undoJob, settingsUndo);
		} else {
			// if there are no undo settings we need to reset job (it is a new one)
			this.undoJob = null;
		}
		// create a dummy job containing all settings and attach it to the job later
		this.redoJob = createDummyJob(job);
		jobXml.parseSettings(this.redoJob, settingsRedo);
	}

	/**
	 * apply the cutsection settings of the dummy job to the job
	 * this is only possible, if the number of cutsections corresponds
	 */
	protected void copyCutSectionSettings(Job dummyJob) {
		// This indexes the dummy by the job's section count, so both must have the same number of
		// sections. applyJobSettings only calls this when the counts match.
		for (int i = 0; i < job.getCutSections().size(); i++) {
			CutSection cs = job.getCutSections().get(i);
			CutSection csUndo = dummyJob.getCutSections().get(i);

			cs.setStartFrame(csUndo.getStartFrame());
			cs.setEndFrame(csUndo.getEndFrame());
			cs.setEnabled(csUndo.isEnabled());
			cs.setOverrideJobParts(csUndo.isOverrideJobParts());
			cs.setJob(job);
			SettingsClipboard settingsClipboard = SettingsClipboard.getInstance();
			SettingsCopyChoice choice = new SettingsCopyChoice();
			choice.setAll(true);
			settingsClipboard.copySettings(csUndo.getJobParts(), cs.getJobParts(), null, null, null, null, choice);
		}
	}

	/**
	 * Create a dummy job that will be used and updated to the job
	 * @param job           the job to create a dummy instance for
	 * @return  the created dummy job
	 */
	private static Job createDummyJob(Job job){
		// The dummy gets the job's video info and image flag, so parsed settings apply to the same
		// kind of input.
		Job dummyJob = Job.getJobDummy();
		dummyJob.setVideoInfo(job.getVideoInfo());
		dummyJob.setIsImage(job.isImage());
		return dummyJob;
	}

	@Override
	public void redo() {
		try {
			// The flag is set for the whole step and cleared in finally, even if applying fails.
			job.setUndoingOrRedoing(true);
			// Settings are applied before the data reset, so observers such as JobModel reload
			// from the finished state.
			applyJobSettings(this.redoJob);
			//just set properties. these are the same....
			job.triggerDataReset();
		}finally {
			job.setUndoingOrRedoing(false);
		}
	}

	/**
	 * replace all cutsections in the job with the ones of the dummy job
	 *
	 * @param srcJob  the job to copy the cutsections from
	 */
	protected void replaceCutSections(Job srcJob) {
		//move the dummy cutsections into the job
		job.getCutSections().clear();
		// The dummy's own section objects are moved into the job and re-pointed at it, not copied.
		for (CutSection cs : srcJob.getCutSections().getList()) {
			cs.setJob(job);
			job.getCutSections().add(cs);
		}
	}

	private void applyJobSettings(Job dummyJob){
		SettingsClipboard settingsClipboard = SettingsClipboard.getInstance();
		SettingsCopyChoice choice = new SettingsCopyChoice();
		choice.setAll(true);
		settingsClipboard.copySettings(dummyJob.getJobParts(),
				job.getJobParts(),
				dummyJob.getOutputSettings(),
				job.getOutputSettings(),
				dummyJob,
				job,
				choice);

		// With equal counts the existing section objects keep their identity and only get new
		// settings. Otherwise the whole list is replaced.
		if (job.getCutSections().size() == dummyJob.getCutSections().size()) {
			copyCutSectionSettings(dummyJob);
		}else {
			replaceCutSections(dummyJob);
		}
	}

	@Override
	public void undo() {
		try {
			job.setUndoingOrRedoing(true);
			if (this.undoJob == null) {
				//no undo job defined, reset the job
				job.getJobParts().reset();
				job.getOutputSettings().reset();
				job.setInterlaced(false);
				job.getCutSections().clear();
				// After a reset the job still holds one cut section.
				job.getCutSections().add(new CutSection(job));
			}else {
				// we have a job defined
				applyJobSettings(this.undoJob);
			}
			//just set properties. these are the same....
			job.triggerDataReset();
		}finally {
			job.setUndoingOrRedoing(false);
		}
	}
}
