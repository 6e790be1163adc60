package org.op.tools.threading;

import java.util.ArrayList;
import java.util.List;

/** Thread helpers; threads made by getThread are interrupted by terminate(). */
public class ThreadTools{

	private static final List<Thread> threads = new ArrayList<Thread>();

	/** sleeps, ignoring interruption */
	public static void sleep(final long ms){
		try{
			Thread.sleep(ms);
		}catch (InterruptedException ex){
			// the callers poll their own stop condition
		}
	}

	/** a new, unstarted thread tracked for terminate() */
	public static Thread getThread(final Runnable r){
		final Thread t = new Thread(r);
		synchronized (threads){
			threads.removeIf(old -> old.getState()==Thread.State.TERMINATED);
			threads.add(t);
		}
		return t;
	}

	/** interrupts all tracked threads that are still running */
	public static void terminate(){
		synchronized (threads){
			for (final Thread t : threads){
				t.interrupt();
			}
			threads.clear();
		}
	}

}
