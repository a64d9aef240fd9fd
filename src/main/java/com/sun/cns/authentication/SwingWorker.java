package com.sun.cns.authentication;

import javax.swing.SwingUtilities;

/**
 * SwingWorker runs a piece of work on its own thread and then reports back
 * on the event dispatch thread.
 */
public abstract class SwingWorker {

	/**
	 * construct does the work. It is run on the worker's own thread.
	 * @return Object the result of the work
	 */
	public abstract Object construct();

	/**
	 * finished is called on the event dispatch thread once construct has returned.
	 * It does nothing unless overridden.
	 */
	public void finished() {
	}

	/**
	 * start runs construct on a new thread, then finished on the event dispatch thread.
	 */
	public void start() {
		// construct's return value is dropped, so finished receives nothing; a subclass must keep
		// its own result. start returns at once.
		new Thread() {
			public void run() {
				construct();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		}.start();
	}
}
