/*
 * Runs one decoding pass over a job's frames, read through a QpVideoFramesReader and scaled to at
 * most 480 pixels wide, and stores the results in the job's AnalysisData. The measures to run are
 * chosen from the job's parts and from any cut section that overrides them, and results already
 * stored are skipped. Each frame is converted to gray once, and that gray frame feeds both the
 * histogram and the motion steps. The previous gray and brightness frames are kept so each can be
 * paired with the next frame. Image jobs only get a histogram.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Analyses a job in one pass over its frames at a reduced width: frame motion (stabilisation), exposure
 * differences (deflicker) when an enabled part needs them, and the histogram when it is missing.
 */
public class VideoAnalyzer {

	private static final int ANALYSIS_WIDTH = 480;

	/**
	 * @param progress		0..1
	 * @return				false when canceled or failed
	 */
	public boolean analyze(Job job, Delegs.DoubleObserver progress, BooleanSupplier canceled) {
		AnalysisData ad = job.getAnalysisData();
		List<JobParts> parts = new ArrayList<>();
		parts.add(job.getJobParts());
		for (CutSection cs : job.getCutSections().getList()) {
			if (cs.isOverrideJobParts()) {
				parts.add(cs.getJobParts());
			}
		}
		// A histogram is needed only when none is stored. The threshold is the largest among the
		// enabled deflicker parts, e.g. thresholds 10 and 25 give 25.
		boolean shake = false, flicker = false, hist = ad.getHistogramHist() == null;
		int threshold = 0;
		for (JobParts p : parts) {
			shake |= p.jpShake.isEnabled();
			if (p.jpFlicker.isEnabled()) {
				flicker = true;
				threshold = Math.max(threshold, p.jpFlicker.getThreshold());
			}
		}
		FrameAnalyzerHistogram fah = new FrameAnalyzerHistogram(0.0003, null);
		if (job.isImage()) {
			if (hist) {
				fah.calcHistogramImage(job);
			}
			// Success means a histogram now exists, including one stored earlier.
			return ad.getHistogramHist() != null;
		}
		shake &= ad.getFrameTransList() == null;
		flicker &= ad.getExposureDiffs() == null;
		if (!shake && !flicker && !hist) {
			return true;
		}
		// The width is rounded down to even, e.g. a 359 wide video gives 358, and scale=w:-2 keeps
		// the height even. total is at least 1 so the progress division never divides by zero.
		int w = Math.min(ANALYSIS_WIDTH, (int) job.getOriginalSize().width) / 2 * 2, total = Math.max(1, job.getFramesCount());
		QpVideoFramesReader reader = QpVideoFramesReader.getReader(job, new String[0], new String[] { "-vf", "scale=" + w + ":-2" }, "analysis");
		BlockingQueue<Image2Process> queue = reader.getOutQueue();
		List<Trans2D> trans = new ArrayList<>();
		List<Integer> diffs = new ArrayList<>();
		ExposureDifference ed = new ExposureDifference();
		Mat prevGray = null, prevV = null, m = null;
		int n = 0, height = 0;
		reader.begin();
		try {
			while (true) {
				if (canceled.getAsBoolean()) {
					reader.stop();
					return false;
				}
				// The timed poll lets the cancel check run at least every 100 ms, even while no
				// frame arrives.
				Image2Process i2p = queue.poll(100, TimeUnit.MILLISECONDS);
				if (i2p == null) {
					continue;
				}
				// A frame without a Mat marks the end of the stream.
				if ((m = i2p.getMat()) == null) {
					break;
				}
				w = m.width();
				height = m.height();
				Mat gray = new Mat();
				Imgproc.cvtColor(m, gray, Imgproc.COLOR_BGR2GRAY);
				if (hist) {
					fah.addFrame(gray);
				}
				if (shake) {
					// The first frame gets a zero motion about its centre, which matches the
					// first-element-zero rule of setFrameTransList.
					trans.add(prevGray == null ? new Trans2D(0, 0, 0, new Point((w - 1) / 2.0, (height - 1) / 2.0)) : FrameAnalyzerMotion.estimate(prevGray, gray));
				}
				if (flicker) {
					Mat v = ExposureDifference.getBrightness(m);
					diffs.add(prevV == null ? 0 : ed.calc(prevV, v, threshold));
					release(prevV);
					prevV = v;
				}
				m.release();
				release(prevGray);
				prevGray = gray;
				// Progress is capped at 1 in case more frames arrive than getFramesCount reported.
				progress.invoke(Math.min(1, ++n / (double) total));
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			reader.stop();
			return false;
		} finally {
			release(prevGray);
			release(prevV);
		}
		if (n == 0) {
			return false;
		}
		if (shake && n > 1) {
			// w and height come from the last decoded frame, so they give the analysis size rather
			// than the requested one.
			ad.setFrameTransList(trans, w, height, (int) job.getOriginalSize().width);
		}
		if (flicker) {
			ad.setExposureDiffs(diffs.stream().mapToInt(Integer::intValue).toArray());
		}
		if (hist) {
			ad.setHistogram(fah.getHist(), fah.getMinMax());
		}
		// saves the results with the settings
		job.changed(false);
		// With stabilisation requested, a one-frame video returns false, even though its exposure
		// and histogram results were stored.
		return !shake || n > 1;
	}

	private static void release(Mat m) {
		if (m != null) {
			m.release();
		}
	}
}
