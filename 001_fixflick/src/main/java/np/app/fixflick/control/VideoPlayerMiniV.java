/*
 * A small thumbnail player, 200 by 140 pixels, built on VideoPlayerBase, with a play/pause icon
 * and a control bar shown only while the mouse is over it. Audio, resize, loader and label hooks
 * are empty. setJob fixes the sizes, records the video's aspect ratio and jumps to the job's saved
 * frame. Each drawn frame also becomes the job's thumbnail, and the first one sizes and centres
 * the container once. Pressing play may first run a video analysis, whose result decides whether
 * playback starts.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.video.job.jobparts.JobParts;
import org.op.video.player.TwoMats;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class VideoPlayerMiniV extends VideoPlayerBase {
	public static final String FXML = "/np/app/fixflick/view/VideoPlayerMiniFxml.fxml";
	@FXML
	public VBox fxVboxContainer;
	@FXML
	public ImageView fxImgButton;

	private final Image playIcon = new Image(
			getClass().getResource("/np/app/fixflick/img/icon-miniplay.png").toExternalForm());
	private final Image pauseIcon = new Image(
			getClass().getResource("/np/app/fixflick/img/icon-minipause.png").toExternalForm());

	private boolean sizeApplied = false;


	@FXML
	public void fxHandleMouseEnter() {
		if (fxVboxContainer != null) {
			fxVboxContainer.setVisible(true);
		}
	}


	@FXML
	public void fxHandleMouseExit() {
		if (fxVboxContainer != null) {
			fxVboxContainer.setVisible(false);
		}
	}

	public int getNrFrameToFetchBeforeCurrent() {
		return 2;
	}


	public int getPrefVideoWidth() {
		return 200;
	}

	@Override
	public String getTooltipText(int nrFrame) {
		final int ms = (int) (1000D * ((double) nrFrame / getFps(false)));
		return StringTools.getMsToTimeStringReadable(ms) + " (#" + nrFrame + ")";
	}


	@Override
	public void handlePlayerResized() {}

	@Override
	protected void handleSoundWhenFpsChange() {}

	@Override
	protected void hideEditorLoaderImage() {}

	public void hideLoadingImage() {}

	@FXML
	public void initialize() {
		// The control bar starts hidden and appears only through the mouse-enter handler.
		setIsLoading(false);
		fxVboxContainer.setVisible(false);

	}

	public boolean isAudioPlay() {
		return false;
	}

	@Override
	public void seekAudio() {}

	public void setImage(Image img) {
		fxImgVideo.setImage(img);
		applyContainerSize();
	}

	@Override
	public void setImage(TwoMats mats) {
		super.setImage(mats);

		Mat frame = mats.original;
		try {
			// Every drawn frame's original Mat is stored as the job thumbnail; a failure is logged
			// so the frame is still shown and the container still sized.
			this.job.getJob().setThumbnail(frame);
		} catch (Exception e) {
			JavaApplication.log(e);
		}

		applyContainerSize();
	}

	/**
	 * Sets isPlaying to true/false and sets the playing/pause-icon to class and button.
	 * 
	 * @param startPlaying true to visualize "currenty playing" in playing/pause-button, false
	 *                     otherwise.
	 */
	@Override
	public void setIsPlaying(final boolean startPlaying) {
		Platform.runLater(new Runnable() {
			@Override
			public final void run() {
				// State and icon change together on the FX thread, so isPlaying keeps its old
				// value until that runnable runs.
				isPlaying = startPlaying;
				if (isPlaying) {
					fxImgButton.setImage(pauseIcon);
				}

				else {
					fxImgButton.setImage(playIcon);
				}

			}
		});
	}

	public void setIsPlayingSound(boolean startPlaying) {}


	@Override
	public void setJob(JobModel jobModel) {
		super.setJob(jobModel);
		this.job = jobModel;
		Size size = job.getJob().getOriginalSize();
		// For example, 1920 × 1080 gives about 1.78.
		aspectRatio = (float) (size.width / size.height);



		// Max stays 1 until updateSlider resets it to the slider's pixel width.
		fxSlider.setMax(1);
		fxSlider.setValue(0);
		fxRootPane.setMaxWidth(200);
		fxRootPane.setMaxHeight(140);

		fxImgVideo.setFitWidth(200);
		fxImgVideo.setFitHeight(140);

		// goToFrame skips drawing when the saved frame equals the controller's current index.
		goToFrame(jobModel.getJob().getPlayerCurrentFrame(), false);

	}

	@Override
	protected void setVolumeLater() {}

	@Override
	protected boolean switchIsPlaying() {
		// Pressing while playing always pauses, with no analysis.
		if (isPlaying) { return false;}



		boolean playPause = true;
		JobParts jobparts = job.getJob().getJobParts();
		boolean needsAnalysis = jobparts.needsAnalysis();
		// Analysis runs only when the job parts ask for it; its boolean result becomes the new
		// play state, and the result check is told whether shake fixing and auto-levels are
		// wanted.
		if (needsAnalysis) {
			VideoAnalysisRunner analysisRunner = new VideoAnalysisRunner(job);
			playPause = analysisRunner.analyzeVideo();

			boolean wantsFixShake = jobparts.jpShake.isEnabled();
			boolean wantsHistogram = jobparts.jpColor.isEnabled() && jobparts.jpColor.isAutoLevels();
			analysisRunner.checkAnalysisResult(wantsFixShake, wantsHistogram);
		}

		return playPause;
	}

	private void applyContainerSize() {
		// Sizing happens once, for the first frame with a positive aspect ratio. At about 1.78,
		// the height is 200 / 1.78 = 112, which fits 140, so the box is 200 × 112 placed at x 0, y
		// 14; taller frames scale both sides by 140 over the computed height.
		if (aspectRatio > 0 && !sizeApplied) {
			sizeApplied = true;
			int newW = 200;
			int newH = (int) (newW / aspectRatio);
			float f = 1f;
			if (newH > 140f) {
				f = 140f / (float) newH;
			}

			newW = (int) (f * 200);
			newH = (int) (f * newH);

			fxVboxContainer.setPrefWidth(newW);
			fxVboxContainer.setLayoutX((200 - newW) / 2);
			fxVboxContainer.setPrefHeight(newH);
			fxVboxContainer.setLayoutY((140f - (float) newH) / 2f);
		}

	}

	/**
	 * Unlike updateSlider, this reads the job's saved frame, ignores the drag flag and runs
	 * directly, so it must be called on the FX thread.
	 */
	public void updateSliderFromJob() {
		fxSlider.setMax(fxSlider.getWidth());
		final int value = (int) Math.round((double) job.getJob().getPlayerCurrentFrame()
				/ (double) job.getJob().getFramesCount() * fxSlider.getMax());

		fxSlider.setValue(value);
		updateTooltipAndLabel();
	}

	@Override
	protected void updateTooltipAndLabel() {}

}
