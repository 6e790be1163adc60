package org.op.video.filter;

import org.op.video.job.jobparts.JpFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Deflicker: the frames' brightness curve is the sum of the exposure differences (AnalysisData.getExposureDiffs);
 * a frame's brightness (HSV V) is moved to the mean of the curve over the frames within the window on each side.
 */
public class FilterDeflicker extends ImageFilter {

	@Override
	public void filter(Image2Process img) {
		JpFlicker jp = img.getJobParts().jpFlicker;
		int[] d = img.getJob().getAnalysisData().getExposureDiffs();
		int i = img.getFrameIndex();
		if (!jp.isEnabled() || d == null || i < 0 || i >= d.length) {
			return;
		}
		int from = Math.max(0, i - Math.max(1, jp.getWindow())), to = Math.min(d.length - 1, i + Math.max(1, jp.getWindow()));
		double curve = 0, sum = 0, cur = 0;
		for (int k = 0; k <= to; k++) {
			curve += d[k];
			if (k >= from) {
				sum += curve;
			}
			if (k == i) {
				cur = curve;
			}
		}
		double delta = sum / (to - from + 1) - cur;
		if (Math.abs(delta) >= 0.5) {
			img.setMat(FilterColor.convert(img.getMat(), Imgproc.COLOR_BGR2HSV, Imgproc.COLOR_HSV2BGR, new Scalar(0, 0, delta), false));
		}
	}
}
