/*
 * Brings an existing database schema in line with a named EOModel, using one adaptor channel for
 * every step. Tables missing from the database are created together first. Existing tables then
 * get missing columns inserted and changed column types converted. Finally, nullability and
 * indexes are relaxed or added from the model. All SQL runs through executeSQLStatements, which
 * also drives the shared MDSProgressStatus counters, so each phase overwrites statusStr,
 * currentCount and stopCount. The application-wide "isDbUpdateInProgress" flag is set on entry and
 * cleared in a finally block, whether the update succeeds or fails.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSchemaSynchronization;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.jdbcadaptor.FrontbasePlugIn;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSDBUpdater {

    /**
     * Shared with the nested MDSColumnTypes, whose equals logs every type mismatch through it.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSDBUpdater.class);

    /**
     * The MDSColumnTypes object implements the {@link EOSchemaSynchronization.ColumnTypes} 
     * interface so that column types of existing and modeled attributes can be compared 
     * and passed to the synchronization factory for column type conversion.
     */
    public static class MDSColumnTypes implements EOSchemaSynchronization.ColumnTypes {
        /**
         * Holds the external type when built from an EOAttribute; equals compares it
         * case-insensitively.
         */
        private String name;
        private int precision;
        private int scale;
        private int width;

        public MDSColumnTypes(String name, int precision, int scale, int width) {
            this.name = name;
            this.precision = precision;
            this.scale = scale;
            this.width = width;
        }

        /**
         * Copies externalType as the name, so comparisons and conversions work on database types
         * rather than prototypes or value classes.
         */
        public MDSColumnTypes(EOAttribute attribute) {
            this(attribute.externalType(), attribute.precision(), attribute.scale(), attribute.width());
        }

        public MDSColumnTypes(EOSchemaSynchronization.ColumnTypes type) {
            // Create initializer using any ColumnTypes implementation.
            this(type.name(), type.precision(), type.scale(), type.width());
        }

        /* (non-Javadoc)
        * @see com.webobjects.eoaccess.EOSchemaSynchronization.ColumnTypes#name()
        */
        public String name() {
            return name;
        }

        /* (non-Javadoc)
        * @see com.webobjects.eoaccess.EOSchemaSynchronization.ColumnTypes#precision()
        */
        public int precision() {
            return precision;
        }

        /* (non-Javadoc)
        * @see com.webobjects.eoaccess.EOSchemaSynchronization.ColumnTypes#scale()
        */
        public int scale() {
            return scale;
        }

        /* (non-Javadoc)
        * @see com.webobjects.eoaccess.EOSchemaSynchronization.ColumnTypes#width()
        */
        public int width() {
            return width;
        }

        /** Compares only the type name (ignoring case) and the width. */
        public boolean equals(MDSColumnTypes obj) {
            boolean isEqual = false;
            // Precision and scale play no part here, so NUMERIC p10 s2 against numeric p12 s4 with
            // the same width counts as equal and triggers no conversion.
            if (name.equalsIgnoreCase(obj.name()) && width == obj.width()) {
                isEqual = true;
            } else {
                // Every mismatch is logged at info level, so a run leaves a trace of each column
                // whose type will be converted.
                _logger.info("Unequal types: " + this.toString() + " vs. " + obj.toString());
            }
            return isEqual;
        }

        @Override
        public String toString() {
            return "ColumnType: '" + this.name() +
                    "' p" + this.precision() + " s" + this.scale() + " w" + this.width();
        }


    }

    /** Updates the DB schema based on the named EOModel: creates missing tables and columns, 
     * converts changed column types, and updates nullability and indexes of columns.
     */
    public static void updateDatabaseWithModelNamed(String modelName, MDSProgressStatus status) throws Throwable {
        ((MDSApplication)WOApplication.application()).globalInfo().setObjectForKey(Boolean.TRUE,"isDbUpdateInProgress");

        // Declared outside the try so the finally block can still close it when a later step
        // throws.
        EOAdaptorChannel adaptorChannel = null;
        try {
            EOModel newModel = EOModelGroup.defaultGroup().modelNamed(modelName);

            status.statusStr = "Updating database...";
            status.currentCount = 0;

            adaptorChannel = MDSDatabaseUtils.adaptorChannelFromModel(newModel);

            MDSPlugInExtensions plugInExtensions = MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(adaptorChannel);

            // Execute pre-update initialization statements provided by the plug-in extensions
            _performPreUpdateInitialization(adaptorChannel, status);

            // Schema prefixes are cut at the last dot and names are upper-cased, so
            // "public.customer" becomes "CUSTOMER". External names are therefore upper-cased
            // before the containsObject checks below compare them against these names.
            NSArray tableNamesExceptPKTable = strippedUpperCaseTableNamePrefixes(adaptorChannel.describeTableNames());
            // Copied into a mutable array so EO_PK_TABLE can be appended; on an empty database
            // nothing is appended, so every entity, including one mapped to EO_PK_TABLE, is
            // treated as new.
            NSMutableArray tableNames = new NSMutableArray(tableNamesExceptPKTable);

            // EO_PK_TABLE is added to the discovered tables explicitly
            if (tableNames.count() > 0)
                tableNames.addObject("EO_PK_TABLE");

            /*	Create an array containing all entities which: 
                    1) Do not exist. (Have not been created in the database) 
                    2) Do not share an existing table. (Table is not inherited from parent class.) 
             */
            _logger.info("TABLES DISCOVERED:");
            int iCount = tableNames.count();
            for (int i = 0; i < iCount; i++)
                _logger.info((String)tableNames.objectAtIndex(i));

            _logger.info("TABLES TO BE ADDED:");
            // Collects entities whose table is absent; entities with a null external name and
            // subentities sharing their parent's table are never collected.
            NSMutableArray newEntities = new NSMutableArray();
            EOEntity newEntity;
            Enumeration entityEnum = newModel.entities().objectEnumerator();
            while (entityEnum.hasMoreElements()) {
                newEntity = (EOEntity)entityEnum.nextElement();

                // Skip entity if it's a subentity using the same table as it's parent
                if (MDSDatabaseUtils.isSubEntitySharingParentTable(newEntity))
                    continue;

                String tableName = newEntity.externalName();
                // Upper-casing matches the stripped discovered names, e.g. an external name
                // "Customer" matches a discovered "CUSTOMER" and is not recreated.
                if (tableName != null && !tableNames.containsObject(tableName.toUpperCase())) {
                    _logger.info(tableName + " (" + newEntity.name() + ")");
                    newEntities.addObject(newEntity);
                }
            }

            // Create the new entities (and leave the existing ones alone)
            createEntities(adaptorChannel, newEntities, status);

            // Now synchronize the remaining entities (which already existed)
            String tableName;
            EOAttribute newAttribute;

            // tableNames still reflects the database as it was before createEntities ran, so
            // tables created a moment ago are not revisited by this pass; they were created with
            // all their columns.
            status.statusStr = "Updating tables...";
            status.currentCount = 0;
            // stopCount counts every entity, but skipped subentities hit continue before the
            // increment below, so currentCount can end short of stopCount.
            status.stopCount = newModel.entities().count();

            entityEnum = newModel.entities().objectEnumerator();
            while (entityEnum.hasMoreElements()) {
                newEntity = (EOEntity)entityEnum.nextElement();

                // Skip entity if it's a subentity using the same table as it's parent
                if (MDSDatabaseUtils.isSubEntitySharingParentTable(newEntity)) {
                    _logger.info("Entity '" + newEntity.name() + "' is a sub-entity using the same table as entity '" +
                                    newEntity.parentEntity().name() + "' (" + newEntity.externalName() + "). Skipping...");
                    continue;
                }

                tableName = newEntity.externalName();
                if (tableName != null && tableNames.containsObject(tableName.toUpperCase())) {
                    _logger.info("Entity '" + newEntity.name() + "' found. Synchronizing attributes...");
                    
                    String tableLookupName = tableName;
                    // When the plug-in reports identifiers in lower case, the describe call gets
                    // the lower-cased table name, while the described entity is still looked up by
                    // the upper-cased name below.
                    if (plugInExtensions.reportsLowerCaseIdentifiers()) {
                    	tableLookupName = tableName.toLowerCase();
                    }

                    _logger.info("Getting model description from adaptor channel...");
                    // Describes only this one table, so each existing table costs its own metadata
                    // round trip.
                    EOModel oldEntityModel = adaptorChannel.describeModelWithTableNames(new NSArray(tableLookupName));
                    _logger.info("Got model description.");
                    EOEntity oldEntity = oldEntityModel.entityNamed(tableName.toUpperCase());
                    EOAttribute oldAttribute;

                    // These attribute names of the described entity are tested against model
                    // column names; a column not in the list is inserted, otherwise its type is
                    // compared.
                    NSArray oldColumnNames = attributeNamesInEntity(oldEntity);

                    _logger.info("Detected the following existing attributes in table '" + tableName + "':");
                    _logger.info(attributeNamesInEntity(oldEntity));

                    Enumeration attrEnum = newEntity.attributes().objectEnumerator();
                    while (attrEnum.hasMoreElements()) {
                        newAttribute = (EOAttribute)attrEnum.nextElement();
                        String columnName = newAttribute.columnName();

                        if (!oldColumnNames.containsObject(columnName)) {
                            _logger.info("  Attribute '" + newAttribute.name() + "' ('" + columnName + "') does not exist. Creating...");

                            // insertAttribute and syncDBAttributeWithAttribute run with a null
                            // status, so per-column statements do not reset the per-entity
                            // progress counter.
                            insertAttribute(adaptorChannel, newAttribute);
                        } else {
                            _logger.info("  Attribute '" + newAttribute.name() + "' ('" + columnName + "') exists. Synchronizing type...");
                            _logger.info("  PrototypeName: " + newAttribute.prototypeName() +
                                    " ExternalType: " + newAttribute.externalType() +
                                    " Precision: " + newAttribute.precision());

                            // Update the column type if necessary
                            oldAttribute = oldEntity.attributeNamed(columnName);

                            // A missing description is only logged; the loop goes on with the next
                            // attribute.
                            if (oldAttribute == null) {
                                _logger.error("INTERNAL ERROR: Could not get EOAttribute object for existing attribute '" + columnName + "'");
                            } else {
                                // Compare synced attribute with existing attribute and update if necessary
                                oldAttribute.beautifyName();
                                syncDBAttributeWithAttribute(adaptorChannel, oldAttribute, newAttribute);
                            }
                        }
                    }
                }
                status.currentCount++;
            }

            // Runs after all tables and columns exist, since its nullability and index statements
            // refer to columns created above.
            _updateOtherColumnProperties(adaptorChannel, newModel.entities(), status);

            // Closed here on success; the finally block closes again only if the channel is still
            // open.
            adaptorChannel.closeChannel();
        } catch (Throwable e) {
            // The throwable is passed through MDSUtils.originalException, logged, and that result
            // is rethrown in place of the original wrapper.
            Throwable e1 = MDSUtils.originalException(e);
            _logger.error(e1.toString(), e1);
            throw e1;
        } finally {
            // Close errors are logged and swallowed, so they cannot replace an exception already
            // propagating from the try block.
            try {
                if (adaptorChannel != null && adaptorChannel.isOpen())
                    adaptorChannel.closeChannel();
            } catch (Exception ex) {
                _logger.error("Error while attempting to close EOAdaptorChannel: " + ex.toString());
            }

            ((MDSApplication)WOApplication.application()).globalInfo().setObjectForKey(Boolean.FALSE,"isDbUpdateInProgress");
        }
    }

    /**
     * Runs the plug-in's pre-update statements with exceptions ignored, so a failing statement is
     * logged as IGNORED and the rest still run; an empty list skips execution entirely.
     */
    private static void _performPreUpdateInitialization(EOAdaptorChannel channel, MDSProgressStatus status) {
        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();

        NSArray statements = MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(channel).preUpdateInitializationStatements();

        if (statements.count() > 0) {
            _logger.info("Performing pre-update initialization...");
            // true == ignore any exceptions
            executeSQLStatements(channel, statements, status, true);
        }
    }

    /**
     * Only relaxes and adds: a column the model allows null but the database does not list as
     * nullable gets plug-in statements to allow nulls, and an attribute whose userInfo holds index
     * "1" gets an index when none is recorded. Nothing is made NOT NULL and no index is dropped.
     */
    private static void _updateOtherColumnProperties(EOAdaptorChannel channel, NSArray entities,
                    MDSProgressStatus status) {
        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = adaptor.synchronizationFactory();

        status.statusStr = "Updating indexes and constraints...";
        status.currentCount = 0;
        // Reserves two steps per entity; getIndexInfo and getNullableInfo receive this status, and
        // the final executeSQLStatements call resets both counters to the statement count.
        status.stopCount = entities.count() * 2;

        _logger.info("Getting current indexes...");
        // Both dictionaries are read below by entity external name, each value being a per-table
        // dictionary looked up by column name.
        NSDictionary indexInfo = MDSDatabaseUtils.getIndexInfo(status);
        _logger.info("  Current indexes: " + indexInfo);

        _logger.info("Getting nullable columns...");
        NSDictionary nullableInfo = MDSDatabaseUtils.getNullableInfo(status);

        NSMutableArray statements = new NSMutableArray();
        // Holds "TABLE.COLUMN" keys of queued indexes, so two entities mapped to one table that
        // both mark ORDERS.STATUS with index "1" produce a single index creation.
        NSMutableArray queuedColumns = new NSMutableArray();

        Enumeration objEnum = entities.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            EOEntity entity = (EOEntity)objEnum.nextElement();

            if ("EOPrototypes".equals(entity.name())) continue;

            if (MDSUtils.isEmptyOrNullString(entity.externalName())) {
                _logger.error("ERROR: Entity '" + entity.name() + "' has no external name.");
                continue;
            }

            // A null lookup means the table has no entry; the checks below then treat every column
            // as not nullable and not indexed.
            NSDictionary nullableColumns = (NSDictionary)nullableInfo.objectForKey(entity.externalName());
            NSDictionary tableIndexes = (NSDictionary)indexInfo.objectForKey(entity.externalName());

            Enumeration attrEnum = entity.attributes().objectEnumerator();
            while (attrEnum.hasMoreElements()) {
                EOAttribute attribute = (EOAttribute)attrEnum.nextElement();

                if (MDSUtils.isEmptyOrNullString(attribute.columnName())) {
                    _logger.error("ERROR: Attribute '" + entity.name() + "." + attribute.name() + "' has no column name.");
                    continue;
                }

                if (attribute.allowsNull() && (nullableColumns == null || nullableColumns.objectForKey(attribute.columnName()) == null)) {
                    _logger.info("  Changing attribute '" + entity.name() + "." + attribute.name() + "' to allow nulls...");
                    NSArray makeNullableStatements =
                            MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(channel).statementsToMakeColumnNullable(attribute);
                    statements.addObjectsFromArray(makeNullableStatements);
                }

                // userInfo must hold the string "1"; an Integer 1 or "true" does not request an
                // index.
                if (attribute.userInfo() != null && "1".equals(attribute.userInfo().objectForKey("index")) &&
                                (tableIndexes == null || tableIndexes.objectForKey(attribute.columnName()) == null) &&
                                !queuedColumns.containsObject(entity.externalName() + "." + attribute.columnName())) {
                    queuedColumns.addObject(entity.externalName() + "." + attribute.columnName());
                    _logger.info("    Creating index on attribute '" + entity.name() + "." + attribute.name() + "'...");
                    NSArray indexCreationStatements =
                            MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(channel).indexStatementsForAttribute(attribute);
                    statements.addObjectsFromArray(indexCreationStatements);
                }
            }
        }

        // All collected statements run in one pass with exceptions not ignored, so the first
        // failure stops the remaining ones.
        if (statements.count() > 0) {
            status.statusStr = "Applying index and constraint updates...";

            _logger.info("STATEMENTS TO UPDATE COLUMNS: ");
            executeSQLStatements(channel, statements, status);
        }
    }

    /**
     * All new entities go to the synchronization factory in one call with the plug-in's schema
     * creation options, and a failing statement propagates and aborts the update.
     */
    private static void createEntities(EOAdaptorChannel channel, NSArray entities, MDSProgressStatus status) {
        status.statusStr = "Creating tables...";

        NSDictionary options = MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(channel).schemaCreationOptions();

        NSArray statements =
                MDSDatabaseUtils.syncFactoryFromAdaptorChannel(channel).schemaCreationStatementsForEntities(entities, options);

        String msg = "STATEMENTS TO CREATE NEW ENTITIES: ";
        Enumeration objEnum = entities.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            EOEntity entity = (EOEntity)objEnum.nextElement();
            msg += "'" + entity.name() + "' ";
        }
        _logger.info(msg);

        executeSQLStatements(channel, statements, status);
    }

    /**
     * Builds add-column statements with the plug-in's column insertion options and runs them
     * without progress tracking; failures propagate to updateDatabaseWithModelNamed.
     */
    private static void insertAttribute(EOAdaptorChannel channel, EOAttribute attribute) {
        NSDictionary options = MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(channel).columnInsertionOptions();

        NSArray statements =
                MDSDatabaseUtils.syncFactoryFromAdaptorChannel(channel).statementsToInsertColumnForAttribute(attribute, options);

        _logger.info("STATEMENTS TO INSERT ATTRIBUTE '" + attribute.name() +
                "' INTO ENTITY '" + attribute.entity().name() + "'");

        executeSQLStatements(channel, statements, null);
    }

    /**
     * Converts only when the external type name, ignoring case, or the width differs: VARCHAR w50
     * against varchar w100 yields conversion statements, while VARCHAR w50 against varchar w50
     * does nothing.
     */
    private static void syncDBAttributeWithAttribute(EOAdaptorChannel channel,
                    EOAttribute oldAttribute, EOAttribute newAttribute) {
        MDSColumnTypes oldColType = new MDSColumnTypes(oldAttribute);
        MDSColumnTypes newColType = new MDSColumnTypes(newAttribute);

        if (oldColType.equals(newColType)) {
            //	No changes
        } else {
            // Column types differ
            NSDictionary options = MDSDatabaseUtils.plugInExtensionsFromAdaptorChannel(channel).columnConversionOptions();

            NSArray statements = MDSDatabaseUtils.syncFactoryFromAdaptorChannel(channel).statementsToConvertColumnType(newAttribute.columnName(),
                            newAttribute.entity().externalName(), new MDSColumnTypes(oldAttribute), new MDSColumnTypes(newAttribute),
                            options);

            _logger.info("STATEMENTS TO UPDATE ATTRIBUTE '" + newAttribute.name() +
                    "' OF ENTITY '" + newAttribute.entity().name() + "'");

            executeSQLStatements(channel, statements, null);
        }
    }

    /**
     * Used by every phase except pre-update initialization, so a failing statement reaches the
     * caller.
     */
    public static void executeSQLStatements(EOAdaptorChannel channel, NSArray statements, MDSProgressStatus status) {
        // Do not ignore exceptions!
        executeSQLStatements(channel, statements, status, false);
    }

    /**
     * Given a status, it resets it to count these statements. Null entries and statements
     * beginning with SET TRANSACTION ISOLATION LEVEL are skipped and not counted, so currentCount
     * can finish below stopCount. A null array only logs a warning.
     */
    public static void executeSQLStatements(EOAdaptorChannel channel, NSArray statements, MDSProgressStatus status, boolean ignoreExceptions) {
        if (statements == null) {
            _logger.warn("Statements array is null");
            return;
        }

        if (status != null) {
            status.currentCount = 0;
            status.stopCount = statements.count();
        }

        int iCount = statements.count();
        for (int i = 0; i < iCount; i++) {
            EOSQLExpression sqlExp = (EOSQLExpression)statements.objectAtIndex(i);
            // startsWith is case-sensitive, so only the exact upper-case prefix is filtered out.
            if (sqlExp != null && !sqlExp.statement().startsWith("SET TRANSACTION ISOLATION LEVEL")) {
                // Escape backslashes for Frontbase expressions
                if (sqlExp instanceof FrontbasePlugIn.FrontbaseExpression) {
                    String sqlString = sqlExp.statement();
                    // Each backslash is doubled before evaluation, e.g. a\b becomes a\\b.
                    String escapedSlashSqlString = MDSUtils.replaceTokenWithTokenInString("\\", "\\\\", sqlString);
                    sqlExp.setStatement(escapedSlashSqlString);
                }

                _logger.info(sqlExp.toString());
                try {
                    // Only RuntimeException is caught; with ignoreExceptions a failed statement is
                    // logged and still counted as progress.
                    channel.evaluateExpression(sqlExp);
                } catch (RuntimeException e) {
                    if (!ignoreExceptions)
                        throw e;
                    else {
                        _logger.info("IGNORED: " + e);
                    }
                }
                if (status != null)
                    status.currentCount++;
            }
        }
    }

    /**
     * Keeps the text after the last dot and upper-cases it. A name ending in a dot, such as
     * "abc.", stays whole as "ABC.", and a null entry surfaces as a RuntimeException wrapping the
     * failure.
     */
    private static NSArray strippedUpperCaseTableNamePrefixes(NSArray tableNames) {
        String[] strippedNames = new String[tableNames.count()];
        int idx;
        String name;
        try {
            int iCount = tableNames.count();
            for (int i = 0; i < iCount; i++) {
                name = (String)tableNames.objectAtIndex(i);
                idx = name.lastIndexOf('.');
                if (idx != -1 && ((idx + 1) < name.length())) {
                    name = name.substring(idx + 1);
                }
                strippedNames[i] = name.toUpperCase();
            }
        } catch (Exception e) {
            throw new RuntimeException("INTERNAL ERROR: " + e.toString(), e);
        }
        return new NSArray(strippedNames);
    }


    /** Returns an array of attribute names associated with a given entity. */
    public static NSArray attributeNamesInEntity(EOEntity entity) {
        // Collects name() values in attribute order; these are attribute names, not columnName
        // values.
        NSMutableArray names = new NSMutableArray();
        NSArray attributes = entity.attributes();
        int iCount = attributes.count();
        for (int i = 0; i < iCount; i++) {
            names.addObject(((EOAttribute)attributes.objectAtIndex(i)).name());
        }
        return names;
    }

}
