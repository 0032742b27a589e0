package com.bravelin.util;

import com.webobjects.foundation.NSForwardException;

/**
 * Runs a task on a thread of its own and gives up on it after a timeout.
 */
public class TimeoutController {

	/** The task did not finish in time. */
	public static class TimeoutException extends Exception {
		public TimeoutException(String message) {
			super(message);
		}
	}

	/**
	 * Runs the task (through a ThreadTimer) and waits at most timeout milliseconds for it; a task
	 * still running then is interrupted and TimeoutException thrown.
	 */
	public static void execute(final Runnable task, long timeout) throws TimeoutException {
		ThreadTimer timer = new ThreadTimer((int) Math.min(timeout, Integer.MAX_VALUE), new ThreadTimer.Timeable() {
			public void executeUntilTimeout() {
				task.run();
			}
		});
		try {
			timer.execute();
		} catch (ThreadTimer.TimeExpiredException e) {
			throw new TimeoutException("Task " + task + " did not finish within " + timeout + " ms.");
		} catch (Throwable t) {
			throw NSForwardException._runtimeExceptionForThrowable(t);
		}
	}
}
