/*
 * Holds one eagerly created instance, reached through getInstance, with per-instance state for
 * registering hinted controls: a copy-on-write list, a lock object, a one-permit semaphore and a
 * volatile enabled flag that starts false.
 */
package org.op.tools.fx;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.op.tools.fx.controls.popover.HintedControl;

/**
 * Not implemented yet: adding a hint currently does nothing.
 *
 */
public class AppHints {

	//---------- CLASS ----------------------------------------------------------------------------

	private static AppHints instance = new AppHints();

	/**
	 * Returns the same instance on every call. It is built during class initialization, which the
	 * language already makes thread-safe.
	 */
	public static AppHints getInstance() {
		return instance;
	}

	//---------- INSTANCE -------------------------------------------------------------------------

	@SuppressWarnings("unused")
	private final CopyOnWriteArrayList<HintedControl> registeredControls;
	@SuppressWarnings("unused")
	private final Object lock = new Object();
	@SuppressWarnings("unused")
	private final Semaphore turnOffOn = new Semaphore(1);


	private volatile boolean enabled = false;


	//-------------------------------------------------------------------------
	// PUBLIC METHODS


	public void addHint(HintedControl control){
	}


	//-------------------------------------------------------------------------
	// CONSTRUCTOR


	private AppHints(){
		registeredControls = new CopyOnWriteArrayList<>();
	}



}
