/*
 * Runs the export progress dialog over real media and checks its results on disk. init makes a
 * test clip and a 64x48 JPEG with a white dot once per class. dialog loads the FXML controller on
 * the FX thread and hands it a map of job models and an output folder. The tests then call process
 * directly: one exports two cut sections and a rotated PNG, one cancels while rendering, and one
 * runs analysis only and inspects the analysis data.
 */
package np.app.fixflick.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.FxTestKit;
import np.app.fixflick.model.JobModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoPipelineTest;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ExportProgressDialogTest {

	@ClassRule
	public static TemporaryFolder tmp=new TemporaryFolder();
	/**
	 * Shared by all tests; set once in init.
	 */
	static String clip, photo;

	@BeforeClass
	public static void init() throws Exception {
		FxTestKit.start();
		clip=VideoPipelineTest.makeClip(tmp.getRoot());
		Mat m=new Mat(48, 64, CvType.CV_8UC3, new Scalar(40, 120, 200));
		Imgproc.circle(m, new Point(32, 24), 10, new Scalar(255, 255, 255), -1);
		photo=new File(tmp.getRoot(), "photo.jpg").getPath();
		Imgcodecs.imwrite(photo, m);
	}

	/**
	 * process is called on the test thread, not the FX thread, after this returns.
	 */
	static ExportProgressDialog dialog(HashMap<JobModel, List<JobModel>> jobs, String outFolder) throws Exception {
		FxRootControl<ExportProgressDialog> rc=FxTestKit.fx(() -> FxTools.load("/np/app/fixflick/view/ExportProgress.fxml"));
		rc.controller.setJobs(jobs, outFolder);
		return rc.controller;
	}

	@Test
	public void exportsSectionsIndividuallyAndPhotos() throws Exception {
		Job video=Job.getJob(clip);
		// With the sections ending at frame 20 and starting at frame 30, each part holds 20
		// frames, as asserted below.
		video.getCutSections().get(0).setEndFrame(20);
		CutSection second=new CutSection(video);
		second.setStartFrame(30);
		video.getCutSections().add(second);
		// Individual export writes one file per section, named with a _partN suffix.
		video.getOutputSettings().setCutSectionsExportIndividually(true);
		video.getOutputSettings().setOutSize(new Size(160, 120));
		Job png=Job.getJob(photo);
		png.getOutputSettings().setFormat("PNG");
		png.getOutputSettings().setOutSize(new Size(32, 24));
		png.getJobParts().jpRotate.setEnabled(true);
		// The 64x48 photo turned 90 degrees is 48 wide and 64 high; fitting it into 32x24 scales
		// by min(32/48, 24/64) = 0.375, which gives the 18x24 result checked below.
		png.getJobParts().jpRotate.setAngle(90); // 48x64 after the turn: fitted, not distorted
		File out=tmp.newFolder();
		assertTrue(dialog(JobModel.getJobsMap(List.of(new JobModel(video), new JobModel(png))), out.getPath()).process());

		String[] names=out.list();
		Arrays.sort(names);
		// The names are sorted because File.list gives no fixed order.
		assertArrayEquals(new String[] { "clip_fixed_part1.mp4", "clip_fixed_part2.mp4", "photo_fixed.png" }, names);
		for (int i=1; i <= 2; i++) {
			VideoInfo vi=VideoInfo.probe(new File(out, "clip_fixed_part" + i + ".mp4").getPath());
			assertEquals(20, vi.getVideo().getFramesCount());
			assertEquals(160, vi.getVideo().getWidth());
			assertTrue(vi.hasAudio());
		}
		File result=new File(out, "photo_fixed.png");
		// 0x89 is the first byte of the PNG signature, so the file was written as PNG and not just
		// named so.
		assertEquals((byte) 0x89, Files.readAllBytes(result.toPath())[0]);
		assertEquals(new Size(18, 24), Imgcodecs.imread(result.getPath()).size());
	}

	@Test
	public void cancelRemovesThePartialFile() throws Exception {
		Job video=Job.getJob(clip);
		// slow enough to cancel while rendering
		video.getJobParts().jpNoise.setEnabled(true);
		File out=tmp.newFolder(), file=new File(out, "clip_fixed.mp4");
		ExportProgressDialog d=dialog(JobModel.getJobsMap(List.of(new JobModel(video))), out.getPath());
		// The one-element array lets the worker lambda store process's result; it starts true so
		// that the false result is really observed.
		boolean[] ok={ true };
		Thread t=new Thread(() -> ok[0]=d.process());
		t.start();
		// Waits until the output file has been created or the worker has ended, so the cancel
		// lands mid-render.
		while (!file.exists() && t.isAlive()) {
			Thread.sleep(5);
		}
		d.fxHandleBtnCancel();
		// The join is capped at 20 s so a hung export cannot block the suite.
		t.join(20000);
		assertFalse(ok[0]);
		assertTrue(d.isCanceled());
		assertFalse(file.exists());
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void analysisOnlyFillsTheDataTheJobNeeds() throws Exception {
		Job video=Job.getJob(clip), image=Job.getJob(photo);
		video.getJobParts().jpShake.setEnabled(true);
		video.getJobParts().jpFlicker.setEnabled(true);
		// A raw map that puts each model in a list holding only itself, built by hand instead of
		// through getJobsMap.
		HashMap jobs=new HashMap();
		for (Job job:List.of(video, image)) {
			JobModel jm=new JobModel(job);
			jobs.put(jm, List.of(jm));
		}
		// No output folder is given, since the analysis-only run is not checked for files.
		ExportProgressDialog d=dialog(jobs, "");
		d.setAnalysisOnly(true);
		assertTrue(d.process());
		// The shake and flicker data each hold 50 entries for the clip, while the histogram range
		// is filled for both the video and the photo.
		assertEquals(50, video.getAnalysisData().getFrameTransList().size());
		assertEquals(50, video.getAnalysisData().getExposureDiffs().length);
		assertNotNull(video.getAnalysisData().getHistogramMinMax());
		assertNotNull(image.getAnalysisData().getHistogramMinMax());
	}
}
