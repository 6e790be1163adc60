/*
 * Lets the user edit the filter settings of a single cut section in a popover, instead of the
 * settings of the whole video. It reuses the shared filters panel logic but reads and writes the
 * cut section's JobParts. Call order matters: setCutSection must come before a job is attached,
 * because getJobParts returns null until then. updateJobFromUi pushes control values into those
 * parts and then refreshes the job and the editor. updateUiFromJob does the reverse while the
 * isAdjusting flag is set.
 */
package np.app.fixflick.control;

import javafx.scene.Node;

import np.app.fixflick.model.SettingsClipboard;

import org.controlsfx.control.PopOver;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.filter.FilterDenoise;
import org.op.video.job.CutSection;
import org.op.video.job.jobparts.JobParts;

public class FiltersPanelCutSection extends FiltersPanelBase {

	public FiltersPanelCutSection() {
		super();
	}

	/**
	 * The section whose JobParts this panel edits. It is null until setCutSection runs, and every
	 * update, copy, paste and reset dereferences getJobParts().
	 */
	private CutSection cutSection = null;
	/**
	 * The node that popovers opened from this panel are anchored to. When it is null, rotate/crop
	 * popovers fall back to the panel's own rotate/crop button.
	 */
	private Node popOverParent = null;

	@Override
	protected boolean isCutSection() {
		return true;
	}

	@Override
	protected void closeOpenPops() {
		PopOverCreator.closeAllPops(popOverParent);
	}

	@Override
	protected JobParts getJobParts() {
		if (cutSection != null)
			return cutSection.getJobParts();
		else
			return null;
	}

	@Override
	protected Node getRotateCropParentNode() {
		if (popOverParent != null)
			return popOverParent;
		else
			return fxBtnRotateCrop;
	}

	@Override
	protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	/**
	 * Besides storing the section, removes the speed, output, flicker and noise panes from this
	 * panel's filter box. Removing a node that is already gone does nothing, so calling this again
	 * is harmless.
	 */
	public void setCutSection(CutSection cs) {
		cutSection = cs;
		this.fxVboxFilters.getChildren().remove(this.fxTpSpeed);
		this.fxVboxFilters.getChildren().remove(this.fxTpOutput);
		this.fxVboxFilters.getChildren().remove(this.fxTpFlicker);
		this.fxVboxFilters.getChildren().remove(this.fxTpNoise);
	}

	public void setPopOverParent(Node parent) {
		popOverParent = parent;
	}

	/**
	 * Returns early while either this panel or the job is already adjusting. Writing to controls
	 * fires listeners, and this guard keeps those listeners from looping back into the job. Any
	 * open popovers are closed first.
	 */
	@Override
	protected void updateJobFromUi() {
		if (job == null || isAdjusting || job.isAdjusting())
			return;

		isAdjusting = true;
		closeOpenPops();
		job.setAdjusting(true);

		JobParts jobParts = getJobParts();

		// Slider values are scaled down by the MUL_ factors before they are stored, and
		// updateUiFromJob multiplies them back. For example, with a factor of 10, a slider at 25
		// stores 2.5 and is later shown as 25 again.
		jobParts.jpSharpen.setStrength(sldtxtSharpness.fxSlider.getValue() / MUL_SHARPENSTRENGTH);
		jobParts.jpNoise.setStrength(sldtxtNoise.fxSlider.getValue());
		jobParts.jpShake.setAdaptiveCrop(fxShakeChkAdaptive.isSelected());
		jobParts.jpShake.setSensitivity(sldtxtShake.fxSlider.getValue() / MUL_SHAKESENSITIVITY);
		jobParts.jpShake.setSmoothNrFrames(sldtxtShake.fxSlider.getValue() / MUL_SHAKESMOOTH);
		jobParts.jpColor.setSaturation(sldtxtSaturation.fxSlider.getValue());
		jobParts.jpColor.setTemp((int) sldtxtTemp.fxSlider.getValue());
		jobParts.jpColor.setTint((int) sldtxtTint.fxSlider.getValue());
		jobParts.jpColor.setExposure(sldtxtExposure.fxSlider.getValue());
		jobParts.jpColor.setLevels(fxColorSldLevels.fxSlider.getLowValue(),
				fxColorSldLevels.fxSlider.getMidValue(),
				fxColorSldLevels.fxSlider.getHighValue());
		jobParts.jpRotate.setAngle(fxRotSldAngle.getValue());

		jobParts.jpFisheye.setEnabled(fxFisheyeChkFix.isSelected());
		jobParts.jpSharpen.setEnabled(fxSharpChkFix.isSelected());
		jobParts.jpNoise.setEnabled(fxNoiseChkFix.isSelected());
		jobParts.jpColor.setEnabled(fxColorChkFix.isSelected());
		jobParts.jpRotate.setEnabled(fxRotChkFix.isSelected());
		jobParts.jpShake.setEnabled(fxShakeChkFix.isSelected());
		jobParts.jpFlicker.setEnabled(fxFlickerChkFix.isSelected());
		jobParts.jpFlicker.setThreshold((int) sldTxtFlickerThresh.fxSlider
				.getValue());
		jobParts.jpFlicker.setWindow((int) sldTxtFlickerWindow.fxSlider
				.getValue());

		// String.valueOf turns a missing selection into "null", and that case leaves the denoise
		// device unchanged. The LQ/HQ markers are stripped from the label. The localized CPU label
		// maps to "cpu", and any other label is stored as it is, in both the parts and the job.
		String selMode = String.valueOf(fxNoiseCbCompute.getSelectionModel()
				.getSelectedItem());
		selMode = selMode.replace(FilterDenoise.LQ, "");
		selMode = selMode.replace(FilterDenoise.HQ, "");
		if (!selMode.equals("null")) {
			if (selMode.equals(JavaApplication.getLabel("cnoisecpu"))) {
				jobParts.jpNoise.setDenoiseDevice("cpu");
				job.getDenoiseDevice().set("cpu");
			} else {
				jobParts.jpNoise.setDenoiseDevice(selMode);
				job.getDenoiseDevice().set(selMode);
			}
		}

		// The effect is enabled only when the library can resolve the selected name. The name
		// itself is stored either way.
		String effectName = effectsGrid.selectedEffectProperty().get();
		Effect effect = new EffectsLibrary().getEffect(effectName);
		jobParts.jpEffect.setEffectName(effectName);
		jobParts.jpEffect.setEnabled(effect != null);

		// If no camera matches, the job records Camera.UNKNOWN, and a null camera is passed to
		// both the main job's fisheye part and the section's fisheye part.
		Camera camera = CameraLibrary.getInstance().getCameraByDisplayName(
				fxFisheyeCbCamera.getSelectionModel()
						.getSelectedItem());
		if (camera != null)
			job.getCamera().set(camera.getDisplayName());
		else
			job.getCamera().set(Camera.UNKNOWN);

		job.getJob().getJobParts().jpFisheye.setCamera(camera);
		jobParts.jpFisheye.setCamera(camera);

		jobParts.jpFisheye.setStrength(sldtxtCamStrength.fxSlider.getValue());

		// The job's adjusting flag is cleared before updateJob, so that the update is not treated
		// as part of this adjustment. The frame refresh and the size links come after it.
		analyzeVideo(false, false);
		job.setAdjusting(false);
		job.updateJob();

		if (editor != null)
			editor.updateFilterCacheAndShowCurrentFrameDelayed();

		updateRecommendedSizeHyperlinks();

		isAdjusting = false;
	}

	/**
	 * Holds isAdjusting for the duration of the work, with a finally block, so that the control
	 * listeners do not write the values back into the job. The effect grid is deselected first,
	 * and an effect is reselected only if the section has it enabled.
	 */
	@Override
	public void updateUiFromJob() {
		if (job != null) {
			try {
				isAdjusting = true;
				effectsGrid.deselectVboxes();
				JobParts jobParts = getJobParts();
				fxFisheyeChkFix.setSelected(jobParts.jpFisheye.isEnabled());
				fxSharpChkFix.setSelected(jobParts.jpSharpen.isEnabled());
				fxNoiseChkFix.setSelected(jobParts.jpNoise.isEnabled());
				fxRotChkFix.setSelected(jobParts.jpRotate.isEnabled());
				fxShakeChkFix.setSelected(jobParts.jpShake.isEnabled());
				fxColorChkFix.setSelected(jobParts.jpColor.isEnabled());

				new ListCamerasHelper().selectCamFromJob(fxFisheyeCbCamera, job.getJob());
				selectNoiseModeFromJob();

				// These are the inverse of the scaling in updateJobFromUi. The shake slider is
				// driven only by the sensitivity.
				sldtxtSharpness.fxSlider.setValue(MUL_SHARPENSTRENGTH * jobParts.jpSharpen.getStrength());
				sldtxtNoise.fxSlider.setValue(jobParts.jpNoise.getStrength());
				fxRotSldAngle.setValue(jobParts.jpRotate.getAngle());
				fxShakeChkAdaptive.setSelected(jobParts.jpShake.isAdaptiveCrop());
				sldtxtShake.fxSlider.setValue(MUL_SHAKESENSITIVITY * jobParts.jpShake.getSensitivity());
				sldtxtCamStrength.fxSlider.setValue(jobParts.jpFisheye.getStrength());
				fxColorChkAuto.setSelected(jobParts.jpColor.isAutoLevels());
				sldtxtSaturation.fxSlider.setValue(jobParts.jpColor.getSaturation());
				sldtxtTemp.fxSlider.setValue(jobParts.jpColor.getTemp());
				sldtxtTint.fxSlider.setValue(jobParts.jpColor.getTint());
				sldtxtExposure.fxSlider.setValue(jobParts.jpColor.getExposure());
				fxColorSldLevels.fxSlider
						.setLowValue(jobParts.jpColor.getLevelsLow());
				fxColorSldLevels.fxSlider.setMidValue(jobParts.jpColor.getLevelsMid());
				fxColorSldLevels.fxSlider
						.setHighValue(jobParts.jpColor.getLevelsHigh());
				fxFlickerChkFix.setSelected(jobParts.jpFlicker.isEnabled());
				sldTxtFlickerThresh.fxSlider.setValue(jobParts.jpFlicker
						.getThreshold());
				sldTxtFlickerWindow.fxSlider.setValue(jobParts.jpFlicker.getWindow());

				if (jobParts.jpEffect.isEnabled())
					effectsGrid.select(jobParts.jpEffect.getEffectName());
				else
					effectsGrid.select(null);

				createHistogram();

				updateRecommendedSizeHyperlinks();

			} finally {
				isAdjusting = false;
			}
		}

		// Runs even when there is no job. Afterwards the editor's main filters panel is refreshed
		// as well, so that both views agree.
		enableControls();

		if (editor != null && editor.getFiltersPanel() != null)
			editor.getFiltersPanel().updateUiFromJob();

	}

	/**
	 * Copies only this section's parts. The image flag is taken from the main job.
	 */
	@Override
	protected void filtersCopy(FiltersCopy fltrsCopy) {
		fltrsCopy.setJob(null, getJobParts(), null, getJob().getJob().isImage());
	}

	/**
	 * Paste and reset both act on the cut section's parts only, not on the whole job.
	 */
	@Override
	protected void filtersPaste() {
		SettingsClipboard.getInstance().pasteSettings(getJobParts(), null, null);
	}

	@Override
	protected void filtersReset() {
		getJobParts().reset();
	}

}
