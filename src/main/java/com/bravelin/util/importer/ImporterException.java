/*
 * Checked exception raised when a value or related object cannot be imported.
 */
package com.bravelin.util.importer;

public class ImporterException extends Exception {

	public ImporterException() {
		super();
	}

	public ImporterException(String msg) {
		super(msg);
	}

}
