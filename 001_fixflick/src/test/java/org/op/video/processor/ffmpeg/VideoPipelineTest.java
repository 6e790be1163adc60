/*
 * Exercises the ffmpeg frame reader, a four-thread filterer and the renderer on a generated test
 * clip. Reader output feeds the filterer's input queue. The filterer's output is drained until an
 * item with a null Mat, and the test checks count, order, size and seeking. A second test renders
 * two cut sections at double speed, probes the file, and checks that a canceled render leaves no
 * output.
 */
package org.op.video.processor.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.video.filter.ImageFilter;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.op.video.processor.image.QpImageFilterer;

public class VideoPipelineTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path of the clip made once in init and shared by both tests.
	 */
	static String clip;

	/** a 2 s clip, 320x240, 25 fps, with a sine tone */
	public static String makeClip(File dir) throws Exception {
		final File f = new File(dir, "clip.mp4");
		// testsrc for 2 s at 25 fps gives 50 frames. -y overwrites, so other tests can call this
		// for a folder that already has the clip.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=2:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p",
				"-shortest", f.getPath()).inheritIO().start().waitFor());
		return f.getPath();
	}

	@BeforeClass
	public static void init() throws Exception {
		CvLib.loadLibrary();
		clip = makeClip(tmp.getRoot());
	}

	private static List<Image2Process> drain(BlockingQueue<Image2Process> q) throws InterruptedException {
		final List<Image2Process> l = new ArrayList<>();
		// take blocks until an item arrives. The loop ends at the first item whose Mat is null and
		// leaves that end marker out of the list.
		for (Image2Process i; (i = q.take()).getMat() != null;)
			l.add(i);
		return l;
	}

	@Test
	public void readsFramesInOrderThroughThreadedFilterer() throws Exception {
		final Job job = Job.getJob(clip);
		final QpVideoFramesReader r = QpVideoFramesReader.getReader(job, new String[0], new String[0], "t");
		// A random sleep of 0 to 7 ms makes the four filter threads finish out of order. The index
		// check below then shows that output still comes in frame order.
		final List<ImageFilter> slow = List.of(new ImageFilter() {
			@Override
			public void filter(Image2Process img) {
				try {
					Thread.sleep(ThreadLocalRandom.current().nextInt(8));
				} catch (InterruptedException e) {
				}
			}
		});
		final QpImageFilterer f = new QpImageFilterer(r.getOutQueue(), 4, slow);
		f.begin();
		r.begin();
		final List<Image2Process> frames = drain(f.getOutQueue());
		assertEquals(50, frames.size());
		for (int i = 0; i < 50; i++)
			assertEquals(i, frames.get(i).getFrameIndex());
		assertEquals(320, frames.get(0).getMat().width());
		assertEquals(240, frames.get(0).getMat().height());

		// -ss 1 goes before the input and -s 160x120 after it. At 25 fps, starting at 1 s leaves
		// frames 25 to 49. The indices are expected to stay absolute rather than restart at 0.
		final QpVideoFramesReader seek = QpVideoFramesReader.getReader(job, new String[] { "-ss", "1" },
				new String[] { "-s", "160x120" }, "t");
		seek.begin();
		final List<Image2Process> rest = drain(seek.getOutQueue());
		assertEquals(25, rest.size());
		assertEquals(25, rest.get(0).getFrameIndex());
		assertEquals(49, rest.get(24).getFrameIndex());
		assertEquals(160, rest.get(0).getMat().width());
	}

	@Test
	public void rendersSectionsWithSpeedAndAudio() throws Exception {
		final Job job = Job.getJob(clip);
		job.getCutSections().get(0).setEndFrame(20);
		final CutSection second = new CutSection(job);
		second.setStartFrame(30);
		job.getCutSections().add(second);
		job.getOutputSettings().setChangeSpeed(true);
		job.getOutputSettings().setOutSpeed(2);
		job.getOutputSettings().setOutSize(160, 120);
		final String out = new File(tmp.getRoot(), "out.mp4").getPath();
		// A one-element array lets the lambda record the last progress value; the final value is
		// expected to be 1.
		final double[] progress = { 0 };
		// The last argument is the cancel check; returning false lets the render run to the end.
		assertTrue(new VideoRenderer().render(job, out, p -> progress[0] = p, () -> false));
		assertEquals(1, progress[0], 0);
		final VideoInfo vi = VideoInfo.probe(out);
		assertEquals(40, vi.getVideo().getFramesCount());
		assertEquals(160, vi.getVideo().getWidth());
		assertEquals(120, vi.getVideo().getHeight());
		// Doubling the speed is expected to double the 25 fps rate to 50. At 50 fps, 40 frames
		// last 800 ms, which the duration check allows within 100 ms.
		assertEquals(50, vi.getVideo().getFrameRate(), 0.01);
		assertTrue(vi.hasAudio());
		assertEquals(800, vi.getDurationMs(), 100);

		final String canceled = new File(tmp.getRoot(), "canceled.mp4").getPath();
		// A cancel check that returns true makes render return false and remove any partial output
		// file.
		assertFalse(new VideoRenderer().render(job, canceled, p -> {
		}, () -> true));
		assertFalse(new File(canceled).exists());
	}

}
