package org.op.video.tools;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/** Conversions between OpenCV and JavaFX */
public class FxCvTools {

	/** A JavaFX image of an 8-bit BGR, BGRA or grey Mat; null for a null or empty Mat */
	public static Image getImage(Mat m) {
		if (m == null || m.empty()) {
			return null;
		}
		Mat bgra = new Mat();
		if (m.depth() != CvType.CV_8U) {
			m.convertTo(bgra, CvType.CV_8U);
			m = bgra;
		}
		if (m.channels() == 1) {
			Imgproc.cvtColor(m, bgra, Imgproc.COLOR_GRAY2BGRA);
		} else if (m.channels() == 3) {
			Imgproc.cvtColor(m, bgra, Imgproc.COLOR_BGR2BGRA);
		} else {
			bgra = m.isContinuous() ? m : m.clone();
		}
		int w = bgra.cols(), h = bgra.rows();
		byte[] buf = new byte[w * h * 4];
		bgra.get(0, 0, buf);
		WritableImage img = new WritableImage(w, h);
		img.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), buf, 0, w * 4);
		return img;
	}
}
