package org.op.video.processor.image;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.filter.ImageFilter;
import org.op.video.processor.Image2Process;

/**
 * Filters the frames of an input queue with several threads into an output queue, keeping their order.
 * The end marker (getMat()==null) is passed on last. Also usable synchronously through filter().
 */
public class QpImageFilterer {

	public static final int QUEUE_SIZE = 10;

	private final BlockingQueue<Image2Process> in;
	private final BlockingQueue<Image2Process> out = new ArrayBlockingQueue<>(QUEUE_SIZE);
	private final int threads;
	private final List<ImageFilter> filters;


	/**
	 * @param in the frames to filter (may be null when only filter() is used)
	 * @param threads worker threads; the filters are applied concurrently to different frames
	 */
	public QpImageFilterer(BlockingQueue<Image2Process> in, int threads, List<ImageFilter> filters) {
		this.in = in;
		// There is always at least one worker.
		this.threads = Math.max(1, threads);
		this.filters = filters;
	}

	/**
	 * Filters one image in the caller's thread (in place).
	 */
	public void filter(Image2Process i2p) {
		ImageFilter.applyAll(filters, i2p);
	}

	public BlockingQueue<Image2Process> getOutQueue() {
		return out;
	}

	/**
	 * Starts filtering the input queue up to its end marker.
	 */
	public void begin() {
		final Thread t = ThreadTools.getThread(this::run);
		t.setName("QpImageFilterer");
		t.setDaemon(true);
		t.start();
	}

	private void run() {
		// A pool per run, shut down in the finally block.
		final ExecutorService pool = NpThreadPool.getInstance().getExecutor("QpImageFilterer", threads, true);
		final ArrayDeque<Future<Image2Process>> pending = new ArrayDeque<>();
		try {
			Image2Process i2p;
			while ((i2p = in.take()).getMat() != null) {
				final Image2Process img = i2p;
				// applyAll logs a failing filter itself
				pending.add(pool.submit(() -> {
					filter(img);
					return img;
				}));
				// Results leave only from the head, which keeps frame order. Beyond threads
				// pending frames the loop waits for the head, and heads that are already done go
				// out at once.
				while (!pending.isEmpty() && (pending.size() > threads || pending.peek().isDone()))
					out.put(pending.poll().get());
			}
			// The marker has arrived, so the rest is flushed in order before it.
			while (!pending.isEmpty())
				out.put(pending.poll().get());
			out.put(i2p);
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			pool.shutdownNow();
		}
	}

}
