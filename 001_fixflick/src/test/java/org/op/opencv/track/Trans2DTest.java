/*
 * Checks the 2x3 affine matrix of Trans2D: a rotation by the angle about an optional centre,
 * followed by the x and y shift.
 */
package org.op.opencv.track;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Trans2DTest {

	static {
		CvLib.loadLibrary();
	}

	/**
	 * Applies the matrix to (x, y) by hand: row 0 gives the new x, row 1 the new y.
	 */
	private static double[] apply(Trans2D t, double x, double y) {
		Mat m = t.getMat();
		return new double[] { m.get(0, 0)[0] * x + m.get(0, 1)[0] * y + m.get(0, 2)[0],
				m.get(1, 0)[0] * x + m.get(1, 1)[0] * y + m.get(1, 2)[0] };
	}

	@Test
	public void rotatesAboutTheCentreThenShifts() {
		double q = Math.PI / 2;
		assertArrayEquals(new double[] { 15, 27 }, apply(new Trans2D(5, 7, 0, null), 10, 20), 1e-9);
		// Without a centre, a quarter turn of (10, 0) about the origin gives (0, 10), and the
		// shift (5, 7) then gives (5, 17).
		assertArrayEquals(new double[] { 5, 17 }, apply(new Trans2D(5, 7, q, null), 10, 0), 1e-9);
		// about (100, 50): (110, 50) turns to (100, 60)
		assertArrayEquals(new double[] { 105, 67 }, apply(new Trans2D(5, 7, q, new Point(100, 50)), 110, 50), 1e-9);
		// With no shift, the centre itself stays put for any angle.
		assertArrayEquals(new double[] { 100, 50 }, apply(new Trans2D(0, 0, 1.2, new Point(100, 50)), 100, 50), 1e-9);
	}
}
