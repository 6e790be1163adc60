/*
 * Sharpens the frame with an unsharp mask when the sharpen part is enabled with a strength above
 * 0.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JpSharpen;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Unsharp mask: frame + strength * (frame - blurred frame).
 */
public class FilterSharpen extends ImageFilter {

	@Override
	public void filter(Image2Process img) {
		JpSharpen jp = img.getJobParts().jpSharpen;
		if (jp.isEnabled() && jp.getStrength() > 0) {
			Mat src = img.getMat(), blur = new Mat(), dst = new Mat();
			// Size(0, 0) lets OpenCV derive the kernel from sigma, which grows with width: up to
			// 1280 px it stays 1, at 3840 px it is 3.
			Imgproc.GaussianBlur(src, blur, new Size(0, 0), Math.max(1, src.width() / 1280.0));
			// Weights 1 + s and -s give src + s * (src - blur); s = 0.5 yields 1.5 * src - 0.5 *
			// blur.
			Core.addWeighted(src, 1 + jp.getStrength(), blur, -jp.getStrength(), 0, dst);
			blur.release();
			img.setMat(dst);
		}
	}
}
