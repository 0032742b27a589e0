package com.bravelin.util;

import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * An editing context that complains loudly, with a stack trace, when it is saved without being
 * locked, so that missing lock() calls show up in the log.
 */
public class LockErrorScreamerEditingContext extends EOEditingContext {
	private static Logger _logger = LoggerUtils.getLogger(LockErrorScreamerEditingContext.class);

	private int _lockCount = 0;

	public LockErrorScreamerEditingContext() {
		super();
	}

	public LockErrorScreamerEditingContext(EOObjectStore parentObjectStore) {
		super(parentObjectStore);
	}

	@Override
	public void lock() {
		super.lock();
		_lockCount++;
	}

	@Override
	public void unlock() {
		_lockCount--;
		super.unlock();
	}

	@Override
	public void saveChanges() {
		if (_lockCount <= 0) {
			_logger.error("Editing context " + this + " is saved without being locked.", new Exception("STACK TRACE"));
		}
		super.saveChanges();
	}
}
