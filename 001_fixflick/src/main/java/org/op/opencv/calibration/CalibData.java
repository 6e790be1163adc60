package org.op.opencv.calibration;

import java.util.HashMap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Lens calibration: the image size it was made for, the 3x3 camera matrix (fx, fy, cx, cy) and the
 * distortion coefficients k1, k2, p1, p2, k3 as a 5x1 column.
 */
public class CalibData {

	public Size calibSize;
	public Mat camera;
	public Mat distortionCoeffs;

	/** From the values of a calibration XML (keys w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3; missing ones are 0) */
	public CalibData(HashMap<String, Double> map) {
		calibSize = new Size(get(map, "w"), get(map, "h"));
		camera = Mat.eye(3, 3, CvType.CV_64F);
		camera.put(0, 0, get(map, "fx"));
		camera.put(1, 1, get(map, "fy"));
		camera.put(0, 2, get(map, "cx"));
		camera.put(1, 2, get(map, "cy"));
		distortionCoeffs = new Mat(5, 1, CvType.CV_64F);
		distortionCoeffs.put(0, 0, get(map, "k1"), get(map, "k2"), get(map, "p1"), get(map, "p2"), get(map, "k3"));
	}

	/** From the results of Calib3d.calibrateCamera; the coefficients are stored as a column */
	public CalibData(Size calibSize, Mat camera, Mat distortionCoeffs) {
		this.calibSize = calibSize;
		this.camera = camera;
		this.distortionCoeffs = distortionCoeffs.reshape(1, (int) distortionCoeffs.total());
	}

	private static double get(HashMap<String, Double> map, String key) {
		Double d = map.get(key);
		return d != null ? d : 0;
	}
}
