/*
 * Static helpers for Enterprise Objects models, database contexts, adaptor channels and raw SQL.
 * Channels are found through the default EOModelGroup and EOObjectStoreCoordinator, by
 * adaptorChannelFromModel, adaptorChannelForOnlyModel or adaptorChannelFromAdaptor, and the
 * raw-SQL helpers then evaluate expressions on them: rowsForRawSql,
 * executeSQLStatementsUsingOnlyModelAdaptorChannel, highestPKForEntityNamed and
 * objectByInsertingRowWithPrimaryKeyAndAttributes. Other helpers change models in place by
 * swapping prototypes and copying attributes. Others read JDBC index metadata, build qualifiers,
 * run named fetch specifications, or flush and tear down the coordinator's database contexts. The
 * only state the class keeps is its logger and that logger's cached Class. The channels it hands
 * out belong to the framework, so a helper that closes one closes it for every later caller.
 */
package com.bravelin.util;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOAdaptorContext;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EODatabase;
import com.webobjects.eoaccess.EODatabaseChannel;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EORelationship;
import com.webobjects.eoaccess.EOSQLExpression;
import com.webobjects.eoaccess.EOSQLExpressionFactory;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jdbcadaptor.FrontbasePlugIn;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;
import com.webobjects.jdbcadaptor.JDBCContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MDSDatabaseUtils {
    /**
     * Cached Class for this type. It is still null when the logger initializer below runs, so that
     * initializer fills it through classForName.
     */
    static Class mdsDatabaseUtilsClass;
    /**
     * Runs during class initialization. classForName turns a lookup failure into
     * NoClassDefFoundError, which is unchecked and so may escape a static initializer.
     */
    protected static Logger _logger = LoggerUtils.getLogger(mdsDatabaseUtilsClass == null ? (mdsDatabaseUtilsClass = classForName("com.bravelin.util.MDSDatabaseUtils")) : mdsDatabaseUtilsClass);

    /**
     * Loads the prototypes model for a subprotocol and makes the given model take that model's
     * connection dictionary. It then overwrites the given model's EOPrototypes attributes with the
     * loaded ones of the same name. Both models must contain an entity named EOPrototypes.
     */
    static public void swapInPrototypesForSubprotocol(EOModel model, String subprotocol,String modelsDir) {
        // Builds modelsDir + "/" + subprotocol + "/prototypes.eomodeld"; for example "models" and
        // "frontbase" give "models/frontbase/prototypes.eomodeld".
        EOModel prototypeModel = new EOModel(new StringBuffer().append(modelsDir).
				append("/").append(subprotocol).append("/prototypes.eomodeld").toString());
        model.setConnectionDictionary(prototypeModel.connectionDictionary());
	EOEntity newPrototypeEntity = prototypeModel.entityNamed("EOPrototypes");
        EOEntity obPrototypeEntity = model.entityNamed("EOPrototypes");

        // Attributes are matched by name. A target attribute with no counterpart in the loaded
        // entity keeps its current settings.
        NSArray newAttributes = newPrototypeEntity.attributes();
        for (Enumeration enumeration = newAttributes.objectEnumerator();
             enumeration.hasMoreElements();) {
            EOAttribute newProtoAttr = (EOAttribute)enumeration.nextElement();
            if (newProtoAttr == null) {
                _logger.error("ERROR: Prototype attribute to replace with is null.");
                continue;
            }
            // A loaded attribute with no same-named target is logged and skipped, so the swap goes
            // on for the remaining attributes instead of failing.
            EOAttribute obProtoAttr = obPrototypeEntity.attributeNamed(newProtoAttr.name());
            if (obProtoAttr == null) {
                _logger.error(new StringBuffer().append("ERROR: Prototype attribute '").
                        append(newProtoAttr.name()).append("' from ").
                        append(prototypeModel.path()).
                        append("not found in corresponding OpenBase prototypes").
                        toString());
                continue;
            }
            setAttributeWithAttribute(obProtoAttr, newProtoAttr);
        }
	
    }
    /**
     * Copies the attributes from the <code>srcAttr</code> to <code>dstAttr</code>.
     */
    static public void setAttributeWithAttribute(EOAttribute dstAttr, EOAttribute srcAttr) {
        // Only the properties set below are copied. The destination keeps its own name and entity,
        // so it can be updated in place inside another model.
        dstAttr.setExternalType(srcAttr.externalType());
        dstAttr.setWidth(srcAttr.width());
        dstAttr.setClassName(srcAttr.className());
        dstAttr.setValueType(srcAttr.valueType());
        dstAttr.setAllowsNull(srcAttr.allowsNull());
        dstAttr.setColumnName(srcAttr.columnName());
        dstAttr.setPrecision(srcAttr.precision());
        dstAttr.setReadFormat(srcAttr.readFormat());
        dstAttr.setScale(srcAttr.scale());
        dstAttr.setReadOnly(srcAttr.isReadOnly());
        dstAttr.setUserInfo(srcAttr.userInfo());
        dstAttr.setWriteFormat(srcAttr.writeFormat());
        dstAttr.setDefinition(srcAttr.definition());
    }

    /**
     * True when any relationship of the attribute's own entity lists the attribute among its
     * source attributes, for example a foreign key column.
     */
    static public boolean isRelationshipSourceAttribute(EOAttribute attribute) {
	boolean found = false;
	EOEntity entity = attribute.entity();
	NSArray relationships = entity.relationships();
	// The !found test in the loop condition ends the scan at the first matching relationship.
	// Relationships whose sourceAttributes is null are passed over.
	for (Enumeration enumeration = relationships.objectEnumerator();
	     !found && enumeration.hasMoreElements();) {
	    EORelationship relationship = (EORelationship)enumeration.nextElement();
	    NSArray sourceAttributes = relationship.sourceAttributes();
	    if (sourceAttributes != null && sourceAttributes.containsObject(attribute)) {
		found = true;
	    }
	}
	return found;
    }

    static public boolean isPrimaryKeyAttribute(EOAttribute attribute) {
	// Membership is checked only against the attribute's own entity's primary key list, so the
	// result depends on which entity the attribute belongs to.
	NSArray primaryKeyAttributes = attribute.entity().primaryKeyAttributes();
	return (primaryKeyAttributes.containsObject(attribute));
    }

    /**
     * If the provided entity is a subentity, then this method determines whether or
     * not the subentity shares a table with its parent (externalName() in each entity
     * is the same.)
     */
    static public boolean isSubEntitySharingParentTable(EOEntity entity) {
        boolean value = false;
        if (entity.parentEntity() != null &&
                entity.externalName().equals(entity.parentEntity().externalName())) {
            value = true;
        }
        return value;
    }

    /**
     * Builds a map from table name to a map of indexed column names (each mapped to TRUE). Each
     * model's tables are read through the metadata of that model's connection.
     */
    static public NSDictionary getIndexInfo(MDSProgressStatus status) {
        NSMutableDictionary indexTypes = new NSMutableDictionary();
        indexTypes.setObjectForKey("Statistic", new Integer(DatabaseMetaData.tableIndexStatistic));
        indexTypes.setObjectForKey("Clustered", new Integer(DatabaseMetaData.tableIndexClustered));
        indexTypes.setObjectForKey("Hashed", new Integer(DatabaseMetaData.tableIndexHashed));
        indexTypes.setObjectForKey("Other", new Integer(DatabaseMetaData.tableIndexOther));

        NSMutableDictionary indexInfo = new NSMutableDictionary();

        try {
            // Walks every model in the default model group, and every entity in each model, so the
            // result covers all tables the application has modeled.
            NSArray models = EOModelGroup.defaultGroup().models();
            for (Enumeration modelEnum = models.objectEnumerator();
                 modelEnum.hasMoreElements();) {
                EOModel model = (EOModel)modelEnum.nextElement();
                // Metadata comes from the JDBC connection behind the model's adaptor channel, so
                // each model must be served by the JDBC adaptor for the cast to JDBCContext to
                // hold.
                DatabaseMetaData metaData = ((JDBCContext)adaptorChannelFromModel(model).adaptorContext()).connection().getMetaData();
                NSArray entities = model.entities();
                for (Enumeration entityEnum = entities.objectEnumerator();
                     entityEnum.hasMoreElements();) {
                    EOEntity entity = (EOEntity)entityEnum.nextElement();
                    // subentities sharing the parent's table are covered by the parent entity
                    if (!isSubEntitySharingParentTable(entity)) {
                        String tableName = entity.externalName();
                        // The prototype entity describes no real table. It is skipped, but it
                        // still counts as one step of progress.
                        if ("EOPrototypes".equals(entity.name())) {
                            if (status != null)
                                status.currentCount++;
                            continue;
                        }
                        // An entity without an external name cannot be looked up in the metadata.
                        // It is logged, counted and skipped.
                        if (MDSUtils.isEmptyOrNullString(tableName)) {
                            _logger.error(new StringBuffer().
                                          append("No table name provided for entity '").
                                          append(entity.name()).
                                          append("'. Skipping...").
                                          toString());
			    if (status != null)
			        status.currentCount++;
                            continue;
                        }
                        NSMutableDictionary tableIndexInfo = new NSMutableDictionary();
                        ResultSet indexInfoRS = null;
                        try {
                            // Null catalog and schema match any; unique=false asks for every
                            // index, not only unique ones; approximate=true lets the driver return
                            // cached statistics.
                            indexInfoRS = metaData.getIndexInfo(null,null,tableName,false,true);
                            indexInfoRS.getMetaData();
                            while (indexInfoRS.next()) {
                                String columnName = indexInfoRS.getString("COLUMN_NAME");
                                // JDBC reports null COLUMN_NAME for table statistic rows, so only
                                // real index columns become keys.
                                if (columnName != null)
                                    tableIndexInfo.setObjectForKey(Boolean.TRUE, columnName);
                            }
                            // Tables with no indexed columns are left out entirely. Callers see an
                            // absent key rather than an empty dictionary; for example a table ITEM
                            // indexed on ID and NAME becomes ITEM -> {ID=true, NAME=true}.
                            if (tableIndexInfo.allKeys().count() > 0) {
                                indexInfo.setObjectForKey(tableIndexInfo, tableName);
                            }
                        } catch (SQLException indexException) {
                            // A failure on one table is logged and the loop moves on to the next
                            // entity, so a single bad table does not abort the whole scan.
                            _logger.error(new StringBuffer().
                                          append("Exception while getting index info for table ").
                                          append(tableName).
                                          append(": ").
                                          append(indexException).
                                          toString(),
                                          indexException);
                        } finally {
                            // The result set is closed whether or not the read succeeded. A
                            // failure while closing is only logged, so it cannot hide an earlier
                            // exception.
                            if (indexInfoRS != null) {
                                try {
                                    indexInfoRS.close();
                                } catch (SQLException closeException) {
                                    _logger.error(closeException, closeException);
                                }
                            }
                        }
                    }
                    // Each entity advances status.currentCount exactly once. The prototype and
                    // empty-name paths count before their continue; the other two paths, including
                    // subentities sharing a parent table, count here.
                    if (status != null)
                        status.currentCount++;
                }
            }
        } catch (SQLException e) {
            // A SQLException from getMetaData ends the walk over the remaining models. Whatever
            // was gathered so far is still returned.
            _logger.error(e,e);
        }
        return indexInfo;
    }


    /**
     * Produces a one-line summary such as "com.webobjects.eocontrol.EOEditingContext: 12 objects
     * (2 inserted, 1 updated, 0 deleted)", where the first count is all registered objects.
     */
    static public String ecStats(EOEditingContext ec) {
        NSArray objects = ec.registeredObjects();
        String msg =
                new StringBuffer().append(ec.getClass().getName()).append(": ").
                append(objects.count()).append(" objects (").append(ec.insertedObjects().count()).append(" inserted, ").
                append(ec.updatedObjects().count()).append(" updated, ").
                append(ec.deletedObjects().count()).append(" deleted)").toString();

        return msg;
    }

    /**
     * Makes sure a "jdbc" subcontext exists under java:comp/env. Failures are logged, never
     * thrown.
     */
    static public void createJdbcDataSourceContext() {
        InitialContext initContext = null;
        try {
            initContext = new InitialContext();
            _logger.info("Initializing jdbc context...");
            // This lookup only tests whether the subcontext exists. Its result is discarded, and a
            // NamingException sends control to the creation path.
            initContext.lookup("java:comp/env/jdbc");
            _logger.info("jdbc subcontext already existed.");
        } catch (NamingException ne) {
            _logger.warn("",ne);
            _logger.warn("Couldn't find jdbc context, creating...");

            try {
                // The subcontext is created under java:comp/env itself. If that fails too, the
                // error is logged and the method returns normally.
                Context envContext = (Context)initContext.lookup("java:comp/env");
                envContext.createSubcontext("jdbc");
            } catch (NamingException e) {
                _logger.error("Error while creating jdbc subcontext:",e);
            }
        }
    }

    /**
     * Looks the entity up in the default model group and throws NoSuchFieldException when either
     * the entity or the attribute is unknown. TEXT columns get a fixed width; every other type
     * uses the modeled width.
     */
    static public int widthOfAttributeInEntity(String attrName, String entityName) throws NoSuchFieldException {
        int width = 0;
        EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
        if (entity == null)
            throw new NoSuchFieldException(new StringBuffer().
                                     append("Unrecognized entity name '").
                                     append(entityName).append("'").
                                             toString());
        EOAttribute attrib = entity.attributeNamed(attrName);
        if (attrib == null)
            throw new NoSuchFieldException(new StringBuffer().
                                     append("Unrecognized attribute name '").
                                     append(attrName).append("'").
                                             toString());
        // TEXT attributes have no model width; treat them as 65535 wide
        if ("TEXT".equals(attrib.externalType())) {
            width = 65535;
        } else {
            width = attrib.width();
        }
        return width;
    }

    /**
     * This method will examine the provided <code>value</code> and will
     * return a new <code>String</code> guaranteed to be no longer than
     * the <code>EOAttribute</code>'s maximum width.
     */
    static public String stringCutToModelWidth(String entityName, String attr, String value, String modelName) {
        // The model, entity and attribute must all exist under these names, because each lookup
        // result is used at once.
        EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
        EOEntity entity = model.entityNamed(entityName);
        EOAttribute attrib = entity.attributeNamed(attr);
        int width = attrib.width();
        // Only a non-null value longer than the width is cut, for example "abcdefgh" with width 5
        // becomes "abcde" and a warning is logged. A null value is returned as null.
        if (value != null && value.length() > width) {
            String choppedValue = value.substring(0, Math.min(width, value.length()));
            _logger.warn(new StringBuffer().
                         append("'").
                         append(value).
                         append("' is too wide for attribute '").
                         append(attr).
                         append("'; shortening to '").
                         append(choppedValue).
                         append("'.").
                         toString());
            value = choppedValue;
        }
        return value;
    }

    static public String stringCutToModelWidth(EOCustomObject obj, String attr, String value, String modelName) {
        // Takes the entity name from the object itself and looks up the attribute in the named
        // model.
        return stringCutToModelWidth(obj.entityName(),attr,value,modelName);
    }


    /**
     * Returns null for a null object or when no primary key dictionary is found. Otherwise the
     * single key value is returned as an Integer.
     */
    static public Integer primaryKeyForObject(EOEnterpriseObject obj) {
        if (obj == null) {
            return null;
        }
        EOEditingContext ec = obj.editingContext();
        NSDictionary pkDict = EOUtilities.primaryKeyForObject(ec, obj);
        if (pkDict == null) {
            return null;
        }
        // A compound key has more than one entry and cannot be reduced to one Integer, so it is
        // rejected.
        if (pkDict.count() != 1) { // single key only
            throw new RuntimeException("Attempt to obtain simple primary key for object with compound key.");
        }
        Enumeration enumeration = pkDict.objectEnumerator();
        Object pkObj = enumeration.nextElement();
        if (pkObj instanceof String) {
            // A String key such as "42" is parsed to 42. A non-numeric string throws
            // NumberFormatException from parseInt.
            pkObj = new Integer(Integer.parseInt((String)pkObj));
        } else if (!(pkObj instanceof Number)) {
            // something wrong, not a number primary key
            throw new RuntimeException(new StringBuffer().
                                       append("Invalid primary key for object: ").
                                       append(pkObj).
                                       append(" (Object = ").
                                       append(obj).
                                       append(")").
                                       toString());
        }

        // Any other Number is narrowed with intValue(); for example a Long 42 becomes Integer 42.
        return (pkObj instanceof Integer) ? (Integer)pkObj : new Integer(((Number)pkObj).intValue());
    }

    static public NSTimestamp dbSafeDistantPast() {
        // Zero milliseconds from the Unix epoch, used as a fixed earliest timestamp.
        return new NSTimestamp(0L);
    }

    static public EOAdaptor adaptorFromEditingContextForEntityNamed(EOEditingContext ec, String entityName) {
	// The root store is cast to EOObjectStoreCoordinator. The empty fetch specification, with no
	// qualifier or sort, only asks which database context serves the entity.
	EOObjectStoreCoordinator rootStore = (EOObjectStoreCoordinator)ec.rootObjectStore();
	EOFetchSpecification fspec = new EOFetchSpecification(entityName, null, null);
	EODatabaseContext dbContext = (EODatabaseContext)rootStore.objectStoreForFetchSpecification(fspec);
	return dbContext.database().adaptor();
    }


    /**
     * Writes a row straight through the adaptor, outside the editing context, and then fetches the
     * new row back into ec as an enterprise object.
     */
    static public EOEnterpriseObject objectByInsertingRowWithPrimaryKeyAndAttributes
	(EOEditingContext ec, String entityName, Integer pk, NSDictionary attrs) {
	EOAdaptor adaptor = adaptorFromEditingContextForEntityNamed(ec, entityName);
	EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
	NSMutableDictionary dbRow = new NSMutableDictionary();
	dbRow.addEntriesFromDictionary(attrs);
	// The key is set after the caller's attributes are copied, so pk replaces any primary key
	// value in attrs. The entity must have exactly one primary key attribute.
	dbRow.setObjectForKey(pk, pkAttributeForEntity(entity).name());
	EOSQLExpression sqlExp = adaptor.expressionFactory().insertStatementForRow(dbRow, entity);
	// The insert runs on the adaptor's first channel, or on one created for it. The editing
	// context learns of the row only through the fetch on the next line.
	adaptorChannelFromAdaptor(adaptor).evaluateExpression(sqlExp);
	return EOUtilities.objectWithPrimaryKeyValue(ec, entityName, pk);
    }

    /**
     * Exceptions will not be ignored with a shortcut call to this
     * method.
     */
    static public void executeSQLStatementsUsingOnlyModelAdaptorChannel(NSArray statements) {
        // Passes false, so the first failing statement throws and the statements after it are not
        // run.
        executeSQLStatementsUsingOnlyModelAdaptorChannel(statements, false);
    }

    /**
     * If <code>ignoreExceptions</code> is true, then exceptions will be ignored.
     */
    static public void executeSQLStatementsUsingOnlyModelAdaptorChannel(NSArray statements,
                                                                        boolean ignoreExceptions) {
        // All statements run in order on the channel of the first model in the default group.
        EOAdaptorChannel channel = adaptorChannelForOnlyModel();
        
        if (statements == null) {
            _logger.warn("Statements array is null");
        } else {
            int iCount = statements.count();
            for (int i=0; i<iCount; i++) {
                EOSQLExpression sqlExp = (EOSQLExpression)statements.objectAtIndex(i);
                // Null entries and isolation-level statements are skipped. Every other statement
                // is executed.
                if (sqlExp == null ||
                    sqlExp.statement().startsWith("SET TRANSACTION ISOLATION LEVEL")) {
                    continue;
                }
                // special case: if the adaptor is FrontBase, then backslashes
                // are doubled in the statement.
                if (sqlExp instanceof FrontbasePlugIn.FrontbaseExpression) {
                    String sqlString = sqlExp.statement();
                    // For example a statement holding a\b becomes a\\b. The expression object is
                    // changed in place, so the caller's array holds the escaped text afterwards.
                    String escapedSlashSqlString = MDSUtils.replaceTokenWithTokenInString("\\","\\\\",sqlString);
                    sqlExp.setStatement(escapedSlashSqlString);
                }
                    
                _logger.info(new StringBuffer().append("Executing ").
                             append(sqlExp).
                             toString());
                try {
                    // Only RuntimeException is caught. When exceptions are ignored, the failure is
                    // logged and the loop goes on with the next statement.
                    channel.evaluateExpression(sqlExp);
                } catch (RuntimeException e) {
                    if (!ignoreExceptions)
                        throw e;
                    else
                        _logger.info(new StringBuffer().append("IGNORED: ").
                                 append(e).
                                     toString());
                }                    
            }
        }
        
    }

    static public EOEntity entityForEntityNamed(String entityName) {
        return EOModelGroup.defaultGroup().entityNamed(entityName);
    }

    static public EOAdaptorChannel adaptorChannelForOnlyModel() {
	// Uses the first model in the default group, whatever other models the group holds.
	EOModel onlyModel = (EOModel)EOModelGroup.defaultGroup().models().objectAtIndex(0);
	return adaptorChannelFromModel(onlyModel);
    }

    static public EOAdaptorChannel adaptorChannelFromModel(EOModel model) {
	EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
        // Finds the database context the default coordinator registered for this model and asks it
        // for an available channel. The adaptor channel under that channel is returned.
        EODatabaseContext databaseContext = EODatabaseContext.registeredDatabaseContextForModel(model, coordinator);
        EODatabaseChannel databaseChannel = databaseContext.availableChannel();
        return databaseChannel.adaptorChannel();
    }


    static public void flushDatabaseCaches() {
	EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
	// Every cooperating store is cast to EODatabaseContext. Each database forgets its snapshots
	// and cached results, so later fetches read from the database again.
	for (Enumeration enumeration = coordinator.cooperatingObjectStores().objectEnumerator();
	     enumeration.hasMoreElements();) {
	    EODatabaseContext dbContext = (EODatabaseContext)enumeration.nextElement();
	    EODatabase database = dbContext.database();
	    database.forgetAllSnapshots();
	    database.invalidateResultCache();
	}
    }

    static public EOAdaptorChannel adaptorChannelFromAdaptor(EOAdaptor adaptor) {
	EOAdaptorChannel adaptorChannel = null;
        EOAdaptorContext adaptorContext = null;

        // Reuses the adaptor's first context, or creates one when the adaptor has none.
        NSArray contexts = adaptor.contexts();
        if (contexts == null || contexts.count() == 0) {
            _logger.info("  Adaptor has no contexts; creating new...");
            adaptorContext = adaptor.createAdaptorContext();
        } else {
            adaptorContext = (EOAdaptorContext)contexts.objectAtIndex(0);
        }

        // Likewise reuses that context's first channel, or creates a new one. The channel is
        // returned as found, open or not.
        NSArray channels = adaptorContext.channels();
        if (channels == null || channels.count() == 0) {
            _logger.info("  Adaptor has no channels; creating new...");
            adaptorChannel = adaptorContext.createAdaptorChannel();
        } else {
            _logger.info("  Using existing EOAdaptorChannel.");
            adaptorChannel = (EOAdaptorChannel)channels.objectAtIndex(0);
        }
        return adaptorChannel;
    }



    /**
     * Detaches every database context from the default coordinator. Where no channel is busy, it
     * also unregisters and closes that context's channels.
     */
    static public void terminateDatabaseConnection() {
        EOObjectStoreCoordinator rootObjectStore = EOObjectStoreCoordinator.defaultCoordinator();
        NSArray cooperatingObjects = rootObjectStore.cooperatingObjectStores();
        Enumeration enumeration = cooperatingObjects.objectEnumerator();
        while (enumeration.hasMoreElements()) {
            EODatabaseContext aDatabaseContext = (EODatabaseContext)enumeration.nextElement();
            // Busy channels are left open and a warning is logged, but the context is still
            // invalidated and removed below.
            if (aDatabaseContext.hasBusyChannels() == false) {
                NSArray registeredChannels = aDatabaseContext.registeredChannels();
                Enumeration regChannelsEnum = registeredChannels.objectEnumerator();
                while (regChannelsEnum.hasMoreElements()) {
                    EODatabaseChannel aDatabaseChannel = (EODatabaseChannel)regChannelsEnum.nextElement();
                    aDatabaseContext.unregisterChannel(aDatabaseChannel);
                    aDatabaseChannel.adaptorChannel().closeChannel();
                }
            } else {
                _logger.warn("Channels are busy; can't close.");
            }
            // Invalidating objects and clearing snapshots and result caches before removal means
            // nothing cached by this context outlives it.
            aDatabaseContext.invalidateAllObjects();
            aDatabaseContext.database().forgetAllSnapshots();
            aDatabaseContext.database().invalidateResultCache();
            rootObjectStore.removeCooperatingObjectStore(aDatabaseContext);
        }
        // Only a request to the JVM to collect the released objects; it does not ensure
        // collection.
        System.gc();
    }

    // run query, return rows
    static public NSArray rowsForRawSql(String sqlStr) throws JDBCAdaptorException {
	NSMutableArray rows = new NSMutableArray();
	EOAdaptorChannel channel = adaptorChannelForOnlyModel();
	EOAdaptor adaptor = channel.adaptorContext().adaptor();
	EOSQLExpressionFactory expFactory = adaptor.expressionFactory();
	// The raw string is wrapped unchanged, so it must already be valid SQL for the adaptor in use.
	EOSQLExpression exp = expFactory.expressionForString(sqlStr);
	try {
	    channel.evaluateExpression(exp);
	    NSMutableDictionary row;
	    // Rows are collected until fetchRow returns null. Each row is a dictionary keyed by the
	    // names the adaptor gives the result columns.
	    while ((row = channel.fetchRow()) != null) {
		rows.addObject(row);
	    }
	} finally {
	    // The channel is closed even when evaluation or fetching throws. It is the shared channel
	    // of the first model.
	    channel.closeChannel();
	}

	return rows;
    }



    /**
     * Closes every channel of every context of the adaptor. It returns early when the adaptor has
     * no open channels or no context list.
     */
    static public void closeAdaptorChannels(EOAdaptor adaptor) {
	if (adaptor.hasOpenChannels() == false)
	    return; // nothing to do
	NSArray contexts = adaptor.contexts();
	if (contexts == null)
	    return; // nothing to do either

	int iCount = contexts.count();
	for (int i=0; i<iCount; i++) {
	    NSArray channels = ((EOAdaptorContext)contexts.objectAtIndex(i)).channels();
	    if (channels != null) {
		int jCount = channels.count();
		for (int j=0; j<jCount; j++) {
		    EOAdaptorChannel channel = (EOAdaptorChannel)channels.objectAtIndex(j);
		    channel.closeChannel();
		}
	    }
	}
	System.gc();

    }



    /**
     * Returns the highest existing primary key of the entity's table, or 0 when the table is
     * empty. The entity must have exactly one primary key attribute.
     */
    static public Integer highestPKForEntityNamed(String entityName) {
	EOEntity entity = entityForEntityNamed(entityName);
	EOAdaptorChannel channel = adaptorChannelFromModel(entity.model());
	// For a key column ID in table ITEM this builds " SELECT MAX(ID) AS MAXVAL FROM ITEM". The
	// alias is the key read from the row below.
	String findHighestKeySQL = (new StringBuffer().
				    append(" SELECT MAX(").append(pkColumnNameForEntity(entity)).
				    append(") AS MAXVAL FROM ").
				    append(entity.externalName()).
				    toString());
	EOSQLExpression findHighestKeySQLExp = channel.adaptorContext().adaptor().
	    expressionFactory().expressionForString(findHighestKeySQL);
	channel.evaluateExpression(findHighestKeySQLExp);
	NSDictionary highestPKFetch = (NSDictionary)channel.fetchRow();
	// MAX yields a single row, so the fetch is ended right after reading it, which leaves the
	// channel ready for its next use.
	channel.cancelFetch();
	if (highestPKFetch == null) {
	    return new Integer(0);
	}
	Object asObject = highestPKFetch.objectForKey("MAXVAL");
	// MAX over an empty table gives SQL NULL, which arrives as NSKeyValueCoding.NullValue and is
	// reported as 0.
	if (asObject == NSKeyValueCoding.NullValue) {
	    return new Integer(0);
	} else if (asObject instanceof String) {
	    // the value may come back as a String; parse it into a number
	    try {
		// A textual result such as "17" parses to 17. Unparsable text is logged and rethrown as a
		// RuntimeException.
		return Integer.valueOf((String)asObject);
	    } catch (NumberFormatException e) {
		_logger.error(new StringBuffer().append("ERROR: Unable to parse highest existing PK in table ").
				 append(entity.externalName()).
				 append(" from result '").append(asObject).append("': ").append(e).toString());
		throw new RuntimeException(new StringBuffer().
					   append("ERROR: Unable to parse highest existing PK value from result '").
					   append(asObject).append("': ").append(e).toString());
	    }
	} else if (asObject instanceof Number) {
	    // Numeric results of any Number type are narrowed with intValue().
	    return new Integer(((Number)asObject).intValue());
	} else {
	    throw new RuntimeException(new StringBuffer().
				       append("ERROR: Unrecognized data type returned in attempt ").
				       append("to query highest existing PK in table ").
				       append(entity.externalName()).
				       append(": ").append(asObject).
				       toString());
	}
    }

    static public EOAttribute pkAttributeForEntity(EOEntity entity) {
	NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
	// Any count other than one throws, so an entity with no primary key fails with the same
	// message as a compound key.
	if (primaryKeyAttributes.count() != 1) {
            throw new RuntimeException(new StringBuffer().
				       append("Encountered multiple primary keys ").
				       append("while attempting to get single PK column name ").
				       append("for entity '").append(entity.name()).append("'.").
				       toString());
        }
	return (EOAttribute)entity.primaryKeyAttributes().objectAtIndex(0);
    }

    static public String pkColumnNameForEntity(EOEntity entity) {
	return pkAttributeForEntity(entity).columnName();
    }

    /**
     * Executes a fetch for the provided <code>fetchSpec</code> in the provided
     * <code>entityName</code> using the <code>bindings</code> dictionary. The returned
     * value is an <code>NSArray</code> of objects.
     */
    static public NSArray objectsWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpec, NSDictionary bindings) {
        if (ec == null)
            throw new RuntimeException("INTERNAL ERROR: Received null editing context.");
        // The fetch specification is looked up by name in the entity's model. An unknown name is
        // an error rather than an empty result.
        EOFetchSpecification fSpec = EOFetchSpecification.fetchSpecificationNamed(fetchSpec,entityName);
        if (fSpec == null) {
            throw new RuntimeException(new StringBuffer().
                                       append("INTERNAL ERROR: Could not retrieve fetch spec named '").
                                       append(fetchSpec).
                                       append("'").
                                       append(" in entity '").
                                       append(entityName).
                                       append("'.").
                                       toString());
        }
	fSpec.setRefreshesRefetchedObjects(true); // refetched objects replace cached values
        // Bindings are applied to a copy of the named specification's qualifier, and the objects
        // come back through ec.
        return ec.objectsWithFetchSpecification(fSpec.fetchSpecificationWithQualifierBindings(bindings));
    }

    static public EOEnterpriseObject objectWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName,
                                                                      String fetchSpec, NSDictionary bindings) {
        NSArray objects = objectsWithFetchSpecificationAndBindings(ec,entityName,fetchSpec,bindings);
        // Exactly one match is required. None throws EOObjectNotAvailableException, and two or
        // more throw MoreThanOneException.
        if (objects == null || objects.count() == 0) {
            // didn't find anything
            throw new EOObjectNotAvailableException(new StringBuffer().
                                                    append("No objects match fetch specification \"").
					    append(fetchSpec).append("\"").
                                                    toString());
        } else if (objects.count() > 1) {
            throw new EOUtilities.MoreThanOneException(new StringBuffer().append("More than one object matches fetch specification \"").
                                                       append(fetchSpec).append("\"").
                                                       toString());        
        }
        return (EOEnterpriseObject)objects.objectAtIndex(0);
    }
        


    /**
     * Returns an <code>EOOrQualifier</code> matching any values specified in the provided
     * <code>array</code> to a field with the name <code>attribute</code>.
     */
    static public EOOrQualifier orQualifierForArrayAndAttribute(NSArray array, String attribute) {
        // For values 3 and 5 on "status" this yields (status = 3) OR (status = 5) OR (status =
        // nil). An empty array gives only the nil clause, so records with no value always match.
        NSMutableArray qualArray = new NSMutableArray();
        for (Enumeration enumerator = array.objectEnumerator();
             enumerator.hasMoreElements();) {
            Object attributeObject = enumerator.nextElement();
            NSArray args = new NSArray(attributeObject);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(new StringBuffer().
                                                                        append(attribute).
                                                                        append(" = %@").
                                                                        toString(), args);
            qualArray.addObject(qual);
        }

        // add in a nil value allowance:
        EOQualifier nilQual =
        EOQualifier.qualifierWithQualifierFormat(new StringBuffer().
                                                 append(attribute).
                                                 append("= nil").
                                                 toString(),
                                                 new NSArray());
        qualArray.addObject(nilQual);

        return new EOOrQualifier(qualArray);
    }

    /**
     * Substitutes searchField and then value into the two placeholders of "%@ = %@", for example
     * "name" and "Smith".
     */
    static public EOQualifier equalsQualifierForSearchFieldAndValue(String searchField, Object value) {
        NSMutableArray args = new NSMutableArray();
        args.addObject(searchField);
        args.addObject(value);

        return EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
    }

    // resolves the class used to obtain the logger
    static Class classForName(String className) {
      try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException notFound) {
            // The checked exception becomes an unchecked Error, which lets this method be called
            // from the static field initializer above.
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }

}
