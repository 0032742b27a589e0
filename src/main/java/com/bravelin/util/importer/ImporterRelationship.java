package com.bravelin.util.importer;

/**
 * A column whose text names a related object: the object of entity targetEntityName whose
 * targetAttributeName matches the cell is located (or created) and set on relationshipName.
 * A null relationshipName leaves setting the relationship to the post-processor, a null eoLocator
 * uses the importer's default locator, and a null eoInitializer the default initialization.
 */
public class ImporterRelationship extends ImporterColumn {

	public String relationshipName;
	public String targetEntityName;
	public String targetAttributeName;
	public EOLocator eoLocator;
	public EOInitializer eoInitializer;

	public ImporterRelationship(String columnName, boolean requiredForNewRecords,
			ObjectParser parser, String relationshipName, String targetEntityName,
			String targetAttributeName, EOLocator eoLocator, EOInitializer eoInitializer) {
		this(columnName, requiredForNewRecords, parser, relationshipName, targetEntityName,
				targetAttributeName, eoLocator, eoInitializer, null);
	}

	public ImporterRelationship(String columnName, boolean requiredForNewRecords,
			ObjectParser parser, String relationshipName, String targetEntityName,
			String targetAttributeName, EOLocator eoLocator, EOInitializer eoInitializer,
			ImporterColumnPostProcessor postProcessor) {
		super(columnName, requiredForNewRecords, parser, postProcessor);
		this.relationshipName = relationshipName;
		this.targetEntityName = targetEntityName;
		this.targetAttributeName = targetAttributeName;
		this.eoLocator = eoLocator;
		this.eoInitializer = eoInitializer;
	}

}
