package com.bravelin.util;

/**
 * Measures elapsed wall-clock time in milliseconds, starting when it is made.
 */
public class MDSTimer {
	private long _startTime;

	public MDSTimer() {
		_startTime = System.currentTimeMillis();
	}

	/** The milliseconds since the start, and starts again from now. */
	public long restart() {
		long now = System.currentTimeMillis();
		long elapsed = now - _startTime;
		_startTime = now;
		return elapsed;
	}

	/** The milliseconds since the start. */
	public long stop() {
		return System.currentTimeMillis() - _startTime;
	}
}
