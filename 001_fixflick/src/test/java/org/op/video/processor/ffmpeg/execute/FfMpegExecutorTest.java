/*
 * Runs ffmpeg through the executor: it pipes JPEG-encoded Mats into its stdin and probes the
 * resulting video, and it ends a process waiting on input through destroyAll. The create helper
 * adds each argument in order before execute is called.
 */
package org.op.video.processor.ffmpeg.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedOutputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.video.processor.ffmpeg.meta.VideoInfo;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class FfMpegExecutorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void init() {
		CvLib.loadLibrary();
	}

	private static FfMpegExecutor create(String... args) {
		final FfMpegExecutor ex = FfMpegExecutor.create();
		for (String a : args)
			ex.addArgument(a);
		return ex;
	}

	@Test
	public void pipeEncodesMats() throws Exception {
		final String out = new File(tmp.getRoot(), "mats.mp4").getPath();
		// as TestPlayground.createVid: JPEGs on stdin, closed, then destroy()
		final FfMpegExecutor ex = create("-f", "image2pipe", "-codec", "mjpeg", "-r", "10", "-i", "pipe:0", "-c:v",
				"libx264", "-pix_fmt", "yuv420p", "-y", out);
		ex.execute(true, "W");
		// The cast asserts that the executor hands out a buffered stream for stdin.
		final BufferedOutputStream os = (BufferedOutputStream) ex.getOutputStream();
		for (int i = 0; i < 15; i++) {
			final MatOfByte jpg = new MatOfByte();
			// A Mat of 120 rows by 160 columns, so the probed width is 160. The blue channel rises
			// by 15 per frame, up to 210 for frame 14, within 0 to 255.
			Imgcodecs.imencode(".jpg", new Mat(120, 160, CvType.CV_8UC3, new Scalar(i * 15, 100, 200)), jpg);
			os.write(jpg.toArray());
		}
		// Closing stdin ends ffmpeg's input so it can finish writing all 15 frames. destroy
		// follows, and then the file is probed.
		os.close();
		ex.destroy();
		final VideoInfo vi = VideoInfo.probe(out);
		assertEquals(15, vi.getVideo().getFramesCount());
		assertEquals(160, vi.getVideo().getWidth());
	}

	@Test
	public void destroyAllEndsRunningProcesses() throws Exception {
		// Raw 8x8 video is read from stdin and discarded. Nothing is written, so ffmpeg keeps
		// waiting until destroyAll is expected to end it with a non-zero exit code.
		final FfMpegExecutor ex = create("-f", "rawvideo", "-s", "8x8", "-i", "pipe:0", "-f", "null", "-");
		ex.execute(true, "W");
		FfMpegExecutor.destroyAll();
		assertNotEquals(0, ex.waitFor());
	}

}
