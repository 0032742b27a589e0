package com.bravelin.util.importer;

/**
 * Collects the errors of an import run for the page that started it.
 */
public class ImporterFeedback {

	public String errorMessages = "";
	public boolean foundErrors = false;

}
