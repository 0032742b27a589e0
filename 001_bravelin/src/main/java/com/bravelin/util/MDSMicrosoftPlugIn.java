package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCPlugIn;

/**
 * Microsoft SQL Server plug-in with the schema generation options and SQL the database updater asks for.
 */
public class MDSMicrosoftPlugIn extends JDBCPlugIn {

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
            NSMutableDictionary opts = new NSMutableDictionary();
            opts.setObjectForKey("YES","SchemaSynchronizationForeignKeyConstraintsKey");
            opts.setObjectForKey("YES","SchemaSynchronizationPrimaryKeyConstraintsKey");
            opts.setObjectForKey("NO","SchemaSynchronizationPrimaryKeySupportKey");
            return opts;
        }

        @Override
        public NSDictionary columnConversionOptions() {
            return columnInsertionOptions();
        }

        @Override
        public NSArray statementsToMakeColumnNullable(EOAttribute attribute) {
            String sqlStr = "alter table " + attribute.entity().externalName() + " alter column " + attribute.columnName() + " " +
                adaptor().expressionFactory().expressionForEntity(attribute.entity()).columnTypeStringForAttribute(attribute) + " null";
            return new NSArray(adaptor().expressionFactory().expressionForString(sqlStr));
        }

        private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter = new IndexExpressionFactory.ExpressionFormatter() {
            public String expressionForAttribute(EOAttribute attribute) {
                String table = attribute.entity().externalName();
                return "create index " + table + "_" + attribute.columnName() + " on " + table + " (" + attribute.columnName() + ")";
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
    }

    public MDSMicrosoftPlugIn(JDBCAdaptor adaptor) {
        super(adaptor);
    }

    @Override
    public EOSynchronizationFactory createSynchronizationFactory() {
        return new MDSMicrosoftSynchronizationFactory(adaptor());
    }

    static public class MDSMicrosoftSynchronizationFactory extends EOSynchronizationFactory implements MDSPlugInExtensionsProvider {
        private MDSPlugInExtensions _plugInExtensions;

        public MDSMicrosoftSynchronizationFactory(EOAdaptor adaptor) {
            super(adaptor);
        }

        public MDSPlugInExtensions plugInExtensions() {
            if(_plugInExtensions==null)
                _plugInExtensions = new PlugInExtensions(adaptor());
            return _plugInExtensions;
        }
    }
}
