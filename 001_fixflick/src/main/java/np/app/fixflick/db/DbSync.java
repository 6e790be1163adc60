/*
 * A one-permit semaphore serves as a single writer lock; acquireWriter blocks until the permit is
 * free and logs an interrupt rather than rethrowing it.
 */
package np.app.fixflick.db;

import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;

/**
 * single writer lock for the database
 */
public class DbSync {

	public static void acquireWriter() {
		try {
			writerSemaphore.acquire();
		} catch (InterruptedException e) {
			JavaApplication.log(e);
		}
	}

	public static void releaseWriter() {
		writerSemaphore.release();
	}

	private static Semaphore writerSemaphore = new Semaphore(1);

}
