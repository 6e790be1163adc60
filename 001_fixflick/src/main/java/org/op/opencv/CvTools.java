package org.op.opencv;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.op.tools.app.JavaApplication;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Image helpers: load, save, resize, color conversion */
public class CvTools {

	public static final int JPG_QUALITY = 95;

	/** Loads a color image (BGR); an empty Mat when the file can't be read */
	public static Mat loadImage(String path) {
		return loadImage(path, Imgcodecs.CV_LOAD_IMAGE_COLOR);
	}

	/** Loads an image with the imread flags; reads the bytes itself so that any path works */
	public static Mat loadImage(String path, int flags) {
		try {
			Mat m = Imgcodecs.imdecode(new MatOfByte(Files.readAllBytes(new File(path).toPath())), flags);
			if (m.empty()) {
				JavaApplication.log("Can't decode image: " + path);
			}
			return m;
		} catch (Exception e) {
			JavaApplication.log(e);
			return new Mat();
		}
	}

	/** Returns a resized copy */
	public static Mat resize(Mat m, Size size) {
		Size s = new Size(Math.max(1, Math.round(size.width)), Math.max(1, Math.round(size.height)));
		Mat out = new Mat();
		Imgproc.resize(m, out, s, 0, 0, s.area() < m.size().area() ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
		return out;
	}

	/** Returns the largest size of the aspect ratio of size that fits into box (at least 1x1) */
	public static Size getFitSize(Size size, Size box) {
		double sc = Math.min(box.width / size.width, box.height / size.height);
		return new Size(Math.max(1, Math.min(box.width, Math.round(size.width * sc))), Math.max(1, Math.min(box.height, Math.round(size.height * sc))));
	}

	public static void saveImg(Mat m, String path) {
		saveImg(m, new File(path));
	}

	/** Saves in the format of the file's extension (jpg when it has none or an unknown one) */
	public static void saveImg(Mat m, File file) {
		saveImg(m, file, JPG_QUALITY);
	}

	/**
	 * Saves in the format of the file's extension (jpg when it has none or an unknown one)
	 * @return false (logged) when it could not be encoded or written
	 */
	public static boolean saveImg(Mat m, File file, int jpgQuality) {
		String name = file.getName().toLowerCase();
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
		if (!Arrays.asList(".png", ".bmp", ".tif", ".tiff", ".jpeg", ".jpg").contains(ext)) {
			ext = ".jpg";
		}
		MatOfInt params = ext.startsWith(".jp") ? new MatOfInt(Imgcodecs.CV_IMWRITE_JPEG_QUALITY, jpgQuality) : new MatOfInt();
		MatOfByte buf = new MatOfByte();
		try {
			if (!Imgcodecs.imencode(ext, m, buf, params)) {
				throw new IllegalArgumentException("Can't encode image as " + ext);
			}
			Files.write(file.toPath(), buf.toArray());
			return true;
		} catch (Exception e) {
			JavaApplication.log(e);
			return false;
		}
	}

	/** Returns a new Mat converted with Imgproc.cvtColor */
	public static Mat convertColorMode(Mat m, int code) {
		Mat out = new Mat();
		Imgproc.cvtColor(m, out, code);
		return out;
	}

	/** Both images side by side, the right one scaled to the left one's height; null Mats are left out */
	public static Mat getSideBySide(Mat left, Mat right) {
		if (left == null || left.empty()) {
			return right;
		}
		if (right == null || right.empty()) {
			return left;
		}
		if (right.height() != left.height()) {
			right = resize(right, new Size(right.width() * (double) left.height() / right.height(), left.height()));
		}
		if (right.channels() != left.channels()) {
			right = toBgr(right);
			left = toBgr(left);
		}
		Mat out = new Mat();
		Core.hconcat(Arrays.asList(left, right), out);
		return out;
	}

	private static Mat toBgr(Mat m) {
		if (m.channels() == 1) {
			return convertColorMode(m, Imgproc.COLOR_GRAY2BGR);
		}
		return m.channels() == 4 ? convertColorMode(m, Imgproc.COLOR_BGRA2BGR) : m;
	}
}
