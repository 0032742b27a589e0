package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.sql.SQLException;

/**
 * What the database updater and the importer need to know from a JDBC plug-in beyond what
 * WebObjects asks: schema generation options, SQL for changes to existing tables, and model
 * checks. Each plug-in's synchronization factory hands out its subclass (MDSPlugInExtensionsProvider).
 */
public abstract class MDSPlugInExtensions {
	private EOAdaptor _adaptor;

	public MDSPlugInExtensions(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	/** EOSchemaGeneration options for creating the schema of a new database. */
	public abstract NSDictionary schemaCreationOptions();

	/** EOSchemaSynchronization options for adding columns to existing tables. */
	public abstract NSDictionary columnInsertionOptions();

	/** EOSchemaSynchronization options for changing existing columns. */
	public abstract NSDictionary columnConversionOptions();

	/** Checks the database's limits on the model; null when the plug-in has none. */
	public ModelValidator.Validator modelValidator() {
		return null;
	}

	/** Whether the database's JDBC metadata reports identifiers in lower case. */
	public boolean reportsLowerCaseIdentifiers() {
		return false;
	}

	/** EOSQLExpressions to run on the connection before the schema is updated; none by default. */
	public NSArray preUpdateInitializationStatements() {
		return NSArray.EmptyArray;
	}

	/** EOSQLExpressions that allow null in the attribute's column. */
	public abstract NSArray statementsToMakeColumnNullable(EOAttribute attribute);

	/** The entity's columns that accept null in the database. */
	public NSArray nullableColumnsDetectedForEntity(EOEntity entity) throws SQLException {
		return MDSPlugInUtils.nullableColumnsDetectedForEntity(entity, reportsLowerCaseIdentifiers());
	}

	/** EOSQLExpressions that index the relationship's foreign key columns. */
	public abstract NSArray indexStatementsForRelationship(EORelationship relationship);

	/** EOSQLExpressions that index the attribute's column. */
	public abstract NSArray indexStatementsForAttribute(EOAttribute attribute);

	/**
	 * Makes the entity's primary key generator continue above the highest key in its table, after
	 * rows were inserted with keys of their own. Plug-ins whose generator needs no update keep
	 * this.
	 */
	public void updatePrimaryKeyGeneratorForEntity(String entityName) {
	}
}
