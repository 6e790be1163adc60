package org.op.video.filter;

import org.op.opencv.calibration.CalibData;
import org.op.video.job.jobparts.JpFisheye;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Lens correction with the frame's "calibdata" meta, else the part's camera profile, scaled to the frame size;
 * the strength (0..2) scales the distortion coefficients.
 */
public class FilterLens extends ImageFilter {

	/** the last undistortion maps {key, map1, map2}, shared by all filter lists (previews build new lists per update) */
	private static volatile Object[] maps;

	@Override
	public void filter(Image2Process img) {
		JpFisheye jp = img.getJobParts().jpFisheye;
		Object meta = img.getMeta("calibdata");
		CalibData cd = meta instanceof CalibData ? (CalibData) meta : jp.getCamera() == null ? null : jp.getCamera().getCalibData();
		if (!jp.isEnabled() || cd == null) {
			return;
		}
		Mat src = img.getMat(), dst = new Mat();
		String key = System.identityHashCode(cd) + "/" + jp.getStrength() + "/" + src.size();
		Object[] m = maps;
		if (m == null || !key.equals(m[0])) {
			Mat cam = new Mat(), dist = new Mat(), map1 = new Mat(), map2 = new Mat();
			cd.camera.convertTo(cam, CvType.CV_64F);
			Core.multiply(cam.row(0), new Scalar(src.width() / cd.calibSize.width), cam.row(0));
			Core.multiply(cam.row(1), new Scalar(src.height() / cd.calibSize.height), cam.row(1));
			cd.distortionCoeffs.convertTo(dist, CvType.CV_64F, jp.getStrength());
			Imgproc.initUndistortRectifyMap(cam, dist, new Mat(), cam, src.size(), CvType.CV_16SC2, map1, map2);
			maps = m = new Object[] { key, map1, map2 };
		}
		Imgproc.remap(src, dst, (Mat) m[1], (Mat) m[2], Imgproc.INTER_LINEAR);
		img.setMat(dst);
	}
}
