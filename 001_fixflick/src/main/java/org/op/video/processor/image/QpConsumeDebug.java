/*
 * Starts a daemon thread that takes frames from the queue until one whose Mat is null. It releases
 * each frame's Mat, then logs the count and elapsed time and calls every finished observer.
 */
package org.op.video.processor.image;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.Image2Process;

/**
 * Drains a frame queue up to its end marker (getMat()==null), counting and releasing the frames; for trying out readers.
 */
public class QpConsumeDebug {

	public final List<Delegs.VoidObserver> observersFinished = new CopyOnWriteArrayList<>();

	private final BlockingQueue<Image2Process> in;


	public QpConsumeDebug(BlockingQueue<Image2Process> in) {
		this.in = in;
	}

	public void begin() {
		final Thread t = ThreadTools.getThread(() -> {
			final long start = System.currentTimeMillis();
			int count = 0;
			try {
				Image2Process i2p;
				// The end marker has no Mat, so it is neither released nor counted.
				while ((i2p = in.take()).getMat() != null) {
					i2p.getMat().release();
					count++;
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop early, but the count is still logged and the
				// observers are still called.
				JavaApplication.log(e);
			}
			JavaApplication.log("QpConsumeDebug: " + count + " frames in " + (System.currentTimeMillis() - start) + " ms");
			for (Delegs.VoidObserver o : observersFinished)
				o.invoke();
		});
		t.setDaemon(true);
		t.start();
	}

}
