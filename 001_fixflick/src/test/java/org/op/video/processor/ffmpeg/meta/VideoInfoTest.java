/*
 * Probes a generated clip and a single PNG frame taken from it, checking size, rate, frame count,
 * duration, audio, interlacing and codec text. It also checks that probing a text file or a
 * missing path throws.
 */
package org.op.video.processor.ffmpeg.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.video.processor.ffmpeg.VideoPipelineTest;

public class VideoInfoTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void probesVideoAndImage() throws Exception {
		final String clip = VideoPipelineTest.makeClip(tmp.getRoot());
		final VideoInfo vi = VideoInfo.probe(clip);
		assertEquals(320, vi.getVideo().getWidth());
		assertEquals(240, vi.getVideo().getHeight());
		assertEquals(25, vi.getVideo().getFrameRate(), 0.001);
		// 2 s at 25 fps gives 50 frames; the duration may be off by up to 50 ms.
		assertEquals(50, vi.getVideo().getFramesCount());
		assertEquals(2000, vi.getDurationMs(), 50);
		assertTrue(vi.hasAudio());
		assertFalse(vi.isImage());
		assertFalse(vi.getVideo().isInterlaced());
		assertTrue(vi.getMetaText().contains("h264"));

		final File png = tmp.newFile("p.png");
		// -frames:v 1 writes a single video frame, so the PNG is expected to count one frame and
		// have no audio.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", clip, "-frames:v", "1", png.getPath())
				.start().waitFor());
		final VideoInfo pi = VideoInfo.probe(png.getPath());
		assertTrue(pi.isImage());
		assertFalse(pi.hasAudio());
		assertEquals(1, pi.getVideo().getFramesCount());
	}

	@Test
	public void refusesNonMedia() throws Exception {
		final File txt = tmp.newFile("notes.txt");
		final StringBuilder sb = new StringBuilder();
		// A non-empty text file of 1000 numbered lines, which probing is expected to reject.
		for (int i = 0; i < 1000; i++)
			sb.append(i).append('\n');
		Files.writeString(txt.toPath(), sb);
		for (String p : new String[] { txt.getPath(), new File(tmp.getRoot(), "missing.mp4").getPath() }) {
			try {
				VideoInfo.probe(p);
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// cannot swallow it. A probe that returns normally fails the test with the path as
				// the message.
				fail(p);
			} catch (Exception expected) {
			}
		}
	}

}
