/*
 * Holds the settings shared by every imported column: its name, whether new records require it,
 * the parser for its text and an optional post-processor.
 */
package com.bravelin.util.importer;

public abstract class ImporterColumn {
	public String name;
	public boolean requiredForNewRecords;
	public ObjectParser parser;
	public ImporterColumnPostProcessor postProcessor;
	
	public ImporterColumn(String columnName, boolean requiredForNewRecords, ObjectParser parser, ImporterColumnPostProcessor postProcessor) {
		this.name = columnName;
		this.requiredForNewRecords = requiredForNewRecords;
		this.parser = parser;
		this.postProcessor = postProcessor;
	}
}
