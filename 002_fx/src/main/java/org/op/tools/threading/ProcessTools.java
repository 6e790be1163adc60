package org.op.tools.threading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Starts processes and ends them all at shutdown. */
public class ProcessTools{

	private static final List<Process> processes = new ArrayList<Process>();

	/** starts the process and tracks it for terminate() */
	public static Process start(final ProcessBuilder b) throws IOException{
		final Process p = b.start();
		synchronized (processes){
			processes.removeIf(old -> !old.isAlive());
			processes.add(p);
		}
		return p;
	}

	/** destroys all tracked processes that are still running */
	public static void terminate(){
		synchronized (processes){
			for (final Process p : processes){
				p.destroy();
			}
			processes.clear();
		}
	}

}
