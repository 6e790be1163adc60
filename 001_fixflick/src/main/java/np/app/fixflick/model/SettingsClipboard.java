/*
 * Keeps one shared clipboard of job settings. A copy narrows the given SettingsCopyChoice, then
 * snapshots the chosen settings into a dummy job; a paste writes them from that dummy job into a
 * target job. The seven-argument copySettings does the transfer in both directions, and the choice
 * picks which fields move. The narrowed choice and the dummy job persist between calls, so a paste
 * does nothing until a copy has succeeded, and it reuses the choice from the latest copy.
 */
package np.app.fixflick.model;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

/**
 * Clipboard to copy and paste settings between jobs.
 */
public class SettingsClipboard {

	/**
	 * Created eagerly and reached only through getInstance, because the constructor is private.
	 */
	private static SettingsClipboard instance = new SettingsClipboard();
	/**
	 * Replaced by the chooser of each copy; all its flags start false.
	 */
	private SettingsCopyChoice copyChoice = new SettingsCopyChoice();

	/**
	 * Dummy job holding the copied settings; null if nothing was copied.
	 */
	private Job pendingJob = null;

	public static SettingsClipboard getInstance() {
		return instance;
	}

	private SettingsClipboard() {
	}

	/**
	 * Copy job settings into internal copy holder.
	 */
	public void copySettings(Job j, SettingsCopyChoice chooser) {
		// Delegates to the narrowing overload, passing the job itself as the source of the
		// Job-level interlace flag.
		copySettings(j.getJobParts(), j.getOutputSettings(), j, j.isImage(), chooser);
	}

	/**
	 * Copy settings from the source {@link JobParts}, {@link OutputSettings}
	 * and {@link Job} to the target ones, as selected by the choice.
	 */
	public void copySettings(
			JobParts srcJobParts, JobParts targetJobParts,
			OutputSettings srcOutputSettings, OutputSettings targetOutputSettings,
			Job srcJob, Job targetJob,
			SettingsCopyChoice cc) {

		// Each of the three groups (job parts, output settings, job) runs only when both its
		// source and target are non-null; otherwise that group is skipped without error.
		if (srcJobParts != null && targetJobParts != null) {

			JobParts source = srcJobParts;
			JobParts target = targetJobParts;

			if (cc.colorLevels) {

				// All four color flags copy the shared color enabled state, so copying only
				// saturation also carries over whether color correction is on.
				target.jpColor.setEnabled(source.jpColor.isEnabled());
				target.jpColor.setLevels(
						source.jpColor.getLevelsLow(),
						source.jpColor.getLevelsMid(),
						source.jpColor.getLevelsHigh());
			}

			if (cc.colorExp) {

				target.jpColor.setEnabled(source.jpColor.isEnabled());
				target.jpColor.setExposure(source.jpColor.getExposure());
			}

			if (cc.colorSat) {

				target.jpColor.setEnabled(source.jpColor.isEnabled());
				target.jpColor.setSaturation(source.jpColor.getSaturation());
			}

			if (cc.colorWb) {

				target.jpColor.setEnabled(source.jpColor.isEnabled());

				target.jpColor.setTemp(source.jpColor.getTemp());
				target.jpColor.setTint(source.jpColor.getTint());
			}

			if (cc.fisheye) {

				target.jpFisheye.setEnabled(source.jpFisheye.isEnabled());
				target.jpFisheye.setCamera(source.jpFisheye.getCamera());
				target.jpFisheye.setStrength(source.jpFisheye.getStrength());
			}

			if (cc.noise) {

				target.jpNoise.setEnabled(source.jpNoise.isEnabled());
				target.jpNoise.setStrength(source.jpNoise.getStrength());
				target.jpNoise.setDenoiseDevice(source.jpNoise.getDenoiseDevice());
			}

			if (cc.rotCrop) {

				target.jpRotate.setEnabled(source.jpRotate.isEnabled());
				target.jpRotate.setAngle(source.jpRotate.getAngle());
				target.jpRotate.setCropRect(source.jpRotate.getCropRect());
			}

			if (cc.shake) {

				target.jpShake.setEnabled(source.jpShake.isEnabled());
				target.jpShake.setAdaptiveCrop(source.jpShake.isAdaptiveCrop());
				target.jpShake.setSensitivity(source.jpShake.getSensitivity());
				target.jpShake.setSmoothNrFrames(source.jpShake.getSmoothNrFrames());

			}

			if (cc.sharp) {

				target.jpSharpen.setEnabled(source.jpSharpen.isEnabled());
				target.jpSharpen.setStrength(source.jpSharpen.getStrength());

			}

			if (cc.flicker) {

				target.jpFlicker.setEnabled(source.jpFlicker.isEnabled());
				target.jpFlicker.setWindow(source.jpFlicker.getWindow());
				target.jpFlicker.setThreshold(source.jpFlicker.getThreshold());

			}

			if (cc.effect) {

				target.jpEffect.setEnabled(source.jpEffect.isEnabled());
				target.jpEffect.setEffectName(source.jpEffect.getEffectName());
			}

		}

		if (srcOutputSettings != null && targetOutputSettings != null) {

			OutputSettings source = srcOutputSettings;
			OutputSettings target = targetOutputSettings;

			if (cc.outAudio) {
				target.setRemoveAudio(source.isRemoveAudio());
			}

			if (cc.outFormat) {
				target.setFormat(source.getFormat());
			}

			if (cc.outQuality) {
				target.setQuality(source.getQuality());
			}

			if (cc.outSize) {
				target.setOutSize(source.getOutSize());
			}

			if (cc.speed) {
				target.setChangeSpeed(source.isChangeSpeed());
				target.setOutSpeed(source.getOutSpeed());
			}

		}

		// Interlacing is stored on the Job itself, not on OutputSettings, so it is copied in its
		// own group.
		if (srcJob != null && targetJob != null) {

			Job source = srcJob;
			Job target = targetJob;

			if (cc.outInterlace) {
				target.setInterlaced(source.isInterlaced());
			}

		}

	}

	/**
	 * Single image provides no frames for interlacing, motion deshake, frame
	 * rate for speed control, mpeg errors to interpolate (deflicker).
	 */
	public void copySettings(JobParts jobParts, OutputSettings outputSettings,
			Job j, boolean isImage, SettingsCopyChoice chooser) {

		try {

			// The chooser is kept by reference, so the flag changes below are also seen by the
			// caller's object.
			copyChoice = chooser;

			// Frame-dependent options are dropped for a still image; for example, shake=true with
			// isImage=true becomes false.
			copyChoice.shake = copyChoice.shake && !isImage;
			copyChoice.speed = copyChoice.speed && !isImage;
			copyChoice.flicker = copyChoice.flicker && !isImage;

			copyChoice.outAudio = copyChoice.outAudio && !isImage;
			copyChoice.outInterlace = copyChoice.outInterlace && !isImage;

			// adjust choice to given params
			if (jobParts == null) {

				copyChoice.colorExp = false;
				copyChoice.colorLevels = false;
				copyChoice.colorSat = false;
				copyChoice.colorWb = false;

				copyChoice.fisheye = false;
				copyChoice.noise = false;
				copyChoice.flicker = false;
				copyChoice.shake = false;
				copyChoice.sharp = false;
				copyChoice.rotCrop = false;
				copyChoice.effect = false;
			}

			// outInterlace is cleared here as well, so a null OutputSettings blocks interlace
			// copying even when a Job is given.
			if (outputSettings == null) {

				copyChoice.outAudio = false;
				copyChoice.outFormat = false;
				copyChoice.outInterlace = false;
				copyChoice.outQuality = false;
				copyChoice.outSize = false;
				copyChoice.speed = false;
			}

			if (j == null) {
				copyChoice.outInterlace = false;
			}

			// create job
			pendingJob = Job.getJobDummy();
			// The dummy job takes the source's image flag.
			pendingJob.setIsImage(isImage);

			copySettings(jobParts, pendingJob.getJobParts(), outputSettings, pendingJob.getOutputSettings(), j,
					pendingJob, chooser);
		} catch (Exception ex) {
			// After a failure no settings are pending, so a later paste returns at once; the
			// chooser may already have been narrowed.
			JavaApplication.log(ex);
			pendingJob = null;
		}
	}

	/**
	 * Paste settings into job
	 * 
	 */
	public void pasteSettings(Job j) {
		pasteSettings(j.getJobParts(), j.getOutputSettings(), j);
	}

	/**
	 * Paste settings into job parts
	 * 
	 */
	public void pasteSettings(JobParts jobParts, OutputSettings outputSettings, Job j) {

		// Nothing was copied yet, or the last copy failed.
		if (pendingJob == null)
			return;

		// Runs the transfer in reverse, with the dummy job as source and the stored narrowed
		// choice; a null target argument skips its group.
		copySettings(pendingJob.getJobParts(), jobParts, pendingJob.getOutputSettings(), outputSettings, pendingJob, j,
				copyChoice);
	}

}
