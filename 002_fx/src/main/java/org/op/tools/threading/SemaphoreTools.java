package org.op.tools.threading;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Semaphore waits that end when the application terminates. */
public class SemaphoreTools{

	private static volatile boolean terminated = false;

	/** waits for a permit; false when interrupted or after terminate() */
	public static boolean acquire(final Semaphore s){
		try{
			while (!terminated){
				if (s.tryAcquire(100, TimeUnit.MILLISECONDS)){
					return true;
				}
			}
		}catch (InterruptedException ex){
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/** releases every thread waiting in acquire() */
	public static void terminate(){
		terminated = true;
	}

}
