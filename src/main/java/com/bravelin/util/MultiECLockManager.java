package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;

import java.lang.ref.WeakReference;

/**
 * Locks a session's editing contexts together: the session calls lock() when it wakes up and
 * unlock() when it goes to sleep. A context registered while the manager is locked is locked at
 * once, and one unregistered then is unlocked. Contexts are held weakly, so a component's context
 * that nobody uses any more does not stay registered.
 */
public class MultiECLockManager {
	/** A session whose editing contexts a MultiECLockManager locks. */
	public interface Session {
		public MultiECLockManager ecLockManager();
	}

	/** WeakReferences to the registered contexts; a context registered twice is locked twice. */
	private final NSMutableArray _references = new NSMutableArray();
	private boolean _isLocked = false;

	public synchronized void registerEditingContext(EOEditingContext ec) {
		if (ec == null) {
			return;
		}
		_references.addObject(new WeakReference(ec));
		if (_isLocked) {
			ec.lock();
		}
	}

	public synchronized void unregisterEditingContext(EOEditingContext ec) {
		for (int i = _references.count() - 1; i >= 0; i--) {
			if (((WeakReference) _references.objectAtIndex(i)).get() == ec) {
				_references.removeObjectAtIndex(i);
				if (_isLocked) {
					ec.unlock();
				}
				return;
			}
		}
	}

	public synchronized void lock() {
		for (int i = _references.count() - 1; i >= 0; i--) {
			EOEditingContext ec = (EOEditingContext) ((WeakReference) _references.objectAtIndex(i)).get();
			if (ec == null) {
				_references.removeObjectAtIndex(i);
			} else {
				ec.lock();
			}
		}
		_isLocked = true;
	}

	public synchronized void unlock() {
		for (int i = 0; i < _references.count(); i++) {
			EOEditingContext ec = (EOEditingContext) ((WeakReference) _references.objectAtIndex(i)).get();
			if (ec != null) {
				ec.unlock();
			}
		}
		_isLocked = false;
	}
}
