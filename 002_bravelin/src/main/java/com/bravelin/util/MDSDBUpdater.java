/*
 * Brings a live database in line with an EOModel from the default model group, working only
 * through one adaptor channel and the adaptor's synchronization factory, which must also implement
 * MDSPlugInExtensions to supply options and extra statements. The steps run in a fixed order:
 * pre-update statements, creating tables for entities whose table is absent, adding missing
 * columns and converting changed column types in tables that already existed, and finally creating
 * indexes flagged in attribute userInfo. Every SQL statement goes through executeSQLStatements,
 * which writes progress into the MDSProgressStatus held by the long-response page. The channel is
 * closed at the end, or in the catch block when any step fails.
 */
package com.bravelin.util;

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
import com.webobjects.woextensions.WOLongResponsePage;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 *
 * <p>A utility class that can automatically synchronize database tables with an existing model.
 * This class can add tables and columns to the database, and convert the types of existing
 * columns, but cannot remove database tables nor any columns from existing tables.</p>
 */


public class MDSDBUpdater
{
    /**
     * The class is resolved by name once and cached in classRef; a missing class surfaces as
     * NoClassDefFoundError during static initialisation.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSDBUpdater.classRef == null ? (MDSDBUpdater.classRef = classForName("com.bravelin.util.MDSDBUpdater")) : MDSDBUpdater.classRef);

    /**
     * <p>Updates database tables with the passed in model having the given name.</p>
     * 
     * @param modelName Name of model to synchronize database tables with.
     * @param progressPage A WOLongResponsePage instance which is updated with the progress status of this method. 
     *
     * @throws Throwable A Throwable instance that was thrown by a lower-level method.
     */
    public static void updateDatabaseWithModelNamed(String modelName, WOLongResponsePage progressPage) throws Throwable {
        // The page must hold an MDSProgressStatus under the key "status", or this cast fails
        // before any database work starts; this same object is updated and pushed back to the page
        // further down.
        MDSProgressStatus status = (MDSProgressStatus)progressPage.valueForKey("status");
        // Declared outside the try so the catch block can still close a channel that was opened
        // before the failure.
        EOAdaptorChannel adaptorChannel = null;
        
        try {
            EOModel newModel = EOModelGroup.defaultGroup().modelNamed(modelName);
            adaptorChannel = MDSDatabaseUtils.adaptorChannelFromModel(newModel);
            // let the synchronization factory prepare the database before updating
            _performPreUpdateInitialization(adaptorChannel, progressPage);
            // Database names lose any schema prefix and are uppercased, so "PUBLIC.orders" becomes
            // "ORDERS". External names are therefore uppercased before they are matched against
            // these names below.
            NSArray tableNamesExceptPKTable = strippedUpperCaseTableNamePrefixes(adaptorChannel.describeTableNames());
            // A mutable copy is needed so EO_PK_TABLE can be appended; the list is built once,
            // before any table is created.
            NSMutableArray tableNames = new NSMutableArray(tableNamesExceptPKTable);
            
            // EO_PK_TABLE is treated as existing whenever the database has any tables.
            if(tableNames.count() > 0) {
                // Because of this, an entity mapped to EO_PK_TABLE is created only on an empty
                // database; with even one existing table it is treated as present and goes through
                // column synchronization instead.
                tableNames.addObject("EO_PK_TABLE");
            }

            _logger.info("TABLES DISCOVERED:");
            for(int i = 0, iCount = tableNames.count(); i < iCount; i++) {
                _logger.info((String)tableNames.objectAtIndex(i));
            }
            
            _logger.info("TABLES TO BE ADDED:");
            NSMutableArray newEntities = new NSMutableArray();
            Enumeration entityEnum = newModel.entities().objectEnumerator();
            
            while(entityEnum.hasMoreElements()) {
                EOEntity newEntity = (EOEntity)entityEnum.nextElement();
                // Sub-entities stored in their parent's table are skipped so the same table is not
                // emitted twice in the creation statements.
                if(MDSDatabaseUtils.isSubEntitySharingParentTable(newEntity)) continue;
                
                String tableName = newEntity.externalName();
                // For example, an external name of "orders" is looked up as "ORDERS". Entities
                // with a null external name are neither created nor synchronized.
                if((tableName != null) && (!tableNames.containsObject(tableName.toUpperCase()))) { // New entity.
                    _logger.info(tableName + " (" + newEntity.name() + ")");
                    newEntities.addObject(newEntity);
                }
            }
            
            // Tables created here are not in tableNames, so in the loop below they are only
            // counted and their columns are not compared again.
            createEntities(adaptorChannel, newEntities, progressPage);
      
            status.statusStr = "Synchronizing database tables with new model...";
            status.currentCount = 0;
            status.stopCount = newModel.entities().count();
            // The status is stored back on the page so the page sees the new text and counts.
            progressPage.takeValueForKey(status, "status");
            
            entityEnum = newModel.entities().objectEnumerator();

            while(entityEnum.hasMoreElements()) {
                EOEntity newEntity = (EOEntity)entityEnum.nextElement();

                if(MDSDatabaseUtils.isSubEntitySharingParentTable(newEntity)) { // Sub-entity. Skip it.
                    _logger.info("Entity '" + newEntity.name() + "' is a sub-entity using the same table as entity '" + newEntity.parentEntity().name() + "' (" + newEntity.externalName() + "). Skipping...");
                }
                else {
                    String tableName = newEntity.externalName();

                    // Only tables present before this run reach the column comparison below.
                    if((tableName != null) && tableNames.containsObject(tableName.toUpperCase())) { // Entity exists.
                        _logger.info("Entity '" + newEntity.name() + "' found. Synchronizing attributes...");
                        EOModel oldEntityModel = adaptorChannel.describeModelWithTableNames(new NSArray(tableName));
                        // Assumes the entity described from the database is named after its table in upper case.
                        EOEntity oldEntity = oldEntityModel.entityNamed(tableName.toUpperCase());

                        // These are the described attribute names, and they are matched exactly
                        // and case-sensitively against the model's column names, unlike the
                        // upper-cased table-name check above.
                        NSArray oldColumnNames = attributeNamesInEntity(oldEntity);
                        Enumeration attrEnum = newEntity.attributes().objectEnumerator();

                        while(attrEnum.hasMoreElements()) {
                            EOAttribute newAttribute = (EOAttribute)attrEnum.nextElement();
                            String columnName = newAttribute.columnName();
                            
                            if(!oldColumnNames.containsObject(columnName)) { // Attribute doesn't exist.
                                _logger.info("  Attribute '" + newAttribute.name() + "' ('" + columnName + "') does not exist. Creating...");
                                // The missing column is added straight away, one attribute at a
                                // time, outside any progress reporting.
                                insertAttribute(adaptorChannel, newAttribute);
                            }
                            else { // Attribute exists.
                                _logger.info("  Attribute '" + newAttribute.name() + "' ('" + columnName + "') exists. Synchronizing type...");
                                _logger.info("  PrototypeName: " + newAttribute.prototypeName() + " ExternalType: " + newAttribute.externalType() + " Precision: " + newAttribute.precision()); 

                                // The lookup uses the column name as the attribute name, relying
                                // on the described entity naming its attributes after its columns.
                                EOAttribute oldAttribute = oldEntity.attributeNamed(columnName);

                                // Sanity check:
                                if(oldAttribute == null) {
                                    _logger.error("INTERNAL ERROR: Could not get EOAttribute object for existing attribute '" + columnName + "'");
                                }
                                else {
                                    // beautifyName renames the described attribute only after it
                                    // has been found; the type comparison that follows uses
                                    // external type and width, not the name.
                                    oldAttribute.beautifyName(); 
                                    syncDBAttributeWithAttribute(adaptorChannel, oldAttribute, newAttribute);
                                }
                            }						
                        }
                    }	
                    
                    // Only entities that are not skipped advance the counter.
                    status.currentCount++;
                    progressPage.takeValueForKey(status, "status");
                }   
            }
            
            // Indexes are checked for every entity, including tables just created and sub-entities
            // sharing a parent table.
            _updateIndexes(adaptorChannel, newModel.entities(), progressPage);
            // On success the channel is closed here; every failure path closes it in the catch
            // block instead.
            adaptorChannel.closeChannel();
        }
        catch(Throwable e) {
            // The wrapped root cause is logged and rethrown, so callers see the underlying
            // database error rather than a wrapper exception.
            Throwable originalError = MDSUtils.originalException(e);
            _logger.error(originalError.toString(), originalError);
            
            try {
                // A failure while closing is logged and swallowed so it cannot replace the error
                // being rethrown.
                if(adaptorChannel != null && adaptorChannel.isOpen()) adaptorChannel.closeChannel();
            }
            catch(Exception ex) {
                _logger.error("Error while attempting to close EOAdaptorChannel: " + ex.toString());
            }
            throw originalError;
        }
    }	

    /**
     * Runs the plug-in's preparatory statements with exceptions ignored, so a failing statement
     * here is logged and does not stop the update.
     */
    private static void _performPreUpdateInitialization(EOAdaptorChannel channel, WOLongResponsePage progressPage) {
        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = (EOSynchronizationFactory)adaptor.synchronizationFactory();
        NSArray statements = ((MDSPlugInExtensions)syncFactory).preUpdateInitializationStatements(); 
        
        if(statements.count() > 0) {
            _logger.info("Performing pre-update initialization...");
            executeSQLStatements(channel, statements, progressPage, true);
        }
    }
    
    /**
     * Collects index statements for every attribute whose userInfo has "index" set to the string
     * "1" and whose column has no index recorded for its table, then runs them all in one batch.
     */
    private static void _updateIndexes(EOAdaptorChannel channel, NSArray entities, WOLongResponsePage progressPage) {
        // A fresh status object replaces the one the page held during column synchronization.
        MDSProgressStatus status = new MDSProgressStatus();
        status.statusStr = "Synchronizing index definitions...";
        status.currentCount = 0;
        status.stopCount = entities.count();
        progressPage.takeValueForKey(status, "status");
        _logger.info("Synchronizing index definitions...");
        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = (EOSynchronizationFactory)adaptor.synchronizationFactory();
        // The result is read as a map from table external name to a map keyed by column name; a
        // table missing from it is treated as having no indexes.
        NSDictionary indexInfo = MDSDatabaseUtils.getIndexInfo(status);
        NSMutableArray statements = new NSMutableArray();
        NSMutableArray queuedColumns = new NSMutableArray();
        
        Enumeration enumeration = entities.objectEnumerator();
        
        while(enumeration.hasMoreElements()) {
            EOEntity entity = (EOEntity)enumeration.nextElement();
            NSDictionary tableIndexes = (NSDictionary)indexInfo.objectForKey(entity.externalName());
            Enumeration attrEnum = entity.attributes().objectEnumerator();
            
            while(attrEnum.hasMoreElements()) {
                EOAttribute attribute = (EOAttribute)attrEnum.nextElement();
                
                if(attribute.userInfo() != null && "1".equals(attribute.userInfo().objectForKey("index"))) {
                    _logger.info("  Index specified for " + entity.externalName() + "." + attribute.columnName() + "...");
                    // is an index declared for the attribute - but does an existing index already exist in the database?
                    String queuedKey = entity.externalName() + "." + attribute.columnName();
                    // queuedColumns keeps one index per table.column: a sub-entity sharing its
                    // parent's table repeats the parent's attributes, so "ORDERS.STATUS" would
                    // otherwise be queued twice.
                    if((tableIndexes == null || tableIndexes.objectForKey(attribute.columnName()) == null) && !queuedColumns.containsObject(queuedKey)) { 
                        queuedColumns.addObject(queuedKey);
                        _logger.info("    Does not exist. Will be created.");
                        NSArray indexCreationStatements = ((MDSPlugInExtensions)syncFactory).indexStatementsForAttribute(attribute);
                        statements.addObjectsFromArray(indexCreationStatements);
                    }
                }
            }
        }
        
        if(statements.count() > 0) {
            status.statusStr = "Creating new indexes...";
            _logger.info("STATEMENTS TO CREATE NEW INDEXES: ");
            // executeSQLStatements resets currentCount and sets stopCount to the number of
            // statements, replacing the entity count set above.
            executeSQLStatements(channel, statements, progressPage);
        }
        
    }

    /**
     * Generates creation statements for all new entities in one call, so related tables are
     * described together, and runs them without ignoring exceptions, so one failing statement
     * aborts the whole update.
     */
    private static void createEntities(EOAdaptorChannel channel, NSArray entities, WOLongResponsePage progressPage) {
        MDSProgressStatus status = new MDSProgressStatus();
        status.statusStr = "Creating new tables in database...";
        progressPage.takeValueForKey(status, "status");
        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = (EOSynchronizationFactory)adaptor.synchronizationFactory(); 
        _logger.info("Using EOSynchronizationFactory of class '" + syncFactory.getClass().getName() + "'");
        NSDictionary options = ((MDSPlugInExtensions)syncFactory).schemaCreationOptions();
        NSArray statements = syncFactory.schemaCreationStatementsForEntities(entities, options);
        String msg = "STATEMENTS TO CREATE NEW ENTITIES: ";
        Enumeration enumeration = entities.objectEnumerator();
        
        while(enumeration.hasMoreElements()) {
            EOEntity entity = (EOEntity)enumeration.nextElement();
            msg += "'" + entity.name() + "' ";
        }
        
        _logger.info(msg);
        // Called even when no entity is new; the factory then decides which statements, if any, to
        // return.
        executeSQLStatements(channel, statements, progressPage);
    }
    
    /**
     * Adds a single column using the plug-in's insertion options; a null progress page means no
     * status updates are made.
     */
    private static void insertAttribute(EOAdaptorChannel channel, EOAttribute attribute) {
        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = (EOSynchronizationFactory)adaptor.synchronizationFactory();
        NSDictionary options = ((MDSPlugInExtensions)syncFactory).columnInsertionOptions();
        NSArray statements = syncFactory.statementsToInsertColumnForAttribute(attribute, options);
        _logger.info("STATEMENTS TO INSERT ATTRIBUTE '" + attribute.name() + "' INTO ENTITY '" + attribute.entity().name() + "'");
        executeSQLStatements(channel, statements, null);
    }
    
    private static void syncDBAttributeWithAttribute(EOAdaptorChannel channel, EOAttribute oldAttribute, EOAttribute newAttribute) {
        MDSColumnTypes oldColType = new MDSColumnTypes(oldAttribute), newColType = new MDSColumnTypes(newAttribute);

        // Only the type name (ignoring case) and width are compared, so NUMERIC p10 s2 against
        // NUMERIC p12 s4 with the same width counts as equal and no conversion is issued.
        if(oldColType.equals(newColType)) return; // do nothing if no difference detected

        EOAdaptor adaptor = channel.adaptorContext().adaptor();
        EOSynchronizationFactory syncFactory = (EOSynchronizationFactory)adaptor.synchronizationFactory();
        NSDictionary options = ((MDSPlugInExtensions)syncFactory).columnConversionOptions(); 
        // The factory receives the column and table names plus the old and new types, and produces
        // the conversion statements for this adaptor.
        NSArray statements = syncFactory.statementsToConvertColumnType(newAttribute.columnName(), 
                                       newAttribute.entity().externalName(),
                                       new MDSColumnTypes(oldAttribute), 
                                       new MDSColumnTypes(newAttribute),
                                       options);
        _logger.info("STATEMENTS TO UPDATE ATTRIBUTE '" + newAttribute.name() + "' OF ENTITY '" + newAttribute.entity().name() + "'");		
        executeSQLStatements(channel, statements, null);
    }
		
    /**
     * Executes a set of SQL statements on the DB.
     * @param channel
     * @param statements
     * @param progressPage
     */
    public static void executeSQLStatements(EOAdaptorChannel channel, NSArray statements, WOLongResponsePage progressPage) {
        // Exceptions are not ignored by default, so the first failing statement propagates to the
        // caller.
        executeSQLStatements(channel, statements, progressPage, false);
    }

    /**
     * Executes a set of SQL statements on the DB.
     * @param channel
     * @param statements
     * @param progressPage
     * @param ignoreExceptions
     */
    public static void executeSQLStatements(EOAdaptorChannel channel, NSArray statements, WOLongResponsePage progressPage, boolean ignoreExceptions) {
    
    	// A null array is only logged; nothing runs and no exception is thrown.
    	if(statements == null) {
            _logger.warn("Statements array is null");
        }
        else {
            MDSProgressStatus status = null;
            
            if(progressPage != null) {
                // With a page present, its status is taken over and reset so the counter runs from
                // 0 up to the number of statements; skipped statements do not advance it.
                status = (MDSProgressStatus)progressPage.status();
                status.currentCount = 0;
                status.stopCount = statements.count();
            }
            int iCount = statements.count();
            
            for(int i = 0; i < iCount; i++) {
                EOSQLExpression sqlExp = (EOSQLExpression)statements.objectAtIndex(i);
                
                // Isolation level statements are skipped.
                if(sqlExp != null && !sqlExp.statement().startsWith("SET TRANSACTION ISOLATION LEVEL")) {
                    // FrontBase statements need backslashes escaped.
                    if (sqlExp instanceof FrontbasePlugIn.FrontbaseExpression) {
                        String sqlString = sqlExp.statement();
                        // Every backslash is doubled, so a literal 'a\b' is sent as 'a\\b'; the
                        // expression object itself is changed in place.
                        String escapedSlashSqlString = MDSUtils.replaceTokenWithTokenInString("\\", "\\\\", sqlString); 
                        sqlExp.setStatement(escapedSlashSqlString);
                    }

                    _logger.info(sqlExp.toString());
                    
                    try {
                        channel.evaluateExpression(sqlExp);
                    }
                    catch(RuntimeException e) {
                        // Only RuntimeExceptions are caught; when ignored they are logged and the
                        // loop moves on to the next statement.
                        if(ignoreExceptions) {
                            _logger.info("IGNORED: " + e);
                        }
                        else {
                            throw e;
                        }
                    }
                    
                    if(progressPage != null) {
                    	status.currentCount++;
                    }	
                }
            }
        }
    }
    
    /**
     * Strips text up to the last dot and upper-cases the rest; a name ending in a dot, such as
     * "name.", keeps the dot and becomes "NAME.", and names without a dot are only upper-cased.
     */
    private static NSArray strippedUpperCaseTableNamePrefixes(NSArray tableNames) {
        String[] strippedNames = new String[tableNames.count()];
        
        try {
            for(int i = 0, iCount = tableNames.count(); i < iCount; i++) {
                String name = (String)tableNames.objectAtIndex(i);
                int idx = name.lastIndexOf('.');
                
                if(idx != -1 && ((idx + 1) < name.length())) {
                    name = name.substring(idx + 1);
                }
                strippedNames[i] = name.toUpperCase();
            }
        }
        catch(Exception e) {
            // Any failure, such as a null name, is rethrown as a RuntimeException whose message
            // carries only the original exception's text.
            throw new RuntimeException("INTERNAL ERROR: " + e.toString());
        }
        
        // The result keeps the input order, one entry per described table.
        return new NSArray(strippedNames);
    }
       
    /**
     * Returns attribute names, not column names; the caller compares them with column names, which
     * relies on the two matching.
     */
    public static NSArray attributeNamesInEntity(EOEntity entity) {
        NSMutableArray names = new NSMutableArray();
        NSArray attributes = entity.attributes();
        
        for(int i = 0, iCount = attributes.count(); i < iCount; i++) {
            names.addObject(((EOAttribute)attributes.objectAtIndex(i)).name());
        }
        
        return names;
    }
    
    /**
     * Plain value holder passed to the factory's column conversion, carrying the external type
     * name, precision, scale and width.
     */
    public static class MDSColumnTypes implements EOSchemaSynchronization.ColumnTypes {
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
        
        public MDSColumnTypes(EOAttribute attribute) {
            // Takes the external (database) type, not the Java value class, so the comparison
            // works on database types.
            this(attribute.externalType(), attribute.precision(), attribute.scale(), attribute.width());
        }
        
        public MDSColumnTypes(EOSchemaSynchronization.ColumnTypes type) {
			this(type.name(), type.precision(), type.scale(), type.width());
		}
		
		public String name() {
			return name;
		}
		
		public int precision() {
			return precision;
		}
		
		public int scale() {
			return scale;
		}
		
		public int width() {
			return width;
		}
		
		/**
		 * An overload rather than an override of Object.equals, so it is chosen only when the
		 * argument's static type is MDSColumnTypes, as in syncDBAttributeWithAttribute; a mismatch
		 * is logged as a side effect.
		 */
		public boolean equals(MDSColumnTypes obj) {
            boolean isEqual = false;
            
            if(name.equalsIgnoreCase(obj.name()) && width == obj.width()) {
                isEqual = true;
            }
            else {
                _logger.info("Unequal types: " + this.toString() + " vs. " + obj.toString());
            }
            return isEqual;
        }
        
        public String toString() {
            // Produces text such as "ColumnType: 'VARCHAR' p0 s0 w50", used in the mismatch log.
            return "ColumnType: '" + name() + "' p" + precision() + " s" + scale() + " w" + width();
        }
	}
	
    /**
     * Filled on first use by the logger initialisation above.
     */
    static Class classRef;
	
    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked error, so it can be called
     * from a static field initializer.
     */
    static Class classForName(String s) {
        try {
            return java.lang.Class.forName(s);
        }
        catch(ClassNotFoundException _ex){
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }	
}
