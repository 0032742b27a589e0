/* Stand-in for WebObjects' com.webobjects.eocontrol._EOCheapCopyMutableArray: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;

/**
 * The array of a to-many relationship. As an array fault it is empty until it is filled by its
 * handler; EOCustomObject.storedValueForKey fills it before giving it out.
 */
public class _EOCheapCopyMutableArray extends com.webobjects.foundation.NSMutableArray implements EOFaulting {
	private EOFaultHandler _faultHandler;

	public _EOCheapCopyMutableArray() {
	}

	public _EOCheapCopyMutableArray(NSArray array) {
		super(array);
	}

	/** An array fault. */
	public _EOCheapCopyMutableArray(EOFaultHandler handler) {
		_faultHandler = handler;
	}

	public boolean isFault() {
		return _faultHandler != null;
	}

	public EOFaultHandler faultHandler() {
		return _faultHandler;
	}

	public void turnIntoFault(EOFaultHandler handler) {
		removeAllObjects();
		_faultHandler = handler;
	}

	public void clearFault() {
		_faultHandler = null;
	}

	/** Fills the array through its handler; it stays a fault if that fails. */
	public void willRead() {
		EOFaultHandler handler = _faultHandler;
		if (handler != null) {
			_faultHandler = null;
			try {
				handler.completeInitializationOfObject(this);
			} catch (RuntimeException e) {
				removeAllObjects();
				_faultHandler = handler;
				throw e;
			}
		}
	}
}
