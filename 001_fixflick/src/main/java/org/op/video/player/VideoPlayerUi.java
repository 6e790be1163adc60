package org.op.video.player;

import org.op.video.job.Job;

/**
 * A view that VideoPlayerC plays into. VideoPlayerC calls these methods from its worker threads: the ones
 * that touch the UI must pass the work to the FX thread themselves.
 */
public interface VideoPlayerUi {

	/** the job to play */
	Job getJob();

	/** the width the frames are decoded at */
	int getPrefVideoWidth();

	/** how many frames before the shown one stay buffered (for stepping back) */
	int getNrFrameToFetchBeforeCurrent();

	/** true when this view plays the sound */
	boolean isAudioPlay();

	/** true when this view shows the frames filtered (setUi takes it over) */
	boolean isPreviewFilters();

	void showImage(TwoMats mats);

	void setIsLoading(boolean show);

	void hideLoadingImage();

	void updateSlider();

	void setIsPlaying(boolean playing);

	void setIsPlayingSound(boolean sound);

	/** called when the frame size of the played video is known or has changed */
	void handlePlayerResized();
}
