/*
 * Makes a WebObjects JDBC plugin for MySQL write each table name it generates as database.table,
 * with the database name taken from the adaptor's connection URL. The expression subclass builds
 * FROM lists with that prefix, and the static helpers _quotedName and _fullTableName do the same
 * for the SQL built by hand in the plugin, its extensions and the synchronization factory. Primary
 * keys come from a counter table holding NAME and PK rows: it is locked, created if the lock
 * fails, seeded from the entity table's current maximum and then advanced. The extensions class
 * adds schema options, a model validator, index and nullability statements, and a session setup
 * that switches to ANSI mode. The database name and adaptor sit in static fields, so all instances
 * in the JVM share them once they are set.
 */
package com.bravelin.util;

import com.webobjects.eoaccess.EOAccessPackageAccessor;
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOSchemaSynchronization;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation._NSArrayUtilities;
import com.webobjects.foundation._NSStringUtilities;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCChannel;
import com.webobjects.jdbcadaptor.MySQLPlugIn;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * MySQL plugin that qualifies table names with the database name taken from the connection URL
 * and sets the SQL mode to ANSI on each session.
 */
public class MDSMySQLPlugIn extends MysqlPlugIn {

    // Builds the FK constraint name as <table>_<relationship>_FK
    public static String _fkConstraintNameForRelationship(EORelationship relationship) {
        // The validator and the synchronization factory both call this, so the length and
        // duplicate checks run on the same names that end up in the DDL. For example, relationship
        // owner on table PET yields PET_owner_FK.
        String relName = relationship.name();
        String srcTable = relationship.entity().externalName();
        return "" + srcTable + "_" + relName + "_FK";
    }

    /**
     * Expression class returned by defaultExpressionClass; it prefixes every table in the FROM
     * list with the cached database name.
     */
    static public class MDSMySQLExpression extends MysqlPlugIn.MysqlExpression {

        public MDSMySQLExpression(EOEntity eoentity) {
            super(eoentity);

            // Resolve the database name once from the entity's model
            if (_dbName == null && eoentity != null) {
                // The lookup runs only while the static cache is empty and only for a non-null
                // entity, so building with null, as the quote-string and foreign-key code do,
                // skips it. It goes from the entity's model to an adaptor channel, then to the
                // JDBC adaptor's URL. After the first success every later expression reuses that
                // name, whatever model its entity belongs to.
                _dbName = MDSMySQLExpression.dbNameFromAdaptor((JDBCAdaptor)MDSDatabaseUtils.adaptorChannelFromModel(eoentity.model()).adaptorContext().adaptor());
            }
        }

        // Quote character is always empty.
        @Override
        public String externalNameQuoteCharacter() {
            // _quoteStr is read from this value, so _quotedName adds nothing around identifiers
            // and names appear in the SQL exactly as the model gives them.
            return "";
        }

        /**
         * Shared by all expression instances; only the constructor sets it, and
         * tableListWithRootEntity reads it.
         */
        static private String _dbName=null;
        /**
         * The database name is whatever MDSUtils.pathFromUrl extracts from the adaptor's
         * connection URL. A malformed URL is rethrown as an unchecked RuntimeException that
         * carries the URL and the parser's message.
         */
        public static String dbNameFromAdaptor(JDBCAdaptor adaptor) {
            String urlString = adaptor.connectionURL();
            String dbName;
            try {
                dbName = MDSUtils.pathFromUrl(urlString);
            } catch (MalformedURLException e) {
                throw new RuntimeException("Invalid connection URL: " + urlString + " (" + e.getMessage() +")");
            }
            return dbName;
        }

        /**
         * Without aliases the list is just the prefixed root table. With aliases, each key of
         * _aliasesByRelationshipPath is a relationship path: the empty path stands for the root
         * entity, and any other path resolves to the destination entity of the relationship at
         * that path. Each entry is written as prefixed table, a space, then the alias. For
         * example, with database shop, paths "" to t0 and "owner" to t1, and tables PET and
         * PERSON, the result is "shop.PET t0, shop.PERSON t1", in the dictionary's enumeration
         * order.
         */
        public String tableListWithRootEntity(EOEntity eoentity) {
            String tableList;
            if(!useAliases())
                tableList = sqlStringForSchemaObjectName(_dbName+"."+eoentity.externalName());
            else {
                StringBuffer buffer = new StringBuffer(128);
                Enumeration enumeration = _aliasesByRelationshipPath.keyEnumerator();
                while(enumeration.hasMoreElements()) {
                    String relationshipPath = (String)enumeration.nextElement();
                    EOEntity pathEntity;
                    if(relationshipPath.length() == 0)
                        pathEntity = eoentity;
                    else
                        pathEntity = EOAccessPackageAccessor.relationshipForPath(eoentity, relationshipPath).destinationEntity();
                    String tableName = pathEntity.valueForSQLExpression(this);
                    // The comma and space go only between entries, so the list has no leading
                    // separator.
                    if(buffer.length() != 0) {
                        buffer.append(',');
                        buffer.append(' ');
                    }
                    buffer.append(sqlStringForSchemaObjectName(_dbName+"."+tableName));
                    buffer.append(' ');
                    buffer.append((String)_aliasesByRelationshipPath.objectForKey(relationshipPath));
                }

                tableList = new String(buffer);
            }

            return tableList;
        }

    }  /* END MDSMySQLExpression */

    /**
     * Per-adaptor extras that the synchronization factory reaches through plugInExtensions(); the
     * index, nullability and key-generator methods all build their table names through the outer
     * class's static helpers.
     */
    static public class PlugInExtensions extends MDSPlugInExtensions {
        private EOSynchronizationFactory _syncFactory;

        public PlugInExtensions(EOAdaptor adaptor) {
            super(adaptor);
        }

        @Override
        public NSDictionary schemaCreationOptions() {
            // Schema generation creates tables with primary-key and foreign-key constraints, but
            // drops nothing, builds no primary-key support table and never creates or drops the
            // database. The flags are the strings "YES" and "NO".
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES","createTables");
            opts.setObjectForKey("NO","dropTables");
            opts.setObjectForKey("NO","createPrimaryKeySupport");
            opts.setObjectForKey("NO","dropPrimaryKeySupport");
            opts.setObjectForKey("YES","primaryKeyConstraints");
            opts.setObjectForKey("YES","foreignKeyConstraints");
            opts.setObjectForKey("NO","createDatabase");
            opts.setObjectForKey("NO","dropDatabase");
            return opts;
        }

        @Override
        public NSDictionary columnInsertionOptions() {
            // When columns are added, primary-key and foreign-key constraints are generated, but
            // no primary-key support objects.
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES","SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES","SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO","SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        @Override
        public NSDictionary columnConversionOptions() {
            // Column type conversions use the same constraint flags as column insertion.
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES","SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES","SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO","SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        @Override
        public ModelValidator.Validator modelValidator() {
            // Each call returns a new validator with its own _fkConstraints map, so duplicate
            // constraint names are caught only among relationships checked by the same validator
            // instance.
            return new ModelValidator.Validator() {
                @Override
                public String name() {
                    return "MySQL";
                }

                @Override
                public String subprotocol() {
                    return "mysql";
                }

                private NSMutableDictionary _fkConstraints = new NSMutableDictionary();

                @Override
                public void validateAttribute(EOAttribute attribute) throws IllegalStateException {
                    // Only attributes with a prototype whose external type is VARCHAR, in any
                    // case, are checked. A width of 70000 throws, 65535 passes, and attributes
                    // without a prototype are not checked at all.
                    if(attribute.prototype() != null && attribute.prototype().externalType().toUpperCase().equals("VARCHAR")) {
                        if(attribute.width() > 65535)
                            throw new IllegalStateException("VARCHAR column width exceeds MySQL max of 65,535 characters.");
                    }
                }

                @Override
                public void validateRelationship(EORelationship relationship) throws IllegalStateException {
                    // The generated name must fit MAX_IDENTIFIER_LENGTH, which is 64. For example,
                    // a 40-character table with a 22-character relationship gives 40 + 1 + 22 + 3
                    // = 66 characters and throws.
                    String constraint = _fkConstraintNameForRelationship(relationship);

                    if(constraint.length() > MDSMySQLPlugIn.MAX_IDENTIFIER_LENGTH)
                        throw new IllegalStateException("MySQL FK constraint exceeds MySQL max of "+MDSMySQLPlugIn.MAX_IDENTIFIER_LENGTH+" characters.");

                    // The map goes from constraint name to "Entity.relationship" of the first
                    // relationship that claimed it. A second relationship producing the same name
                    // throws and names the first one, for example two entities on table PET that
                    // each have an owner relationship. Validating the same relationship twice also
                    // throws.
                    String existingConstraint = (String)_fkConstraints.objectForKey(constraint);
                    if(existingConstraint != null)
                        throw new IllegalStateException("MySQL FK constraint '"+constraint+"' duplicates constraint for "+existingConstraint+".");

                    // Stored only after both checks pass, so a relationship that fails does not
                    // block a later one from using the name.
                    _fkConstraints.setObjectForKey(relationship.entity().name()+"."+relationship.name(),constraint);
                }
            };
        }

        @Override
        public boolean reportsLowerCaseIdentifiers() {
            // Passed on to the nullable-column detection, so identifiers are compared in the case
            // the database reports.
            return false;
        }

        @Override
        public NSArray preUpdateInitializationStatements() {
            // Runs as a session setup statement. In ANSI mode MySQL treats double quotes as
            // identifier quotes and || as string concatenation, which the generated SQL can then
            // rely on.
            NSMutableArray statements = new NSMutableArray();
            EOSQLExpressionFactory expFactory = adaptor().expressionFactory();

            // Run each session in ANSI SQL mode
            statements.addObject(expFactory.expressionForString("set session sql_mode='ANSI'"));

            return statements;
        }

        /**
         * Creates a command for setting the specified column to
         * null-able in the database.
         */
        @Override
        public NSArray statementsToMakeColumnNullable(EOAttribute attribute) {
            // MySQL's CHANGE clause needs the old name, the new name and the full column type, so
            // the column name appears twice. The type comes from an expression built for the
            // attribute's entity, giving "alter table shop.PET change NAME NAME <type> null".
            NSMutableArray statements = new NSMutableArray();

            EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
            EOSQLExpression expr = expFactory.expressionForEntity(attribute.entity());

            String sqlStr = "alter table "+_fullTableName(attribute.entity().externalName())+
                                   " change "+_quotedName(attribute.columnName())+
                                  " "+_quotedName(attribute.columnName())+
                                       " "+expr.columnTypeStringForAttribute(attribute)+" null";

            statements.addObject(expFactory.expressionForString(sqlStr));

            return statements;
        }

        @Override
        public NSArray nullableColumnsDetectedForEntity(EOEntity entity) throws SQLException {
            // Delegates to the shared utility and passes this plugin's identifier case setting.
            return MDSPlugInUtils.nullableColumnsDetectedForEntity(entity, reportsLowerCaseIdentifiers());
        }

        /**
         * Shared by both index methods: for column OWNER_ID on table PET it yields "ALTER TABLE
         * shop.PET ADD INDEX (OWNER_ID)". IndexExpressionFactory decides which attributes get an
         * index; this only writes the SQL.
         */
        private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter = new IndexExpressionFactory.ExpressionFormatter() {
            public String expressionForAttribute(EOAttribute attribute) {
                String table = attribute.entity().externalName();
                String fkColumn = attribute.columnName();
                return "ALTER TABLE "+_fullTableName(table)+" ADD INDEX (" + _quotedName(fkColumn) + ")";
            }
        };

        @Override
        public NSArray indexStatementsForRelationship(EORelationship relationship) {
            return IndexExpressionFactory.indexStatementsForRelationship(adaptor(), relationship, _indexExpressionFormatter);
        }

        @Override
        public NSArray indexStatementsForAttribute(EOAttribute attribute) {
            return IndexExpressionFactory.indexStatementsForAttribute(adaptor(), attribute, _indexExpressionFormatter);
        }

        /**
         * Updates the EO_PK_TABLE so that incrementing a given EOEntity is equal to the highest number found within the
         * existing table.
         */
        @Override
        public void updatePrimaryKeyGeneratorForEntity(String entityName) {
            // Resets the counter row for one entity to the highest key in its table. Compound and
            // non-numeric keys throw before anything is locked, because those checks sit outside
            // the try. After that, every failure is logged and swallowed. keyCount is used only in
            // the existence query.
            int keyCount = 1;
            EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
            EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForOnlyModel();

            NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
            NSMutableArray results = null;
            if (primaryKeyAttributes.count() != 1) throw new RuntimeException("INTERNAL ERROR: Attempt to update compound primary key.");

            EOAttribute primAttribute = (EOAttribute)primaryKeyAttributes.objectAtIndex(0);
            if (primAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType)
                throw new RuntimeException("INTERNAL ERROR: Attempt to update non-integer primary key.");

            // The counter table name is fixed here, while key allocation asks
            // primaryKeyTableName().
            String pkTableName = "EO_PK_TABLE";
            String externalName = entity.externalName();
            String pkName = primAttribute.name();
            String pkExternalName = primAttribute.columnName();

            boolean didLock = false;
            try {
                // The first LOCK also serves as an existence test: if it fails, the counter table
                // is assumed missing, created with NAME CHAR(40) and PK INT, and locked again. The
                // entity table is locked READ as well, because under MySQL LOCK TABLES a session
                // may touch only the tables it has locked, and the MAX query reads it.
                if(!evaluateExpressionString(channel, "LOCK TABLE "+_fullTableName(pkTableName)+" WRITE, "+_fullTableName(externalName)+" READ")) {
                    // Try to create the primary key table
                    if(!evaluateExpressionString(channel, "CREATE TABLE "+_fullTableName(pkTableName)+" ( NAME CHAR(40), PK INT )"))
                        throw new RuntimeException("Can't create the table");

                    if(!evaluateExpressionString(channel, "LOCK TABLE "+_fullTableName(pkTableName)+" WRITE, "+_fullTableName(externalName)+ " READ"))
                        throw new RuntimeException("Can't lock the table, even though we created it");
                }

                // didLock gates the UNLOCK in finally, so no UNLOCK is sent when locking never
                // succeeded.
                didLock = true;

                // This row serves only as an existence test for the entity's counter. The counter
                // is keyed by the table's external name, not by the entity name.
                NSDictionary row = rowForExpressionString(channel, "SELECT PK + "+keyCount+" AS PK FROM "+_fullTableName(pkTableName)+
                                                                    " WHERE NAME = '"+externalName+"'");
                // Seeds the counter with the table's current maximum key. IF(... IS NULL, 0, ...)
                // turns an empty table into 0; a table whose highest ID is 57 gives the row (PET,
                // 57).
                if(row == null) {
                    // The EOEntity row hasn't been created for the table
                    if(!evaluateExpressionString(
                                channel,
                                "INSERT INTO "+_fullTableName(pkTableName)+" (NAME, PK) "+
                                      "SELECT '"+externalName+"', IF(MAX("+_quotedName(pkExternalName)+") IS NULL,0,MAX("+_quotedName(pkExternalName)+")) "+
                                        "FROM "+_fullTableName(externalName)))
                        throw new RuntimeException("Can't insert current pk values");
                }
                else {
                    // An existing counter is overwritten with the table's current maximum in
                    // either direction. A counter of 10 or of 80 becomes 57 when the table's
                    // highest key is 57.
                    row = rowForExpressionString(
                            channel,
                            "SELECT '"+externalName+"', IF(MAX("+_quotedName(pkExternalName)+") IS NULL,0,MAX("+_quotedName(pkExternalName)+")) "+
                          " AS PK FROM "+_fullTableName(externalName));
                    if (row == null) throw new RuntimeException("Can't fetch new pk");

                    // Only the aliased PK column is read; the unaliased first column holding the
                    // table name is ignored.
                    Number max = (Number)row.objectForKey("PK");
                    int maxInt = max.intValue();
                    if(!evaluateExpressionString(
                                channel,
                                "UPDATE "+_fullTableName(pkTableName)+" SET PK = "+maxInt+" WHERE NAME = '"+externalName+"'"))
                        throw new RuntimeException("Can't update "+pkTableName);
                }

            } // end try
            catch (Throwable ex) {
                // deal with the error
                _logger.error("MysqlPlugin - exception while generating PK: "+ex.toString(), ex);
            }

            finally {
                // The UNLOCK result is not checked; a failure is only logged by
                // evaluateExpressionString.
                if (didLock) {
                    // always unlock before leaving.
                    evaluateExpressionString(channel, "UNLOCK TABLES");
                }
            }
        } /* updatePrimaryKeyGeneratorForEntity() */

        // Returns true when the expression was evaluated without error
        private boolean evaluateExpressionString(EOAdaptorChannel channel, String expressionString) {
            // Builds a fresh expression factory for the channel's adaptor on each call. Any
            // Throwable is logged without its stack trace and turned into false, so callers must
            // check the return value rather than catch exceptions.
            boolean success = false;
            try {
                EOAdaptor adaptor = channel.adaptorContext().adaptor();
                EOSQLExpression expression = new EOSQLExpressionFactory(adaptor).expressionForString(expressionString);
                channel.evaluateExpression(expression);
                success = true;
            } catch (Throwable ex) {
                // deal with the error
                _logger.error("MysqlPlugin exception:" + ex.toString());
            }
            return success;
        }

        // Fetches all rows of the expression; the fetch is always cancelled afterwards
        private NSArray rowsForExpressionString(EOAdaptorChannel channel, String expressionString) {
            // When evaluation fails, the result is an empty array. cancelFetch runs in finally
            // even then, so the channel has no fetch open afterwards.
            NSMutableArray result = new NSMutableArray(1);
            try {
                if (evaluateExpressionString(channel, expressionString)) {
                    NSDictionary row = channel.fetchRow();
                    while (row != null) {
                        result.addObject(row);
                        row = channel.fetchRow();
                    }
                }
            } catch (Throwable ex) {
                // deal with the error
                _logger.error("MysqlPlugin exception:" + ex.toString());
            } finally {
                channel.cancelFetch();
            }
            return result;
        }

        // Returns the first row of the expression, or null if there is none
        private NSDictionary rowForExpressionString(EOAdaptorChannel channel, String expressionString) {
            // An empty result becomes null, and callers treat null as "row absent". A failed
            // SELECT also produces null, so it takes the same path as a missing row.
            NSDictionary result = null;
            NSArray rows = this.rowsForExpressionString(channel, expressionString);
            if (rows.count() > 0) {
                result = (NSDictionary)rows.objectAtIndex(0);
            }
            return result;
        }

    }

    /**
     * Shared by the plugin and its nested classes for key-generation and SQL errors.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSMySQLPlugIn.class);

    /**
     * Maximum identifier length accepted for MySQL FK constraint names.
     */
    public static int MAX_IDENTIFIER_LENGTH = 64;

    /**
     * Computed once at class load from an expression built with a null entity, so the
     * constructor's database lookup is skipped. Its value is the empty quote character.
     */
    private static final String _quoteStr = (new MDSMySQLExpression(null).externalNameQuoteCharacter());
    /**
     * Filled lazily by _fullTableName from _adaptor and then kept for the life of the class.
     */
    private static String _dbName=null;

    // Adaptor used by the static table name helpers
    private static JDBCAdaptor _adaptor = null;
    public MDSMySQLPlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
        // Stored in a static field, so the adaptor of the most recently constructed plugin is the
        // one the static table name helpers read.
        _adaptor = adaptor;
    }

    /**
     * With an empty quote string this returns the name unchanged: "PET" stays "PET".
     */
    private static String _quotedName(String name) {
        return _quoteStr + name + _quoteStr;
    }

    /**
     * The first call resolves the database name from _adaptor and caches it, so a plugin must have
     * been constructed first. If the URL path yields shop, "PET" becomes "shop.PET".
     */
    private static String _fullTableName(String shortName) {
        if (_dbName == null) {
            _dbName = MDSMySQLExpression.dbNameFromAdaptor(_adaptor);
        }
        return _quotedName(_dbName) + "." + _quotedName(shortName);
    }

    @Override
    public Class defaultExpressionClass() {
        // Makes the adaptor build MDSMySQLExpression objects, so fetch SQL gets database-qualified
        // FROM lists.
        return MDSMySQLExpression.class;
    }

    @Override
    public EOSynchronizationFactory createSynchronizationFactory() {
        // Returns a new factory on each call; each factory creates its own extensions lazily.
        return new MDSMySQLSynchronizationFactory(super.adaptor());
    }

    // Opens the channel if needed and cancels any pending fetch after generating the keys
    @Override
    public NSArray newPrimaryKeys(int keyCount, EOEntity entity, JDBCChannel channel) {
        // Opens a closed channel before generating keys. Afterwards it cancels any fetch still in
        // progress so the channel can be reused. The result, possibly null, is written to the
        // debug log.
        NSArray result = null;

        if("3.23.41".compareTo(mysqlVersion(channel)) <= 0) {
        }
        if(!channel.isOpen())
            channel.openChannel();

        result = _newPrimaryKeys(keyCount, entity, channel);

        if(channel.isFetchInProgress())
            channel.cancelFetch();

        NSLog.debug.appendln(result == null ? "null" : result.toString());
        return result;
    }

    /**
     * Allocates keyCount primary keys from the primary key table, using database-qualified table names.
     * When the EO_PK_TABLE or the entity's row doesn't exist yet, this method
     * will create it and fill its values from the target table.
     */
    private NSArray _newPrimaryKeys(int keyCount, EOEntity entity, JDBCChannel channel) {
        // Unlike updatePrimaryKeyGeneratorForEntity, compound or non-numeric keys do not throw
        // here: the caller just gets null.
        NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
        NSMutableArray results = null;
        if (primaryKeyAttributes.count() != 1) return results;

        EOAttribute primAttribute = (EOAttribute)primaryKeyAttributes.objectAtIndex(0);
        if (primAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType) return results;

        String pkTableName = primaryKeyTableName();
        String entityName = entity.name();
        String externalName = entity.externalName();
        String pkName = primAttribute.name();
        String pkExternalName = primAttribute.columnName();

        boolean didLock = false;
        try {
            // Same lock-or-create sequence as in the extensions. The write lock keeps other
            // sessions that lock the counter table from reading it between this SELECT and the
            // UPDATE.
            if(!evaluateExpressionString(channel, "LOCK TABLE "+_fullTableName(pkTableName)+" WRITE, "+_fullTableName(externalName)+" READ")) {
                // Try to create the primary key table
                if(!evaluateExpressionString(channel, "CREATE TABLE "+_fullTableName(pkTableName)+" ( NAME CHAR(40), PK INT )"))
                    throw new RuntimeException("Unable to create table '"+_fullTableName(pkTableName)+"'.");

                if(!evaluateExpressionString(channel, "LOCK TABLE "+_fullTableName(pkTableName)+" WRITE, "+_fullTableName(externalName)+ " READ")) {
                    throw new RuntimeException("Unable to lock newly created table '"+_fullTableName(pkTableName)+"'. Check that the database account has LOCK permission.");
                }
            }

            didLock = true;

            // Reads the counter already advanced by keyCount: a counter of 100 with keyCount 3
            // gives 103.
            NSDictionary row = rowForExpressionString(channel, "SELECT PK + "+keyCount+" AS PK FROM "+_fullTableName(pkTableName)+
                                                                " WHERE NAME = '"+externalName+"'");
            // For a missing row, the counter is seeded with the table's current maximum and then
            // read again with keyCount added. A table maximum of 57 and keyCount 3 seed 57 and
            // read back 60.
            if(row == null) {
                // The EOEntity row hasn't been created for the table
                if(!evaluateExpressionString(channel, "INSERT INTO "
                                         +_fullTableName(pkTableName)
                                         +" (NAME, PK) "
                                         +"SELECT '"+externalName+"', IF(MAX("
                                           +_quotedName(pkExternalName)
                                           +") IS NULL,0,MAX("
                                           +_quotedName(pkExternalName)
                                           +")) " + "FROM "
                                           + _fullTableName(externalName))) {
                    throw new RuntimeException("Can't insert current pk values");
                }

                row = rowForExpressionString(channel, "SELECT PK + "+keyCount+" AS PK FROM "+
                                                       _fullTableName(pkTableName)+
                                                                        " WHERE NAME = '"+externalName+"'");
                if(row == null)
                    throw new RuntimeException("Can't fetch new pk");
            }

            // Stores the new top value. The keys handed out are the keyCount values ending at it:
            // for 60 and keyCount 3 they are 58, 59 and 60.
            Number max = (Number) row.objectForKey("PK");
            int maxInt = max.intValue();
            if (!evaluateExpressionString(channel, "UPDATE "+_fullTableName(pkTableName)+" SET PK = " + maxInt + " WHERE NAME = '" + externalName+"'"))
                throw new RuntimeException("Can't update "+_fullTableName(pkTableName));

            // Each key is a dictionary from the primary key attribute's name, not its column, to
            // an Integer. keyCount 0 yields an empty array. results stays null whenever a step
            // before this point fails, so callers receive null.
            results = new NSMutableArray(keyCount);
            for (int i = maxInt - keyCount + 1;  i <= maxInt;  i++)
                results.addObject(new NSDictionary(new Integer(i), pkName));

        } // end try
        catch (Throwable ex) {
            // deal with the error
            _logger.error("MysqlPlugin - exception while generating PK: "+ex.toString(), ex);
        }

        finally {
            // Releases both table locks whenever they were taken, including after a logged
            // failure.
            if (didLock) {
                // always unlock before leaving.
                evaluateExpressionString(channel, "UNLOCK TABLES");
            }
        }

        return results;
    } /* _newPrimaryKeys() */


    /**
     * Synchronization factory that qualifies table names with the database name.
     */
    static public class MDSMySQLSynchronizationFactory extends MySQLPlugIn.MySQLSynchronizationFactory implements MDSPlugInExtensionsProvider {
        private static String _dbName=null;
        /**
         * Created on first use by plugInExtensions() and then reused for this factory.
         */
        private MDSPlugInExtensions _plugInExtensions;

        public MDSMySQLSynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * Lazily builds the extensions with this factory's adaptor. The foreign-key code uses them
         * to add index statements.
         */
        public MDSPlugInExtensions plugInExtensions() {
            if(_plugInExtensions==null)
                _plugInExtensions = new PlugInExtensions(adaptor());
            return _plugInExtensions;
        }

        @Override
        public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
            // Only to-one relationships get a constraint, and only their first source and
            // destination attributes are used. Column names are written without quoting. Index
            // statements are appended for every relationship, to-many included. For example:
            // "alter table shop.PET add constraint PET_owner_FK foreign key (OWNER_ID) references
            // shop.PERSON (ID)".
            NSMutableArray statements = new NSMutableArray();
            if(relationship.isToMany() == false) {
                String relName = relationship.name();
                String srcTable = relationship.entity().externalName();
                String srcAttrColumn = relationship.sourceAttributes().objectAtIndex(0).columnName();
                String dstTable = relationship.destinationEntity().externalName();
                String dstAttrColumn = relationship.destinationAttributes().objectAtIndex(0).columnName();
                String constraint = MDSMySQLPlugIn._fkConstraintNameForRelationship(relationship);

                // Table names are qualified with the database name
                String sql = "alter table "+_fullTableName(srcTable)+" add constraint "+constraint+" foreign key ("+srcAttrColumn+") references "+_fullTableName(dstTable)+" ("+dstAttrColumn+")";
                // Built with a null entity so the database lookup in the constructor is skipped;
                // only the statement text matters.
                EOSQLExpression sqlExpr = new MDSMySQLExpression(null);
                sqlExpr.setStatement(sql);
                statements.addObject(sqlExpr);
            }

            // Add the index statements for the relationship
            statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(relationship));

            return statements;
        }

        /**
         * Creates the CREATE TABLE statement for the entity group, with the table name
         * qualified by the database name (columns are not qualified).
         */
        public NSArray createTableStatementsForEntityGroup(NSArray entityGroup) {
            // Produces one CREATE TABLE for the whole group. Columns from all entities are added,
            // skipping derived, flattened and nameless attributes and any column name already
            // added, so entities sharing one table contribute each column once. A null or empty
            // group gives an empty array.
            EOSQLExpression expression = null;
            EOEntity entity = null;
            NSMutableArray columnNames = new NSMutableArray();
            int i, count = entityGroup != null ? entityGroup.count() : 0;

            if (count == 0) {
                return NSArray.EmptyArray;
            }
            expression = _expressionForEntity((EOEntity) entityGroup.objectAtIndex(0));
            for (i = 0; i < count; i++) {
                entity = (EOEntity) entityGroup.objectAtIndex(i);
                NSArray attributes = entity.attributes();
                int k, attrCount = (attributes != null? attributes.count(): 0);
                for (k = 0; k < attrCount; k++) {
                    EOAttribute attribute = (EOAttribute) attributes.objectAtIndex(k);
                    String columnName = attribute.columnName();

                    // The duplicate test compares column names, so two attributes mapped to the
                    // same column produce a single column clause from whichever comes first.
                    if (!attribute.isDerived() && !attribute.isFlattened() && (columnName != null && columnName.length() > 0) && columnNames.indexOfObject(columnName) == -1) {
                        expression.addCreateClauseForAttribute(attribute);
                        columnNames.addObject(columnName);
                    }
                }
            }
            // entity now holds the last entity iterated, and its external name becomes the table
            // name; for a group mapped to one table, that is the shared table.
            expression.setStatement(_NSStringUtilities.concat("CREATE TABLE ", _fullTableName(entity.externalName()), "(", expression.listString(), ")"));
            return new NSArray(expression);

        }

        /**
         * Table name is qualified with the database name.
         */
        public NSArray dropTableStatementsForEntityGroup(NSArray entityGroup) {
            if(entityGroup == null)
                return NSArray.EmptyArray;

            // Uses the first entity's table and adds CASCADE. Only a null group is turned away
            // before the first entity is read.
            EOSQLExpression expression = _expressionForString(_NSStringUtilities.concat("DROP TABLE ", _fullTableName(((EOEntity)entityGroup.objectAtIndex(0)).externalName()), " CASCADE"));
            return new NSArray(expression);
        }

        /**
         * Table name is qualified with the database name.
         */
        public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroup) {
            // Ignores the entity groups and returns one statement. Here NAME is declared PRIMARY
            // KEY, unlike the counter table created during key generation.
            String tableName = ((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName();
            NSMutableArray statements = new NSMutableArray();
            statements.addObject(_expressionForString("CREATE TABLE "+_fullTableName(tableName)+" (NAME CHAR(40) PRIMARY KEY, PK INT)"));
            return statements;
        }

        /**
         * Table name is qualified with the database name.
         */
        public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroup) {
            // Drops the counter table named by the adaptor's plugin, qualified like every other
            // table.
            return new NSArray(_expressionForString("DROP TABLE "+
                                                     _fullTableName(((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName()) + " CASCADE"));
        }

        /**
         * Table name is qualified with the database name.
         */
        public NSArray _statementsToDropPrimaryKeyConstraintsOnTableNamed(String tableName) {
            // Produces a single statement that removes the table's primary key.
            return new NSArray(_expressionForString("alter table " + _fullTableName(tableName) + " drop primary key"));
        }

        /**
         * Renames a table with MySQL 'rename table oldTable to newTable' command.
         */
        public NSArray statementsToRenameTableNamed(String oldName, String newName, NSDictionary options) {
            // Both names get the same database prefix, so the table is renamed within the
            // connection's database.
            return new NSArray(_expressionForString("rename table " + _fullTableName(oldName)+" to "+_fullTableName(newName)));
        }


        /**
         * Used with resultsOfPerformingSelector to map the primary key attributes to their column
         * names.
         */
        private static final NSSelector _selColumnName = new NSSelector("columnName", new Class[0]);

        /**
         * Table name is qualified with the database name.
         */
        public NSArray primaryKeyConstraintStatementsForEntityGroup(NSArray entityGroup) {
            if (entityGroup == null) {
                return NSArray.EmptyArray;
            }

            EOEntity entity = (EOEntity) entityGroup.objectAtIndex(0);
            NSArray attributes = entity.primaryKeyAttributes();
            int i = (attributes == null ? 0 : attributes.count());
            if (i == 0) {
                return NSArray.EmptyArray;
            }

            // Walks the keys from last to first; any key without a column name cancels the whole
            // statement and returns an empty array.
            while (i-- != 0) {
                String columnName = ((EOAttribute) attributes.objectAtIndex(i)).columnName();
                if (columnName == null || columnName.length() == 0) {
                    return NSArray.EmptyArray;
                }
            }

            NSMutableArray columnNames = _NSArrayUtilities.resultsOfPerformingSelector(attributes, _selColumnName);
            // Keys ID and TYPE on table PET give "ALTER TABLE shop.PET ADD PRIMARY KEY (ID,
            // TYPE)".
            EOSQLExpression expression = _expressionForString(_NSStringUtilities.concat("ALTER TABLE ", _fullTableName(entity.externalName()), " ADD PRIMARY KEY (", 
                 columnNames.componentsJoinedByString(", "), ")"));

            return new NSArray(expression);
        }

        @Override
        public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
            return super.statementsToInsertColumnForAttribute(attribute, options);
        }

        /**
         * Supports VARCHAR to TEXT conversion and VARCHAR width changes; other type changes throw.
         */
        @Override
        public NSArray statementsToConvertColumnType(String columnName, String tableName, EOSchemaSynchronization.ColumnTypes type, EOSchemaSynchronization.ColumnTypes newType, NSDictionary options) {
            EOSQLExpression sqlExpr = null;
            // Type names are compared ignoring case. VARCHAR to TEXT becomes a MODIFY to the new
            // type name, any other change of type throws, and a VARCHAR kept as VARCHAR is
            // modified to the new width. For example, width 255 gives "ALTER TABLE shop.PET MODIFY
            // NAME VARCHAR(255)".
            if("varchar".equalsIgnoreCase(type.name())&&"text".equalsIgnoreCase(newType.name())) {
                sqlExpr = new MySQLPlugIn.MySQLExpression(null);
                String sqlString = "ALTER TABLE "+_fullTableName(tableName)+" MODIFY "+_quotedName(columnName)+" "+newType.name();
                sqlExpr.setStatement(sqlString);
            }
            else if (!type.name().equalsIgnoreCase(newType.name())) {
                throw new RuntimeException("WARNING: Conversion from type '"+type.name()+"' to '"+newType.name()+"' is not supported by MDSMySQLPlugIn.");
            }
            else if (type.name().equalsIgnoreCase("VARCHAR")) {
                sqlExpr = new MySQLPlugIn.MySQLExpression(null);
                String sqlString = "ALTER TABLE "+_fullTableName(tableName)+" MODIFY "+_quotedName(columnName)+" "+newType.name()+"("+newType.width()+")";
                sqlExpr.setStatement(sqlString);
            }

            // The same non-VARCHAR type on both sides leaves sqlExpr null, so null is returned
            // instead of an empty array.
            NSArray statements = null;
            if(sqlExpr != null) {
                statements = new NSArray(sqlExpr);
            }

            return statements;
        }
    } /* MDSMySQLSynchronizationFactory */

} /* MDSMySQLPlugIn */
