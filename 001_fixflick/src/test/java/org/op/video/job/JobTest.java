/*
 * Checks Job built from a real clip and as a dummy. It covers probing of size, fps and frame
 * count, refusal of non-video and missing paths, and an XML round trip of every job part setting
 * through JobXml. It also covers the persistor hook, output size rules, and the split into one job
 * per enabled cut section. The clip is made once per class by VideoPipelineTest.makeClip in a
 * class-level temporary folder, and the OpenCV library is loaded before that.
 */
package org.op.video.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.VideoPipelineTest;
import org.opencv.core.Size;

public class JobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path of the generated clip, shared by all tests.
	 */
	static String clip;

	@BeforeClass
	public static void init() throws Exception {
		org.op.opencv.CvLib.loadLibrary(); // the thumbnail of a new job is a Mat
		clip = VideoPipelineTest.makeClip(tmp.getRoot());
	}

	@Test
	public void createsJobFromVideoAndRefusesOtherFiles() throws Exception {
		Job job = Job.getJob(clip);
		// The generated clip is expected to be 320x240 at 25 fps with 50 frames.
		assertEquals(new Size(320, 240), job.getOriginalSize());
		assertEquals(25, job.getFps(), 0.01);
		assertEquals(50, job.getFramesCount());
		assertFalse(job.isImage());
		// A new job starts with one cut section from frame 0, whose end equals the frame count.
		assertEquals(1, job.getCutSections().size());
		assertEquals(0, job.getCutSections().get(0).getStartFrame());
		assertEquals(50, job.getCutSections().get(0).getEndFrame());
		// The default output is MP4 at the source height.
		assertEquals("MP4", job.getOutputSettings().getFormat());
		assertEquals(240, job.getOutputSettings().getOutHeight());

		File txt = tmp.newFile("notes.txt");
		Files.writeString(txt.toPath(), "no video\n".repeat(100));
		// A non-empty text file and a path that doesn't exist must both be refused with a
		// JobCreateException whose message names the path.
		for (String path : new String[] { txt.getPath(), new File(tmp.getRoot(), "missing.mp4").getPath() }) {
			try {
				Job.getJob(path);
				fail(path);
			} catch (JobCreateException e) {
				assertTrue(e.getMessage().contains(path));
			}
		}
	}

	/**
	 * Enables all ten listed parts and sets each parameter, many of them derived from k, so
	 * sections built with different k differ and a mix-up between them shows after parsing.
	 */
	private static void setAll(JobParts jp, Camera cam, int k) {
		for (JobPart p : new JobPart[] { jp.jpFisheye, jp.jpSharpen, jp.jpNoise, jp.jpShake, jp.jpColor, jp.jpFlipV, jp.jpFlipH, jp.jpRotate,
				jp.jpEffect, jp.jpFlicker }) {
			p.setEnabled(true);
		}
		jp.jpFisheye.setCamera(cam);
		jp.jpFisheye.setStrength(1.5 + k / 10d);
		jp.jpSharpen.setStrength(3.25);
		jp.jpNoise.setStrength(7 + k);
		jp.jpNoise.setDenoiseDevice("gpu" + k);
		jp.jpShake.setSensitivity(0.3);
		jp.jpShake.setSmoothNrFrames(0.5 + k);
		jp.jpShake.setAdaptiveCrop(true);
		jp.jpColor.setLevels(0.1, 0.4, 0.9 - k / 100d);
		jp.jpColor.setExposure(-1.5);
		jp.jpColor.setSaturation(1.7);
		jp.jpColor.setTemp(12 + k);
		jp.jpColor.setTint(-20);
		jp.jpColor.setAutoLevelsRequested(true);
		jp.jpRotate.setAngle(-90 + k);
		jp.jpRotate.setCropRect(new Rectangle4d(0.1, 0.2, 0.5, 0.6));
		jp.jpEffect.setEffectName("sepia" + k);
		jp.jpFlicker.setThreshold(50 + k);
		jp.jpFlicker.setWindow(5 + k);
	}

	@Test
	public void xmlRoundTripsEverySetting() {
		Camera cam = new Camera("cam1", "", new Size(320, 240), 1, "Cam 1", "", null);
		// Registers cam as the only user camera so parsing can find the same object again, which
		// the assertSame below relies on.
		CameraLibrary.getInstance().setCamsUser(Arrays.asList(cam));
		Job job = Job.getJobDummy();
		job.setInterlaced(true);
		OutputSettings os = job.getOutputSettings();
		os.setFormat("AVI");
		os.setQuality(40);
		os.setOutSize(new Size(200, 100));
		os.setRemoveAudio(true);
		os.setChangeSpeed(true);
		os.setOutSpeed(1.5);
		os.setCutSectionsExportIndividually(true);
		setAll(job.getJobParts(), cam, 1);
		CutSection first = job.getCutSections().get(0);
		first.setStartFrame(3);
		first.setEndFrame(20);
		first.setOverrideJobParts(true);
		// The first section overrides with its own parts and no camera; the second gets parts
		// built with k = 3, is not set to override, and is disabled.
		setAll(first.getJobParts(), null, 2);
		CutSection second = new CutSection(job);
		second.setStartFrame(25);
		second.setEndFrame(40);
		second.setEnabled(false);
		setAll(second.getJobParts(), cam, 3);
		job.getCutSections().add(second);

		String xml = new JobXml().getSettings(job);
		Job copy = Job.getJobDummy();
		new JobXml().parseSettings(copy, xml);
		// Writing the parsed copy back must give identical XML, so every setting that is written
		// is also read.
		assertEquals(xml, new JobXml().getSettings(copy));
		assertTrue(copy.isInterlaced());
		assertEquals(100, copy.getOutputSettings().getOutHeight());
		assertSame(cam, copy.getJobParts().jpFisheye.getCamera());
		assertEquals(2, copy.getCutSections().size());
		CutSection c1 = copy.getCutSections().get(0), c2 = copy.getCutSections().get(1);
		assertTrue(c1.isOverrideJobParts());
		assertEquals(null, c1.getJobParts().jpFisheye.getCamera());
		assertEquals(25, c2.getStartFrame());
		assertFalse(c2.isEnabled());
		// With k = 3: window 5 + 3 = 8, levels high 0.9 - 3/100 = 0.87, crop height 0.6.
		assertEquals(8, c2.getJobParts().jpFlicker.getWindow());
		assertEquals(0.87, c2.getJobParts().jpColor.getLevelsHigh(), 1e-9);
		assertEquals(0.6, c2.getJobParts().jpRotate.getCropRect().h, 1e-9);
	}

	@Test
	public void changesReachThePersistorOnlyForRealJobs() throws Exception {
		final List<Boolean> saves = new ArrayList<>();
		// The load callback turns sharpen on, which the check on the new job relies on; each save
		// records its undo/redo flag.
		Job.setPersistor(new IJobPersistor() {
			@Override
			public boolean loadSettings(Job job) {
				job.getJobParts().jpSharpen.setEnabled(true);
				return true;
			}

			@Override
			public void saveSettings(Job job, boolean isUndoingOrRedoing) {
				saves.add(isUndoingOrRedoing);
			}
		});
		try {
			Job job = Job.getJob(clip);
			assertTrue(job.getJobParts().jpSharpen.isEnabled());
			// Loading the settings must not cause a save.
			assertEquals(0, saves.size());
			job.getJobParts().jpSharpen.setStrength(3);
			job.getJobParts().jpSharpen.setStrength(3);
			job.getCutSections().get(0).setEndFrame(30);
			job.setUndoingOrRedoing(true);
			job.setInterlaced(true);
			job.setUndoingOrRedoing(false);
			// Four setter calls must yield three saves, and the interlace change made while
			// undoing or redoing carries true.
			assertEquals(Arrays.asList(false, false, true), saves);

			// A change to a dummy job, a change to a section of a derived job, and a settings
			// parse into the real job must all add no save.
			Job.getJobDummy().getOutputSettings().setQuality(10);
			job.getCutSections().getCutSectionJobs().get(0).getCutSections().get(0).setStartFrame(5);
			new JobXml().parseSettings(job, new JobXml().getSettings(Job.getJobDummy()));
			assertEquals(3, saves.size());
		} finally {
			// Reset in finally so later tests don't save through this persistor.
			Job.setPersistor(null);
		}
	}

	@Test
	public void outSizeKeepsAspectRatio() throws Exception {
		OutputSettings os = Job.getJob(clip).getOutputSettings();
		// For the 320x240 clip the size is fitted inside the requested box at 4:3: a width of 160
		// limits it to 160x120, a height of 60 to 80x60.
		os.setOutSize(160, 240);
		assertEquals(new Size(160, 120), os.getOutSize());
		os.setOutSize(160, 60);
		assertEquals(new Size(80, 60), os.getOutSize());
		os.reset();
		assertEquals(new Size(320, 240), os.getOutSize());
		os.setFormat("JPG"); // a photo format is refused for a video
		assertEquals("MP4", os.getFormat());
		Job rot = Job.getJob(clip); // rotated: the aspect ratio of the rotated frame
		rot.getJobParts().jpRotate.setEnabled(true);
		rot.getJobParts().jpRotate.setAngle(90);
		// After a 90-degree turn the frame is 240x320 (3:4), so a 120x240 box gives 120x160.
		rot.getOutputSettings().setOutSize(120, 240);
		assertEquals(new Size(120, 160), rot.getOutputSettings().getOutSize());
	}

	@Test
	public void jobletPerEnabledSection() throws Exception {
		Job job = Job.getJob(clip);
		// Sections become 0..10, a disabled one, and 30..50 with its own parts; only the two
		// enabled ones become joblets.
		job.getCutSections().get(0).setEndFrame(10);
		CutSection off = new CutSection(job);
		off.setEnabled(false);
		CutSection own = new CutSection(job);
		own.setStartFrame(30);
		own.setOverrideJobParts(true);
		job.getCutSections().add(off);
		job.getCutSections().add(own);

		List<Job> joblets = job.getCutSections().getCutSectionJobs();
		assertEquals(2, joblets.size());
		Job a = joblets.get(0), b = joblets.get(1);
		assertEquals(1, b.getCutSections().size());
		assertEquals(10, a.getCutSections().get(0).getEndFrame());
		assertEquals(30, b.getCutSections().get(0).getStartFrame());
		assertEquals(50, b.getCutSections().get(0).getEndFrame());
		// A section without override shares the parent's JobParts object and one with override
		// uses its own; analysis data and file name carry over from the parent.
		assertSame(job.getJobParts(), a.getJobParts());
		assertSame(own.getJobParts(), b.getJobParts());
		assertSame(job.getAnalysisData(), b.getAnalysisData());
		assertEquals(clip, b.getFileName());
	}

}
