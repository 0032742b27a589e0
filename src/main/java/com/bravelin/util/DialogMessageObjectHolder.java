package com.bravelin.util;

/**
 * A component that owns a DialogMessage, through which helpers report to the user.
 */
public interface DialogMessageObjectHolder {
	public DialogMessage dialogMessageObject();
}
