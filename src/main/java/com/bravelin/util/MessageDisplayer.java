package com.bravelin.util;

/**
 * Something that shows the user a message. The type is 1 for information, 2 for a warning and 3
 * for an error; showButton asks for a button to dismiss it.
 */
public interface MessageDisplayer {
	public void displayMessage(String message, int type, boolean showButton);

	public void clearMessage();
}
