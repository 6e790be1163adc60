/*
 * A JavaFX player view that hands every user action (play/pause, slider drag, frame stepping) to
 * the shared VideoPlayerC controller, passing itself as the UI so the controller knows which view
 * to draw into. Frames come back through showImage, which on the FX thread swaps the displayed
 * picture and moves the slider. The slider's range is its width in pixels: updateSlider scales the
 * controller's frame index into that range, and mouse release scales the thumb position back into
 * a frame index. While the mouse holds the slider, a drag flag stops updateSlider from moving the
 * thumb. Subclasses supply the play-state icon, sound, sizing and label hooks.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.model.JobModel;

import org.op.opencv.CvTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.player.TwoMats;
import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;

/**
 * Basic properties and methods of its extended video-player classes.
 * 
 */

public abstract class VideoPlayerBase extends PlayerAnchorPane implements VideoPlayerUi {

	@FXML
	public ImageView fxImgVideo;
	@FXML
	public Slider fxSlider;
	@FXML
	public VBox fxVbox;
	@FXML
	public AnchorPane fxRootPane;
	/**
	 * Volatile so a change made on one thread is seen by reads on another.
	 */
	protected volatile boolean isPlaying = false;
	protected Image showingFrameUnfiltered = null;

	protected float aspectRatio = 1f;
	/** video-player-controller of media */
	protected VideoPlayerC vpc = VideoPlayerC.getInstance();
	/**
	 * Kept so setPreviewFilters can redraw the last frame in the new preview mode without fetching
	 * it again.
	 */
	private TwoMats currentMats = null; // the two mats set

	/**
	 * While true, updateSlider returns at once, so incoming frames cannot pull the thumb away from
	 * the user's hand.
	 */
	private volatile boolean sliderDragged = false;

	/**
	 * Playback state captured on mouse press and restored on release, so seeking while paused
	 * stays paused.
	 */
	private boolean playingBeforeSeek = false;



	@Override
	protected void applyFilters() {
		vpc.applyFilters();
	}

	@FXML
	public void fxHandleBtnPlayPause() {
		vpc.setUi(this); // first: a row that rebuilds its mini player during an analysis hands the player on to it
		// switchIsPlaying returns the new state; after the previous line, vpc.getUi() is this
		// view.
		isPlaying = switchIsPlaying();
		vpc.setPlaying(vpc.getUi(), isPlaying);

	}

	@FXML
	public void fxHandleSliderMousePressed() {
		sliderDragged = true;
		playingBeforeSeek = vpc.isPlaying();
		// Playback is paused for the whole drag so frames do not advance under the thumb.
		vpc.setPlaying(this, false);
	}

	@FXML
	public void fxHandleSliderMouseReleased() {

		final double value = fxSlider.getValue();
		final double max = fxSlider.getMax();
		final int jobFrames = job.getJob().getFramesCount();

		// Thumb position to frame: value 150 on a slider of max 300 with 1000 job frames gives 0.5
		// × 1000 = 500.
		final int frame = (int) Math.round((value / max * (double) jobFrames));

		vpc.setUi(this);

		// The flag is cleared, the target index is set and one frame is drawn paused, in that
		// order; only then is the saved play state restored.
		vpc.setFirstFrameShown(this, false);
		vpc.setShowFrameIndex(this, frame);
		vpc.showNextFrame(this, true);

		vpc.setPlaying(this, playingBeforeSeek);

		sliderDragged = false;
	}



	public float getAspectRatio() {
		return aspectRatio;
	}







	@Override
	public Image2Process getCurrentImage() {
		// For example, a controller show index of 10 yields an Image2Process for index 9, paired
		// with the controller's unfiltered frame.
		final Image2Process i2p = new Image2Process(0, vpc.getShowFrameIndex() - 1,
				vpc.getShowingFrameUnfiltered(), job.getJob());
		return i2p;
	}



	public double getFps(boolean considerSpeedAdjustment) {
		return vpc.getFps(considerSpeedAdjustment);
	}

	public Job getJob() {
		return job != null ? job.getJob() : null;
	}

	public int getJobFramesCount() {
		return vpc.getJobFramesCount();
	}

	public int getShowingFrameIndex() {
		return vpc.getShowFrameIndex();
	}

	public Slider getSlider() {
		return fxSlider;
	}

	public String getTooltipText(int nrFrame) {
		// Frame number to elapsed time at unadjusted fps: frame 50 at 25 fps gives 2000 ms.
		final int ms = (int) (1000D * ((double) nrFrame / getFps(false)));
		return StringTools.getMsToTimeStringReadable(ms) + " (#" + nrFrame + ")";
	}

	// Video player interface
	public void goToFrame(int nrFrame, boolean andPause) {
		// The clamp allows 0 up to and including the frame count; a target equal to the current
		// index does nothing at all.
		nrFrame = MathTools.clamp(nrFrame, 0, vpc.getJobFramesCount());
		if (nrFrame != vpc.getShowFrameIndex()) {
			vpc.setShowFrameIndex(this, nrFrame);
			vpc.setFirstFrameShown(this, false);
			vpc.showNextFrame(this, andPause);
		}
	}

	public abstract void handlePlayerResized();

	protected abstract void handleSoundWhenFpsChange();


	protected abstract void hideEditorLoaderImage();




	public boolean isPlaying() {
		return isPlaying;
	}

	@Override
	public boolean isPreviewFilters() {
		return isPreviewFilters;
	}

	public void resume() {
		vpc.startBuffering();
	}

	public abstract void seekAudio();

	protected void setImage(final TwoMats mats) {
		currentMats = mats;
		// Without preview the original is shown; with preview, either the filtered Mat alone or
		// the original and filtered side by side, built by CvTools.
		fxImgVideo.setImage(!isPreviewFilters
				? FxCvTools.getImage(currentMats.original)
				: !isPreviewFiltersSideBySide ? //
						FxCvTools.getImage(currentMats.filtered)
						: FxCvTools.getImage(CvTools.getSideBySide(currentMats.original,
								currentMats.filtered)));
	}

	/**
	 * Shows or hides the loading image on the FX thread.
	 * 
	 * @param show
	 */
	public final void setIsLoading(final boolean show) {
		// Posting to the FX thread lets callers on any thread toggle the loader; the null check
		// covers views that have no loading image.
		Platform.runLater(new Runnable()
		{
			@Override
			public final void run()
			{
				if (fxImgLoad != null) {
					fxImgLoad.setVisible(show);
				}
			}
		});
	}

	/**
	 * Sets isPlaying to true/false and sets the playing/pause-icon to class and
	 * button.
	 * 
	 * @param startPlaying true to visualize "currenty playing" in
	 *            playing/pause-button, false otherwise.
	 */
	public abstract void setIsPlaying(boolean startPlaying);











	@Override
	public void setJob(JobModel job) {
		this.job = job;
	}



	@Override
	public void setPreviewFilters(final boolean preview,
			final boolean previewFiltersSideBySide) {
		// The flags are stored first, because setImage below reads them to pick what to draw.
		super.setPreviewFilters(preview, previewFiltersSideBySide);
		vpc.setPreviewFilters(preview);


		if (currentMats != null) // no frame shown yet
			setImage(currentMats);
	}




	protected abstract void setVolumeLater();

	public final void showImage(final TwoMats mats) {
		// Everything runs on the FX thread in this order: the loader is hidden, the frame is
		// drawn, then the slider is moved; updateSlider posts yet another runnable, so the thumb
		// moves on a later pass.
		Platform.runLater(new Runnable() {

			@Override
			public final void run() {
				hideEditorLoaderImage();
				setImage(mats);
				updateSlider();
			}
		});
	}

	// Video player interface
	public void showNextFrame(boolean andPause) {
		// Stepping always pauses playback first, whatever andPause says.
		vpc.setPlaying(this, false);
		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, andPause);
	}

	// Video player interface
	public void showPrevFrame() {
		vpc.setPlaying(this, false);
		vpc.setFirstFrameShown(this, false);
		vpc.showPrevFrame(this);
	}

	public void stop() {
		// The play icon is reset before the controller is stopped.
		setIsPlaying(false);
		vpc.stop();
	}

	protected abstract boolean switchIsPlaying();

	public final void updateSlider() {
		if (sliderDragged) {
			return;
		}

		Platform.runLater(new Runnable() {
			@Override
			public final void run() {
				// Max becomes the width in pixels; for example, width 400 with index 250 of 1000
				// frames gives a value of 100.
				fxSlider.setMax(fxSlider.getWidth());
				final int value = (int) Math.round(vpc.getShowFrameIndex()
						/ (double) vpc.getJobFramesCount() * fxSlider.getMax());

				fxSlider.setValue(value);
				updateTooltipAndLabel();
			}
		});
	}

	protected abstract void updateTooltipAndLabel();

}
