package com.bravelin.util.importer;

/**
 * A column mapped onto the attribute named attributeName.
 */
public class ImporterAttribute extends ImporterColumn {

	public String attributeName;

	public boolean isPrimaryKey;

	public boolean isSyncCandidate;

	/**
	 * No post-processor. Argument order is isSyncCandidate then isPrimaryKey, the reverse of the
	 * field declarations.
	 */
	public ImporterAttribute(String columnName, boolean requiredForNewRecords,
			boolean isSyncCandidate, boolean isPrimaryKey,
			ObjectParser parser, String attributeName) {
		this(columnName, requiredForNewRecords, isSyncCandidate, isPrimaryKey,
				parser, attributeName, null);
	}

	public ImporterAttribute(String columnName, boolean requiredForNewRecords,
			boolean isSyncCandidate, boolean isPrimaryKey,
			ObjectParser parser, String attributeName,
			ImporterColumnPostProcessor postProcessor) {
		super(columnName, requiredForNewRecords, parser, postProcessor);
		this.attributeName = attributeName;
		this.isPrimaryKey = isPrimaryKey;
		this.isSyncCandidate = isSyncCandidate;
	}

}
