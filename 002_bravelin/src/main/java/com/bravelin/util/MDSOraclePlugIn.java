/*
 * Plugs a customised Oracle synchronization factory into the JDBC adaptor. The factory's model
 * validator checks identifier lengths, reserved words and name collisions. Its schema generator
 * emits foreign key constraints and indexes. The validator and the generator build names with the
 * same helpers, so a name that passes validation is exactly the one later written into the DDL.
 * The factory also supplies fixed schema option dictionaries, widens VARCHAR2 columns in place,
 * and rebuilds an entity's primary key sequence by dropping old objects before recreating them.
 */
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

import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Subclass of Apple's OraclePlugIn adding custom functionality.
 */
public class MDSOraclePlugIn extends OraclePlugIn {
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(MDSOraclePlugIn.class);

    /** Oracle max length of objects like column names, table names, etc. */
    public static final int MAX_IDENTIFIER_LENGTH = 30;

    public MDSOraclePlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }
    
    /**
     * A new factory is built on each call, wrapping the adaptor this plug-in was constructed with.
     */
    public EOSynchronizationFactory createSynchronizationFactory() {
        return new MDSOracleSynchronizationFactory(super.adaptor());
    }

    /**
     * Reuses the inherited Oracle DDL generation, replacing foreign key, index, option, column
     * conversion and primary key regeneration behaviour.
     */
    public static class MDSOracleSynchronizationFactory extends OracleSynchronizationFactory implements MDSPlugInExtensions {
        /** Provides database-specific validation capabilities used by ModelValidator */
        public ModelValidator.Validator modelValidator() {
            // Each call returns a fresh validator with empty collision maps, so collisions are
            // only detected among the attributes and relationships passed to one instance.
            // Validating the same attribute twice on one instance reports a collision with itself.
            return new ModelValidator.Validator() {
                // Maps each generated foreign key constraint name to the "Entity.relationship"
                // that first produced it.
                private NSMutableDictionary _fkConstraints = new NSMutableDictionary();
                // Maps each generated index name to the "Entity.attribute" that first produced it,
                // so a later duplicate can name its rival.
                private NSMutableDictionary _indexNames = new NSMutableDictionary();

                // Oracle reserved words
                private final NSArray _reservedNames = new NSArray(new String[] {
                    "ACCESS", "ADD", "CHAR", "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CREATE",
                    "CURRENT", "DATE", "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "EXCLUSIVE", "EXISTS",
                    "FILE", "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "INCREMENT",
                    "INDEX", "INITIAL", "INSERT", "INTEGER", "LEVEL", "LOCK", "LONG", "MODE", "MODIFY", "NULL", "NUMBER",
                    "OFFLINE", "ON", "ONLINE", "OPTION", "ORDER", "PRIVILEGES", "PUBLIC", "RESOURCE", "RENAME",
                    "REVOKE", "RAW", "RENAME", "ROW", "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "START",
                    "SUCCESSFUL", "TABLE", "TO", "TRIGGER", "UID", "UNION", "UNIQUE", "UPDATE", "USER", "VALIDATE",
                    "VALUES", "VIEW", "WHENEVER", "WHERE", "WITH", "ALTER", "AND", "OR" });


                /* Methods required by Validator interface */

                public String name() {
                    return "Oracle";
                }

                public String subprotocol() {
                    return "oracle";
                }

                // Checks run in order: column length, reserved word, index collision, then VARCHAR
                // width. An attribute rejected by an earlier check is never registered in the
                // index map, but one rejected for width has already been registered.
                public void validateAttribute(EOAttribute attribute) throws IllegalStateException {
                    // A 30-character column name passes; 31 characters fails.
                    if (attribute.columnName().length() > MAX_IDENTIFIER_LENGTH) {
                        throw new IllegalStateException("Column name exceeds Oracle max of " + MAX_IDENTIFIER_LENGTH + " characters.");
                    }

                    // Matching is case-insensitive because the name is upper-cased first, so
                    // "date" and "Date" are both rejected.
                    if (_reservedNames.containsObject(attribute.columnName().toUpperCase())) {
                        throw new IllegalStateException("Column name is an Oracle reserved word.");
                    }

                    // Make sure there won't be a collision with another index name, which must be unique
                    String indexName = _indexNameForAttribute(attribute);
                    // The index name comes from the table and attribute names, so distinct
                    // attributes can collide. For example, table "AB" with attribute "C_D" and
                    // table "AB_C" with attribute "D" both yield "AB_C_D", since neither name is
                    // long enough to get a hash suffix.
                    String existingIndex = (String)_indexNames.objectForKey(indexName);
                    if (existingIndex != null) {
                        throw new IllegalStateException("Potential Oracle index name collision: '" + indexName + 
                                "' matches index name for " + existingIndex + ".");
                    }
                    _indexNames.setObjectForKey(attribute.entity().name() + "." + attribute.name(), indexName);

                    // Matching on the prefix "VARCHAR" also covers VARCHAR2. The 4000 limit
                    // applies to the attribute's external type.
                    String externalType = attribute.externalType();
                    // Width 4000 passes and 4001 fails. An attribute with no external type skips
                    // this check.
                    if (externalType != null && externalType.toUpperCase().startsWith("VARCHAR") && attribute.width() > 4000) {
                        throw new IllegalStateException("VARCHAR2 column width exceeds Oracle max of 4000 characters.");
                    }
                }

                public void validateRelationship(EORelationship relationship) throws IllegalStateException {
                    // Built by the same helper that names the constraint in the generated ALTER
                    // TABLE, so the validated name is the emitted one.
                    String constraint = _fkConstraintNameForRelationship(relationship);

                    if (constraint.length() > MAX_IDENTIFIER_LENGTH) {
                        throw new IllegalStateException("Oracle FK constraint exceeds Oracle max of " + MAX_IDENTIFIER_LENGTH + " characters.");
                    }

                    // Make sure there won't be a collision with another foreign key constraint name, which must be unique
                    String existingConstraint = (String)_fkConstraints.objectForKey(constraint);
                    if (existingConstraint != null) {
                        throw new IllegalStateException("Oracle FK constraint '" + constraint + "' duplicates " +
                                "constraint for " + existingConstraint + ".");
                    }
                    // Registered only after the length and duplicate checks pass, so a rejected
                    // relationship does not block later ones.
                    _fkConstraints.setObjectForKey(relationship.entity().name() + "." + relationship.name(), constraint);
                }

                // The limit is 26 characters, so the derived sequence name fits: a 26-character
                // table gives a 30-character "<table>_SEQ", while 27 characters is rejected.
                public void validateEntity(EOEntity entity) throws IllegalStateException {
                    if (entity.externalName().length() > (MAX_IDENTIFIER_LENGTH - "_SEQ".length() /* Sequence name for EO table <foo> is <foo>_SEQ */)) {
                        throw new IllegalStateException("Table name plus \"_SEQ\" exceeds Oracle max of " + MAX_IDENTIFIER_LENGTH + " characters.");
                    }

                    // Compared upper-cased like column names.
                    if (_reservedNames.containsObject(entity.externalName().toUpperCase())) {
                        throw new IllegalStateException("Table name is an Oracle reserved word.");
                    }
                }
            };
        }

        public MDSOracleSynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * Keys pair with values by position, so the two arrays must stay aligned. Tables, primary
         * key support, and primary and foreign key constraints are turned on; dropping tables or
         * key support and creating or dropping the database are turned off.
         */
        public NSDictionary schemaCreationOptions() {
          NSArray values = new NSArray(new String[] {
              "YES", "NO", "YES", "NO", "YES", "YES", "NO", "NO"});
          NSArray keys = new NSArray(new String[] {
              "createTables", "dropTables", "createPrimaryKeySupport",
              "dropPrimaryKeySupport", "primaryKeyConstraints", "foreignKeyConstraints",
              "createDatabase", "dropDatabase"});
          return new NSDictionary(values, keys);
        }
        
        /**
         * All three constraint and key-support options are on when a column is inserted; values
         * again pair with keys by position.
         */
        public NSDictionary columnInsertionOptions() {
          NSArray values = new NSArray(new String[] { "YES", "YES", "YES"});
          NSArray keys = new NSArray(new String[] {
              "SchemaSynchronizationForeignKeyConstraintsKey",
              "SchemaSynchronizationPrimaryKeyConstraintsKey", "SchemaSynchronizationPrimaryKeySupportKey"});
          return new NSDictionary(values, keys);

        }
        
        /**
         * Same three options, all on, for column type conversion.
         */
        public NSDictionary columnConversionOptions() {
          NSArray values = new NSArray(new String[] { "YES", "YES", "YES"});
          NSArray keys = new NSArray(new String[] {
              "SchemaSynchronizationForeignKeyConstraintsKey",
              "SchemaSynchronizationPrimaryKeyConstraintsKey", "SchemaSynchronizationPrimaryKeySupportKey"});
          return new NSDictionary(values, keys);
        }

        /** Returns a smallish hash (less than 10^numChars) for an input string */
        private static int _stringHash(String str, int numChars) {
            // (the shift is to avoid negative hash numbers)
            return (str.hashCode() >>> 1) % ((int)Math.pow(10, numChars));
        }

        /** Returns possibly-truncated identifier with smallish hash suffix to avoid naming collisions. */
        private static String _truncatedIdentifier(String tableName, String attrName, int maxLength) {
            // Example with maxLength 30: table "CUSTOMER" and attribute "address" fit as
            // "CUSTOMER_address" (16 chars). Table "PURCHASE_ORDER_LINE_ITEM" (24 chars) is cut to
            // "PURCHASE_ORDER_", becoming "PURCHASE_ORDER__". Attribute "quantityOrdered" is cut
            // to "quantityOr", and a 4-digit hash follows, giving exactly 30 characters.
            String identifier = tableName;

            // Integer division: 30 gives 15, 27 gives 13. The table part is at most this long,
            // leaving at least half for the rest.
            int halfLen = maxLength / 2;
            if (identifier.length() > halfLen) {
                // Table name is too big; whack off everything after the first halfLen characters
                identifier = identifier.substring(0, halfLen);
            }
            // The separator is always added, so at this point the identifier is at most halfLen +
            // 1 characters.
            identifier += "_";

            // The plain join is used only when the table name was not cut and the whole result
            // fits. A table longer than halfLen always takes the hash branch.
            if ((tableName.length() <= halfLen) && ((identifier + attrName).length() <= maxLength)) {
                identifier += attrName;
            } else {
                // Too long; truncate the attribute name to leave room for numHashChars
                // and append a string hash of numHashChars characters.
                int numHashChars = 4;
                // Room left for the attribute after the table part and the hash: at least 30 - 16
                // - 4 = 10 for maxLength 30, and 27 - 14 - 4 = 9 for maxLength 27. The min below
                // keeps short attribute names whole.
                int attrEnd = maxLength - identifier.length() - numHashChars;
                identifier += attrName.substring(0, Math.min(attrName.length(), attrEnd));

                // Hashes the full, untruncated names, so two pairs that share a truncated prefix
                // still usually get different suffixes. The unsigned shift in the helper keeps the
                // value non-negative, and the modulo keeps it in 0..9999.
                int hash = _stringHash(tableName + attrName, numHashChars);
                // Append the hash to the identifier string with 0 padding to numHashChars
                NumberFormat format = NumberFormat.getIntegerInstance();
                // Pads to four digits (42 becomes "0042"). Because the hash is below 10000, the
                // suffix is always exactly four characters, which the length arithmetic above
                // relies on.
                format.setMinimumIntegerDigits(numHashChars);
                // Without this, values such as 1234 could be formatted with a grouping separator
                // and gain a character.
                format.setGroupingUsed(false);      // we don't use commas
                identifier += format.format(hash);
            }

            if (identifier.length() > maxLength) {
                // This should never happen.
                throw new RuntimeException("INTERNAL ERROR: Truncated identifier '" + identifier + "' exceeds maximum specified length " + maxLength + ".");
            }

            return identifier;
        }

        /** Foreign key constraint name for relationship */
        private static String _fkConstraintNameForRelationship(EORelationship relationship) {
            // Uses the relationship's model name rather than a column name.
            String relName = relationship.name();
            String srcTableName = relationship.entity().externalName();
            // The base is capped at 27 characters so that appending "_FK" keeps the name within
            // 30.
            String constraint = _truncatedIdentifier(srcTableName, relName, MAX_IDENTIFIER_LENGTH - "_FK".length());

            return constraint + "_FK";      // +_FK so we can recognize when two constraint names collide.
        }

        /**
         * Only to-one relationships get a constraint, and it is built from the first source and
         * destination attributes alone. To-many relationships contribute only their index
         * statements.
         */
        public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
            super.foreignKeyConstraintStatementsForRelationship(relationship);
            
            NSMutableArray fkConstraintStatements = new NSMutableArray();

            if (relationship.isToMany() == false) {
                String relName = relationship.name();
                String srcTableName = relationship.entity().externalName();
                EOAttribute srcAttribute = (EOAttribute)relationship.sourceAttributes().objectAtIndex(0);

                String srcName = srcAttribute.columnName();
                String dstTableName = relationship.destinationEntity().externalName();
                EOAttribute dstAttribute = (EOAttribute)relationship.destinationAttributes().objectAtIndex(0);
                String dstName = dstAttribute.columnName();
            
                String constraint = _fkConstraintNameForRelationship(relationship);
                // "deferrable initially deferred" makes Oracle check the constraint at commit
                // rather than per statement, so related rows can be inserted in any order within a
                // transaction.
                String sql = "alter table " + srcTableName + " add constraint " + constraint + " " +
                             "foreign key (" + srcName + ") references " + dstTableName + " (" + dstName + ")" + 
                             " deferrable initially deferred";

                // Built with no entity; the statement text is set directly rather than generated.
                OracleExpression sqlExpr = new OracleExpression(null);
                sqlExpr.setStatement(sql);
                fkConstraintStatements.addObject(sqlExpr);
            }

            // Index statements follow any constraint, for both to-one and to-many relationships.
            fkConstraintStatements.addObjectsFromArray(indexStatementsForRelationship(relationship));
            return fkConstraintStatements;
        }

        /** Index name for attribute */
        private static String _indexNameForAttribute(EOAttribute attribute) {
            // Uses the full 30-character limit with no reserved suffix, unlike constraint names.
            String tableName = attribute.entity().externalName();
            String idxName = _truncatedIdentifier(tableName, attribute.name(), MAX_IDENTIFIER_LENGTH);
            return idxName;
        }

        /** ExpressionFormatter which formats create index statements for attributes */
        private static IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter = new IndexExpressionFactory.ExpressionFormatter() {
            // Produces "create index <name> on <table>( <column> )". The name comes from the same
            // helper the validator checks for collisions.
            public String expressionForAttribute(EOAttribute attribute) {
                String tableName = attribute.entity().externalName();
                String fkColumnName = attribute.columnName();

                return "create index " + _indexNameForAttribute(attribute) + " on " + tableName + "( " + fkColumnName + " )";
            }
        };

        /** 
         * Index statements for relationship.
         */
        public NSArray indexStatementsForRelationship(EORelationship relationship) {
            // Which attributes receive index statements is decided by IndexExpressionFactory; this
            // class only supplies the statement format.
            NSArray indexStatements = IndexExpressionFactory.indexStatementsForRelationship(adaptor(), relationship, _indexExpressionFormatter);
            return indexStatements;
        }

        public NSArray indexStatementsForAttribute(EOAttribute attribute) {
            NSArray indexStatements = IndexExpressionFactory.indexStatementsForAttribute(adaptor(), attribute, _indexExpressionFormatter);
            return indexStatements;
        }


        /**
         * Create table statements creates all the table statements for entities
         * in the list.
         */
        public NSArray createTableStatementsForEntityGroup(NSArray entities) {
            NSArray sqlExprs = super.createTableStatementsForEntityGroup(entities);
            return sqlExprs;
        }

        /**
         * Statements to insert column for attribute
         */
        public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
            NSArray sqlExprs = super.statementsToInsertColumnForAttribute(attribute, options);
            return sqlExprs;
        }

        /**
         * Generates an ALTER TABLE statement changing the width of a VARCHAR2 column.
         * Returns null for other column types; throws if the column type itself changes.
         */
        public NSArray statementsToConvertColumnType(String columnName,
                String tableName, EOSchemaSynchronization.ColumnTypes type, EOSchemaSynchronization.ColumnTypes newType,
                NSDictionary options) {
            // Type names are compared case-insensitively, and any change of type throws before
            // anything is generated. Only a type named exactly VARCHAR2 produces SQL; for example,
            // width 100 to 255 yields "ALTER TABLE T MODIFY (COL VARCHAR2(255))". The options
            // dictionary is not consulted.
            OracleExpression oracleExpr = null;

            // We can convert only VARCHAR columns so far
            if (!type.name().equalsIgnoreCase( newType.name() ))
                throw new RuntimeException(
                "WARNING: New column type is different; update not supported by MDSOraclePlugIn.");

            if (type.name().equalsIgnoreCase( "VARCHAR2" ) )
            {
                oracleExpr = new OracleExpression( null );
                // Disregard everything, just generate SQL to Alter Table (type modification only)
                String theColumnDefinitionString = "ALTER TABLE " + tableName + " MODIFY (" + columnName + " " + newType.name() + "(" + newType.width() + "))";
                oracleExpr.setStatement(theColumnDefinitionString);
            }
                
            // Other type names, including plain VARCHAR, return null rather than an empty array.
            NSArray sqlExprs = null;
            if (oracleExpr != null)
                sqlExprs = new NSArray(oracleExpr);
            
            return sqlExprs;
        }

        /**
         * Returns the two drop statements without executing them, built through the adaptor's own
         * expression factory.
         */
        public NSArray preUpdateInitializationStatements() {
            NSMutableArray array = new NSMutableArray();
            EOSQLExpressionFactory expressionFactory = adaptor().expressionFactory();
            
            //DROP TABLE eo_temp_table
            array.addObject(expressionFactory.expressionForString("drop table eo_temp_table"));

            //DROP PROCEDURE eo_set_sequence;
            array.addObject(expressionFactory.expressionForString("drop procedure eo_set_sequence"));
            
            return array;
        }

        /**
         * Runs in two phases that must stay ordered: drop the temp table and the "<table>_SEQ"
         * sequence, then recreate primary key support from the inherited generator.
         */
        public void updatePrimaryKeyGeneratorForEntity(String entityName)
        {
            EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
            
            // Drop the existing sequence, then recreate the primary key support for the entity

            String sequenceName = entity.externalName() + "_SEQ"; 

            // Statements dropping eo_temp_table and the existing sequence
            NSMutableArray statementArray = new NSMutableArray();

            OracleExpression oracleExpression = new OracleExpression(entity);
            oracleExpression.setStatement("drop table eo_temp_table");
            statementArray.addObject(oracleExpression);

            oracleExpression = new OracleExpression(entity);
            oracleExpression.setStatement("drop sequence " + sequenceName);
            statementArray.addObject(oracleExpression);

            // A JDBCAdaptorException here, such as when the table or sequence does not exist yet,
            // is logged and ignored so that recreation still proceeds.
            try {
                MDSDatabaseUtils.executeSQLStatementsUsingOnlyModelAdaptorChannel(new NSArray(statementArray), true);
            } catch (JDBCAdaptorException ex1) {
                _logger.debug("MDSOraclePlugIn.updatePrimaryKeyGeneratorForEntity(): Error " + ex1 +
                        " while executing statements: " + statementArray, ex1);
                _logger.warn("Attempt to drop existing sequence and eo_temp_table failed. Ignoring...", ex1);
            }

            // PK generation statements
            statementArray = new NSMutableArray();
            // Asks the inherited generator for the primary key support of this single entity,
            // which recreates what was just dropped.
            statementArray.addObjectsFromArray(primaryKeySupportStatementsForEntityGroup(new NSArray(entity)));

            _logger.debug("MDSOraclePlugIn.updatePrimaryKeyGeneratorForEntity(): About to " +
                    "execute primary key support statements: " + statementArray);
            // Unlike the drop phase, failures here are not caught and propagate to the caller.
            MDSDatabaseUtils.executeSQLStatementsUsingOnlyModelAdaptorChannel(new NSArray(statementArray));
        }
    }
}
