/*
 * Checked exception declared by the format methods for export failures.
 */
package com.bravelin.util.importer;

public class ExporterException extends Exception {

	public ExporterException(String msg) {
		super(msg);
	}
}
