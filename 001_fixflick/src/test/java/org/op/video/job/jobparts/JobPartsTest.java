/*
 * Checks when a job's parts report that analysis is still needed, and what output size the
 * rotation part recommends. The first test switches features on a dummy job and fills its analysis
 * data step by step, asserting after each change. The second loads a generated 320x240 clip, then
 * rotates and crops it.
 */
package org.op.video.job.jobparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.analyzer.MinMax;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoPipelineTest;
import org.opencv.core.Size;

public class JobPartsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void needsAnalysisWhenEnabledPartsMissData() {
		Job job = Job.getJobDummy();
		JobParts jp = job.getJobParts();
		jp.jpColor.setEnabled(true);
		// Changing only the shake sensitivity is expected not to make analysis necessary.
		jp.jpShake.setSensitivity(0.1);
		assertFalse(jp.needsAnalysis());
		jp.jpColor.setAutoLevelsRequested(true);
		assertTrue(jp.needsAnalysis());
		assertFalse(jp.jpColor.isAutoLevels());
		// A 256-bin histogram plus a min/max pair is enough for the colour part; auto levels reads
		// true only once this data exists.
		job.getAnalysisData().setHistogram(new long[256], new MinMax(0.1, 0.9));
		assertFalse(jp.needsAnalysis());
		assertTrue(jp.jpColor.isAutoLevels());

		jp.jpFlicker.setEnabled(true);
		assertTrue(jp.needsAnalysis());
		job.getAnalysisData().setExposureDiffs(new int[10]);
		assertFalse(jp.needsAnalysis());
		// Raising the threshold by 5 is expected to make the stored exposure diffs stale, so
		// analysis is needed again.
		jp.jpFlicker.setThreshold(jp.jpFlicker.getThreshold() + 5);
		assertTrue(jp.needsAnalysis());
		job.getAnalysisData().setExposureDiffs(new int[10]);

		CutSection cs = job.getCutSections().get(0);
		cs.getJobParts().jpShake.setEnabled(true);
		// A section's own parts are ignored until the section overrides the job parts.
		assertFalse(jp.needsAnalysis());
		cs.setOverrideJobParts(true);
		assertTrue(jp.needsAnalysis());
		// For an image job, analysis is expected not to be needed even with the overriding
		// section.
		job.setIsImage(true);
		assertFalse(jp.needsAnalysis());
	}

	@Test
	public void rotationRecommendsLargestInnerRectangle() throws Exception {
		Job job = Job.getJob(VideoPipelineTest.makeClip(tmp.getRoot()));
		JpRotate rot = job.getJobParts().jpRotate;
		assertEquals(new Size(320, 240), rot.getRecommendedSize());
		rot.setAngle(90);
		assertEquals(new Size(240, 320), rot.getRecommendedSize());
		rot.setAngle(45);
		rot.setCropRect(new Rectangle4d(0.5, 0, 0.5, 1));
		// At 45 degrees with this crop, the expected size is 85x170, twice as high as wide.
		assertEquals(new Size(85, 170), rot.getRecommendedSize());
		// The shake part still recommends the full clip size, so the rotation is expected not to
		// affect it.
		assertEquals(new Size(320, 240), job.getJobParts().jpShake.getRecommendedSize());
	}

}
