/* Stand-in for WebObjects' com.webobjects.eoaccess.EOSynchronizationFactory: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates the DDL for a model: CREATE TABLE (column types from externalType with width, or
 * precision and scale; NOT NULL unless the attribute allows null), primary key and foreign key
 * constraints, added and changed columns. Entities sharing a table form one entity group.
 */
public class EOSynchronizationFactory implements EOSchemaSynchronization {
	public static final String CreateTablesKey = "createTables";
	public static final String DropTablesKey = "dropTables";
	public static final String CreatePrimaryKeySupportKey = "createPrimaryKeySupport";
	public static final String DropPrimaryKeySupportKey = "dropPrimaryKeySupport";
	public static final String PrimaryKeyConstraintsKey = "primaryKeyConstraints";
	public static final String ForeignKeyConstraintsKey = "foreignKeyConstraints";
	public static final String CreateDatabaseKey = "createDatabase";
	public static final String DropDatabaseKey = "dropDatabase";

	private final EOAdaptor _adaptor;

	public EOSynchronizationFactory(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	public EOSQLExpression _expressionForString(String string) {
		return _adaptor.expressionFactory().expressionForString(string);
	}

	public EOSQLExpression _expressionForEntity(EOEntity entity) {
		return _adaptor.expressionFactory().expressionForEntity(entity);
	}

	public boolean supportsSchemaSynchronization() {
		return true;
	}

	/** The entities with a table, grouped by table, in the order given. */
	protected NSArray<NSArray<EOEntity>> _entityGroups(NSArray entities) {
		Map<String, NSMutableArray<EOEntity>> groups = new LinkedHashMap<>();
		for (Object e : entities) {
			EOEntity entity = (EOEntity)e;
			if (entity.externalName() != null && entity.externalName().length() > 0) {
				groups.computeIfAbsent(entity.externalName().toUpperCase(), name -> new NSMutableArray<>()).addObject(entity);
			}
		}
		return new NSArray<NSArray<EOEntity>>(groups.values());
	}

	private static NSArray _statementsForGroups(NSArray entityGroups, java.util.function.Function<NSArray, NSArray> statementsForGroup) {
		NSMutableArray result = new NSMutableArray();
		for (Object group : entityGroups) {
			result.addObjectsFromArray(statementsForGroup.apply((NSArray)group));
		}
		return result;
	}

	public NSArray createTableStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0) {
			return NSArray.EmptyArray;
		}
		EOEntity first = (EOEntity)entityGroup.objectAtIndex(0);
		EOSQLExpression expression = _expressionForEntity(first);
		NSMutableArray<String> columnNames = new NSMutableArray<>();
		for (Object entity : entityGroup) {
			for (EOAttribute attribute : ((EOEntity)entity).attributes()) {
				if (attribute._isColumn() && !columnNames.containsObject(attribute.columnName().toUpperCase())) {
					expression.addCreateClauseForAttribute(attribute);
					columnNames.addObject(attribute.columnName().toUpperCase());
				}
			}
		}
		expression.setStatement("CREATE TABLE " + expression.sqlStringForSchemaObjectName(first.externalName()) + " (" + expression.listString() + ")");
		return new NSArray<>(expression);
	}

	public NSArray createTableStatementsForEntityGroups(NSArray entityGroups) {
		return _statementsForGroups(entityGroups, this::createTableStatementsForEntityGroup);
	}

	public NSArray dropTableStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0) {
			return NSArray.EmptyArray;
		}
		EOEntity first = (EOEntity)entityGroup.objectAtIndex(0);
		return new NSArray<>(_expressionForString("DROP TABLE " + _expressionForEntity(first).sqlStringForSchemaObjectName(first.externalName())));
	}

	public NSArray dropTableStatementsForEntityGroups(NSArray entityGroups) {
		return _statementsForGroups(entityGroups, this::dropTableStatementsForEntityGroup);
	}

	public NSArray primaryKeyConstraintStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0) {
			return NSArray.EmptyArray;
		}
		EOEntity first = (EOEntity)entityGroup.objectAtIndex(0);
		EOSQLExpression expression = _expressionForEntity(first);
		NSMutableArray<String> columns = new NSMutableArray<>();
		for (EOAttribute attribute : first.primaryKeyAttributes()) {
			if (attribute.columnName() == null || attribute.columnName().length() == 0) {
				return NSArray.EmptyArray;
			}
			columns.addObject(expression.sqlStringForSchemaObjectName(attribute.columnName()));
		}
		if (columns.count() == 0) {
			return NSArray.EmptyArray;
		}
		expression.setStatement("ALTER TABLE " + expression.sqlStringForSchemaObjectName(first.externalName()) + " ADD PRIMARY KEY ("
				+ columns.componentsJoinedByString(", ") + ")");
		return new NSArray<>(expression);
	}

	public NSArray primaryKeyConstraintStatementsForEntityGroups(NSArray entityGroups) {
		return _statementsForGroups(entityGroups, this::primaryKeyConstraintStatementsForEntityGroup);
	}

	/** None here: the JDBC plug-in makes its key table when it first hands out keys. */
	public NSArray primaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
		return NSArray.EmptyArray;
	}

	public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
		return _statementsForGroups(entityGroups, this::primaryKeySupportStatementsForEntityGroup);
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
		return NSArray.EmptyArray;
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
		return _statementsForGroups(entityGroups, this::dropPrimaryKeySupportStatementsForEntityGroup);
	}

	/** A constraint for a to-one relationship joined to the destination's primary key. */
	public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
		if (relationship.isToMany() || relationship.isFlattened() || relationship.destinationEntity() == null
				|| relationship.destinationEntity().externalName() == null || !relationship._joinsDestinationPrimaryKey()) {
			return NSArray.EmptyArray;
		}
		EOSQLExpression expression = _expressionForEntity(relationship.entity());
		NSMutableArray<String> sourceColumns = new NSMutableArray<>();
		NSMutableArray<String> destinationColumns = new NSMutableArray<>();
		for (EOJoin join : relationship.joins()) {
			sourceColumns.addObject(expression.sqlStringForSchemaObjectName(join.sourceAttribute().columnName()));
			destinationColumns.addObject(expression.sqlStringForSchemaObjectName(join.destinationAttribute().columnName()));
		}
		String table = relationship.entity().externalName();
		expression.setStatement("ALTER TABLE " + expression.sqlStringForSchemaObjectName(table) + " ADD CONSTRAINT "
				+ expression.sqlStringForSchemaObjectName(table + "_" + relationship.name() + "_FK") + " FOREIGN KEY ("
				+ sourceColumns.componentsJoinedByString(", ") + ") REFERENCES "
				+ expression.sqlStringForSchemaObjectName(relationship.destinationEntity().externalName()) + " ("
				+ destinationColumns.componentsJoinedByString(", ") + ")");
		return new NSArray<>(expression);
	}

	private static boolean _option(NSDictionary options, String key, boolean defaultValue) {
		Object value = options == null ? null : options.objectForKey(key);
		return value == null ? defaultValue : NSPropertyListSerialization.booleanForString(value.toString());
	}

	/** The statements the options ask for, in order: drops, tables, key support, key constraints, foreign keys. */
	public NSArray schemaCreationStatementsForEntities(NSArray entities, NSDictionary options) {
		NSArray<NSArray<EOEntity>> groups = _entityGroups(entities);
		NSMutableArray statements = new NSMutableArray();
		if (_option(options, DropPrimaryKeySupportKey, true)) {
			statements.addObjectsFromArray(dropPrimaryKeySupportStatementsForEntityGroups(groups));
		}
		if (_option(options, DropTablesKey, true)) {
			statements.addObjectsFromArray(dropTableStatementsForEntityGroups(groups));
		}
		if (_option(options, CreateTablesKey, true)) {
			statements.addObjectsFromArray(createTableStatementsForEntityGroups(groups));
		}
		if (_option(options, CreatePrimaryKeySupportKey, true)) {
			statements.addObjectsFromArray(primaryKeySupportStatementsForEntityGroups(groups));
		}
		if (_option(options, PrimaryKeyConstraintsKey, true)) {
			statements.addObjectsFromArray(primaryKeyConstraintStatementsForEntityGroups(groups));
		}
		if (_option(options, ForeignKeyConstraintsKey, false)) {
			for (NSArray<EOEntity> group : groups) {
				for (EORelationship relationship : _rootEntity(group).relationships()) {
					statements.addObjectsFromArray(foreignKeyConstraintStatementsForRelationship(relationship));
				}
			}
		}
		return statements;
	}

	/**
	 * The entity of a group whose parent is not in the group. Foreign keys are made for its
	 * relationships only: sub-entities sharing a table may point the same column at different tables.
	 */
	private static EOEntity _rootEntity(NSArray<EOEntity> group) {
		for (EOEntity entity : group) {
			if (!group.containsObject(entity.parentEntity())) {
				return entity;
			}
		}
		return group.objectAtIndex(0);
	}

	public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
		EOSQLExpression expression = _expressionForEntity(attribute.entity());
		expression.addCreateClauseForAttribute(attribute);
		expression.setStatement("ALTER TABLE " + expression.sqlStringForSchemaObjectName(attribute.entity().externalName()) + " ADD " + expression.listString());
		return new NSArray<>(expression);
	}

	/** The type name with its width, or precision and scale, when the type takes them. */
	protected static String _columnTypeString(EOSchemaSynchronization.ColumnTypes type) {
		switch (EOSQLExpression._createParameterCount(type.name())) {
			case 1:
				return type.width() > 0 ? type.name() + "(" + type.width() + ")" : type.name();
			case 2:
				return type.precision() > 0 ? type.name() + "(" + type.precision() + (type.scale() > 0 ? "," + type.scale() : "") + ")" : type.name();
			default:
				return type.name();
		}
	}

	public NSArray statementsToConvertColumnType(String columnName, String tableName, EOSchemaSynchronization.ColumnTypes type,
			EOSchemaSynchronization.ColumnTypes newType, NSDictionary options) {
		EOSQLExpression expression = _expressionForString(null);
		expression.setStatement("ALTER TABLE " + expression.sqlStringForSchemaObjectName(tableName) + " ALTER COLUMN "
				+ expression.sqlStringForSchemaObjectName(columnName) + " TYPE " + _columnTypeString(newType));
		return new NSArray<>(expression);
	}

	public NSArray statementsToRenameTableNamed(String tableName, String newName, NSDictionary options) {
		EOSQLExpression expression = _expressionForString(null);
		expression.setStatement("ALTER TABLE " + expression.sqlStringForSchemaObjectName(tableName) + " RENAME TO " + expression.sqlStringForSchemaObjectName(newName));
		return new NSArray<>(expression);
	}
}
