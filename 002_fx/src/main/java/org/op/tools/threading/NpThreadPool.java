/*
 * Hands out fixed-size executors of daemon threads, either one shared per name or a new one per
 * call, and remembers every executor made so shutdownNow can stop them all. getExecutor holds the
 * lock while it looks up or creates, and replaces a shared executor that was shut down. Threads
 * are named after the executor plus a counter, and idle ones end after 30 seconds, so an unused
 * executor keeps no threads.
 */
package org.op.tools.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Named executors of daemon threads; idle threads end after a while. */
public class NpThreadPool{

	private static final NpThreadPool instance = new NpThreadPool();

	public static NpThreadPool getInstance(){
		return instance;
	}

	private final Map<String, ExecutorService> shared = new HashMap<String, ExecutorService>();
	/**
	 * Held weakly, so this set alone does not keep an executor reachable.
	 */
	private final Set<ExecutorService> created = Collections.newSetFromMap(new WeakHashMap<ExecutorService, Boolean>());

	private NpThreadPool(){
	}

	/** the executor shared under this name */
	public ExecutorService getExecutor(final String name, final int threads){
		return getExecutor(name, threads, false);
	}

	/** with alwaysNew, a new executor of its own; else the one shared under this name */
	public synchronized ExecutorService getExecutor(final String name, final int threads, final boolean alwaysNew){
		ExecutorService executor = alwaysNew ? null : shared.get(name);
		if (executor==null || executor.isShutdown()){
			// At least one thread, since a pool with a maximum size of 0 is rejected by
			// ThreadPoolExecutor.
			executor = create(name, Math.max(1, threads));
			created.add(executor);
			if (!alwaysNew){
				shared.put(name, executor);
			}
		}
		return executor;
	}

	/** interrupts and stops all executors */
	public void shutdownNow(){
		final List<ExecutorService> all;
		synchronized (this){
			// Copied and cleared under the lock, then stopped outside it, so callers of
			// getExecutor are not held up by the shutdowns.
			all = new ArrayList<ExecutorService>(created);
			created.clear();
			shared.clear();
		}
		for (final ExecutorService executor : all){
			executor.shutdownNow();
		}
	}

	private static ExecutorService create(final String name, final int threads){
		final AtomicInteger nr = new AtomicInteger();
		final ThreadFactory factory = new ThreadFactory(){
			@Override
			public Thread newThread(final Runnable r){
				final Thread t = new Thread(r, name+"-"+nr.incrementAndGet());
				// Daemon threads do not keep the JVM running at exit.
				t.setDaemon(true);
				return t;
			}
		};
		// Core and maximum size match and the queue is unbounded, so tasks beyond the thread count
		// wait in the queue.
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
		// Lets even core threads end after 30 idle seconds.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

}
