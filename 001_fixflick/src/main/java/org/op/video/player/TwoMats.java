package org.op.video.player;

import org.opencv.core.Mat;

/** A video frame as decoded and with the preview filters applied */
public class TwoMats {

	public Mat original;
	public Mat filtered;

	public TwoMats(Mat original, Mat filtered) {
		this.original = original;
		this.filtered = filtered;
	}
}
