/*
 * Flips the frame only when at least one flip part is enabled, replacing the image's Mat with the
 * flipped copy.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Mirrors the frame horizontally (jpFlipH) and/or vertically (jpFlipV).
 */
public class FilterFlip extends ImageFilter {

	@Override
	public void filter(Image2Process img) {
		JobParts jp = img.getJobParts();
		boolean h = jp.jpFlipH.isEnabled(), v = jp.jpFlipV.isEnabled();
		if (h || v) {
			Mat dst = new Mat();
			// OpenCV flip codes: 1 mirrors left-right, 0 upside down, -1 both, so both parts need
			// one pass.
			Core.flip(img.getMat(), dst, h && v ? -1 : h ? 1 : 0);
			img.setMat(dst);
		}
	}
}
