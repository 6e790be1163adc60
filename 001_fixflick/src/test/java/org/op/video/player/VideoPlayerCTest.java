/*
 * Drives the player controller with a fake view over tiny clips that ffmpeg generates, checking
 * stepping, seeking, filter preview, playback to the end and deinterlacing. The fake view queues
 * each TwoMats it is shown. The test takes them back with a timeout and recovers the frame index
 * from the mean grey level. Each test gets the controller through getInstance and sets its view
 * before asking for frames.
 */
package org.op.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.video.job.Job;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class VideoPlayerCTest {

	static {
		// The OpenCV native library must be loaded before any Mat or Core call, so it is done once
		// when the class loads.
		CvLib.loadLibrary();
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a view that records what it is given */
	static class FakeUi implements VideoPlayerUi {
		final Job job;
		/**
		 * Frames may arrive from another thread, so a blocking queue lets the test wait for each
		 * one in order.
		 */
		final LinkedBlockingQueue<TwoMats> shown = new LinkedBlockingQueue<>();
		/**
		 * Volatile because the controller sets it while the test polls it in a sleep loop.
		 */
		volatile boolean playing;
		/**
		 * When true the view asks for filtered previews; the raw view below sets it to false.
		 */
		boolean preview = true;

		FakeUi(Job job) {
			this.job = job;
		}

		@Override public Job getJob() { return job; }
		@Override public int getPrefVideoWidth() { return 64; }
		@Override public int getNrFrameToFetchBeforeCurrent() { return 2; }
		@Override public boolean isAudioPlay() { return false; }
		@Override public boolean isPreviewFilters() { return preview; }
		@Override public void showImage(TwoMats mats) { shown.add(mats); }
		@Override public void setIsLoading(boolean show) {}
		@Override public void hideLoadingImage() {}
		@Override public void updateSlider() {}
		@Override public void setIsPlaying(boolean p) { playing = p; }
		@Override public void setIsPlayingSound(boolean sound) {}
		@Override public void handlePlayerResized() {}

		TwoMats next() throws InterruptedException {
			// poll returns null after 20 s, so a frame that never comes fails with "no frame
			// shown" instead of hanging.
			TwoMats m = shown.poll(20, TimeUnit.SECONDS);
			assertTrue("no frame shown", m != null);
			return m;
		}

		/** frame k of the clip has the grey level 8.15 * k */
		int nextIndex() throws InterruptedException {
			// The clip's luma is 16 + 7k, and BGR decoding stretches it by 255/219 from 16. For
			// frame 3 the luma is 37 and the mean is about 24.45; 24.45 * 219 / 255 = 21, and 21 /
			// 7 = 3.
			return (int) Math.round(Core.mean(next().original).val[0] * 219 / 255 / 7);
		}
	}

	@Test
	public void stepsSeeksFiltersAndPlaysToTheEnd() throws Exception {
		File clip = new File(tmp.getRoot(), "clip.mp4");
		// The clip is 64x48 at 25 fps for 1.2 s, which is 30 frames. It is encoded with qp 0
		// (lossless) so the grey levels survive. Frame 29 has luma 16 + 203 = 219, still within
		// range.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"color=c=black:s=64x48:r=25:d=1.2,geq=lum='16+N*7':cb=128:cr=128", "-c:v", "libx264", "-qp", "0",
				"-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		Job job = Job.getJob(clip.getPath());
		assertEquals(30, job.getFramesCount());
		VideoPlayerC vpc = VideoPlayerC.getInstance();
		FakeUi ui = new FakeUi(job);
		vpc.setUi(ui);
		vpc.showNextFrame(ui, true);
		assertEquals(0, ui.nextIndex());
		// After the first frame, clearing this flag makes the next call show the following frame.
		// The show index then points one past it, at 2.
		vpc.setFirstFrameShown(ui, false);
		vpc.showNextFrame(ui, true);
		assertEquals(1, ui.nextIndex());
		assertEquals(2, vpc.getShowFrameIndex());
		// Stepping back from show index 2, the test expects frame 0.
		vpc.showPrevFrame(ui);
		assertEquals(0, ui.nextIndex());
		// Seeking to 20 and clearing the flag makes the next call show frame 20 itself and leave
		// the index at 21.
		vpc.setShowFrameIndex(ui, 20);
		vpc.setFirstFrameShown(ui, false);
		vpc.showNextFrame(ui, true);
		assertEquals(20, ui.nextIndex());
		assertEquals(21, vpc.getShowFrameIndex());

		job.getJobParts().jpEffect.setEffectName("Sepia");
		job.getJobParts().jpEffect.setEnabled(true);
		vpc.applyFilters();
		// Mean channels are in BGR order, so val[2] is red and val[0] is blue. On a grey frame,
		// sepia must raise red above blue by more than 20.
		Scalar s = Core.mean(ui.next().filtered);
		assertTrue("sepia: red over blue", s.val[2] > s.val[0] + 20);

		vpc.setPlaying(ui, true);
		// Playback from index 21 is expected to deliver frames 21 to 29 in order, each with the
		// filter still applied.
		for (int i = 21; i < 30; i++) {
			TwoMats m = ui.next();
			assertEquals(i, (int) Math.round(Core.mean(m.original).val[0] * 219 / 255 / 7));
			assertTrue(Core.mean(m.filtered).val[2] > Core.mean(m.filtered).val[0]);
		}
		// Waits at most 100 * 50 ms = 5 s for the view to be told playing has stopped.
		for (int i = 0; i < 100 && ui.playing; i++) {
			Thread.sleep(50);
		}
		assertFalse(ui.playing);
		assertFalse(vpc.isPlaying());
		// After the end, the job's current frame is expected to stay on the last frame, 29.
		assertEquals(29, job.getPlayerCurrentFrame());

		// each view gets the frames as it previews them (the controller outlives the views)
		FakeUi raw = new FakeUi(job);
		raw.preview = false;
		vpc.setUi(raw);
		vpc.showNextFrame(raw, true);
		TwoMats m = raw.next();
		// Without preview, the same Mat object is expected for both, by reference and not by
		// content.
		assertTrue(m.filtered == m.original);
		// Switching back to the previewing view is expected to bring the sepia filter back.
		vpc.setUi(ui);
		vpc.showNextFrame(ui, true);
		s = Core.mean(ui.next().filtered);
		assertTrue("sepia again", s.val[2] > s.val[0] + 20);
	}

	/** a deinterlaced job's frames come through yadif, also when deinterlacing is switched on while shown (the editor sets its view again) */
	@Test
	public void showsDeinterlacedFrames() throws Exception {
		File clip = new File(tmp.getRoot(), "interlaced.mp4");
		// The clip has 24-pixel-wide stripes at levels 235 and 16, shifting 6 pixels per frame.
		// The interlace filter weaves two frames into one, so neighbouring lines come from
		// different moments. Backslashes escape commas inside the filter graph.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"color=c=black:s=64x48:r=50:d=1,geq=lum='if(lt(mod(X-N*6\\,64)\\,24)\\,235\\,16)':cb=128:cr=128,interlace", "-c:v", "libx264",
				"-qp", "0", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		Job job = Job.getJob(clip.getPath());
		VideoPlayerC vpc = VideoPlayerC.getInstance();
		FakeUi ui = new FakeUi(job);
		vpc.setUi(ui);
		vpc.showNextFrame(ui, true);
		// A woven frame is expected to differ from its neighbour lines by more than 20 grey levels
		// on average.
		assertTrue("combed", combing(ui.next().original) > 20);
		job.setInterlaced(true);
		vpc.setUi(ui);
		vpc.showNextFrame(ui, true);
		// After yadif, each line should be close to the mean of its neighbours, so the measure is
		// expected to drop below 5.
		assertTrue("deinterlaced", combing(ui.next().original) < 5);
	}

	/** the mean difference of each line from the mean of its neighbours */
	private static double combing(Mat frame) {
		Mat grey = new Mat(), around = new Mat(), diff = new Mat();
		Imgproc.cvtColor(frame, grey, Imgproc.COLOR_BGR2GRAY);
		int h = grey.rows();
		// Averaging rows 0..h-3 with rows 2..h-1 gives the mean of the lines above and below each
		// interior row. For h = 48 that is 46 rows.
		Core.addWeighted(grey.rowRange(0, h - 2), 0.5, grey.rowRange(2, h), 0.5, 0, around);
		// For a 235 line between two 16 lines, the neighbour mean is 125.5 and the difference is
		// 109.5. Smooth content gives about 0.
		Core.absdiff(grey.rowRange(1, h - 1), around, diff);
		return Core.mean(diff).val[0];
	}
}
