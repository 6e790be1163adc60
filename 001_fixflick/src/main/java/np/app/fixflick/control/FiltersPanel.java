/*
 * Filter panel for a whole job, moving settings in both directions between its UI controls and the
 * job model with its job parts. updateJobFromUi copies every control into the model, then calls
 * analyzeVideo, refreshes the job, asks the editor for a delayed preview refresh and updates the
 * size links; updateUiFromJob does the reverse. Both raise isAdjusting while they run, so a call
 * to updateJobFromUi made meanwhile returns at once. Copy, paste and reset act on the job's parts
 * and output settings, and getFpCutSectionRC reuses this panel's FXML for the cut-section panel
 * class.
 */
package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Control;

import np.app.fixflick.model.SettingsClipboard;

import org.controlsfx.control.PopOver;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterDenoise;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

public class FiltersPanel extends FiltersPanelBase {
	public static final String FXML="/np/app/fixflick/view/FiltersPanel.fxml";

	@Override
	protected void closeOpenPops() {
		PopOverCreator.closeAllPops();
	}

	@Override
	protected void filtersCopy(FiltersCopy cp) {
		Job job=getJob().getJob();
		// Hands the job, its parts, its output settings and its image flag to the copy object
		// supplied by the base class.
		cp.setJob(job, job.getJobParts(), job.getOutputSettings(), job.isImage());
	}

	@Override
	protected void filtersPaste() {
		Job job=getJob().getJob();
		// Writes the clipboard's stored settings into this job's parts, output settings and job.
		SettingsClipboard.getInstance().pasteSettings(job.getJobParts(), job.getOutputSettings(), job);
	}

	@Override
	protected void filtersReset() {
		// Resets parts and output settings and also clears the interlaced flag, which is held on
		// the job itself.
		this.getJobParts().reset();
		this.getJob().getJob().getOutputSettings().reset();
		this.getJob().getJob().setInterlaced(false);
	}

	@Override
	protected boolean isCutSection() {
		return false;
	}

	public FxRootControl getFpCutSectionRC() {
		// Reads this panel's FXML text and replaces each occurrence of FiltersPanel's fully
		// qualified name with FiltersPanelCutSection's, so the same layout loads with the
		// cut-section class. replaceAll treats the first argument as a regular expression, so each
		// dot in the name matches any character.
		String fxml=ResourceLoader.getString(VideoEditorCutSection.class.getResourceAsStream(FXML));
		fxml=fxml.replaceAll(FiltersPanel.class.getPackage().getName()+"."+FiltersPanel.class.getSimpleName(), FiltersPanelCutSection.class.getPackage().getName()+"."+FiltersPanelCutSection.class.getSimpleName());
		return FxTools.loadFromString(fxml);
	}

	@Override
	protected JobParts getJobParts() {
		return job.getJob().getJobParts();
	}

	@Override
	protected Node getRotateCropParentNode() {
		return fxBtnRotateCrop;
	}

	@Override
	protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
		return PopOver.ArrowLocation.RIGHT_CENTER;
	}

	public void setVideoPlayerKeyHandler(VideoPlayerKeyHandler keyHandler) {
		this.keyHandler=keyHandler;
		// Event filters go on the inner sliders of the slider-text pairs, not on the pairs
		// themselves.
		Control[] controls=new Control[]{
				fxAudioChkMute, fxChkDeinterlace,
				fxShakeChkFix, fxShakeChkAdaptive, fxSpeedChkFix, fxSpeedCbFps, sldtxtShake.fxSlider,
				fxFisheyeChkFix, fxFisheyeCbCamera, sldtxtCamStrength.fxSlider, sldtxtExposure.fxSlider,
				fxNoiseChkFix, sldtxtNoise.fxSlider, fxNoiseCbCompute,
				fxSharpChkFix, sldtxtSharpness.fxSlider,
				fxColorChkFix, fxColorChkAuto, fxColorSldLevels.fxSlider, sldtxtSaturation.fxSlider, sldtxtTemp.fxSlider, sldtxtTint.fxSlider,
				fxCbFormat, sldtxtQuality.fxSlider, fxRotSldAngle, fxRotChkFix
		};
		this.keyHandler.setControlEventFilters(controls);
	}

	@Override
	protected void updateJobFromUi() {
		// Skips work while this panel or the model is already adjusting, so a control event raised
		// by updateUiFromJob or by the writes below does not start a nested copy.
		if (this.job != null && !isAdjusting && !this.job.isAdjusting()) {
			isAdjusting=true;
			this.job.setAdjusting(true);
			this.job.getJob().setInterlaced(this.fxChkDeinterlace.isSelected());
			syncOutSizeFields();
			this.job.getOutFormat().set(fxCbFormat.getSelectionModel().getSelectedItem());
			this.job.getOutQuality().set((int)this.sldtxtQuality.fxSlider.getValue());
			JobParts jobParts=this.job.getJob().getJobParts();
			// Sharpness and shake sliders hold scaled values; dividing by the MUL constants gives
			// model units, and updateUiFromJob multiplies back. The one shake slider drives both
			// sensitivity and the smoothing frame count, each with its own divisor.
			jobParts.jpSharpen.setStrength(this.sldtxtSharpness.fxSlider.getValue() / MUL_SHARPENSTRENGTH);
			jobParts.jpNoise.setStrength(this.sldtxtNoise.fxSlider.getValue());
			jobParts.jpShake.setAdaptiveCrop(this.fxShakeChkAdaptive.isSelected());
			jobParts.jpShake.setSensitivity(this.sldtxtShake.fxSlider.getValue() / MUL_SHAKESENSITIVITY);
			jobParts.jpShake.setSmoothNrFrames(this.sldtxtShake.fxSlider.getValue() / MUL_SHAKESMOOTH);
			jobParts.jpColor.setSaturation(this.sldtxtSaturation.fxSlider.getValue());
			jobParts.jpColor.setTemp((int)this.sldtxtTemp.fxSlider.getValue());
			jobParts.jpColor.setTint((int)this.sldtxtTint.fxSlider.getValue());
			jobParts.jpColor.setExposure(this.sldtxtExposure.fxSlider.getValue());
			jobParts.jpColor.setLevels(this.fxColorSldLevels.fxSlider.getLowValue(), this.fxColorSldLevels.fxSlider.getMidValue(), this.fxColorSldLevels.fxSlider.getHighValue());
			this.job.getRotAngle().set(this.fxRotSldAngle.getValue());
			this.job.getFixFisheye().set(this.fxFisheyeChkFix.isSelected());
			this.job.getFixSharpen().set(this.fxSharpChkFix.isSelected());
			this.job.getFixNoise().set(this.fxNoiseChkFix.isSelected());
			this.job.getFixColors().set(this.fxColorChkFix.isSelected());
			this.job.getFixRotate().set(this.fxRotChkFix.isSelected());
			this.job.getFixShake().set(this.fxShakeChkFix.isSelected());
			this.job.getFixSpeed().set(this.fxSpeedChkFix.isSelected());
			this.job.getNoAudio().set(this.fxAudioChkMute.isSelected());
			this.job.getFixFlicker().set(this.fxFlickerChkFix.isSelected());
			jobParts.jpFlicker.setThreshold((int)this.sldTxtFlickerThresh.fxSlider.getValue());
			jobParts.jpFlicker.setWindow((int)this.sldTxtFlickerWindow.fxSlider.getValue());
			// The effect name is always stored, but fixEffect is true only when the library finds
			// an effect by that name, so a name it does not know leaves the effect off.
			String effectName=effectsGrid.selectedEffectProperty().get();
			Effect eff=new EffectsLibrary().getEffect(effectName);
			this.job.getEffectName().set(effectName);
			jobParts.jpEffect.setEffectName(effectName);
			this.job.getFixEffect().set(eff != null);
			// String.valueOf turns no selection into "null". The LQ and HQ markers are stripped;
			// text equal to the CPU label maps to "cpu", and any other text is stored as the
			// device name.
			String sel = String.valueOf(fxNoiseCbCompute.getSelectionModel().getSelectedItem());
			sel=sel.replace(FilterDenoise.LQ, "");
			sel=sel.replace(FilterDenoise.HQ, "");
			if (sel.equals(JavaApplication.getLabel("cnoisecpu"))) {
				jobParts.jpNoise.setDenoiseDevice("cpu");
				this.job.getDenoiseDevice().set("cpu");
			} else {
				jobParts.jpNoise.setDenoiseDevice(sel);
				this.job.getDenoiseDevice().set(sel);
			}
			jobParts.jpFisheye.setStrength(this.sldtxtCamStrength.fxSlider.getValue());
			// A camera not found by display name is stored in the model as Camera.UNKNOWN, while
			// the fisheye part gets null.
			Camera cam=CameraLibrary.getInstance().getCameraByDisplayName(this.fxFisheyeCbCamera.getSelectionModel().getSelectedItem());
			if (cam != null) {
				this.job.getCamera().set(cam.getDisplayName());
			} else {
				this.job.getCamera().set(Camera.UNKNOWN);
			}
			jobParts.jpFisheye.setCamera(cam);
			analyzeVideo(false, false);
			// The model's adjusting flag is cleared before updateJob, the editor is only asked for
			// a delayed refresh, and the panel flag is cleared last.
			this.job.setAdjusting(false);
			this.job.updateJob();
			editor.updateFilterCacheAndShowCurrentFrameDelayed();
			this.updateRecommendedSizeHyperlinks();
			isAdjusting=false;
		}
	}

	// Syncs the output size fields with the job until both agree
	private void syncOutSizeFields() {
		// Width wins: if it differs from the model it is written, both fields are rewritten from
		// the model so whatever height the model then holds is shown, and the method recurses to
		// check height. Otherwise a differing height is written and the loop compares again; it
		// stops when both match, a field is empty or either parses to zero. Example: fields 1280
		// and 720 with a 1920x1080 model set width 1280 first, then compare the model's height
		// with the field.
		while (fxTxtWidth.getText().length() > 0 && fxTxtHeight.getText().length() > 0) {
			int h=0;
			int w=0;
			w=StringTools.parseInt(fxTxtWidth.getText());
			h=StringTools.parseInt(fxTxtHeight.getText());
			if (h == 0 || w == 0) {
				return;
			}
			if (this.job.getOutWidth().get() != w) {
				this.job.getOutWidth().set(w);
				fxTxtHeight.setText("" + this.job.getOutHeight().get());
				fxTxtWidth.setText("" + this.job.getOutWidth().get());
				syncOutSizeFields();
				return;
			} else if (this.job.getOutHeight().get() != h) {
				this.job.getOutHeight().set(h);
				fxTxtHeight.setText("" + this.job.getOutHeight().get());
				fxTxtWidth.setText("" + this.job.getOutWidth().get());
			} else {
				break;
			}
		}

	}

	@Override
	public void updateUiFromJob() {
		if (this.job != null) {
			try {
				// Raised so updateJobFromUi returns at once while controls are set; the finally
				// clears it even if a setter throws.
				isAdjusting=true;
				this.fxChkDeinterlace.setSelected(this.job.getJob().isInterlaced());
				fxCbFormat.getSelectionModel().select(this.job.getOutFormat().get());
				sldtxtQuality.fxSlider.setValue(this.job.getOutQuality().get());
				fxFisheyeChkFix.setSelected(this.job.getFixFisheye().getValue());
				fxSharpChkFix.setSelected(this.job.getFixSharpen().getValue());
				fxNoiseChkFix.setSelected(this.job.getFixNoise().getValue());
				fxRotChkFix.setSelected(this.job.getFixRotate().getValue());
				fxShakeChkFix.setSelected(this.job.getFixShake().getValue());
				fxSpeedChkFix.setSelected(this.job.getFixSpeed().getValue());
				fxAudioChkMute.setSelected(this.job.getNoAudio().getValue());
				fxColorChkFix.setSelected(this.job.getFixColors().get());
				new ListCamerasHelper().selectCamFromJob(fxFisheyeCbCamera, this.job.getJob());
				selectNoiseModeFromJob();
				JobParts jobParts=this.job.getJob().getJobParts();
				// Multiplies by the same constants that updateJobFromUi divides by; the shake
				// slider is restored from sensitivity alone.
				sldtxtSharpness.fxSlider.setValue(MUL_SHARPENSTRENGTH * jobParts.jpSharpen.getStrength());
				sldtxtNoise.fxSlider.setValue(jobParts.jpNoise.getStrength());
				fxRotSldAngle.setValue(this.job.getRotAngle().get());
				fxShakeChkAdaptive.setSelected(jobParts.jpShake.isAdaptiveCrop());
				sldtxtShake.fxSlider.setValue(MUL_SHAKESENSITIVITY * jobParts.jpShake.getSensitivity());
				sldtxtCamStrength.fxSlider.setValue(jobParts.jpFisheye.getStrength());
				fxColorChkAuto.setSelected(jobParts.jpColor.isAutoLevels());
				sldtxtSaturation.fxSlider.setValue(jobParts.jpColor.getSaturation());
				sldtxtTemp.fxSlider.setValue(jobParts.jpColor.getTemp());
				sldtxtTint.fxSlider.setValue(jobParts.jpColor.getTint());
				fxColorSldLevels.fxSlider.setLowValue(jobParts.jpColor.getLevelsLow());
				fxColorSldLevels.fxSlider.setMidValue(jobParts.jpColor.getLevelsMid());
				fxColorSldLevels.fxSlider.setHighValue(jobParts.jpColor.getLevelsHigh());
				sldtxtExposure.fxSlider.setValue(jobParts.jpColor.getExposure());
				this.fxTxtHeight.setText(StringTools.toString(this.job.getOutHeight().get()));
				this.fxTxtWidth.setText(StringTools.toString(this.job.getOutWidth().get()));
				this.fxFlickerChkFix.setSelected(this.job.getFixFlicker().get());
				this.sldTxtFlickerThresh.fxSlider.setValue(jobParts.jpFlicker.getThreshold());
				this.sldTxtFlickerWindow.fxSlider.setValue(jobParts.jpFlicker.getWindow());
				// A disabled effect part clears the grid selection instead of showing the stored
				// name.
				if (jobParts.jpEffect.isEnabled()) {
					effectsGrid.select(jobParts.jpEffect.getEffectName());
				} else {
					effectsGrid.select(null);
				}
				// speedFpsHelper may be null, in which case its refresh is skipped.
				if (speedFpsHelper != null) {
					speedFpsHelper.updateUi();
				}
				this.createHistogram();
				updateRecommendedSizeHyperlinks();
			} finally {
				isAdjusting=false;
			}
		}
		// Runs even when no job is set.
		this.enableControls();
	}
}
