/*
 * Runs each image filter on small synthetic frames through the same Image2Process wrapper, with a
 * dummy job's parts switching the filter on and setting its parameters. Geometry is checked on
 * single pixels after flip, rotate and crop, and colour on flat patches for exposure, levels,
 * saturation and temperature. The deflicker and stabilisation tests first compute the analysis
 * data the filter reads from the job, exposure differences or frame transforms, then measure how
 * much the output still varies.
 */
package org.op.video.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.track.Trans2D;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.analyzer.ExposureDifference;
import org.op.video.analyzer.FrameAnalyzerMotion;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FiltersTest {

	@BeforeClass
	public static void init() {
		CvLib.loadLibrary();
	}

	/**
	 * Wraps the frame for the given frame index of the job, lets the filter work on it and returns
	 * the wrapper's matrix, which may be a new Mat rather than m.
	 */
	private static Mat filter(ImageFilter f, Job job, int frame, Mat m) {
		Image2Process i2p = new Image2Process(0, frame, m, job);
		f.filter(i2p);
		return i2p.getMat();
	}

	/**
	 * Pixel at column x, row y; Mat.get takes the row first.
	 */
	private static double[] px(Mat m, int x, int y) {
		return m.get(y, x);
	}

	/** a blurred random texture, values within 40..215 */
	private static Mat texture(int w, int h) {
		Mat m = new Mat(h, w, CvType.CV_8UC3);
		Core.randu(m, 0, 256);
		Imgproc.GaussianBlur(m, m, new Size(0, 0), 2);
		Core.normalize(m, m, 40, 215, Core.NORM_MINMAX);
		return m;
	}

	@Test
	public void geometryFlipRotateCrop() {
		Job job = Job.getJobDummy();
		JobParts jp = job.getJobParts();
		Mat m = new Mat(30, 40, CvType.CV_8UC3, new Scalar(0, 0, 0));
		// One white pixel at row 5, column 2 of a 40 wide, 30 high frame.
		m.put(5, 2, 255, 255, 255);

		jp.jpFlipH.setEnabled(true);
		Mat f = filter(new FilterFlip(), job, 0, m);
		// A horizontal flip maps column 2 to 40 - 1 - 2 = 37; the source pixel must remain, so the
		// filter must not work in place on m.
		assertEquals(255, px(f, 37, 5)[0], 0);
		assertEquals(0, px(f, 2, 5)[0], 0);
		assertEquals(255, px(m, 2, 5)[0], 0);
		jp.jpFlipH.setEnabled(false);
		jp.jpFlipV.setEnabled(true);
		// A vertical flip maps row 5 to 30 - 1 - 5 = 24.
		assertEquals(255, px(filter(new FilterFlip(), job, 0, m), 2, 24)[0], 0);

		jp.jpRotate.setEnabled(true);
		jp.jpRotate.setAngle(90);
		Mat r = filter(new FilterRotateCrop(), job, 0, m);
		// Size is width by height: a 90-degree turn makes 40x30 into 30x40, and the pixel at (2,
		// 5) goes to (30 - 1 - 5, 2) = (24, 2).
		assertEquals(new Size(30, 40), r.size());
		// clockwise: (x, y) -> (h - 1 - y, x)
		assertEquals(255, px(r, 24, 2)[0], 1);

		jp.jpRotate.setAngle(0);
		// The crop rectangle is in fractions of the frame: half of 40x30 gives 20x15, and the
		// pixel at (2, 5) keeps its place because the crop starts at the origin.
		jp.jpRotate.setCropRect(new Rectangle4d(0, 0, 0.5, 0.5));
		Mat c = filter(new FilterRotateCrop(), job, 0, m);
		assertEquals(new Size(20, 15), c.size());
		assertEquals(255, px(c, 2, 5)[0], 0);
	}

	@Test
	public void colourExposureLevelsSaturationWhiteBalance() {
		Job job = Job.getJobDummy();
		JobParts jp = job.getJobParts();
		jp.jpColor.setEnabled(true);
		Mat grey = new Mat(4, 4, CvType.CV_8UC3, new Scalar(60, 60, 60));

		jp.jpColor.setExposure(1);
		// Exposure 1 doubles 60 to 120.
		assertEquals(120, px(filter(new FilterColor(), job, 0, grey), 0, 0)[1], 1);
		jp.jpColor.setExposure(0);

		// Levels low 0.2, mid 0.5, high 0.8: 51 (0.2 * 255) maps to 0, 204 (0.8 * 255) to 255, and
		// 128 stays near the middle.
		jp.jpColor.setLevels(0.2, 0.5, 0.8);
		Mat ramp = new Mat(1, 3, CvType.CV_8UC3);
		ramp.put(0, 0, 51, 51, 51, 128, 128, 128, 204, 204, 204);
		Mat l = filter(new FilterColor(), job, 0, ramp);
		assertArrayEquals(new double[] { 0, 128, 255 }, new double[] { px(l, 0, 0)[0], px(l, 1, 0)[0], px(l, 2, 0)[0] }, 1);
		jp.jpColor.setLevels(0, 0.5, 1);

		Mat colour = new Mat(4, 4, CvType.CV_8UC3, new Scalar(40, 90, 200));
		// Saturation 0 must make blue and red equal within 1.
		jp.jpColor.setSaturation(0);
		double[] s = px(filter(new FilterColor(), job, 0, colour), 0, 0);
		assertEquals(s[0], s[2], 1);
		jp.jpColor.setSaturation(1);

		// A positive temperature must warm the grey 60: red above 65, blue below 45.
		jp.jpColor.setTemp(20);
		double[] warm = px(filter(new FilterColor(), job, 0, grey), 0, 0);
		assertTrue(warm[2] > 65 && warm[0] < 45);
	}

	@Test
	public void deflickerEvensOutBrightness() {
		Job job = Job.getJobDummy();
		job.getJobParts().jpFlicker.setEnabled(true);
		job.getJobParts().jpFlicker.setWindow(10);
		Mat base = texture(160, 120);
		Random r = new Random(7);
		int n = 40;
		Mat[] frames = new Mat[n];
		int[] diffs = new int[n];
		ExposureDifference ed = new ExposureDifference();
		for (int i = 0; i < n; i++) {
			// Each frame gets a V offset of plus or minus 1 to 19 in HSV; the seed 7 makes runs
			// repeat.
			int off = (r.nextInt(19) + 1) * (r.nextBoolean() ? 1 : -1);
			frames[i] = new Mat();
			Imgproc.cvtColor(base, frames[i], Imgproc.COLOR_BGR2HSV);
			Core.add(frames[i], new Scalar(0, 0, off), frames[i]);
			Imgproc.cvtColor(frames[i], frames[i], Imgproc.COLOR_HSV2BGR);
			if (i > 0) {
				// Differences between consecutive frames; index 0 stays 0.
				diffs[i] = ed.calc(ExposureDifference.getBrightness(frames[i - 1]), ExposureDifference.getBrightness(frames[i]), 40);
			}
		}
		// a few pixels that darken strongly (a moving object) don't count
		Mat a = new Mat(100, 100, CvType.CV_16SC1, new Scalar(100)), b = new Mat(100, 100, CvType.CV_16SC1, new Scalar(110));
		b.rowRange(0, 5).setTo(new Scalar(0));
		// b is 10 brighter than a except for the first 5 of 100 rows, which drop by 110; calc with
		// 40 must still report 10.
		assertEquals(10, ed.calc(a, b, 40));
		job.getAnalysisData().setExposureDiffs(diffs);
		double[] before = new double[n], after = new double[n];
		for (int i = 0; i < n; i++) {
			before[i] = Core.mean(ExposureDifference.getBrightness(frames[i])).val[0];
			after[i] = Core.mean(ExposureDifference.getBrightness(filter(new FilterDeflicker(), job, i, frames[i]))).val[0];
		}
		// The brightness spread after filtering must be below a third of the spread before.
		assertTrue(stdDev(after) + " vs " + stdDev(before), stdDev(after) < stdDev(before) / 3);
	}

	/**
	 * Population standard deviation, dividing by n.
	 */
	private static double stdDev(double[] v) {
		double mean = 0, var = 0;
		for (double d : v) {
			mean += d / v.length;
		}
		for (double d : v) {
			var += (d - mean) * (d - mean) / v.length;
		}
		return Math.sqrt(var);
	}

	@Test
	public void stabilisationRemovesShake() {
		Job job = Job.getJobDummy();
		JobParts jp = job.getJobParts();
		jp.jpShake.setEnabled(true);
		jp.jpShake.setSmoothNrFrames(20 / 16.0);
		jp.jpShake.setSensitivity(0.4);
		Mat big = texture(360, 280), prev = null;
		// Per-frame content offsets in pixels, at most 9 in either direction.
		int[][] shake = { { 0, 0 }, { 7, -3 }, { -5, 6 }, { 9, 9 }, { -8, 2 }, { 3, -9 }, { -6, -6 }, { 5, 4 } };
		List<Trans2D> trans = new ArrayList<>();
		List<Mat> frames = new ArrayList<>();
		for (int i = 0; i < shake.length; i++) {
			// the camera moves by -shake: the content by +shake
			Mat f = big.submat(new Rect(20 - shake[i][0], 20 - shake[i][1], 320, 240)).clone(), gray = new Mat();
			Imgproc.cvtColor(f, gray, Imgproc.COLOR_BGR2GRAY);
			if (prev != null) {
				Trans2D t = FrameAnalyzerMotion.estimate(prev, gray);
				// Estimates must match the difference of consecutive offsets within a pixel, e.g.
				// frame 1: (7, -3) - (0, 0).
				assertEquals(shake[i][0] - shake[i - 1][0], t.getX(), 1);
				assertEquals(shake[i][1] - shake[i - 1][1], t.getY(), 1);
				trans.add(t);
			} else {
				trans.add(new Trans2D(0, 0, 0, null));
			}
			prev = gray;
			frames.add(f);
		}
		// analysed at half the size
		job.getAnalysisData().setFrameTransList(halve(trans), 160, 120, 320);
		Mat first = null;
		for (int i = 0; i < frames.size(); i++) {
			Mat s = filter(new FilterStabilize(), job, i, frames.get(i)), gray = new Mat();
			// The stabilised frame must be cropped by more than 8 pixels per side in both
			// directions.
			assertTrue(s.width() < 320 - 2 * 8 && s.height() < 240 - 2 * 8);
			Imgproc.cvtColor(s, gray, Imgproc.COLOR_BGR2GRAY);
			if (first == null) {
				first = gray;
			} else {
				Trans2D t = FrameAnalyzerMotion.estimate(first, gray);
				// Every stabilised frame must line up with the first within one pixel.
				assertTrue(t.toString(), Math.abs(t.getX()) < 1 && Math.abs(t.getY()) < 1);
			}
		}
	}

	/**
	 * Keeps the angle and drops the centre.
	 */
	private static List<Trans2D> halve(List<Trans2D> l) {
		List<Trans2D> h = new ArrayList<>();
		for (Trans2D t : l) {
			h.add(new Trans2D(t.getX() / 2, t.getY() / 2, t.getA(), null));
		}
		return h;
	}
}
