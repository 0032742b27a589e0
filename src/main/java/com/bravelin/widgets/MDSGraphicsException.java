/*
 * Checked exception that generateJpegImage throws when drawing cannot be turned into JPEG bytes.
 */
package com.bravelin.widgets;

public class MDSGraphicsException extends Exception {

	public MDSGraphicsException() {
		super();
	}

	public MDSGraphicsException(String msg) {
		super(msg);
	}
}
