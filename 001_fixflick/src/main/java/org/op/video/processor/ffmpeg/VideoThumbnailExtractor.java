/*
 * Extracts one 160-pixel-wide thumbnail per second of a video job on a background thread, through
 * a single shared instance. Starting a new extraction stops the running one, and a job counts as
 * done only if its run is still current when the stream ends.
 */
package org.op.video.processor.ffmpeg;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

/**
 * Extracts one small thumbnail per second of a video in the background (Job.addVideoThumbnail).
 */
public class VideoThumbnailExtractor {

	//---------- CLASS ----------------------------------------------------------------------------

	private static final VideoThumbnailExtractor extractor = new VideoThumbnailExtractor();

	public static VideoThumbnailExtractor getExtractor() {
		return extractor;
	}

	//---------- INSTANCE -------------------------------------------------------------------------

	private final Set<Job> done = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private QpVideoFramesReader reader;


	private VideoThumbnailExtractor() {
	}

	/**
	 * Starts extracting the job's thumbnails (at 0, 1000, 2000... ms) unless that was done already;
	 * cancels an extraction still running.
	 */
	public synchronized void beginExtractThumbnails(final Job job) {
		cancel();
		if (job.isImage() || done.contains(job))
			return;
		final QpVideoFramesReader r = QpVideoFramesReader.getReader(job, new String[0],
				new String[] { "-vf", "fps=1,scale=160:-2" }, "thumbnails");
		reader = r;
		final Thread t = ThreadTools.getThread(() -> {
			try {
				Image2Process i2p;
				// Frames arrive one second apart (fps=1), so the time grows by 1000 ms per frame;
				// a null mat ends the stream.
				for (long ms = 0; (i2p = r.getOutQueue().take()).getMat() != null; ms += 1000)
					job.addVideoThumbnail(ms, i2p.getMat());
			} catch (InterruptedException e) {
				JavaApplication.log(e);
			}
			synchronized (this) {
				// A replaced or cancelled run no longer owns reader, so its job is not marked done
				// and is extracted again on the next call.
				if (reader == r) {
					done.add(job);
					reader = null;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		r.begin();
	}

	public synchronized void cancel() {
		if (reader != null)
			reader.stop();
		reader = null;
	}

}
