package org.op.video.filter;

import org.op.video.analyzer.MinMax;
import org.op.video.job.jobparts.JpColor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Colour: levels (input black point, midtone, white point; the histogram's MinMax with auto levels), exposure in
 * stops, saturation (HSV S factor), white balance (temperature / tint as Lab b / a shifts).
 */
public class FilterColor extends ImageFilter {

	@Override
	public void filter(Image2Process img) {
		JpColor jp = img.getJobParts().jpColor;
		if (!jp.isEnabled()) {
			return;
		}
		Mat m = img.getMat();
		// Exposure is in stops: +1 doubles the values and -1 halves them.
		double lo = jp.getLevelsLow(), mid = jp.getLevelsMid(), hi = jp.getLevelsHigh(), gain = Math.pow(2, jp.getExposure());
		MinMax mm = img.getJob().getAnalysisData().getHistogramMinMax();
		if (mm != null && jp.isAutoLevelsRequested()) {
			lo = mm.getMin();
			hi = mm.getMax();
		}
		// The LUT is skipped when all levels and the gain are neutral.
		if (lo != 0 || hi != 1 || mid != 0.5 || gain != 1) {
			// mid: the position between black and white point that becomes middle grey
			double gamma = Math.log(0.5) / Math.log(Math.max(0.01, Math.min(0.99, mid)));
			byte[] lut = new byte[256];
			for (int i = 0; i < 256; i++) {
				// The minimum span of 0.004, about one level, avoids dividing by zero or by a
				// negative span when hi <= lo.
				double v = Math.max(0, Math.min(1, (i / 255.0 - lo) / Math.max(0.004, hi - lo)));
				// Clamped because gain can push values above 255. Values 128..255 become negative
				// Java bytes but are read back as unsigned by CV_8U.
				lut[i] = (byte) Math.min(255, Math.round(Math.pow(v, gamma) * gain * 255));
			}
			Mat l = new Mat(1, 256, CvType.CV_8U), d = new Mat();
			l.put(0, 0, lut);
			// The same table applies to every channel.
			Core.LUT(m, l, d);
			l.release();
			m = d;
		}
		if (jp.getSaturation() != 1) {
			Mat s = convert(m, Imgproc.COLOR_BGR2HSV, Imgproc.COLOR_HSV2BGR, new Scalar(1, jp.getSaturation(), 1), true);
			// Only Mats made here are released; the input Mat stays with img.
			if (m != img.getMat()) // an intermediate of this filter
				m.release();
			m = s;
		}
		if (jp.getTemp() != 0 || jp.getTint() != 0) {
			Mat wb = convert(m, Imgproc.COLOR_BGR2Lab, Imgproc.COLOR_Lab2BGR, new Scalar(0, jp.getTint(), jp.getTemp()), false);
			if (m != img.getMat())
				m.release();
			m = wb;
		}
		img.setMat(m);
	}

	/**
	 * @return	m converted to another colour space, its channels multiplied with or shifted by s, converted back
	 */
	static Mat convert(Mat m, int to, int back, Scalar s, boolean multiply) {
		Mat c = new Mat(), d = new Mat();
		Imgproc.cvtColor(m, c, to);
		if (multiply) {
			// Saturating 8 bit arithmetic caps S at 255.
			Core.multiply(c, s, c);
		} else {
			Core.add(c, s, c);
		}
		Imgproc.cvtColor(c, d, back);
		c.release();
		return d;
	}
}
