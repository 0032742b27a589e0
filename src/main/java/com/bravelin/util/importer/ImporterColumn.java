package com.bravelin.util.importer;

/** This abstract class represents a column which gets imported. It defines
  * some of its attributes like its name, the ObjectParser used on it, its 
  * required-ness in new records, and an optional post-processor for the
  * column.
  */
public abstract class ImporterColumn {

	/**
	 * Public fields set only by the constructor, which accepts nulls without checking.
	 */
	public String name;
	public boolean requiredForNewRecords;
	public ObjectParser parser;
	public ImporterColumnPostProcessor postProcessor;

	/**
	 * Named values for the requiredForNewRecords constructor argument.
	 */
	public static final boolean REQUIRED = true;
	public static final boolean NOT_REQUIRED = false;

	public ImporterColumn(String columnName, boolean requiredForNewRecords,
	  ObjectParser parser, ImporterColumnPostProcessor postProcessor) {
		this.name = columnName;
		this.requiredForNewRecords = requiredForNewRecords;
		this.parser = parser;
		this.postProcessor = postProcessor;
	}

}
