/*
 * Verifies DbTools' single-permit lock. A thread whose semaAcquire failed may still call
 * semaRelease without freeing the holder's permit, and repeated releases never leave more than one
 * permit.
 */
package org.op.tools.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DbToolsSemaTest{

	/** callers release in finally even when acquire failed: that must not free the holder's permit, nor add one */
	@Test
	public void releaseFreesOnlyTheHoldersSinglePermit() throws Exception{
		final boolean[] failed = {false};
		assertTrue(DbTools.semaAcquire());
		final Thread interrupted = new Thread(() -> {
			// Interrupting the thread first makes semaAcquire fail at once, so the release below
			// comes from a non-holder.
			Thread.currentThread().interrupt();
			failed[0] = !DbTools.semaAcquire();
			DbTools.semaRelease();
		});
		interrupted.start();
		interrupted.join();
		assertTrue(failed[0]);

		final Thread waiter = new Thread(() -> {
			DbTools.semaAcquire();
			DbTools.semaRelease();
		});
		waiter.start();
		waiter.join(300);
		assertTrue("the holder's permit was freed by another thread", waiter.isAlive());
		// The first release frees the holder's permit for the waiter. The second must not add a
		// spare permit, which the next block checks.
		DbTools.semaRelease();
		DbTools.semaRelease();
		waiter.join(5000);
		assertFalse(waiter.isAlive());

		assertTrue(DbTools.semaAcquire());
		final Thread second = new Thread(DbTools::semaAcquire);
		// Daemon, so a thread stuck waiting cannot keep the JVM alive if the test fails.
		second.setDaemon(true);
		second.start();
		second.join(300);
		assertTrue("a double release left two permits", second.isAlive());
		DbTools.semaRelease();
		second.join(5000);
		assertFalse(second.isAlive());
	}

}
