package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOSchemaSynchronization;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;
import com.webobjects.jdbcadaptor.OraclePlugIn;

import java.sql.SQLException;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Oracle JDBC plug-in that adds naming rules and schema-generation behaviour. Every generated
 * index, constraint and sequence name is kept within MAX_IDENTIFIER_LENGTH.
 */
public class MDSOraclePlugIn extends OraclePlugIn {
	protected static Logger _logger = LoggerUtils.getLogger(MDSOraclePlugIn.class);

	/**
	 * Oracle identifier limit. The same figure bounds column, index, constraint and "<table>_SEQ"
	 * sequence names below.
	 */
	public static final int MAX_IDENTIFIER_LENGTH = 30;

	/**
	 * The index name is derived only from the table and attribute name, so the validator and the
	 * index formatter always agree on it.
	 */
	private static String _indexNameForAttribute(EOAttribute attribute) {
		String table = attribute.entity().externalName();
		return _truncatedIdentifier(table,attribute.name(),MAX_IDENTIFIER_LENGTH);
	}							 

	/**
	 * Three characters are reserved for the "_FK" suffix, so the result is at most 27 + 3 = 30
	 * characters.
	 */
	private static String _fkConstraintNameForRelationship(EORelationship relationship) {
		String relName = relationship.name();
		String srcTable = relationship.entity().externalName();
		return _truncatedIdentifier(srcTable,relName,MAX_IDENTIFIER_LENGTH-"_FK".length()) + "_FK";
	}

	/**
	 * The unsigned shift clears the sign bit, so the modulo never yields a negative value. With
	 * numChars = 4 the result is in 0..9999.
	 */
	private static int _stringHash(String text, int numChars) {
		int total = text.hashCode()>>>1;
		return total % (int)(Math.pow(10,numChars));
	}

	/**
	 * Builds "<table>_<field>" within maxChars. Short pairs are kept verbatim. Otherwise the name
	 * is table (up to maxChars/2) + "_" + field prefix + 4-digit hash of table+field.
	 */
	private static String _truncatedIdentifier(String table, String field, int maxChars) {
		String id = table;
		// For example, maxChars 30 gives 15, and the FK width of 27 gives 13.
		int tablePart = maxChars/2;
		int hashWidth;

		// Truncate the name of the table first (which is always the first part of the identifier).
		// NOTE: Truncated part of the table name will not be represented in the generated name.
		//       (We don't need it if it does not make up the entire name.)
		if (id.length()>tablePart) {
			// Everything past tablePart is dropped here. Only the hash at the end still reflects
			// the dropped characters.
			id = id.substring(0,tablePart);
		}

		// Append a delimiting underscore...
		id = id + "_";
			
		// ...then append the field, if there is room
		if (table.length() <= tablePart &&
			(id+field).length() <= maxChars) {
			// The verbatim path carries no hash. Uniqueness of these names rests on the collision
			// checks in modelValidator().
			id = id + field;
		} else {
			hashWidth = 4;
			// Example: a 19-character table with maxChars 30 becomes 15 characters + "_" = 16,
			// leaving 30 - 16 - 4 = 10 field characters. maxChars must stay above tablePart + 5,
			// or this goes negative and substring throws.
			int fieldPart = maxChars - id.length() - hashWidth; 
			// Take as much of the field part as will fit
			id = id + field.substring(0, Math.min(field.length(),fieldPart));
		
			// Add the hash of the original full string to assure uniqueness
			int hash = _stringHash(table+field,hashWidth);
			NumberFormat format = NumberFormat.getIntegerInstance();
			// Zero-pads the hash to exactly 4 digits (42 becomes "0042"), so the id reaches at
			// most maxChars.
			format.setMinimumIntegerDigits(hashWidth);
			// Without this, a hash of 1234 could be formatted with a group separator and exceed
			// the width.
			format.setGroupingUsed(false);
			id = id + format.format(hash);
		}
		// This is unreachable while tablePart, hashWidth and the fieldPart arithmetic stay
		// consistent.
		if (id.length() > maxChars) {
			// Something is hosed, or we've been mucked with since this was
			// implemented.  Either way, it ain't good.
			throw new RuntimeException("INTERNAL ERROR: Truncated identifier '" + id +
									   "' exceeds maximum specified length " +
									   maxChars + ".");
		}

		// At this stage, id is a string that is identifiable as deriving from
		// the table and field name args, and that contains a hash value
		// generated from the two fully specified strings.  This assures that a
		// unique identifier will be generated even if the table and field strings
		// are too long individually and when combined to fit given the
		// constraint of the maximum length we're given.
		
		return id;
	}
	
	/**
	 * Oracle-specific schema generation options, SQL and model validation used by
	 * MDSOracleSynchronizationFactory.
	 */
	public static class PlugInExtensions extends MDSPlugInExtensions {
		private EOSynchronizationFactory _syncFactory;
		
		public PlugInExtensions(EOAdaptor adaptor) { super(adaptor); }
		
		/**
		 * Generation creates tables, key sequences and constraints but never drops tables, key
		 * support or the database.
		 */
		public NSDictionary schemaCreationOptions() {
			NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES",
								 "createTables");
			opts.setObjectForKey("NO",
								 "dropTables");
			opts.setObjectForKey("YES",
								 "createPrimaryKeySupport");
			opts.setObjectForKey("NO",
								 "dropPrimaryKeySupport");
			opts.setObjectForKey("YES",
								 "primaryKeyConstraints");
			opts.setObjectForKey("YES",
								 "foreignKeyConstraints");
			opts.setObjectForKey("NO",
								 "createDatabase");
			opts.setObjectForKey("NO",
								 "dropDatabase");
			return opts;
		}

		/**
		 * Inserted and converted columns also get FK constraints, PK constraints and key support.
		 */
		public NSDictionary columnInsertionOptions() {
			NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES",
								 "SchemaSynchronizationForeignKeyConstraintsKey");
			opts.setObjectForKey("YES",
								 "SchemaSynchronizationPrimaryKeyConstraintsKey");
			opts.setObjectForKey("YES",
								 "SchemaSynchronizationPrimaryKeySupportKey");
			return opts;
		}

		public NSDictionary columnConversionOptions() {
			NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES",
								 "SchemaSynchronizationForeignKeyConstraintsKey");
			opts.setObjectForKey("YES",
								 "SchemaSynchronizationPrimaryKeyConstraintsKey");
			opts.setObjectForKey("YES",
								 "SchemaSynchronizationPrimaryKeySupportKey");
			return opts;
		}

		/**
		 * Returns one ALTER statement that restates the model's column type together with NULL.
		 */
		public NSArray statementsToMakeColumnNullable(EOAttribute attribute) {
			NSMutableArray statements = new NSMutableArray();
		    EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
			EOSQLExpression expr = expFactory.expressionForEntity(attribute.entity());
			String sqlStr = ("alter table " + 
							 attribute.entity().externalName() +
							 " modify " +
							 attribute.columnName() +
							 " " +
							 expr.columnTypeStringForAttribute(attribute) +
							 " null");
			statements.addObject(expFactory.expressionForString(sqlStr));
			return statements;
		}

		public NSArray nullableColumnsDetectedForEntity(EOEntity entity) throws SQLException {
			return MDSPlugInUtils.nullableColumnsDetectedForEntity(entity,reportsLowerCaseIdentifiers());
		}
		
		/**
		 * Oracle metadata reports identifiers in upper case, so table names are passed to the
		 * metadata lookup unchanged.
		 */
		public boolean reportsLowerCaseIdentifiers() { return false; }

		/**
		 * Each call returns a fresh validator. Name collisions are detected only among attributes
		 * and relationships validated through the same instance.
		 */
		public ModelValidator.Validator modelValidator() {
			return new ModelValidator.Validator() {
					// Maps a generated FK constraint name to the "Entity.relationship" that first
					// produced it.
					private NSMutableDictionary _fkConstraints =
						new NSMutableDictionary();
					// Maps a generated index name to the "Entity.attribute" that first produced
					// it.
					private NSMutableDictionary _indexNames =
						new NSMutableDictionary();
					// Words are compared after upper-casing, so entries must be upper case.
					private final NSArray _reservedNames =
						new NSArray(new String[] {"ACCESS","ADD",
													"CHAR","CHECK",
													"CLUSTER", "COLUMN",
													"COMMENT", "COMPRESS",
													"CONNECT", "CREATE",
													"CURRENT", "DATE",
													"DECIMAL", "DEFAULT",
													"DELETE", "DESC",
													"DISTINCT", "DROP",
													"EXCLUSIVE", "EXISTS",
													"FILE", "FLOAT",
													"FOR", "FROM",
													"GRANT", "GROUP",
													"HAVING", "IDENTIFIED",
													"IMMEDIATE", "INCREMENT",
													"INDEX", "INITIAL",
													"INSERT", "INTEGER",
													"LEVEL", "LOCK",
													"LONG", "MODE",
													"MODIFY", "NULL",
													"NUMBER", "OFFLINE",
													"ON", "ONLINE",
													"OPTION", "ORDER",
													"PRIVILEGES", "PUBLIC",
													"RESOURCE", "RENAME",
													"REVOKE", "RAW",
													"RENAME", "ROW",
													"ROWS", "SELECT",
													"SESSION", "SET",
													"SHARE", "SIZE",
													"START", "SUCCESSFUL",
													"TABLE", "TO",
													"TRIGGER", "UID",
													"UNION", "UNIQUE",
													"UPDATE", "USER",
													"VALIDATE", "VALUES",
													"VIEW", "WHENEVER",
													"WHERE", "WITH",
													"ALTER", "AND", "OR"});

					public String name() {return "Oracle";}

					public String subprotocol() {return "oracle";}
						
					public void validateAttribute(EOAttribute attribute)
						throws IllegalStateException {
						// 1.  Ensure that we stick to the Oracle max
						//     length for column identifiers
						if (attribute.columnName().length()>MAX_IDENTIFIER_LENGTH) {
							throw new IllegalStateException("Column name exceeds Oracle max of " + MAX_IDENTIFIER_LENGTH + " characters.");
						}
						
						// 2.  Nix column names that are Oracle
						//     reserved words
						if (_reservedNames.containsObject(attribute.columnName().toUpperCase())) {
							throw new IllegalStateException("Column name is an Oracle reserved word.");
						}
						
						// 3.  Ensure that generated index names aren't too long or equivocal
						String indexName = _indexNameForAttribute(attribute);
						String existingIndex = (String)_indexNames.objectForKey(indexName);
						if (existingIndex != null) {
							throw new IllegalStateException("Potential Oracle index name collision: '" + indexName +
															"' matches index name for " + existingIndex + ".");
						}
						_indexNames.setObjectForKey(attribute.entity().name() + "." + attribute.name(),
													indexName);

						// 4.  Enforce varchar2 column width limit
						if (attribute.externalType() != null &&
							attribute.externalType().toUpperCase().startsWith("VARCHAR") &&
							attribute.width() > 4000) {
							throw new IllegalStateException("VARCHAR2 column width exceeds Oracle max of 4000 characters.");
						}
					}
					
					public void validateRelationship(EORelationship relationship)
						throws IllegalStateException {
						// 1.  Ensure that we stick to the Oracle max
						//     length for constraint names
						String constraint = _fkConstraintNameForRelationship(relationship);
						// This holds the limit independently of the truncation width used by
						// _fkConstraintNameForRelationship.
						if (constraint.length() > MAX_IDENTIFIER_LENGTH) {
							throw new IllegalStateException("Oracle FK constraint exceeds Oracle max of " + MAX_IDENTIFIER_LENGTH + " characters.");
						}

						// 2.	Ensure that generated FK constraint names
						//		aren't too long or equivocal
						String existingConstraint = (String)_fkConstraints.objectForKey(constraint);
						if (existingConstraint != null) {
							throw new IllegalStateException("Oracle FK constraint '" + constraint + "' duplicates constraint for " + existingConstraint + ".");
						}
						_fkConstraints.setObjectForKey(relationship.entity().name() + "." + relationship.name(),
													   constraint);
					}

					public void validateEntity(EOEntity entity)
						throws IllegalStateException {
						// 1.  Ensure that we stick to the Oracle max
						//     length for table names (and 4 chars so that the key generator sequence name can be created)
						if (entity.externalName().length() >
							MAX_IDENTIFIER_LENGTH-("_SEQ".length())) {
							throw new IllegalStateException("Table name plus \"_SEQ\" exceeds Oracle max of " + MAX_IDENTIFIER_LENGTH + " characters.");
						}
						
						// 2.  Nix table names that are Oracle
						//     reserved words
						if (_reservedNames.containsObject(entity.externalName().toUpperCase())) {
							throw new IllegalStateException("Table name is an Oracle reserved word.");
						}
					}
				};
		}

		/**
		 * Shared by all instances. It emits "create index <name> on <table>( <column> )" with the
		 * same name the validator checked.
		 */
		private static IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter =
			new IndexExpressionFactory.ExpressionFormatter() {
					public String expressionForAttribute(EOAttribute attribute) {
						String table = attribute.entity().externalName();
						String fkColumn = attribute.columnName();
						return "create index " + _indexNameForAttribute(attribute) + " on " + table + "( " + fkColumn + " )";
					}
				};

		public NSArray indexStatementsForRelationship(EORelationship relationship) {
			return IndexExpressionFactory.indexStatementsForRelationship(
					adaptor(),
					relationship,
					_indexExpressionFormatter);
		}

		public NSArray indexStatementsForAttribute(EOAttribute attribute) {
			return IndexExpressionFactory.indexStatementsForAttribute(
					adaptor(),
					attribute,
					_indexExpressionFormatter);
		}

		/**
		 * These objects are dropped before primary key generators are rebuilt.
		 */
		public NSArray preUpdateInitializationStatements() {
			NSMutableArray statements = new NSMutableArray();
		    EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
			statements.addObject(expFactory.expressionForString("drop table eo_temp_table"));
			statements.addObject(expFactory.expressionForString("drop procedure eo_set_sequence"));
			return statements;
		}
		
		/**
		 * Rebuilds the key sequence in this order: pre-update drops, drop the old sequence, then
		 * let the synchronization factory recreate key support.
		 */
		public void updatePrimaryKeyGeneratorForEntity(String entityName) {
			EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
		    EOSQLExpressionFactory expFactory = adaptor().expressionFactory();

			// 1. Do the stuff we usually do before updating PK generators...
			MDSDatabaseUtils.executeSQLStatementsUsingOnlyModelAdaptorChannel(preUpdateInitializationStatements(),
																			  true);

			// 2. Drop the existing sequence for this PK...
			NSMutableArray sqlStatements = new NSMutableArray();
			// This must match the sequence name created by primary key support, which
			// validateEntity reserves room for.
			String seqName = entity.externalName() + "_SEQ";
			sqlStatements.addObject(expFactory.expressionForString("drop sequence " + seqName));
			// NOTE: If an exception is encountered, we still want to
			//       go ahead and create the new sequence, so we will
			//       ignore the exception, and continue!
			try {
				MDSDatabaseUtils.executeSQLStatementsUsingOnlyModelAdaptorChannel(sqlStatements);
			} catch (JDBCAdaptorException e) {
				_logger.warn("Attempting to proceed with PK update despite error that occurred while attempting to drop sequence '" +
							 seqName + "': " + e);
			}
			
			// 3. Create a new sequence based on the current max PK value.
			sqlStatements = new NSMutableArray();
			sqlStatements.addObjectsFromArray(adaptor().synchronizationFactory().primaryKeySupportStatementsForEntityGroup(new NSArray(entity)));
			_logger.debug("MDSOraclePlugIn.updatePrimaryKeyGeneratorForEntity(): About to execute primary key support statements: " + sqlStatements);
			MDSDatabaseUtils.executeSQLStatementsUsingOnlyModelAdaptorChannel(sqlStatements);
		}
	}
	
	public MDSOraclePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MDSOracleSynchronizationFactory(super.adaptor());
	}

	public static class MDSOracleSynchronizationFactory
		extends OracleSynchronizationFactory
		implements MDSPlugInExtensionsProvider {
		private MDSPlugInExtensions _plugInExtensions;
			
		/**
		 * Created on first use and reused for the life of this factory.
		 */
		public MDSPlugInExtensions plugInExtensions() {
			if (_plugInExtensions == null) {
				_plugInExtensions = new PlugInExtensions(adaptor());
			}
			return _plugInExtensions;
		}
			
		public MDSOracleSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		public NSArray createTableStatementsForEntityGroup(NSArray entities) {
			return super.createTableStatementsForEntityGroup(entities);
		}

		
		/**
		 * To-many relationships get no constraint here. Index statements are added for every
		 * relationship.
		 */
		public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
			NSMutableArray statements = new NSMutableArray();

			// FK constraints (not from ToMany --> 1..1 instances)
			if (!relationship.isToMany()) {
				// The name of the relationship
				String relName = relationship.name();
        
				// The name of the Oracle source table
				String srcTable = relationship.entity().externalName();
			
				// The name of the Oracle source attribute
				String srcAttrColumn = relationship.sourceAttributes().objectAtIndex(0).columnName();

				// The name of the Oracle destination table
				String dstTable = relationship.destinationEntity().externalName();
        
				// The name of the Oracle destination attribute (to which
				// the source attribute is constrained)
				String dstAttrColumn = relationship.destinationAttributes().objectAtIndex(0).columnName();
        
				// The name of the constraint
				String constraint = _fkConstraintNameForRelationship(relationship);
			
				// The SQL for adding it
				String sql = "alter table " + srcTable + " add constraint " +
					constraint + " foreign key (" + srcAttrColumn +
					") references " + dstTable +
					" (" + dstAttrColumn + ") deferrable initially deferred";
				EOSQLExpression sqlExpr = new OracleExpression(null);
				sqlExpr.setStatement(sql);
				statements.addObject(sqlExpr);
			}

			// Index statements
			statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(relationship));
						
			return statements;
		}

		public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute,
															NSDictionary options) {
			return super.statementsToInsertColumnForAttribute(attribute,options);
		}

		public NSArray statementsToConvertColumnType(String columnName,
													 String tableName,
													 EOSchemaSynchronization.ColumnTypes type,
													 EOSchemaSynchronization.ColumnTypes newType,
													 NSDictionary options) {
			EOSQLExpression sqlExpr = null;

			// Only width changes within one type are supported. Type names are compared
			// case-insensitively.
			if (!type.name().equalsIgnoreCase(newType.name())) {
				throw new RuntimeException("WARNING: New column type is different; update not supported by MDSOraclePlugIn.");
			}
			// Only VARCHAR2 produces SQL, e.g. "ALTER TABLE T MODIFY (C VARCHAR2(255))". Any other
			// type returns null rather than an empty array.
			if (type.name().equalsIgnoreCase("VARCHAR2")) {
				sqlExpr = new OracleExpression(null);
				String sqlString = "ALTER TABLE " +
					tableName + " MODIFY (" + columnName +
					" " + newType.name() + 
					"(" + newType.width() + "))";
				sqlExpr.setStatement(sqlString);
			}
			NSArray statements = null;
			if (sqlExpr != null) {
				statements = new NSArray(sqlExpr);
			}
			return statements;
		}
	}
}
