package org.op.video.analyzer;

import java.util.Arrays;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

/**
 * Luminance histogram (256 bins) accumulated over frames, and the levels that clip a fraction of the pixels.
 */
public class FrameAnalyzerHistogram {

	private final double clipFraction;
	private final Mat mask;
	private final long[] hist = new long[256];

	/**
	 * @param clipFraction	fraction of the pixels allowed below min and above max
	 * @param mask			8 bit mask of the pixels to count, null = all
	 */
	public FrameAnalyzerHistogram(double clipFraction, Mat mask) {
		this.clipFraction = clipFraction;
		this.mask = mask;
	}

	public void addFrame(Mat bgr) {
		Mat gray = new Mat(), h = new Mat();
		if (bgr.channels() == 1) {
			gray = bgr;
		} else {
			Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
		}
		// Range 0..256 has an exclusive upper bound, so each of the 256 bins holds exactly one 8
		// bit level.
		Imgproc.calcHist(Arrays.asList(gray), new MatOfInt(0), mask == null ? new Mat() : mask, h, new MatOfInt(256), new MatOfFloat(0, 256));
		float[] bins = new float[256];
		h.get(0, 0, bins);
		for (int i = 0; i < 256; i++) {
			// calcHist gives float counts per frame. Summing them in long keeps exact counts over
			// many frames.
			hist[i] += (long) bins[i];
		}
		h.release();
		if (gray != bgr)
			gray.release();
	}

	public long[] getHist() {
		return hist.clone();
	}

	public MinMax getMinMax() {
		long total = 0;
		for (long v : hist) {
			total += v;
		}
		// Truncated toward zero, e.g. 0.0003 * 1,000,000 pixels allows 300 pixels clipped at each
		// end.
		long clip = (long) (clipFraction * total);
		int lo = 0, hi = 255;
		// lo stops at the first level where more than clip pixels lie at or below it. E.g. clip 0,
		// hist[0] = 0, hist[1] = 5 gives lo = 1.
		for (long acc = hist[0]; lo < 255 && acc <= clip; acc += hist[++lo]);
		// hi > lo keeps max >= min. For an empty histogram lo runs to 255 and the result is (1,
		// 1).
		for (long acc = hist[255]; hi > lo && acc <= clip; acc += hist[--hi]);
		return new MinMax(lo / 255.0, hi / 255.0);
	}

	/**
	 * Computes the histogram of a photo job and stores it into the job's analysis data.
	 */
	public void calcHistogramImage(Job job) {
		Mat m = CvTools.loadImage(job.getFileName());
		if (m != null && !m.empty()) {
			addFrame(m);
			m.release();
			job.getAnalysisData().setHistogram(getHist(), getMinMax());
		}
	}
}
