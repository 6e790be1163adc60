package org.op.video.processor.ffmpeg;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Writes a downsized copy of a video (without audio) to a temp file.
 */
public class VideoDownsizer {

	/**
	 * Downsizes in the background, then calls onDone with the copy's path (null when it failed).
	 */
	public void beginDownsizeVideo(final String path, final int w, final int h, final Delegs.StringObserver onDone) {
		final Thread t = ThreadTools.getThread(() -> {
			String result = null;
			try {
				final File out = FileTools.createTempFile("downsized", "mp4");
				final FfMpegExecutor ex = FfMpegExecutor.create();
				for (String a : new String[] { "-i", path, "-vf", "scale=" + (w & ~1) + ":" + (h & ~1), "-an", "-c:v",
						"libx264", "-preset", "veryfast", "-crf", "18", "-pix_fmt", "yuv420p", "-y", out.getPath() })
					ex.addArgument(a);
				ex.execute(true, "");
				if (ex.waitFor() == 0)
					result = out.getPath();
				else
					JavaApplication.log("Downsizing " + path + " failed: " + ex.getErrorText());
			} catch (Exception e) {
				JavaApplication.log(e);
			}
			onDone.invoke(result);
		});
		t.setDaemon(true);
		t.start();
	}

}
