/*
 * Exercises the video analysis classes. It covers the brightness histogram and its clipped min and
 * max, AnalysisData surviving Java serialisation of its persistable map, and a full VideoAnalyzer
 * run on an ffmpeg-generated clip that flickers every other frame. The last test needs an ffmpeg
 * executable on the path and reuses one Job, first for a cancelled run and then for a complete
 * one.
 */
package org.op.video.analyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.opencv.track.Trans2D;
import org.op.video.job.Job;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class AnalyzerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void init() {
		CvLib.loadLibrary();
	}

	@Test
	public void histogramMinMaxClipsTheFraction() {
		// Top half value 50, bottom half 200, in all three channels: 5000 pixels each.
		Mat m = new Mat(100, 100, CvType.CV_8UC3, new Scalar(50, 50, 50));
		m.submat(new Rect(0, 50, 100, 50)).setTo(new Scalar(200, 200, 200));
		// 3 outliers: within the clip fraction 0.0003 * 10000
		m.put(0, 0, 0, 0, 0, 255, 255, 255, 10, 10, 10);
		FrameAnalyzerHistogram h = new FrameAnalyzerHistogram(0.0003, null);
		h.addFrame(m);
		// Min and max come back as fractions of 255, so 50 and 200 become 50/255 and 200/255; the
		// three outliers don't move them.
		assertEquals(50 / 255.0, h.getMinMax().getMin(), 1e-9);
		assertEquals(200 / 255.0, h.getMinMax().getMax(), 1e-9);
		h.addFrame(m);
		// Bin 50 counts 5000 minus the three overwritten pixels of row 0, 4997 per frame; the
		// second addFrame accumulates, giving 2 * 4997.
		assertEquals(2 * 4997, h.getHist()[50]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void persistedDataRoundTrip() throws Exception {
		AnalysisData a = new AnalysisData();
		// The three numbers after the list are read back through getters; only 480, through
		// getAnalysisWidth, is checked.
		a.setFrameTransList(List.of(new Trans2D(0, 0, 0, null), new Trans2D(1.5, -2, 0.01, null)), 480, 270, 1920);
		a.setHistogram(new long[] { 1, 2, 3 }, new MinMax(0.1, 0.9));
		a.setExposureDiffs(new int[] { 0, 4, -3 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only the map from getPersistableData is serialised, so every value in it must be
		// Serializable.
		new ObjectOutputStream(bytes).writeObject(a.getPersistableData());
		AnalysisData b = new AnalysisData();
		b.setPersistedData((HashMap<String, Object>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		assertEquals(-2, b.getFrameTransList().get(1).getY(), 0);
		assertEquals(0.01, b.getFrameTransList().get(1).getA(), 0);
		assertEquals(480, b.getAnalysisWidth());
		assertArrayEquals(new long[] { 1, 2, 3 }, b.getHistogramHist());
		assertEquals(0.9, b.getHistogramMinMax().getMax(), 0);
		assertArrayEquals(new int[] { 0, 4, -3 }, b.getExposureDiffs());
		// The map of an empty AnalysisData must also be accepted back without throwing.
		new AnalysisData().setPersistedData(new AnalysisData().getPersistableData());
	}

	@Test
	public void videoAnalyzerMeasuresFlickerAndMotion() throws Exception {
		// a pale test picture whose luma jumps by 20 (V by 23) every other frame
		File f = new File(tmp.getRoot(), "flicker.mp4");
		// Exit code 0 is asserted; the clip has 1 s at 10 fps, 10 frames.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=640x360:rate=10", "-vf",
				"format=yuv444p,geq=lum='64+p(X,Y)/2+if(mod(N,2),20,0)':cb='64+p(X,Y)/2':cr='64+p(X,Y)/2'", "-pix_fmt", "yuv420p",
				f.getPath()).inheritIO().start().waitFor());
		Job job = Job.getJob(f.getPath());
		job.getJobParts().jpFlicker.setEnabled(true);
		job.getJobParts().jpShake.setEnabled(true);
		// The cancel supplier answers true at once, so analyze returns false and must leave no
		// exposure differences behind.
		assertFalse(new VideoAnalyzer().analyze(job, p -> {
		}, () -> true));
		assertNull(job.getAnalysisData().getExposureDiffs());
		double[] progress = { 0 };
		// Not cancelled: analyze returns true and the last reported progress must be about 1.
		assertTrue(new VideoAnalyzer().analyze(job, p -> progress[0] = p, () -> false));
		assertEquals(1, progress[0], 0.01);
		AnalysisData ad = job.getAnalysisData();
		assertEquals(480, ad.getAnalysisWidth());
		int[] d = ad.getExposureDiffs();
		// One difference per frame; index 0 has no predecessor and is not checked.
		assertEquals(10, d.length);
		for (int i = 1; i < d.length; i++) {
			// Odd frames are brighter than their predecessor, even ones darker, and the still
			// picture gives no horizontal motion.
			assertEquals(i % 2 == 1 ? 23 : -23, d[i], 3);
			assertEquals(0, ad.getFrameTransList().get(i).getX(), 1);
		}
		assertTrue(ad.getHistogramMinMax().getMax() > 0.5);
		// A completed analysis must clear the job's need for one.
		assertFalse(job.getJobParts().needsAnalysis());
	}
}
