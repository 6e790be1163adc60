package org.op.video.analyzer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The brightness difference of a frame to its predecessor (deflicker measure).
 */
public class ExposureDifference {

	private int expDiff;

	public int getExpDiff() {
		return expDiff;
	}

	public void setExpDiff(int expDiff) {
		this.expDiff = expDiff;
	}

	/**
	 * @return the brightness (HSV V channel) of a BGR frame as CV_16SC1, else the differences lose precision
	 */
	public static Mat getBrightness(Mat bgr) {
		Mat hsv = new Mat(), v = new Mat();
		Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);
		Core.extractChannel(hsv, v, 2);
		hsv.release();
		// Signed 16 bit lets the b - a subtraction in calc() hold -255..255. With 8 bit unsigned
		// values the negative differences would saturate to 0.
		v.convertTo(v, CvType.CV_16SC1);
		return v;
	}

	/**
	 * Sets the mean brightness difference b - a of the pixels that changed by at most threshold (others moved).
	 * 
	 * @param a, b		brightness of two frames from getBrightness()
	 * @return			the difference
	 */
	public int calc(Mat a, Mat b, int threshold) {
		Mat diff = new Mat(), mask = new Mat();
		Core.subtract(b, a, diff);
		// mask of pixels whose absolute diff is at most the threshold: 0 or 1
		Core.absdiff(b, a, mask);
		// The inverted threshold with max value 1 makes pixels whose change is at most threshold 1
		// and larger changes 0. The result is converted to 8 bit because Core.mean needs an 8 bit
		// mask.
		Imgproc.threshold(mask, mask, threshold, 1, Imgproc.THRESH_BINARY_INV);
		mask.convertTo(mask, CvType.CV_8U);
		setExpDiff((int) Math.round(Core.mean(diff, mask).val[0]));
		diff.release();
		mask.release();
		return expDiff;
	}
}
