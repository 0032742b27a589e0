/*
 * A PostgreSQL JDBC plug-in whose createSynchronizationFactory returns a factory that also
 * implements MDSPlugInExtensionsProvider. That factory builds one PlugInExtensions on first
 * request and keeps it, then reuses it to append index statements to each foreign key constraint.
 * PlugInExtensions builds fresh option dictionaries and plain SQL strings through the adaptor's
 * expression factory. Its key counter update runs directly on the JDBC connection of the model's
 * adaptor channel.
 */
package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCContext;
import com.webobjects.jdbcadaptor.PostgresqlPlugIn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * PostgreSQL plug-in with the schema generation options and SQL the database updater and the
 * importer ask for.
 */
public class MDSPostgreSQLPlugIn extends PostgresqlPlugIn {
    /**
     * Shared by all instances; only the failed counter update logs through it.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSPostgreSQLPlugIn.class);

    static public class PlugInExtensions extends MDSPlugInExtensions {

        public PlugInExtensions(EOAdaptor adaptor) {
            super(adaptor);
        }

        /**
         * The key table is neither created nor dropped here; the plug-in creates it when it first
         * hands out keys.
         */
        @Override
        public NSDictionary schemaCreationOptions() {
            // A new mutable dictionary on every call, so a caller that changes it does not affect
            // later calls.
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES","createTables");
            opts.setObjectForKey("NO","dropTables");
            opts.setObjectForKey("NO","createPrimaryKeySupport");
            opts.setObjectForKey("NO","dropPrimaryKeySupport");
            // Primary and foreign key constraints are created together with the tables.
            opts.setObjectForKey("YES","primaryKeyConstraints");
            opts.setObjectForKey("YES","foreignKeyConstraints");
            opts.setObjectForKey("NO","createDatabase");
            opts.setObjectForKey("NO","dropDatabase");
            return opts;
        }

        @Override
        public NSDictionary columnInsertionOptions() {
            // Adding columns keeps both kinds of key constraints, but leaves out primary key
            // support, as schema creation does.
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES","SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES","SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO","SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        @Override
        public NSDictionary columnConversionOptions() {
            // Conversions use the same keys; each call still gets its own new dictionary.
            return columnInsertionOptions();
        }

        /**
         * PostgreSQL folds unquoted identifiers to lower case, and its metadata reports them so.
         */
        @Override
        public boolean reportsLowerCaseIdentifiers() {
            return true;
        }

        @Override
        public NSArray statementsToMakeColumnNullable(EOAttribute attribute) {
            EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
            // The names are joined as they stand, e.g. table TICKET and column NOTE give "alter
            // table TICKET alter column NOTE drop not null".
            String sqlStr = "alter table " + attribute.entity().externalName() +
                            " alter column " + attribute.columnName() + " drop not null";
            // One EOSQLExpression; running it is left to the caller.
            return new NSArray(expFactory.expressionForString(sqlStr));
        }

        /**
         * One formatter per extensions object, handed to IndexExpressionFactory by both index
         * methods below.
         */
        private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter = new IndexExpressionFactory.ExpressionFormatter() {
            public String expressionForAttribute(EOAttribute attribute) {
                // The index is unnamed, so PostgreSQL chooses its name.
                return "create index on " + attribute.entity().externalName() + " (" + attribute.columnName() + ")";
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
         * Sets the entity's counter in the primary key table to the highest key in its table, so
         * the next key handed out follows the rows inserted with keys of their own.
         */
        @Override
        public void updatePrimaryKeyGeneratorForEntity(String entityName) {
            EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
            // Only the first primary key attribute takes part in the maximum.
            EOAttribute primAttribute = entity.primaryKeyAttributes().objectAtIndex(0);
            // The cast requires that this extension's adaptor is a JDBCAdaptor; the key table name
            // comes from its plug-in.
            String pkTableName = ((JDBCAdaptor)adaptor()).plugIn().primaryKeyTableName();
            // The update runs on the same JDBC connection that the model's adaptor channel uses.
            Connection connection = ((JDBCContext)MDSDatabaseUtils.adaptorChannelForOnlyModel().adaptorContext()).connection();
            // For external name TICKET with key column ID and a highest ID of 41, the row whose
            // NAME is TICKET gets PK 41. An empty table gives 0 through coalesce.
            String sql = "update " + pkTableName + " set PK = (select coalesce(max(" + primAttribute.columnName() + "), 0) from " +
                         entity.externalName() + ") where NAME = ?";
            // Closing the statement leaves the connection open, since the channel owns it.
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // The entity name is bound as a parameter. Only the table and column names inside
                // the subquery are concatenated.
                statement.setString(1, entity.externalName());
                statement.executeUpdate();
            } catch (SQLException e) {
                // Without a key table there is no counter yet; the first keys handed out then
                // start above the highest key anyway.
                _logger.warn("Could not update the primary key counter of " + entity.externalName() + ": " + e);
            }
        }
    }

    public MDSPostgreSQLPlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }

    @Override
    public EOSynchronizationFactory createSynchronizationFactory() {
        // Each call makes a new factory, so every factory caches its own extensions.
        return new MDSPostgreSQLSynchronizationFactory(adaptor());
    }

    static public class MDSPostgreSQLSynchronizationFactory extends EOSynchronizationFactory implements MDSPlugInExtensionsProvider {
        /**
         * Made on the first plugInExtensions() call and reused after that.
         */
        private MDSPlugInExtensions _plugInExtensions;

        public MDSPostgreSQLSynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        public MDSPlugInExtensions plugInExtensions() {
            if(_plugInExtensions==null)
                _plugInExtensions = new PlugInExtensions(adaptor());
            return _plugInExtensions;
        }

        /**
         * The foreign key columns are indexed as well.
         */
        @Override
        public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
            NSMutableArray statements = new NSMutableArray();
            // The constraint statements come first and the index statements follow, all in one
            // array.
            statements.addObjectsFromArray(super.foreignKeyConstraintStatementsForRelationship(relationship));
            statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(relationship));
            return statements;
        }
    }
}
