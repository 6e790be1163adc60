package org.op.opencv.track;

import java.util.Locale;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * A rigid 2-D transform: a rotation by a (radians) about a centre, then a shift by (x, y) pixels. Used for
 * the frame-to-frame motion of the stabiliser.
 */
public class Trans2D {

	private final double x, y, a;
	private final Point center;

	/** @param center the centre of the rotation; null for the origin (0,0) */
	public Trans2D(double x, double y, double a, Point center) {
		this.x = x;
		this.y = y;
		this.a = a;
		this.center = center;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getA() {
		return a;
	}

	/** The 2x3 CV_64F matrix for Imgproc.warpAffine: p' = R(a) (p - c) + c + (x, y) */
	public Mat getMat() {
		double cos = Math.cos(a), sin = Math.sin(a);
		double cx = center != null ? center.x : 0, cy = center != null ? center.y : 0;
		Mat m = new Mat(2, 3, CvType.CV_64F);
		m.put(0, 0, cos, -sin, cx - cos * cx + sin * cy + x, sin, cos, cy - sin * cx - cos * cy + y);
		return m;
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "dx=%.2f, dy=%.2f, a=%.5f", x, y, a);
	}
}
