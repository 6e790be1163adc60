package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * Frame to frame camera motion for stabilisation.
 */
public class FrameAnalyzerMotion {

	/**
	 * @param prev, cur		8 bit gray frames
	 * @return 				the rigid motion from prev to cur about the frame centre c: x, y in pixels, a in radians
	 * 						(cur - c = R(a) (prev - c) + (x, y)); zero when it can't be measured
	 */
	public static Trans2D estimate(Mat prev, Mat cur) {
		// Centre of the pixel grid: 640 x 480 gives (319.5, 239.5).
		Point c = new Point((prev.width() - 1) / 2.0, (prev.height() - 1) / 2.0);
		MatOfPoint corners = new MatOfPoint();
		Imgproc.goodFeaturesToTrack(prev, corners, 300, 0.01, 8);
		Point[] a = corners.toArray();
		corners.release();
		// With fewer than 6 corners or tracked points the zero motion is returned.
		if (a.length >= 6) {
			MatOfPoint2f p0 = new MatOfPoint2f(a), p1 = new MatOfPoint2f();
			MatOfByte status = new MatOfByte();
			MatOfFloat err = new MatOfFloat();
			Video.calcOpticalFlowPyrLK(prev, cur, p0, p1, status, err);
			byte[] ok = status.toArray();
			Point[] b = p1.toArray();
			for (Mat t : new Mat[] { p0, p1, status, err })
				t.release();
			List<Point> from = new ArrayList<>(), to = new ArrayList<>();
			for (int i = 0; i < ok.length; i++) {
				// A status of 0 means the flow for that corner was not found, so the pair is
				// skipped.
				if (ok[i] != 0) {
					from.add(a[i]);
					to.add(b[i]);
				}
			}
			if (from.size() >= 6) {
				MatOfPoint2f f = new MatOfPoint2f(from.toArray(new Point[0])), t = new MatOfPoint2f(to.toArray(new Point[0]));
				Mat m = Calib3d.estimateAffinePartial2D(f, t);
				f.release();
				t.release();
				if (!m.empty()) {
					double[] v = new double[6];
					m.get(0, 0, v);
					m.release();
					// M maps p to A p + t. The shift about c is M c - c, so a pure rotation about
					// the centre gives x = y = 0. The angle comes from atan2 of the first column,
					// and the scale is dropped.
					return new Trans2D(v[0] * c.x + v[1] * c.y + v[2] - c.x, v[3] * c.x + v[4] * c.y + v[5] - c.y, Math.atan2(v[3], v[0]), c);
				}
			}
		}
		return new Trans2D(0, 0, 0, c);
	}
}
