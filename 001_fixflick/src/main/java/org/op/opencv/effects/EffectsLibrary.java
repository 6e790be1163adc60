package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/** The available effects, by name */
public class EffectsLibrary {

	private static final LinkedHashMap<String, Effect> effects = new LinkedHashMap<>();
	/** the last vignette mask {size, mask}: it depends only on the frame size */
	private static volatile Object[] lastVignette;

	static {
		add(new Effect("Sepia") {
			@Override public Mat apply(Mat bgr) {
				return sepia(bgr);
			}
		});
		add(new Effect("Black & White") {
			@Override public Mat apply(Mat bgr) {
				Mat grey = new Mat(), out = new Mat();
				Imgproc.cvtColor(bgr, grey, Imgproc.COLOR_BGR2GRAY);
				Imgproc.cvtColor(grey, out, Imgproc.COLOR_GRAY2BGR);
				return out;
			}
		});
		add(new Effect("Vintage") {
			@Override public Mat apply(Mat bgr) {
				// faded sepia with lifted blacks and a dark vignette
				Mat out = new Mat();
				Core.addWeighted(sepia(bgr), 0.7, bgr, 0.3, 0, out);
				out.convertTo(out, -1, 0.85, 25);
				Mat mask = vignette(out.cols(), out.rows()), f = new Mat();
				out.convertTo(f, CvType.CV_32FC3);
				Core.multiply(f, mask, f);
				f.convertTo(out, CvType.CV_8UC3);
				return out;
			}
		});
		add(new Effect("Cool") {
			@Override public Mat apply(Mat bgr) {
				Mat out = new Mat();
				Core.add(bgr, new Scalar(30, 5, -20), out);
				return out;
			}
		});
		add(new Effect("Warm") {
			@Override public Mat apply(Mat bgr) {
				Mat out = new Mat();
				Core.add(bgr, new Scalar(-20, 5, 30), out);
				return out;
			}
		});
		add(new Effect("Vivid") {
			@Override public Mat apply(Mat bgr) {
				// saturation x1.4, contrast x1.15 around mid grey
				Mat hsv = new Mat(), out = new Mat();
				Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);
				Core.multiply(hsv, new Scalar(1, 1.4, 1), hsv);
				Imgproc.cvtColor(hsv, out, Imgproc.COLOR_HSV2BGR);
				out.convertTo(out, -1, 1.15, -0.15 * 128);
				return out;
			}
		});
	}

	private static void add(Effect e) {
		effects.put(e.getName(), e);
	}

	private static Mat sepia(Mat bgr) {
		Mat k = new Mat(3, 3, CvType.CV_32F), out = new Mat();
		k.put(0, 0, 0.131, 0.534, 0.272, 0.168, 0.686, 0.349, 0.189, 0.769, 0.393);
		Core.transform(bgr, out, k);
		return out;
	}

	/** 3-channel float mask: 1 in the centre falling to 0.45 in the corners (shared, not to be changed) */
	private static Mat vignette(int w, int h) {
		Size size = new Size(w, h);
		Object[] v = lastVignette;
		if (v != null && size.equals(v[0])) {
			return (Mat) v[1];
		}
		Mat row = new Mat(1, w, CvType.CV_32F), col = new Mat(h, 1, CvType.CV_32F), a = new Mat(), b = new Mat(), mask = new Mat();
		for (int x = 0; x < w; x++) {
			double d = (x - w / 2.0) / (w / 2.0);
			row.put(0, x, 1 - 0.275 * d * d);
		}
		for (int y = 0; y < h; y++) {
			double d = (y - h / 2.0) / (h / 2.0);
			col.put(y, 0, -0.275 * d * d);
		}
		Core.repeat(row, h, 1, a);
		Core.repeat(col, 1, w, b);
		Core.add(a, b, a);
		Core.merge(List.of(a, a, a), mask);
		lastVignette = new Object[] { size, mask };
		return mask;
	}

	/** The effect or null for null, "" or an unknown name */
	public Effect getEffect(String name) {
		return name == null ? null : effects.get(name);
	}

	/** The effect names in display order */
	public List<String> getEffectNames() {
		return new ArrayList<>(effects.keySet());
	}
}
