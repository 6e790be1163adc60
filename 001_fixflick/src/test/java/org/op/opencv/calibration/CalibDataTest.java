/*
 * Checks that CalibData turns a map of named values into a 3x3 double camera matrix and a five-row
 * coefficient column, and that its matrix constructor turns a coefficient row into a column.
 */
package org.op.opencv.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CalibDataTest {

	static {
		CvLib.loadLibrary();
	}

	/**
	 * Copies a continuous matrix into a flat array in row-major order; get from (0, 0) fills the
	 * whole array.
	 */
	private static double[] values(Mat m) {
		double[] d = new double[(int) m.total()];
		m.get(0, 0, d);
		return d;
	}

	@Test
	public void buildsCameraMatrixAndColumnOfCoefficients() {
		HashMap<String, Double> map = new HashMap<>();
		String[] keys = { "w", "h", "fx", "fy", "cx", "cy", "k1", "k2", "p1", "p2", "k3" };
		double[] v = { 640, 480, 500, 510, 320, 240, -0.3, 0.1, 0.001, 0.002, -0.02 };
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], v[i]);
		}
		CalibData c = new CalibData(map);
		assertEquals(new Size(640, 480), c.calibSize);
		assertEquals(CvType.CV_64F, c.camera.type());
		// Row-major order: fx, 0, cx / 0, fy, cy / 0, 0, 1, with fx 500, fy 510, cx 320, cy 240.
		assertArrayEquals(new double[] { 500, 0, 320, 0, 510, 240, 0, 0, 1 }, values(c.camera), 0);
		assertEquals(5, c.distortionCoeffs.rows());
		assertArrayEquals(new double[] { -0.3, 0.1, 0.001, 0.002, -0.02 }, values(c.distortionCoeffs), 0);

		// calibrateCamera's row of coefficients becomes a column
		Mat row = new Mat(1, 5, CvType.CV_64F);
		row.put(0, 0, 1, 2, 3, 4, 5);
		// Only the coefficient layout is checked here, so the size is just (1, 1).
		CalibData d = new CalibData(new Size(1, 1), c.camera, row);
		assertEquals(5, d.distortionCoeffs.rows());
		// Row 3 of the column holds the fourth value of the row, 4.
		assertEquals(4, d.distortionCoeffs.get(3, 0)[0], 0);
	}
}
