package org.op.video.filter;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JpRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Rotation by the angle (degrees, clockwise) about the centre to the largest axis-aligned rectangle inside the
 * rotated frame (90 degrees swaps width and height), then the normalized crop rectangle of that.
 */
public class FilterRotateCrop extends ImageFilter {

	@Override
	public void filter(Image2Process img) {
		JpRotate jp = img.getJobParts().jpRotate;
		Rectangle4d c = clamp(jp.getCropRect());
		if (!jp.isEnabled() || jp.getAngle() % 360 == 0 && c.w == 1 && c.h == 1) {
			return;
		}
		Mat src = img.getMat(), dst = new Mat();
		double w = src.width(), h = src.height();
		Size r = getRotatedSize(w, h, jp.getAngle());
		Mat m = Imgproc.getRotationMatrix2D(new Point((w - 1) / 2, (h - 1) / 2), -jp.getAngle(), 1);
		m.put(0, 2, m.get(0, 2)[0] + (r.width - w) / 2 - c.x * r.width);
		m.put(1, 2, m.get(1, 2)[0] + (r.height - h) / 2 - c.y * r.height);
		Imgproc.warpAffine(src, dst, m, getOutputSize(w, h, jp.getAngle(), c), Imgproc.INTER_LINEAR);
		img.setMat(dst);
	}

	/**
	 * @return	the size of a w x h frame rotated by angle degrees and cropped to crop (fractions of the rotated frame)
	 */
	public static Size getOutputSize(double w, double h, double angle, Rectangle4d crop) {
		Size r = getRotatedSize(w, h, angle);
		Rectangle4d c = clamp(crop);
		return new Size(Math.max(1, Math.round(c.w * r.width)), Math.max(1, Math.round(c.h * r.height)));
	}

	/** @return the crop rectangle limited to the frame, at least 1% wide and high */
	private static Rectangle4d clamp(Rectangle4d c) {
		double x = Math.max(0, Math.min(1, c.x)), y = Math.max(0, Math.min(1, c.y));
		return new Rectangle4d(x, y, Math.max(0.01, Math.min(1 - x, c.w)), Math.max(0.01, Math.min(1 - y, c.h)));
	}

	/**
	 * @return	the size of the largest axis-aligned rectangle inside a w x h frame rotated by angle degrees
	 */
	public static Size getRotatedSize(double w, double h, double angle) {
		double sin = Math.abs(Math.sin(Math.toRadians(angle))), cos = Math.abs(Math.cos(Math.toRadians(angle)));
		double lng = Math.max(w, h), shrt = Math.min(w, h);
		if (shrt <= 2 * sin * cos * lng || Math.abs(sin - cos) < 1e-10) {
			// half constrained: two corners touch the longer side
			double x = shrt / 2;
			return w >= h ? new Size(x / sin, x / cos) : new Size(x / cos, x / sin);
		}
		double cos2 = cos * cos - sin * sin;
		return new Size(Math.round((w * cos - h * sin) / cos2 * 1e6) / 1e6, Math.round((h * cos - w * sin) / cos2 * 1e6) / 1e6);
	}
}
