package com.bravelin.util;

/**
 * ThreadTimer executes in its own Thread with a specified timeout period.  If the Timeable has not finished
 * before that time expires, it is interrupted and a TimeExpiredException is recorded.
 * 
 */
public class ThreadTimer extends Thread {

    /**
     * TimeExpiredException is thrown by the ThreadTimer when the action does not complete in the allotted time
     */
    public static class TimeExpiredException extends RuntimeException {
        public TimeExpiredException () { };
        public TimeExpiredException (String msg) {
			super (msg);
        }
    }

    /**
     * ObjectReturnException provides a way for a Timeable to return an object by means of an exception.
     */
    public static class ObjectReturnException extends Exception {
        private Object _obj;
        public ObjectReturnException(Object obj) {
            super("This exception contains a data object intended as a return value from ThreadTimer.");
            _obj = obj;
        }
        public Object object() {
            return _obj;
        }
    }

    /**
     * Timeable is an object that can be run in a separate Thread
     */
    public interface Timeable {
        public void executeUntilTimeout() throws Throwable;
    }

    private int _length;
    private int _elapsed;

    private Throwable _throwable;
    private Timeable _timeable;

    protected int _rate = 100;

    /**
     * Volatile because cancel sets it from other threads while run reads it outside the lock.
     */
    private volatile boolean _stop = false;
    private boolean _timedOut = false;

    /**
     * Construct a ThreadTimer that will run the given Timable for a maximum of length milliseconds
     * 
	 * @param length timeout in ms for the timable to run
	 * @param timeable timable to execute in this thread timer context
	 */
    public ThreadTimer(int length, Timeable timeable) {
        _length = length;
        _timeable = timeable;
        _elapsed = 0;
    }

    /**
     * Blocking method that runs the Timeable's executeUntilTimeout.  Throws a TimeExpiredException if the 
     * Timeable times out.  If executeUntilTimeout throws an exception, that will be re-thrown.
     * 
     * @throws ObjectReturnException
     * @throws TimeExpiredException
     */
    public void execute() throws ObjectReturnException, Throwable {
        // The timer thread runs the polling loop, and execute blocks the caller until it finishes.
        start();
        try {
            // An interruption of the waiting caller is ignored, and the recorded throwable is
            // still checked.
            join();
        } catch (InterruptedException e) { }
        // This is either the timeable's own exception, which is how an ObjectReturnException
        // reaches the caller, or a TimeExpiredException.
        if (throwable() != null) {
            throw(throwable());
        }
    }

	 /**
	  * Abort the timer.
	  */
    public synchronized void cancel() {
        _stop = true;
    }

	/**
	 * Reset the timer
	 */
	public synchronized void reset() {
		// Restarts the elapsed count from zero and clears a cancel.
		_elapsed = 0;
		_stop = false;
	}

	/**
	 * Wraps a Timeable in a Thread to be run separate from the current thread.
	 */
    private static class TimeableThread extends Thread {
        private Timeable _timeable;
        private ThreadTimer _threadTimer;

        public TimeableThread(Timeable timeable, ThreadTimer threadTimer) {
            _timeable = timeable;
            _threadTimer = threadTimer;
        }

        public void run() {
            try {
                _timeable.executeUntilTimeout();
            } catch (Throwable t) {
                _threadTimer.setThrowable(t);
            }
        }
    }

    private synchronized Throwable throwable() {
        return _throwable;
    }

    private synchronized void setThrowable(Throwable t) {
        if (!_timedOut) {
            _throwable = t;
        }
    }

    public void run() {
        // The timeable runs in a second thread, while this thread only polls it.
        Thread thread = new TimeableThread(_timeable, this);

        thread.start();
        while (!_stop) {
            try {
                // Polls every _rate ms (100 by default). A length of 1000 expires once elapsed
                // reaches 1100, because the test is strictly greater.
                Thread.sleep(_rate);
            } catch (InterruptedException ioe) {
                // An interrupted sleep adds no elapsed time.
                continue;
            }

            synchronized (this) {
                if (!_stop) {
                    _elapsed += _rate;
                    // A timeable that has finished ends the loop without a timeout.
                    if (!thread.isAlive()) {
                    	break;
                	}
                    if (_elapsed > _length) {
                        _stop = true;
                        setThrowable(new TimeExpiredException("Timeout"));
                        _timedOut = true;
                        thread.interrupt();
                    }
                }
            }
        }
        // After a cancel, a timeable that is still running is interrupted as well.
        if (thread.isAlive()) {
            thread.interrupt();
        }
    }

}
