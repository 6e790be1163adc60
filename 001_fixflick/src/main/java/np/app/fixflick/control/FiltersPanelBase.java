/*
 * Base JavaFX panel for editing one job's video or image filter settings, with subclasses
 * supplying copy, paste, reset and the two-way sync between controls and the job. `initialize`
 * builds the slider controls and routes every control change through `refreshJob`, which updates
 * enabled states and writes the UI into the job. `setJob` adapts the layout to the job and
 * subscribes to job property changes through `refreshUi`, which reloads the UI and then writes it
 * back. `analyzeVideo` runs analysis through the editor and reconciles the auto-levels and shake
 * checkboxes and the histogram with the results. The `isAdjusting` flag marks programmatic
 * updates, and `dispose` turns both shared runnables into no-ops.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModel;

import org.controlsfx.control.PopOver;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.TripleSliderWithTextField;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.misc.ArrayTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.analyzer.MinMax;
import org.op.video.filter.FilterDenoise;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public abstract class FiltersPanelBase extends AnchorPane {

	/**
	 * Holds the two callbacks that every control and job listener funnels into; after `dispose`
	 * both return without doing anything.
	 */
	private final UpdateRunnables runnables = new UpdateRunnables();

	protected static final double MUL_SHARPENSTRENGTH = 4;
	protected static final double MUL_SHAKESENSITIVITY = 50;
	protected static final double MUL_SHAKESMOOTH = 16;

	/**
	 * The icons are loaded during construction, so the PNG resources must be on the classpath;
	 * otherwise `getResource` returns null and the constructor fails.
	 */
	private final Image copyIcon = new Image(this.getClass().getResource(
			"/np/app/fixflick/img/icon_copy.png").toExternalForm());

	private final Image pasteIcon = new Image(this.getClass().getResource(
			"/np/app/fixflick/img/icon_paste.png").toExternalForm());

	private final Image resetIcon = new Image(this.getClass().getResource(
			"/np/app/fixflick/img/icon_reset.png").toExternalForm());

	@FXML
	public Label fxRotLblRecSize;
	@FXML
	public Label fxRotLblOrigSize1;
	@FXML
	public HBox fxRotHbRec;
	@FXML
	public Hyperlink fxHypRecSizeRot;
	@FXML
	public Hyperlink fxHypOrigSizeRot;
	@FXML
	public AnchorPane fxApContainer;
	@FXML
	public Label fxFlickerLbThresh;
	@FXML
	public Label fxFlickerLbWindow;
	@FXML
	public HBox fxHbFlickerThresh;
	@FXML
	public HBox fxHbFlickerWindow;
	@FXML
	public CheckBox fxFlickerChkFix;
	@FXML
	public Label fxLbRecSizeInfo;
	@FXML
	public Label fxLbExpectedSize;
	@FXML
	public HBox fxHboxColorExposure;
	@FXML
	public HBox fxHbCamStrength;
	@FXML
	public HBox fxHbSaturation;
	@FXML
	public HBox fxHbSharpness;
	@FXML
	public HBox fxHbNoise;
	@FXML
	public HBox fxHbTemp;
	@FXML
	public HBox fxHbTint;
	@FXML
	public HBox fxHbShake;
	/**
	 * These slider-with-text controls are created in `initialize`, not injected by FXML, so they
	 * are null until it has run.
	 */
	protected SliderWithTextField sldtxtSaturation;
	protected SliderWithTextField sldtxtCamStrength;
	protected SliderWithTextField sldtxtSharpness;
	protected SliderWithTextField sldtxtNoise;
	protected SliderWithTextField sldtxtTemp;
	protected SliderWithTextField sldtxtTint;
	protected SliderWithTextField sldtxtShake;
	protected SliderWithTextField sldtxtQuality;
	protected SliderWithTextField sldtxtExposure;
	protected SliderWithTextField sldTxtFlickerThresh;
	protected SliderWithTextField sldTxtFlickerWindow;
	@FXML
	public Hyperlink fxHypRecSize;
	@FXML
	public Hyperlink fxHypOrigSize;
	@FXML
	public Label fxShakeLbOrigSize1;
	@FXML
	public Label fxShakeLbRecSize;
	@FXML
	public ImageView fxImgCopy;
	@FXML
	public ImageView fxImgPaste;
	@FXML
	public ImageView fxImgReset;

	/**
	 * Cached histogram drawing: `createHistogram` only works while this is null, and nothing here
	 * clears it once a snapshot is stored, so the histogram is drawn at most once per panel.
	 */
	private Image histogramImage = null;

	@FXML
	public AnchorPane fxApContainerEffects;
	@FXML
	public TextField fxTxtWidth;
	@FXML
	public TextField fxTxtHeight;
	@FXML
	public ChoiceBox<String> fxCbFormat;
	@FXML
	public Label fxLabelQuality;
	@FXML
	public Label fxColorLbExposure;
	@FXML
	public VBox fxVboxFilters;
	@FXML
	public TitledPane fxTpShake;
	@FXML
	public TitledPane fxTpSpeed;
	@FXML
	public TitledPane fxTpNoise;
	@FXML
	public TitledPane fxTpFlicker;

	@FXML
	public TitledPane fxTpOutput;
	@FXML
	public CheckBox fxChkDeinterlace;
	@FXML
	public CheckBox fxAudioChkMute;
	@FXML
	public CheckBox fxShakeChkFix;
	@FXML
	public CheckBox fxShakeChkAdaptive;
	@FXML
	public Button fxBtnRotateCrop;
	@FXML
	public CheckBox fxRotChkFix;
	@FXML
	public TextField fxRotTxtAngle;
	@FXML
	public Label fxRotLblAngle;
	@FXML
	public Label fxRotLblDeg;
	@FXML
	public Slider fxRotSldAngle;
	@FXML
	public CheckBox fxFisheyeChkFix;
	@FXML
	public Label fxFisheyeLbStrength;
	@FXML
	public ChoiceBox<String> fxFisheyeCbCamera;
	@FXML
	public CheckBox fxColorChkFix;
	@FXML
	public CheckBox fxColorChkAuto;
	@FXML
	public Label fxColorLbLevels;
	@FXML
	public Label fxColorLbSaturation;
	@FXML
	public Label fxColorLbWhiteBal;
	@FXML
	public ImageView fxColorImgHistogram;
	@FXML
	public Hyperlink fxColorHypHistNotYet;
	@FXML
	public HBox fxColorLevelsHbox;
	@FXML
	public HBox fxHbQuality;

	/**
	 * Created in `initialize` rather than by FXML; it holds three level values and drives the
	 * histogram width.
	 */
	public TripleSliderWithTextField fxColorSldLevels;
	@FXML
	public CheckBox fxNoiseChkFix;
	@FXML
	public ChoiceBox<String> fxNoiseCbCompute;
	@FXML
	public CheckBox fxSharpChkFix;

	@FXML
	public Label fxShakeLbSensitivity;
	@FXML
	public Label fxFisheyeLbCamera;
	@FXML
	public Label fxSharpLbStrength;
	@FXML
	public Label fxNoiseLbStrength;
	@FXML
	public Label fxNoiseLbCompute;

	@FXML
	public CheckBox fxSpeedChkFix;

	@FXML
	public TextField fxSpeedTxtSpeed;
	@FXML
	public ChoiceBox<String> fxSpeedCbFps;
	@FXML
	public Label fxSpeedLblWarning;

	@FXML
	public Label fxSpeedLbl1;
	@FXML
	public Label fxSpeedLbl2;
	@FXML
	public Label fxSpeedLbl3;

	/**
	 * Both references are null until `setEditor` and `setJob` are called; most handlers
	 * dereference them without checks.
	 */
	IEditor editor = null;
	protected JobModel job = null;

	/**
	 * True while the code changes controls itself; `AutoLevelsListener` reads it to skip applying
	 * or resetting levels, and subclasses can see it because it is protected.
	 */
	protected boolean isAdjusting = false;

	/** set once the panel is replaced: it no longer follows its job nor writes into it */
	private boolean disposed = false;

	/**
	 * Package-visible and null unless set from outside; key presses are dropped while it is null.
	 */
	VideoPlayerKeyHandler keyHandler = null;

	/**
	 * Created lazily by `initSpeedFpsHelper` once both the FXML fields and a job exist.
	 */
	ListSpeedFpsHelper speedFpsHelper = null;

	EffectsGrid effectsGrid = new EffectsGrid(null);
	/**
	 * Replaced with a new helper each time `setJob` receives a non-null job.
	 */
	ListOutputHelper outputHelper;

	/**
	 * `settingsPasted` stops auto levels from overwriting levels that were just pasted, and
	 * `forceAnalysis` runs the analysis even if the job parts report none is needed.
	 */
	protected void analyzeVideo(boolean settingsPasted, boolean forceAnalysis) {
		boolean didAnalysis = false;
		if (forceAnalysis || job.getJob().getJobParts().needsAnalysis()) {
			// The editor reports whether an analysis actually ran; only then is auto levels
			// applied below.
			didAnalysis = editor.analyzeVideo();
			// The checker gets the current shake and auto-levels choices, and a true result means
			// the job changed enough that the controls must be reloaded.
			if (new VideoAnalysisRunner(job).checkAnalysisResult(
					fxShakeChkFix.isSelected(),
					fxColorChkAuto.isSelected())) {
				updateUiFromJob();
			}
			updateRecommendedSizeHyperlinks();
		}

		try {
			// Checkboxes are flipped here, so `isAdjusting` keeps `AutoLevelsListener` from
			// applying or resetting levels; it still records the new requested state on the color
			// part.
			isAdjusting = true;

			// side effect: if histogram computation was turned on but failed,
			// auto-levels-checkbox will be unchecked
			fxColorChkAuto.setSelected(job.getJob().getAnalysisData()
					.getHistogramMinMax() != null
					&& getJobParts().jpColor.isAutoLevels());

			// side effect: if shake-fix-chkbox is checked but no
			// transformations are available, it will be unchecked
			fxShakeChkFix.setSelected(fxShakeChkFix.isSelected()
					&& job.getJob().getAnalysisData().getFrameTransList() != null);

			// Runs after the reconciliation so a histogram produced by the analysis is drawn; if
			// one is already cached nothing happens.
			this.createHistogram();

			// Example: a fresh analysis with auto levels requested and no paste applies the
			// histogram min/max; after a paste the pasted levels are kept.
			if (didAnalysis && !settingsPasted
					&& getJobParts().jpColor.isAutoLevelsRequested()) {
				applyAutoLevels();
			}
		} finally {
			isAdjusting = false;
		}
	}

	protected abstract void closeOpenPops();

	/**
	 * Video histograms come from the analysis data. For still images, a missing histogram is
	 * computed on the spot. Without a histogram the image stays hidden and the "not yet" hyperlink
	 * is shown instead, and that link forces an analysis.
	 */
	protected void createHistogram() {
		if (histogramImage == null) {
			histogramImage = null;

			long[] hist = job.getJob().getAnalysisData().getHistogramHist();

			if (hist == null && job.getJob().isImage()) {
				// Still images need no video analysis pass, so the histogram analyzer runs
				// directly on the job and stores its result in the same analysis data read again
				// below.
				FrameAnalyzerHistogram histogramAnalyzer = new FrameAnalyzerHistogram(0.0003,
						null);
				histogramAnalyzer.calcHistogramImage(job.getJob());
				hist = job.getJob().getAnalysisData().getHistogramHist();
			}

			if (hist != null) {
				// Bar and background colors are given as 0–255 channel values divided into the 0–1
				// range that JavaFX `Color` expects.
				Color barColor = new Color(245.0 / 255, 246.0 / 255,
						240.0 / 255, 1.0f);
				Color backgroundColor = new Color(75.0 / 255, 83.0 / 255,
						88.0 / 255, 1.0f);

				int width = 510;
				int height = 200;

				Canvas canvas = new Canvas(width, height);
				GraphicsContext gc = canvas.getGraphicsContext2D();

				gc.setFill(backgroundColor);
				gc.fillRect(0, 0, width, height);

				// Bars are scaled against the fullest bin, so that bin reaches the full 200 px
				// height.
				double max = ArrayTools.getMax(hist);
				// Each bin takes 2 px, so bin k is drawn at x = 2k; the loop stops at the 510 px
				// width or after the last bin, whichever comes first.
				for (int i = 0; i < width && i < hist.length * 2; i += 2) {
					long val = hist[i / 2];
					// Example: with max 1000 and a bin value of 250, the bar is 50 px tall and
					// drawn from y = 150 down to the bottom.
					double barHeight = ((height * val) / max);
					gc.setFill(barColor);
					gc.fillRect(i, height - barHeight, 2, barHeight);
				}

				// The canvas is turned into an `Image` so the ImageView can show it and it can be
				// cached in `histogramImage`.
				histogramImage = canvas.snapshot(null, null);
			}

			this.fxColorImgHistogram.setImage(histogramImage);
			this.fxColorImgHistogram.setVisible(histogramImage != null);
			this.fxColorHypHistNotYet.setVisible(histogramImage == null);
		}
	}

	/**
	 * Each fix checkbox enables or disables its dependent labels and controls. Fisheye strength is
	 * additionally disabled when the chosen camera entry equals the `cunkcam` label. Called after
	 * every control change through `refreshControlsAndJob`.
	 */
	protected void enableControls() {
		boolean flickerFixSelected = fxFlickerChkFix.isSelected();
		fxFlickerLbThresh.setDisable(!flickerFixSelected);
		fxFlickerLbWindow.setDisable(!flickerFixSelected);
		fxHbFlickerThresh.setDisable(!flickerFixSelected);
		fxHbFlickerWindow.setDisable(!flickerFixSelected);

		boolean speedFixSelected = fxSpeedChkFix.isSelected();
		fxSpeedCbFps.setDisable(!speedFixSelected);
		fxSpeedTxtSpeed.setDisable(!speedFixSelected);
		fxSpeedLblWarning.setDisable(!speedFixSelected);
		fxSpeedLbl1.setDisable(!speedFixSelected);
		fxSpeedLbl2.setDisable(!speedFixSelected);
		fxSpeedLbl3.setDisable(!speedFixSelected);

		boolean shakeFixSelected = fxShakeChkFix.isSelected();
		fxShakeChkAdaptive.setDisable(!shakeFixSelected);
		fxShakeLbSensitivity.setDisable(!shakeFixSelected);
		fxShakeLbRecSize.setDisable(!shakeFixSelected);
		fxShakeLbOrigSize1.setDisable(!shakeFixSelected);
		fxHypOrigSize.setDisable(!shakeFixSelected);
		fxHypRecSize.setDisable(!shakeFixSelected);
		fxHbShake.setDisable(!shakeFixSelected);
		fxLbRecSizeInfo.setDisable(!shakeFixSelected);

		boolean fisheyeFixSelected = fxFisheyeChkFix.isSelected();
		fxFisheyeCbCamera.setDisable(!fisheyeFixSelected);

		// the strength controls do not apply to this camera entry
		boolean strengthNotAdjustable = fxFisheyeCbCamera != null
				&& fxFisheyeCbCamera.getSelectionModel() != null
				&& fxFisheyeCbCamera.getSelectionModel().getSelectedItem() != null
				&& fxFisheyeCbCamera
						.getSelectionModel()
						.getSelectedItem()
						.equals(JavaApplication
								.getLabel("cunkcam"));

		fxFisheyeLbCamera.setDisable(!fisheyeFixSelected);
		fxHbCamStrength.setDisable(!fisheyeFixSelected || strengthNotAdjustable);
		fxFisheyeLbStrength.setDisable(!fisheyeFixSelected || strengthNotAdjustable);

		boolean noiseSelected = fxNoiseChkFix.isSelected();
		fxNoiseCbCompute.setDisable(!noiseSelected);
		fxNoiseLbCompute.setDisable(!noiseSelected);
		fxNoiseLbStrength.setDisable(!noiseSelected);
		fxHbNoise.setDisable(!noiseSelected);

		boolean sharpSelected = fxSharpChkFix.isSelected();
		fxHbSharpness.setDisable(!sharpSelected);
		fxSharpLbStrength.setDisable(!sharpSelected);

		boolean rotateSelected = fxRotChkFix.isSelected();
		fxRotSldAngle.setDisable(!rotateSelected);
		fxRotTxtAngle.setDisable(!rotateSelected);
		fxRotLblAngle.setDisable(!rotateSelected);
		fxRotLblDeg.setDisable(!rotateSelected);
		fxBtnRotateCrop.setDisable(!rotateSelected);
		fxRotHbRec.setDisable(!rotateSelected);

		boolean colorSelected = fxColorChkFix.isSelected();
		fxColorLbExposure.setDisable(!colorSelected);
		fxHboxColorExposure.setDisable(!colorSelected);
		fxColorChkAuto.setDisable(!colorSelected);
		fxColorLbLevels.setDisable(!colorSelected);
		fxColorLbSaturation.setDisable(!colorSelected);
		fxColorLbWhiteBal.setDisable(!colorSelected);

		fxColorSldLevels.setDisable(!colorSelected);
		fxHbSaturation.setDisable(!colorSelected);
		fxHbTemp.setDisable(!colorSelected);
		fxHbTint.setDisable(!colorSelected);

		fxColorLevelsHbox.setDisable(!colorSelected);
		sldtxtTint.fxSlider.setDisable(!colorSelected);
		fxColorImgHistogram.setDisable(!colorSelected);
		fxColorHypHistNotYet.setDisable(!colorSelected);

	}

	protected abstract void filtersCopy(FiltersCopy ctrlDest);

	protected abstract void filtersPaste();

	protected abstract void filtersReset();

	/**
	 * Loads the copy dialog, lets the subclass fill its controller from the current settings, then
	 * shows it over the main stage with the localized "copy" title.
	 */
	@FXML
	public void fxHandleBtnCopy() {
		FxRootControl fct = FxTools
				.load(FiltersCopy.FXML);

		FiltersCopy ctrlClipboard = (FiltersCopy) fct.controller;

		filtersCopy(ctrlClipboard);

		ctrlClipboard.showModal(fct, FxApp.getApp().getMainStage(),
				JavaApplication.getLabel("copy"), StageStyle.UTILITY,
				false, FxDialogs.cssSheets);
	}

	/**
	 * The subclass pastes into the job, the model is refreshed from it, and analysis runs with
	 * `settingsPasted` true so pasted levels are not replaced by auto levels. The frame cache is
	 * then redrawn. The finally block reloads the UI even if a step throws.
	 */
	@FXML
	public void fxHandleBtnPaste() {
		try {
			isAdjusting = true;

			filtersPaste();

			getJob().updateFromJob();

			analyzeVideo(true, false);

			editor.updateFilterCacheAndShowCurrentFrame();
		} finally {
			isAdjusting = false;
			this.updateUiFromJob();
		}
	}

	/**
	 * Same sequence as paste but without analysis, since reset settings come from the subclass
	 * rather than from a clipboard.
	 */
	@FXML
	public void fxHandleBtnReset() {
		try {
			isAdjusting = true;

			filtersReset();

			getJob().updateFromJob();

			editor.updateFilterCacheAndShowCurrentFrame();
		} finally {
			isAdjusting = false;
			this.updateUiFromJob();
		}
	}

	/**
	 * Forces the output size back to the source frame size and reloads the controls so the width
	 * and height fields show it.
	 */
	@FXML
	public void fxHandleBtnResetSize() {
		Size sizeOrig = job.getJob().getOriginalSize();

		job.setOutSizeExactly(sizeOrig);

		this.updateUiFromJob();
	}

	@FXML
	public void fxHandleColorHypHistNotYet() {
		// Forced analysis: the analysis runs even when the job parts report nothing pending, so
		// the histogram hyperlink can produce a histogram on demand.
		analyzeVideo(false, true);
	}

	@FXML
	public void fxHandleHypOrigSize() {
		Job j = this.job.getJob();
		job.setOutSizeExactly(j.getOriginalSize());
		this.updateUiFromJob();
	}

	@FXML
	public void fxHandleHypRecSize() {
		// Uses the recommended size held by the shake part, which `ShakeRecommendedSizeUpdater`
		// also shows on `fxHypRecSize`.
		Size recommendedSize = getJobParts().jpShake.getRecommendedSize();
		job.setOutSizeExactly(recommendedSize);

		this.updateUiFromJob();
	}

	@FXML
	public void fxHandleHypRecSizeRot() {
		// Same as `fxHandleHypRecSize` but with the rotate part's recommended size.
		Size recommendedSize = getJobParts().jpRotate.getRecommendedSize();
		job.setOutSizeExactly(recommendedSize);

		this.updateUiFromJob();
	}

	@FXML
	public void fxHandleKeyPressed(KeyEvent ke) {
		if (keyHandler != null) {
			keyHandler.handle(ke);
		}
	}

	@FXML
	public void fxHandleRotateCrop() {
		// Any other open popover is closed first, so only the rotate/crop popover is shown.
		this.closeOpenPops();

		FxRootControl fct = FxTools
				.load(ImageRotateCropPopup.FXML);
		ImageRotateCropPopup popupRotate = (ImageRotateCropPopup) fct.controller;

		popupRotate.setArrowLoc(getRotatePopupArrowLocation());

		Image2Process img = getEditor().getPlayer().getCurrentImage();

		// This clears the cut section on the image object returned by the player before it is
		// handed to the popup together with the subclass's cut-section flag.
		img.setCutSection(null);

		popupRotate.setImage(img, job, isCutSection());

		PopOverCreator poc = new PopOverCreator();

		poc.createPopOver(getRotateCropParentNode(), (Node) fct.root, popupRotate,
				new Runnable() {
					@Override
					public void run() {
						updateUiFromJob();
						if (getEditor() != null) {
							getEditor().updateFilterCacheAndShowCurrentFrame();
						}
					}
				}, false);
	}

	public IEditor getEditor() {
		return editor;
	}

	public JobModel getJob() {
		return job;
	}

	protected abstract JobParts getJobParts();

	protected abstract Node getRotateCropParentNode();

	protected abstract PopOver.ArrowLocation getRotatePopupArrowLocation();

	/**
	 * Enabled states are updated before the job is written, so `updateJobFromUi` runs against the
	 * final disabled state of every control.
	 */
	private void refreshControlsAndJob() {
		enableControls();
		updateJobFromUi();
	}

	/**
	 * Does nothing until a job with an inner `Job` exists. Rebuilds the compute list with one
	 * HQ-suffixed entry per OpenCL device when the denoise kernel can run, then always appends the
	 * CPU entry with the LQ suffix last. It then restores the job's device choice.
	 */
	final void populateNoiseDevices() {
		if (job != null) {
			if (job.getJob() != null) {

				fxNoiseCbCompute.getItems().clear();

				if (LwjglClProcessor.getInstance().isOclCapable(
						"/org/op/ocl/kernels/denoise.cl")) {
					for (String d : LwjglClProcessor.getInstance()
							.getDeviceNames()) {
						// Example: a device named "GPU0" becomes "GPU0" plus `FilterDenoise.HQ`;
						// `selectDenoiseDevice` builds the same string to select it.
						fxNoiseCbCompute.getItems().add(
								d + FilterDenoise.HQ);
					}
				}

				fxNoiseCbCompute.getItems().add(
						JavaApplication
								.getLabel("cnoisecpu")
								+ FilterDenoise.LQ);

				this.selectDenoiseDevice(job.getJob().getJobParts().jpNoise
						.getDenoiseDevice());

				fxNoiseCbCompute.setDisable(false);
			}
		}
	}

	@FXML
	public void initialize() {

		fxColorSldLevels = TripleSliderWithTextField.create(0.01, 0.01, 0, 1,
				0, 0.5, 1, 0, true, false, 2);
		this.fxColorLevelsHbox.getChildren().add(fxColorSldLevels.fxRoot);
		HBox.setHgrow(this.fxColorSldLevels.fxRoot, Priority.ALWAYS);

		// The histogram image is kept 14 px narrower than the levels slider, both here and on
		// every width change, so it lines up under the slider track.
		this.fxColorSldLevels.fxSlider.widthProperty().addListener(
				new HistogramWidthListener());
		this.fxColorImgHistogram.fitWidthProperty().set(
				this.fxColorSldLevels.fxSlider.widthProperty().doubleValue()
						- 14);
		this.fxColorChkAuto.selectedProperty().addListener(
				new AutoLevelsListener());

		// Double-clicking the angle slider with the primary button resets it to zero.
		fxRotSldAngle.setOnMousePressed(new AngleResetHandler());

		sldtxtCamStrength = SliderWithTextField.create(0.01, 0.01, 0, 2, 1, 0,
				true, false, false, 2);
		sldtxtCamStrength.setDoubleClickDefaultValue(1);
		sldtxtCamStrength.setTextOffsetValue(0);
		fxHbCamStrength.getChildren().add(this.sldtxtCamStrength.fxRoot);
		HBox.setHgrow(this.sldtxtCamStrength.fxRoot, Priority.ALWAYS);

		this.sldtxtSharpness = SliderWithTextField.create(1, 1, 5, 14, 5,
				0, true, false, true, 0);
		this.sldtxtSharpness.setTextOffsetValue(4);
		fxHbSharpness.getChildren().add(this.sldtxtSharpness.fxRoot);
		HBox.setHgrow(this.sldtxtSharpness.fxRoot, Priority.ALWAYS);

		this.sldtxtNoise = SliderWithTextField.create(1, 1, 1, 10, 3, 0, true,
				false, true, 0);
		this.sldtxtNoise.setTextOffsetValue(0);
		fxHbNoise.getChildren().add(this.sldtxtNoise.fxRoot);
		HBox.setHgrow(this.sldtxtNoise.fxRoot, Priority.ALWAYS);

		this.sldtxtSaturation = SliderWithTextField.create(0.01, 0.01, 0, 2, 1,
				0, true, false, false, 2);
		this.sldtxtSaturation.setDoubleClickDefaultValue(1);
		this.sldtxtSaturation.setTextOffsetValue(0);
		fxHbSaturation.getChildren().add(this.sldtxtSaturation.fxRoot);
		HBox.setHgrow(this.sldtxtSaturation.fxRoot, Priority.ALWAYS);

		this.sldtxtExposure = SliderWithTextField.create(0.01, 0.01, -4, 4, 0,
				0, true, false, false, 2);
		this.sldtxtExposure.setDoubleClickDefaultValue(0);
		this.sldtxtExposure.setTextOffsetValue(0);
		fxHboxColorExposure.getChildren().add(this.sldtxtExposure.fxRoot);
		HBox.setHgrow(this.sldtxtExposure.fxRoot, Priority.ALWAYS);

		this.sldtxtTemp = SliderWithTextField.create(1, 1, -50, 50, 0, 0, true,
				false, true, 0);
		this.sldtxtTemp.fxSlider.setId("sldtemp");
		this.sldtxtTemp.setDoubleClickDefaultValue(0);
		this.sldtxtTemp.setTextOffsetValue(0);
		fxHbTemp.getChildren().add(this.sldtxtTemp.fxRoot);
		HBox.setHgrow(this.sldtxtTemp.fxRoot, Priority.ALWAYS);

		this.sldtxtTint = SliderWithTextField.create(1, 1, -50, 50, 0, 0, true,
				false, true, 0);
		this.sldtxtTint.fxSlider.setId("sldtint");
		this.sldtxtTint.setDoubleClickDefaultValue(0);
		this.sldtxtTint.setTextOffsetValue(0);
		fxHbTint.getChildren().add(this.sldtxtTint.fxRoot);
		HBox.setHgrow(this.sldtxtTint.fxRoot, Priority.ALWAYS);

		this.sldtxtShake = SliderWithTextField.create(1, 1, 1, 20, 4, 0, true,
				false, true, 0);
		fxHbShake.getChildren().add(this.sldtxtShake.fxRoot);
		this.sldtxtShake.setDoubleClickDefaultValue(5);
		this.sldtxtShake.setTextOffsetValue(0);
		HBox.setHgrow(this.sldtxtShake.fxRoot, Priority.ALWAYS);

		this.sldtxtQuality = SliderWithTextField.create(1, 1, 1, 100, 85, 0, true,
				false, true, 0);
		fxHbQuality.getChildren().add(this.sldtxtQuality.fxRoot);
		this.sldtxtQuality.setTextOffsetValue(0);
		HBox.setHgrow(this.sldtxtQuality.fxRoot, Priority.ALWAYS);

		this.sldTxtFlickerThresh = SliderWithTextField.create(1, 1, 1, 100, 30, 0, true,
				false, true, 0);
		fxHbFlickerThresh.getChildren().add(this.sldTxtFlickerThresh.fxRoot);
		this.sldTxtFlickerThresh.setDoubleClickDefaultValue(35);
		this.sldTxtFlickerThresh.setTextOffsetValue(0);
		HBox.setHgrow(this.sldTxtFlickerThresh.fxRoot, Priority.ALWAYS);

		this.sldTxtFlickerWindow = SliderWithTextField.create(1, 1, 1, 10, 2, 0, true,
				false, true, 0);
		fxHbFlickerWindow.getChildren().add(this.sldTxtFlickerWindow.fxRoot);
		this.sldTxtFlickerWindow.setDoubleClickDefaultValue(3);
		this.sldTxtFlickerWindow.setTextOffsetValue(0);
		HBox.setHgrow(this.sldTxtFlickerWindow.fxRoot, Priority.ALWAYS);

		// Standard events of every control in this array trigger `refreshJob`; a control missing
		// from it would not write its value into the job.
		Control[] nodes = { fxAudioChkMute, fxChkDeinterlace, fxShakeChkFix,
				fxShakeChkAdaptive, fxSpeedChkFix, fxSpeedTxtSpeed,
				fxSpeedCbFps, sldtxtShake.fxSlider, fxFisheyeChkFix,
				fxFisheyeCbCamera, sldtxtCamStrength.fxSlider,
				this.sldtxtExposure.fxSlider, fxNoiseChkFix,
				sldtxtNoise.fxSlider, fxNoiseCbCompute, fxSharpChkFix,
				sldtxtSharpness.fxSlider, fxColorChkFix, fxColorChkAuto,
				fxColorSldLevels.fxSlider, sldtxtSaturation.fxSlider,
				sldtxtTemp.fxSlider, sldtxtTint.fxSlider, fxCbFormat,
				sldtxtQuality.fxSlider, fxRotSldAngle, fxRotChkFix, fxTxtHeight,
				fxFlickerChkFix, fxTxtWidth, sldTxtFlickerThresh.fxSlider, sldTxtFlickerWindow.fxSlider };

		// Choosing another effect in the grid is handled like any control change.
		effectsGrid.selectedEffectProperty().addListener(
				new ChangeListener<String>() {
					@Override
					public void changed(
							ObservableValue<? extends String> observable,
							String oldValue, String newValue) {
						runnables.refreshJob.run();
					}
				});

		StandardEventsListener.initStandardEvents(nodes,
				runnables.refreshJob);

		// The converter is built from the slider's min and max, and the two-way binding lets
		// typing in the field move the slider and vice versa.
		DoubleStringConverter doubleStringConverter = new DoubleStringConverter(
				fxRotSldAngle.getMin(), fxRotSldAngle.getMax());
		Bindings.bindBidirectional(fxRotTxtAngle.textProperty(),
				fxRotSldAngle.valueProperty(), doubleStringConverter);

		initSpeedFpsHelper();

		updateUiFromJob();

		populateNoiseDevices();

		initOpenClDisabledObserver();

		fxImgCopy.setImage(copyIcon);
		fxImgPaste.setImage(pasteIcon);
		fxImgReset.setImage(resetIcon);
	}

	/**
	 * A single instance is kept so `dispose` can remove exactly the observer that was added.
	 */
	private final OpenClDisabledObserver openClDisabledObserver = new OpenClDisabledObserver();

	public void initOpenClDisabledObserver() {
		LwjglClProcessor.getInstance().observersOpenClUserDisabled
				.add(openClDisabledObserver);
	}

	private void initSpeedFpsHelper() {
		// Runs at most once; whichever of `initialize` or `setJob` first has both the FXML field
		// and a job creates it, and it keeps the JobModel it was built with.
		if (speedFpsHelper == null && fxSpeedTxtSpeed != null && job != null) {
			speedFpsHelper = new ListSpeedFpsHelper(this.fxSpeedTxtSpeed,
					this.fxSpeedCbFps, this.fxSpeedLblWarning, this.job);

			speedFpsHelper.init();
		}
	}

	protected abstract boolean isCutSection();

	/**
	 * Maps a stored device name to its list entry: "cpu" becomes the localized CPU label with the
	 * LQ suffix, and any other name gets the HQ suffix. The device must not be null.
	 */
	protected void selectDenoiseDevice(String device) {
		if (device.equals("cpu")) {
			device = JavaApplication.getLabel("cnoisecpu")
					+ FilterDenoise.LQ;
			fxNoiseCbCompute.getSelectionModel().select(device);

			return;
		}

		device += FilterDenoise.HQ;
		fxNoiseCbCompute.getSelectionModel().select(device);
	}

	protected void selectNoiseModeFromJob() {
		String sel = job.getDenoiseDevice().get();

		// Without a usable denoise kernel no HQ entries exist, so the selection falls back to the
		// CPU entry.
		if (!LwjglClProcessor.getInstance().isOclCapable("/org/op/ocl/kernels/denoise.cl")) {
			sel = "cpu";
		}

		selectDenoiseDevice(sel);
	}

	/**
	 * With a histogram min/max, the levels are set from it and shown at once. Otherwise only the
	 * request is stored, and `analyzeVideo` applies it after the next analysis.
	 */
	final void applyAutoLevels() {
		MinMax mm = job.getJob().getAnalysisData().getHistogramMinMax();
		if (mm != null) {
			getJobParts().jpColor.setLevels(mm);
			updateUiFromJob();
		} else {
			getJobParts().jpColor.setAutoLevelsRequested(true);
		}
	}

	/** ends the panel's subscriptions to its job (setJob), so that a replaced panel can't write its controls back, and to the OpenCL switch */
	public void dispose() {
		// Only the two runnables read this flag; observers already added to the job stay
		// registered but do nothing afterwards.
		disposed = true;
		LwjglClProcessor.getInstance().observersOpenClUserDisabled.remove(openClDisabledObserver);
	}

	public void setEditor(IEditor editor) {
		this.editor = editor;
	}

	public void setJob(JobModel job) {
		this.job = job;

		// For still images, audio, deinterlace and the shake, speed and flicker panes are hidden
		// or removed from the layout, along with the rotate size links. Nothing in this class puts
		// them back.
		if (job != null && this.job.getJob().isImage()) {
			this.fxAudioChkMute.setVisible(false);
			this.fxChkDeinterlace.setVisible(false);

			this.fxVboxFilters.getChildren().remove(this.fxTpShake);
			this.fxVboxFilters.getChildren().remove(this.fxTpSpeed);
			this.fxVboxFilters.getChildren().remove(this.fxTpFlicker);

			this.fxRotHbRec.getChildren().remove(this.fxRotLblOrigSize1);
			this.fxRotHbRec.getChildren().remove(this.fxHypOrigSizeRot);
			this.fxRotHbRec.getChildren().remove(this.fxHypRecSizeRot);
		}

		if (job != null) {
			// The effects grid is rebuilt for the job inside its container pane.
			effectsGrid.createEffectsGrid(job.getJob(), this.fxApContainerEffects);
		}

		updateUiFromJob();

		ListCamerasHelper lcah = new ListCamerasHelper();
		boolean adjusting = isAdjusting;
		isAdjusting = true; // refilled for every job (profiles may have been created), without writing to the job
		this.fxFisheyeCbCamera.getItems().clear();
		if (this.job != null) {
			lcah.initCamerasList(this.fxFisheyeCbCamera, this.job.getJob());
		} else {
			lcah.initCamerasList(this.fxFisheyeCbCamera, null);
		}
		isAdjusting = adjusting;
		// Run after the camera list is refilled, because fisheye strength depends on the selected
		// camera entry.
		enableControls();

		if (job != null) {
			this.outputHelper = new ListOutputHelper(this.fxCbFormat,
					this.sldtxtQuality, this.fxLabelQuality,
					this.fxLbExpectedSize, job);

			this.outputHelper.init();

			// Any change to the job's fix properties reloads the UI and then writes it back
			// through `refreshUi`.
			StandardEventsListener.initStandardEvents(
					job.getAllFixProps(), this.runnables.refreshUi);

			// A data reset in the job triggers the same refresh as a property change.
			job.getJob().observersDataReset.add(new Delegs.VoidObserver() {
				@Override
				public void invoke() {
					runnables.refreshUi.run();
				}
			});
		}

		populateNoiseDevices();

		initSpeedFpsHelper();

		if (job != null) {
			// Both original-size hyperlinks get the same width and height text from the source
			// size.
			String sizeText = StringTools.toSizeString(
					job.getJob().getOriginalSize().width, job.getJob()
							.getOriginalSize().height);

			fxHypOrigSize.setText(sizeText);
			fxHypOrigSizeRot.setText(sizeText);

			updateRecommendedSizeHyperlinks();
		}
	}

	protected abstract void updateJobFromUi();

	/**
	 * Requires a job. The rotate part's recommended size is shown at once. For images it goes into
	 * a label and the method returns, since the shake link is not used there. For videos the
	 * rotate link is set and the shake size is computed on a worker.
	 */
	public void updateRecommendedSizeHyperlinks() {
		Size recommendedSize = getJobParts().jpRotate.getRecommendedSize();
		String sizeText = StringTools.toSizeString(
				recommendedSize.width, recommendedSize.height);

		if (job.getJob().isImage()) {
			this.fxRotLblRecSize.setText(JavaApplication
					.getLabel("size")
					+ " " + sizeText);

			return;
		}

		this.fxHypRecSizeRot.setText(sizeText);

		FxTools.runInWorker(new ShakeRecommendedSizeUpdater());
	}

	public abstract void updateUiFromJob();

	// resets the color levels to their defaults
	private void resetColorLevels() {
		getJobParts().jpColor.setLevels(0.0, 0.5, 1.0);
		updateUiFromJob();
	}

	class UpdateRunnables {

		/**
		 * Used for job-side changes: reloads controls from the job, updates enabled states, then
		 * writes the controls back into the job.
		 */
		public final Runnable refreshUi = new Runnable() {

			@Override
			public void run() {
				if (disposed)
					return;
				updateUiFromJob();
				enableControls();
				refreshControlsAndJob();
			}
		};

		/**
		 * Used for control-side changes: updates enabled states and writes the UI into the job.
		 */
		public final Runnable refreshJob = new Runnable() {

			@Override
			public void run() {
				if (!disposed)
					refreshControlsAndJob();
			}
		};

	}

	/**
	 * Keeps the histogram 14 px narrower than the levels slider whenever the slider is resized.
	 */
	private final class HistogramWidthListener implements ChangeListener<Number> {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newWidth) {
			fxColorImgHistogram.fitWidthProperty().set(newWidth.doubleValue()-14);
		}
	}

	/**
	 * Always stores the requested state on the color part, even during programmatic updates. A
	 * user check with a histogram present applies auto levels at once; a check without one waits
	 * for analysis. A user uncheck resets the levels.
	 */
	private final class AutoLevelsListener implements ChangeListener<Boolean> {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean isChecked) {
			getJobParts().jpColor.setAutoLevelsRequested(isChecked);
			if (!isAdjusting && isChecked && job.getJob().getAnalysisData().getHistogramMinMax() != null) {
				applyAutoLevels();
			} else if (!isAdjusting && !isChecked) {
				resetColorLevels();
			}
		}
	}

	/**
	 * Only a primary-button double click resets; the bound angle text field follows through the
	 * binding.
	 */
	private final class AngleResetHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent event) {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				if (event.getClickCount() == 2) {
					fxRotSldAngle.setValue(0);
				}
			}
		}
	}

	/**
	 * `runLater` makes the list rebuild run on the JavaFX application thread. `isAdjusting` is set
	 * around the rebuild so that the selection changes it causes are marked as programmatic.
	 */
	private final class OpenClDisabledObserver implements Delegs.VoidObserver {
		@Override
		public void invoke() {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						isAdjusting=true;
						populateNoiseDevices();
					} finally {
						isAdjusting=false;
					}
				}
			});
		}
	}

	/**
	 * Reads the shake recommended size off the UI thread, then posts only the hyperlink text
	 * update back to it; `size` is final so the inner runnable can capture it.
	 */
	private final class ShakeRecommendedSizeUpdater implements Runnable {
		@Override
		public void run() {
			final Size size=getJobParts().jpShake.getRecommendedSize();
			FxTools.runInUiThread(new Runnable() {

				@Override
				public void run() {
					fxHypRecSize.setText(StringTools.toSizeString(size.width, size.height));
				}
			});
		}
	}
}
