package org.op.video.filter;

import org.op.video.analyzer.AnalysisData;
import org.op.video.job.jobparts.JpShake;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Stabilisation: moves the frame by its correction (AnalysisData.getShakeCorrections), then hides the borders:
 * adaptive crop zooms in, else the frame is cropped by the largest offset.
 */
public class FilterStabilize extends ImageFilter {

	@Override
	public void filter(Image2Process img) {
		JpShake jp = img.getJobParts().jpShake;
		AnalysisData ad = img.getJob().getAnalysisData();
		double[][] corr = jp.isEnabled() ? ad.getShakeCorrections(jp) : null;
		if (corr == null) {
			return;
		}
		Mat src = img.getMat(), dst = new Mat();
		double w = src.width(), h = src.height(), s = w / ad.getAnalysisWidth(), zoom = 1;
		double[] k = corr[Math.max(0, Math.min(corr.length - 2, img.getFrameIndex()))], off = corr[corr.length - 1];
		double ox = off[0] * s, oy = off[1] * s;
		Size out = new Size(Math.round(w - 2 * ox), Math.round(h - 2 * oy));
		if (jp.isAdaptiveCrop()) {
			zoom = Math.max(w / out.width, h / out.height);
			out = src.size();
		}
		// q - c' = zoom * (R(a) (p - c) + t)
		double cos = Math.cos(k[2]) * zoom, sin = Math.sin(k[2]) * zoom, cx = (w - 1) / 2, cy = (h - 1) / 2;
		Mat m = new Mat(2, 3, CvType.CV_64F);
		m.put(0, 0, cos, -sin, k[0] * s * zoom - cos * cx + sin * cy + (out.width - 1) / 2,
				sin, cos, k[1] * s * zoom - sin * cx - cos * cy + (out.height - 1) / 2);
		Imgproc.warpAffine(src, dst, m, out, Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, new Scalar(0));
		img.setMat(dst);
	}
}
