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
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFaulting;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOObjectStore;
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

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MDSDatabaseUtils {
	protected static Logger _logger = LoggerUtils.getLogger(MDSDatabaseUtils.class);
	
	/**
	 * Saves the given editing context, then each nested parent in turn. Saving a child only pushes
	 * its changes one level up, so the child has to be saved before its parent. A null context
	 * does nothing.
	 */
	public static void saveChangesToDatabase(EOEditingContext ec) {
		if(ec != null) {
			EOEditingContext curEc = ec;
			curEc.saveChanges();
			
			EOObjectStore parentObjectStore;
			// The loop ends at the first parent that is not an editing context. The save made just
			// before that parent is the one that reaches the database.
			while((parentObjectStore = curEc.parentObjectStore()) instanceof EOEditingContext) {
				curEc = (EOEditingContext) parentObjectStore;
	
				_logger.debug("MDSDatabaseUtils.saveChangesToDatabase(): Saving " + curEc + "...");
				curEc.saveChanges();
			}
		}
	}

	/**
	 * A null object, or one that is in no editing context, is ignored. Otherwise the object is
	 * refetched on its next access.
	 */
	public static void invalidateObject(EOEnterpriseObject object) {
		if(object != null) {
			EOEditingContext ec = object.editingContext();
			if(ec != null) {
				ec.invalidateObjectsWithGlobalIDs(new NSArray(ec.globalIDForObject(object)));
			}
		}
	}

	/**
	 * Discards the cached contents of a to-many relationship so the next access refetches it. The
	 * object must be in an editing context whose root object store is an EOObjectStoreCoordinator.
	 */
	public static void refreshToManyRelationship(EOEnterpriseObject eo, String relationshipName) {
		EOGlobalID gid = globalIDForEnterpriseObject(eo);
		EODatabase database = databaseContextForEnterpriseObject(eo).database();
		// Recording a null to-many snapshot drops the cached destination IDs, so the fault made
		// below reads from the database instead of the cache.
		database.recordSnapshotForSourceGlobalID(null, gid, relationshipName);
		
		EOEditingContext ec = eo.editingContext();
		Object o = eo.storedValueForKey(relationshipName);
		if(o instanceof EOFaulting) {
			EOFaulting toManyArray = (EOFaulting)o;
			// A fault that has not fired already refetches on access. Only an array that has been
			// fetched is turned back into a fault, and it borrows the handler of a fresh fault so
			// holders of the same array instance see the refetch.
			if(!toManyArray.isFault()) {
				EOFaulting tmpToManyArray = (EOFaulting)((EOObjectStoreCoordinator)ec.rootObjectStore()).arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
				toManyArray.turnIntoFault(tmpToManyArray.faultHandler());
			}
		}
		else {
			// A value that is not a faulting array, such as null, is replaced outright by a new
			// array fault.
			EOFaulting tmpToManyArray = (EOFaulting)((EOObjectStoreCoordinator)ec.rootObjectStore()).arrayFaultWithSourceGlobalID(gid, relationshipName, ec);
			eo.takeStoredValueForKey(tmpToManyArray, relationshipName);
		}
	}

	public static EOGlobalID globalIDForEnterpriseObject(EOEnterpriseObject sourceObject) {
		// Throws NullPointerException for an object that is in no editing context.
		return sourceObject.editingContext().globalIDForObject(sourceObject);
	}

	/**
	 * Obtains the database context for the given enterprise object.
	 * @param sourceObject enterprise object for which to obtain a database context
	 * @return the database context for the given enterprise object
	 */
	public static EODatabaseContext databaseContextForEnterpriseObject(EOEnterpriseObject sourceObject) {
		EOEditingContext sourceEditingContext = sourceObject.editingContext();
		EOEntity sourceObjectEntity = EOUtilities.entityForObject(sourceEditingContext, sourceObject);
		EOModel sourceObjectModel = sourceObjectEntity.model();
		sourceEditingContext.globalIDForObject(sourceObject);
		return EODatabaseContext.registeredDatabaseContextForModel(sourceObjectModel, sourceEditingContext);
	}

	/**
	 * Loads the EOModel at the given file path.  Note that the path should include
	 * the ".eomodeld" extension.
	 * @param path Path to the desired EOModel file
	 * @return EOModel object representing the underlying data model
	 */
	public static EOModel modelFromPath(String path) {
		File file = new File(path);
		URL url = null;
		try {
			// toURL resolves a relative path against the working directory. A malformed URL is
			// logged and rethrown unchecked.
			url = file.toURL();
		}
		catch(MalformedURLException e) {
			_logger.error(e, e);
			throw new RuntimeException(e);
		}
		return new EOModel(url);
	}
	
	/**
	 * Copies each prototype setting into every attribute of every entity except EOPrototypes, for
	 * each key the attribute does not override, and then detaches the prototype.
	 */
	public static void pushPrototypesToAttributes(EOModel model) {
		EOEntity protoEntity = null;

		NSArray entities = model.entities();
		Enumeration objEnum = entities.objectEnumerator();
		while(objEnum.hasMoreElements()) {
			EOEntity entity = (EOEntity)objEnum.nextElement();
			if(!"EOPrototypes".equals(entity.name())) {
				Enumeration attrEnum = entity.attributes().objectEnumerator();
				while(attrEnum.hasMoreElements()) {
					EOAttribute attr = (EOAttribute)attrEnum.nextElement();
					EOAttribute protoAttr = attr.prototype();
					if(protoAttr != null) {
						if(!attr.overridesPrototypeDefinitionForKey("allowsNull")) {
							attr.setAllowsNull(protoAttr.allowsNull());
						}
						if(!attr.overridesPrototypeDefinitionForKey("externalType")) {
							attr.setExternalType(protoAttr.externalType());
						}
						if(!attr.overridesPrototypeDefinitionForKey("valueType")) {
							attr.setValueType(protoAttr.valueType());
						}
						if(!attr.overridesPrototypeDefinitionForKey("className")) {
							attr.setClassName(protoAttr.className());
						}
						// For numeric attributes, precision and scale are copied even where the
						// attribute has its own values.
						if(attr.adaptorValueType() == EOAttribute.AdaptorNumberType) {
							attr.setPrecision(protoAttr.precision());
							attr.setScale(protoAttr.scale());
						}
					}
					// Clearing the prototype comes last because the override checks above are made
					// against the attached prototype. This runs for every attribute, so afterwards
					// no attribute of the model refers to a prototype.
					attr.setPrototype(null);
				}
			}
		}
	}

	public static void swapInPrototypesForSubprotocol(EOModel model, String subprotocol, String modelsDir) {
		// With modelsDir "Models" and subprotocol "sub", the path is
		// "Models/sub/prototypes.eomodeld". The model's connection dictionary is replaced as well.
		EOModel prototypeModel = modelFromPath(modelsDir + '/' + subprotocol + '/' + "prototypes.eomodeld");
		model.setConnectionDictionary(prototypeModel.connectionDictionary());
		EOEntity newPrototypeEntity = prototypeModel.entityNamed("EOPrototypes");
		// Both models need an EOPrototypes entity, or the loop below throws NullPointerException.
		EOEntity obPrototypeEntity = model.entityNamed("EOPrototypes");
		
		NSArray newAttributes = newPrototypeEntity.attributes();
		Enumeration objEnum = newAttributes.objectEnumerator();
		while(objEnum.hasMoreElements()) {
			EOAttribute newProtoAttr = (EOAttribute)objEnum.nextElement();
			if(newProtoAttr == null) {
				_logger.error("ERROR: Prototype attribute to replace with is null.");
				continue;
			}
			// Only attributes with the same name are updated, in place. Attributes found only in
			// the model are left as they are, and new ones missing from the model are logged and
			// skipped.
			EOAttribute obProtoAttr = obPrototypeEntity.attributeNamed(newProtoAttr.name());
			if(obProtoAttr == null) {
				_logger.error(	"ERROR: Prototype attribute '" + newProtoAttr.name() + "' " +
								"from " + prototypeModel.pathURL().getFile() + "not found in " +
								"corresponding OpenBase prototypes");
				continue;
			}
			setAttributeWithAttribute(obProtoAttr, newProtoAttr);
		}
	}

	/**
	 * Name, entity and prototype are not copied, so the destination keeps its own name and place
	 * in the model.
	 */
	public static void setAttributeWithAttribute(EOAttribute dstAttr, EOAttribute srcAttr) {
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

	public static boolean isRelationshipSourceAttribute(EOAttribute attribute) {
		EOEntity entity = attribute.entity();
		NSArray relationships = entity.relationships();
		
		boolean found = false;
		Enumeration objEnum = relationships.objectEnumerator();
		// The loop stops at the first match, so a later relationship without the attribute can
		// never reset found to false.
		while(!found && objEnum.hasMoreElements()) {
			EORelationship relationship = (EORelationship)objEnum.nextElement();
			
			NSArray sourceAttributes = relationship.sourceAttributes();
			if(sourceAttributes != null) {
				found = sourceAttributes.containsObject(attribute);
			}
		}
		
		return found;
	}

	public static boolean isPrimaryKeyAttribute(EOAttribute attribute) {
		NSArray primaryKeyAttributes = attribute.entity().primaryKeyAttributes();
		return primaryKeyAttributes.containsObject(attribute);
	}

	/**
	 * Checks if the given entity is sharing the same database table as its parent entity.
	 * Useful for determining if sending certain commands (e.g. CREATE TABLE, ALTER TABLE)
	 * to the database will actually work.
	 * @param entity EOEntity for which to check if it's sharing a database table with its parent entity
	 * @return true if the table of the given entity is shared with its parent entity, else false (also if the given entity has no parent)
	 */
	public static boolean isSubEntitySharingParentTable(EOEntity entity) {
		boolean value = false;
		if(entity.parentEntity() != null) {
			if(entity.externalName().equals(entity.parentEntity().externalName())) {
				value = true;
			}
		}
		return value;
	}

	public static EOSynchronizationFactory syncFactoryFromAdaptorChannel(EOAdaptorChannel channel) {
		return channel.adaptorContext().adaptor().synchronizationFactory();
	}
	
	public static MDSPlugInExtensions plugInExtensionsFromAdaptorChannel(EOAdaptorChannel channel) {
		return plugInExtensionsFromAdaptor(channel.adaptorContext().adaptor());
	}
	
	/**
	 * The adaptor's synchronization factory must implement MDSPlugInExtensionsProvider; otherwise
	 * the cast throws ClassCastException.
	 */
	public static MDSPlugInExtensions plugInExtensionsFromAdaptor(EOAdaptor adaptor) {
		EOSynchronizationFactory syncFactory =
			adaptor.synchronizationFactory();
		return ((MDSPlugInExtensionsProvider)syncFactory).plugInExtensions();
	}

	/**
	 * Gets the JDBC DatabaseMetaData of the connection used by the given model.
	 */
	public static DatabaseMetaData jdbcMetaDataForModel(EOModel model) throws SQLException {
		// The cast needs a JDBC adaptor behind the model.
		JDBCContext context = (JDBCContext)adaptorChannelFromModel(model).adaptorContext();
		return context.connection().getMetaData();
	}
	
	/**
	 * An interface for filling in metadata information of the table
	 * belonging to a given entity.
	 */
	public interface MetaDataExtractor {
		public void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException;
	}
	
	public static NSDictionary getMetaData(MetaDataExtractor extractor, MDSProgressStatus status) {
		NSMutableDictionary indexInfo = new NSMutableDictionary();

		NSArray models = EOModelGroup.defaultGroup().models();
		Enumeration modelEnum = models.objectEnumerator();
		while(modelEnum.hasMoreElements()) {
			EOModel model = (EOModel)modelEnum.nextElement();
			
			NSArray entities = model.entities();
			Enumeration entityEnum = entities.objectEnumerator();
			while(entityEnum.hasMoreElements()) {
				EOEntity entity = (EOEntity)entityEnum.nextElement();

				if(!isSubEntitySharingParentTable(entity)) {
					String tableName = entity.externalName();
					
					if("EOPrototypes".equals(entity.name())) {
						if(status != null) {
							// Every entity adds exactly one to currentCount. The skipped cases
							// count themselves because continue bypasses the increment at the end
							// of the loop. For example, 12 entities across all models raise the
							// count by 12.
							status.currentCount++;
						}
						continue;
					}
					
					if(MDSUtils.isEmptyOrNullString(tableName)) {
						_logger.error("No table name provided for entity '" + entity.name() + "'. Skipping...");
						if(status != null) {
							status.currentCount++;
						}
						continue;
					}
					
					NSMutableDictionary tableIndexInfo = new NSMutableDictionary();
					try {
						extractor.setTableInfoDict(tableIndexInfo, entity);
						// Tables for which the extractor found nothing are left out, so an absent
						// table key means no info, not an empty dictionary.
						if(tableIndexInfo.allKeys().count() > 0) {
							// Entries are keyed by table name, so when two entities map to the
							// same table, the one visited later replaces the earlier entry.
							indexInfo.setObjectForKey(tableIndexInfo, tableName);
						}
					} catch(SQLException e2) {
						// A failure on one table is logged and the walk goes on with the next
						// entity.
						_logger.error("Exception while getting index info for table " + tableName + ": " + e2, e2);
					}
				}
				
				if(status != null) {
					status.currentCount++;
				}
			}
		}
		
		return indexInfo;
	}

	public static NSDictionary getNullableInfo(MDSProgressStatus status) {
		MetaDataExtractor extractor = new MetaDataExtractor() {
			public void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException {
				entity.externalName();
				EOAdaptor adaptor = MDSDatabaseUtils.adaptorChannelFromModel(entity.model()).adaptorContext().adaptor(); 
				MDSPlugInExtensions plugInExtensions = MDSDatabaseUtils.plugInExtensionsFromAdaptor(adaptor);
				NSArray nullableColumns = plugInExtensions.nullableColumnsDetectedForEntity(entity);
				Enumeration colEnum = nullableColumns.objectEnumerator();
				while(colEnum.hasMoreElements()) {
					String columnName = (String)colEnum.nextElement();
					tableInfoDict.setObjectForKey(Boolean.TRUE, columnName.toUpperCase());
				}
			}
		};
		return getMetaData(extractor, status);
	}
	
	public static NSDictionary getIndexInfo(MDSProgressStatus status) {
		MetaDataExtractor extractor = new MetaDataExtractor() {
			public void setTableInfoDict(NSMutableDictionary tableInfoDict, EOEntity entity) throws SQLException {
				String tableName = entity.externalName();

				EOAdaptor adaptor = MDSDatabaseUtils.adaptorChannelFromModel(entity.model()).adaptorContext().adaptor(); 
				MDSPlugInExtensions plugInExtensions = MDSDatabaseUtils.plugInExtensionsFromAdaptor(adaptor);
				// The table name is passed to DatabaseMetaData as the database stores it, so it is
				// lower-cased when the plug-in reports lower-case identifiers.
				if(plugInExtensions.reportsLowerCaseIdentifiers()) {
					tableName = tableName.toLowerCase();
				}
				
				DatabaseMetaData metaData = MDSDatabaseUtils.jdbcMetaDataForModel(entity.model());
				ResultSet rs = null;
				try {
					// unique=false asks for every index, not only unique ones. approximate=true
					// lets the driver answer from cached statistics.
					rs = metaData.getIndexInfo(null, null, tableName, false, true);
					while(rs != null && rs.next()) {
						String columnName = rs.getString("COLUMN_NAME");
						// JDBC reports a null COLUMN_NAME for table statistic rows, so those rows
						// add nothing.
						if(columnName != null) {
							columnName = MDSUtils.stripEnclosingQuotes(columnName);
							tableInfoDict.setObjectForKey(
								Boolean.TRUE, MDSUtils.stripEnclosingQuotes(columnName.toUpperCase()));
						}
					}
				}
				finally {
					if(rs != null) {
						try {
							rs.close();
						} catch(Exception e) {
							// A close failure is only logged, so it cannot replace an exception
							// thrown by the loop above.
							_logger.warn("Error encountered while attempting to close result set: " + e, e);
						}
					}
				}
			}
		};
		return getMetaData(extractor, status);
	}
	
	/**
	 * Gets a string representing the statistics of a given editing context, useful for logging.
	 * @param ec EOEditingContext to get statistics for
	 * @return String representing the statistics of a given editing context, useful for logging.
	 */
	public static String ecStats(EOEditingContext ec) {
		NSArray objects = ec.registeredObjects();
		// For example, "...EOEditingContext: 12 objects (2 inserted, 1 updated, 0 deleted)", where
		// 12 counts every registered object.
		return ec.getClass().getName() + ": " + objects.count() +
			" objects (" +
				ec.insertedObjects().count() + " inserted, " +
				ec.updatedObjects().count() + " updated, " +
				ec.deletedObjects().count() + " deleted)"; 
	}
	
	/**
	 * Initializes the JDBC context if needed.
	 */
	public static void createJdbcDataSourceContext() {
		InitialContext initContext = null;
		
		try {
			initContext = new InitialContext();
			_logger.info("Initializing jdbc context...");
			initContext.lookup("java:comp/env/jdbc");
			_logger.info("jdbc subcontext already existed.");
		}
		catch(NamingException e) {
			_logger.warn("", e);

			_logger.warn("Couldn't find jdbc context, creating...");
			// A failure to create the subcontext is only logged, so callers cannot tell whether it
			// exists.
			try {
				Context envContext = (Context)initContext.lookup("java:comp/env");
				envContext.createSubcontext("jdbc");
			}
			catch(NamingException e2) {
				_logger.error("Error while creating jdbc subcontext:", e2);
			}
		}
	}

	private static NSMutableDictionary _attributeWidths = new NSMutableDictionary();

	/**
	 * Gets the width of a given attribute in a given entity.
	 * @param attrName Name of the attribute to find the width of
	 * @param entityName Name of the entity containing the given attribute
	 * @return width of a given attribute in a given entity
	 */
	public static synchronized int widthOfAttributeInEntity(String attrName, String entityName)
		throws NoSuchFieldException
	{
		// The key joins entity and attribute names, for example "Person__name". Found widths stay
		// cached for the life of the class, so model changes after the first lookup are not seen.
		// Unknown names throw and are not cached.
		String cachedWidthsKey = entityName + "__" + attrName;
		Integer cachedWidth = (Integer)_attributeWidths.objectForKey(cachedWidthsKey);
		if(cachedWidth == null) {
			int width = 0;

			EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
			if(entity == null) {
				throw new NoSuchFieldException("Unrecognized entity name '" + entityName + "'");
			}
	
			EOAttribute attrib = entity.attributeNamed(attrName);
			if(attrib == null) {
				throw new NoSuchFieldException("Unrecognized attribute name '" + attrName + "'");
			}
	
			if("TEXT".equals(attrib.externalType())) {
				// TEXT columns report 65535 whatever width the model gives them.
				width = 65535;
			}
			else {
				width = attrib.width();
			}
			
			cachedWidth = new Integer(width);
			_attributeWidths.setObjectForKey(cachedWidth, cachedWidthsKey);
		}
		
		return cachedWidth;
	}

	/**
	 * Safely retrieves the given string for the given attribute in the given model and entity.
	 * If the width of an attribute in the database is less than the given string, the returned
	 * string will be cut to the maximum allowable database width. 
	 * @param entityName name of the entity containing the attribute
	 * @param attr attribute in which to store the string
	 * @param value string to store into database
	 * @param modelName name of model to use to query widths from database
	 */
	public static String stringCutToModelWidth(String entityName, String attr, String value, String modelName) {
		// If any of these lookups returns null, the call after it throws NullPointerException.
		EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
		EOEntity entity = model.entityNamed(entityName);
		EOAttribute attrib = entity.attributeNamed(attr);
		int width = attrib.width();

		// The width counts UTF-16 chars: with width 5, "abcdefgh" becomes "abcde". A null value is
		// returned unchanged.
		if(value != null && value.length() > width) {
			String choppedValue = value.substring(0, Math.min(width, value.length()));
			_logger.warn("'" + value + "' is too wide for attribute '" + attr + "'; shortening to '" + choppedValue + "'.");
			value = choppedValue;
		}

		return value;
	}

	/**
	 * Safely retrieves the given string for the given attribute in the given object.
	 * If the width of an attribute in the database is less than the given string, the returned
	 * string will be cut to the maximum allowable database width. 
	 * @param obj custom object to set string value of
	 * @param attr attribute in which to store the string
	 * @param value string to store into database
	 * @param modelName name of model to use to query widths from database
	 */
	public static String stringCutToModelWidth(EOCustomObject obj, String attr, String value, String modelName) {
		return stringCutToModelWidth(obj.entityName(), attr, value, modelName);
	}

	/**
	 * Gets the value of the primary key for an enterprise object.
	 * @param obj EOEnterpriseObject for which to obtain the primary key value
	 * @return value of the primary key for the given enterprise object
	 */
	public static Integer primaryKeyForObject(EOEnterpriseObject obj) {
		if(obj == null) {
			return null;
		}
		
		EOEditingContext ec = obj.editingContext();
		NSDictionary pkDict = EOUtilities.primaryKeyForObject(ec, obj);
		if(pkDict == null) {
			return null;
		}
		
		if(pkDict.count() != 1) {
			throw new RuntimeException("Attempt to obtain simple primary key for object with compound key.");
		}

		// The dictionary holds exactly one value here. String keys are parsed as decimal ints, and
		// a non-numeric string throws NumberFormatException.
		Enumeration objEnum = pkDict.objectEnumerator();
		Object pkObj = objEnum.nextElement();
		if(pkObj instanceof String) {
			pkObj = new Integer(Integer.parseInt((String)pkObj));
		}
		else if(!(pkObj instanceof Number)) {
			throw new RuntimeException("Invalid primary key for object: " + pkObj + " (Object = " + obj + ")");
		}
		
		return new Integer(((Number)pkObj).intValue());
	}
	
	private static NSTimestamp _dbSafeDistantPast = new NSTimestamp(0L);
	/**
	 * Distant past timestamp (the epoch) that can be stored in a database.
	 * @return database-safe distant past timestamp
	 */
	public static NSTimestamp dbSafeDistantPast() {
		return _dbSafeDistantPast;
	}
	
	/**
	 * Get the EOAdaptor for a given editing context and an entity
	 * that it's accessing.
	 * @param ec EOEditingContext to get an adaptor from
	 * @param entityName Name of an entity the given editing context is accessing
	 * @return adaptor for the given editing context and entity name
	 */
	public static EOAdaptor adaptorFromEditingContextForEntityNamed(EOEditingContext ec, String entityName) {
		EOObjectStoreCoordinator rootStore = (EOObjectStoreCoordinator)ec.rootObjectStore();
		// This unqualified spec is only used to ask the coordinator which store serves the entity.
		// Nothing is fetched.
		EOFetchSpecification fspec = new EOFetchSpecification(entityName, null, null);
		EODatabaseContext dbContext = (EODatabaseContext)rootStore.objectStoreForFetchSpecification(fspec);
		return dbContext.database().adaptor();
	}
	
	/**
	 * Inserts a row with the given primary key and attributes into an entity directly
	 * through the adaptor, bypassing the editing context.
	 * @param ec EOEditingContext that contains the entity into which rows are to be inserted
	 * @param entityName Name of the entity into which the row is to be inserted
	 * @param pk primary key value to give the new row in the entity
	 * @param attrs column values of the new row
	 * @return new object represented by the inserted row
	 */
	public static EOEnterpriseObject objectByInsertingRowWithPrimaryKeyAndAttributes(
		EOEditingContext ec, String entityName, Integer pk, NSDictionary attrs)
	{
		EOAdaptor adaptor = adaptorFromEditingContextForEntityNamed(ec, entityName);
		EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
		
		NSMutableDictionary dbRow = new NSMutableDictionary();
		dbRow.addEntriesFromDictionary(attrs);
		// This is set after the copy, so pk wins over any primary key entry already in attrs. Keys
		// are attribute names.
		dbRow.setObjectForKey(pk, pkAttributeForEntity(entity).name());
		EOSQLExpression sqlExp = adaptor.expressionFactory().insertStatementForRow(dbRow, entity); 
		// The row is written through the adaptor channel, so it is not one of the editing
		// context's pending changes and its save or revert does not touch it.
		adaptorChannelFromAdaptor(adaptor).evaluateExpression(sqlExp);
		
		// The row is then fetched by primary key, so the caller gets an object registered in ec.
		return EOUtilities.objectWithPrimaryKeyValue(ec, entityName, pk);
	}	
	
	/**
	 * Executes a list of SQL statements using the EOAdaptorChannel associated with our "OnlyModel".
	 */
	public static void executeSQLStatementsUsingOnlyModelAdaptorChannel(NSArray statements) {
		executeSQLStatementsUsingOnlyModelAdaptorChannel(statements, false);
	}

	/**
	 * Executes a list of SQL statements using the EOAdaptorChannel associated with our "OnlyModel".
	 * Statements that set the transaction isolation level are skipped.
	 * @param statements List of EOSQLExpression objects to execute
	 * @param ignoreExceptions whether exceptions thrown by a statement are logged and ignored
	 */
	public static void executeSQLStatementsUsingOnlyModelAdaptorChannel(NSArray statements, boolean ignoreExceptions) {
		// The channel is looked up before the null check, so an empty model group throws even when
		// statements is null.
		EOAdaptorChannel channel = adaptorChannelForOnlyModel();
		
		if(statements == null) {
			_logger.warn("Statements array is null");
		}
		else {
			int iCount = statements.count();
			for(int i = 0; i < iCount; i++) {
				EOSQLExpression sqlExp = (EOSQLExpression)statements.objectAtIndex(i);
				if(sqlExp != null) {
					// Statements that set the isolation level are skipped, not run. The prefix
					// match is case-sensitive, so a lower-case form of the statement is still
					// executed.
					if(sqlExp.statement().startsWith("SET TRANSACTION ISOLATION LEVEL")) {
						continue;
					}
	
					// Escape backslashes in FrontBase expressions
					if(sqlExp instanceof FrontbasePlugIn.FrontbaseExpression) {
						String sqlString = sqlExp.statement();
						// The backslashes are doubled on the expression object itself, so passing
						// the same array through here twice doubles them again: one "\" becomes
						// "\\" on the first run and "\\\\" on the second.
						String escapedSlashSqlString = MDSUtils.replaceTokenWithTokenInString("\\", "\\\\", sqlString);
						sqlExp.setStatement(escapedSlashSqlString);
					}
					
					_logger.info("Executing " + sqlExp);
					try {
						channel.evaluateExpression(sqlExp);
					}
					catch(RuntimeException e) {
						if(!ignoreExceptions) {
							throw e;
						}
						_logger.info("IGNORED: " + e);
					}
				}
			}
		}
	}

	/**
	 * Query an EOEntity from our merged EOModelGroup.
	 * @param entityName name of EOEntity to retrieve from the merged EOModelGroup
	 * @return EOEntity with the given entity name, or null if not found
	 */
	public static EOEntity entityForEntityNamed(String entityName) {
		return EOModelGroup.defaultGroup().entityNamed(entityName);
	}

	/**
	 * Obtains an EOAdaptorChannel for the first EOModel of the default model group.  Useful for
	 * times when we need to send generic SQL to the database without worrying about transactions,
	 * database contexts, etc. like we do in an application.
	 * @return database adaptor channel for the first EOModel.
	 */
	public static EOAdaptorChannel adaptorChannelForOnlyModel() {
		// Which model counts as first follows the model group's order. An empty group makes
		// objectAtIndex throw.
		EOModel onlyModel = EOModelGroup.defaultGroup().models().objectAtIndex(0);
		return adaptorChannelFromModel(onlyModel);
	}
	
	/**
	 * Obtains an EOAdaptorChannel for the given model.  Useful for times when we need
	 * to send generic SQL to the database without worrying about transactions, database contexts,
	 * etc. like we do in an application.
	 * @param model database model to get an EOAdaptorChannel for
	 * @return database adaptor channel for the given EOModel
	 */
	public static EOAdaptorChannel adaptorChannelFromModel(EOModel model) {
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		EODatabaseContext databaseContext =	EODatabaseContext.registeredDatabaseContextForModel(model, coordinator);
		
		// The available channel may be newly created and is not opened here.
		EODatabaseChannel databaseChannel = databaseContext.availableChannel();

		return databaseChannel.adaptorChannel();
	}

	/**
	 * Removes all snapshots and invalidates the result caches of ALL EODatabases in the application.
	 */
	public static void flushDatabaseCaches() {
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		Enumeration objEnum = coordinator.cooperatingObjectStores().objectEnumerator();
		while(objEnum.hasMoreElements()) {
			EODatabaseContext dbContext = (EODatabaseContext)objEnum.nextElement();
			EODatabase database = dbContext.database(); 
			database.forgetAllSnapshots();
			database.invalidateResultCache();
		}
	}

	/**
	 * Finds the EODatabaseContext that uses the adaptor context of the given channel.
	 * @param channel adaptor channel whose database context is wanted
	 * @return matching database context, or null if none is found
	 */
	public static EODatabaseContext databaseContextForAdaptorChannel(EOAdaptorChannel channel) {
		final EOAdaptorContext adaptorContext = channel.adaptorContext();
		// The anonymous visitor can capture only final locals, so the match is handed out through
		// a wrapper. Contexts are compared by identity, and if several match, the last one visited
		// is returned.
		final ObjectWrapper dbContextWrapper = new ObjectWrapper();
		visitDatabaseContexts(new DatabaseContextVisitor() {
			public void visit(EODatabaseContext context) {
				if(context.adaptorContext() == adaptorContext) {
					dbContextWrapper.setObject(context);
				}
			}
		});
		return (EODatabaseContext)dbContextWrapper.object();
	}

	/**
	 * Gets the first channel of the first context of the given adaptor, creating
	 * the context and channel if there are none.
	 * @param adaptor adaptor to get a channel from
	 * @return adaptor channel of the given adaptor
	 */
	public static EOAdaptorChannel adaptorChannelFromAdaptor(EOAdaptor adaptor) {
		EOAdaptorChannel adaptorChannel = null;
		EOAdaptorContext adaptorContext = null;
		
		NSArray contexts = adaptor.contexts();
		// The first context and its first channel are always reused. A new context or channel is
		// created only when there is none.
		if(contexts != null && contexts.count() != 0) {
			adaptorContext = (EOAdaptorContext)contexts.objectAtIndex(0);
		}
		else {
			_logger.info("  Adaptor has no contexts; creating new...");
			adaptorContext = adaptor.createAdaptorContext();
		}
		
		NSArray channels = adaptorContext.channels();
		if(channels != null && channels.count() != 0) {
			_logger.info("  Using existing EOAdaptorChannel.");
			adaptorChannel = (EOAdaptorChannel)channels.objectAtIndex(0);
		}
		else {
			_logger.info("  Adaptor has no channels; creating new...");
			adaptorChannel = adaptorContext.createAdaptorChannel();
		}
		
		return adaptorChannel;
	}

	public static abstract class DatabaseContextVisitor {
		public abstract void visit(EODatabaseContext context);
	}
	
	/**
	 * Visits all EODatabaseContexts in this application.  The user of this
	 * class should subclass DatabaseContextVisitor, and provide a visit()
	 * method that will be called for each EODatabaseContext in this
	 * application.
	 */
	public static void visitDatabaseContexts(DatabaseContextVisitor visitor) {
		EOObjectStoreCoordinator rootObjectStore = EOObjectStoreCoordinator.defaultCoordinator();
		NSArray cooperatingObjects = rootObjectStore.cooperatingObjectStores();
	
		Enumeration objEnum = cooperatingObjects.objectEnumerator();
		while(objEnum.hasMoreElements()) {
			// Every cooperating store is cast to EODatabaseContext; a store of another kind throws
			// ClassCastException.
			visitor.visit((EODatabaseContext)objEnum.nextElement());
		}
	}
	
	private static void _dropSnapshotForObjectInDatabaseContext(EOEnterpriseObject obj, EODatabaseContext context) {
		if(obj == null) {
			return;
		}

		EOEditingContext ec = obj.editingContext();
		if(ec == null) {
			// A null object does nothing, but an object with no editing context throws.
			throw new RuntimeException("Unable to get GlobalID for object without an editing context: " + obj);
		}
		
		EOGlobalID globalID = ec.globalIDForObject(obj);
		if(globalID == null) {
			_logger.info("GlobalID for object is null: " + obj);
		}
		else {
			// The snapshot is forgotten before the objects are invalidated, so the next access
			// refetches from the database.
			context.forgetSnapshotForGlobalID(globalID); 
			context.invalidateObjectsWithGlobalIDs(new NSArray(globalID));
		}
	}

	public static void dropSnapshotsForEditingContext(EOEditingContext ec) {
		NSArray objects = ec.registeredObjects();
		// The count is taken before invalidation, so it reports the objects registered at the time
		// of the call.
		_logger.info("Dropping " + objects.count() + " database snapshots...");

		ec.invalidateAllObjects();
		System.gc();
		
		_logger.info("  Done.");
	}

	public static void dropSnapshotsForObjects(final NSArray objects) {
		_logger.info("Dropping " + objects.count() + " database snapshots...");

		visitDatabaseContexts(new DatabaseContextVisitor() {
			public void visit(EODatabaseContext context) {
				int errCount = 0;
				Enumeration contextEnum = objects.objectEnumerator();
				// Each object is tried against every database context, so 10 objects and 2
				// contexts make 20 attempts. Failures are counted and logged per context and never
				// rethrown.
				while(contextEnum.hasMoreElements()) {
					EOEnterpriseObject obj = (EOEnterpriseObject)contextEnum.nextElement();
					try {
						_dropSnapshotForObjectInDatabaseContext(obj, context);
					}
					catch(Exception e) {
						errCount++;
					}
				}
				
				_logger.info("Encountered " + errCount + " errors.");
			}
		});
		
		System.gc();
		_logger.info("  Done.");
	}
	
	public static void dropSnapshotForObject(final EOEnterpriseObject obj) {
		_logger.info("Dropping database snapshot for object: " + obj);
		visitDatabaseContexts(new DatabaseContextVisitor() {
			public void visit(EODatabaseContext context) {
				// Unlike the plural form, an exception here propagates and stops the visit.
				_dropSnapshotForObjectInDatabaseContext(obj, context);
			}
		});
		_logger.info("  Done.");
	}

	public static void invalidateResultCachesForEntityNamed(final String entityName) {
		_logger.info("Invalidating result caches for entity '" + entityName + "'...");
		visitDatabaseContexts(new DatabaseContextVisitor() {
			public void visit(EODatabaseContext context) {
				context.database().invalidateResultCacheForEntityNamed(entityName);
			}
		});
		System.gc();
		_logger.info("  Done.");
	}

	/**
	 * Drops all snapshots that exist in the application by invalidating all objects
	 * in the root object store.
	 */
	public static void dropSnapshots() {
		_logger.info("Dropping all database snapshots...");

		// A new editing context is only a way to reach the default root object store. Nothing is
		// registered in it.
		EOEditingContext ec = new EOEditingContext();
		ec.rootObjectStore().invalidateAllObjects();
		System.gc();
		
		_logger.info("  Done.");
	}
	
	/**
	 * Closes all <u>unused</u> (not busy) database connections in the application, and
	 * invalidates and removes all database contexts.
	 */
	public static void terminateDatabaseConnection() {
		final EOObjectStoreCoordinator rootObjectStore = EOObjectStoreCoordinator.defaultCoordinator();
		visitDatabaseContexts(new DatabaseContextVisitor() {
			public void visit(EODatabaseContext aDatabaseContext) {
				// Busy contexts keep their channels, but they are still invalidated and removed
				// from the coordinator below.
				if(!aDatabaseContext.hasBusyChannels()) {
					NSArray registeredChannels = aDatabaseContext.registeredChannels();
					
					Enumeration regChannelsEnum = registeredChannels.objectEnumerator();
					while(regChannelsEnum.hasMoreElements()) {
						EODatabaseChannel aDatabaseChannel = (EODatabaseChannel)regChannelsEnum.nextElement();
						aDatabaseContext.unregisterChannel(aDatabaseChannel);
						aDatabaseChannel.adaptorChannel().closeChannel();
					}
				}
				else {
					_logger.warn("Channels are busy; can't close.");
				}
	
				aDatabaseContext.invalidateAllObjects();
				aDatabaseContext.database().forgetAllSnapshots();
				aDatabaseContext.database().invalidateResultCache();
	
				rootObjectStore.removeCooperatingObjectStore(aDatabaseContext);
			}
		});

		System.gc();
	}

	public static EOSQLExpressionFactory expressionFactory() {
		EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForOnlyModel();
		EOAdaptor adaptor = channel.adaptorContext().adaptor();
		return adaptor.expressionFactory();
	}
	
	/**
	 * Generates an empty SQL expression.
	 * @return an empty SQL expression
	 */
	public static EOSQLExpression newEmptySqlExpression() {
		return expressionFactory().expressionForString("");
	}
	
	/**
	 * Executes a REALLY basic SQL fetch and returns a list of all resulting rows.
	 * Should be used with care -- no optimizations of ANY kind are made.
	 * It also closes the adaptor channel when done.
	 * @param sqlStr SQL statement to fetch
	 * @return list of all resulting rows
	 * @throws JDBCAdaptorException 
	 */
	public static NSArray rowsForRawSql(String sqlStr) throws JDBCAdaptorException {
		return rowsForRawSql(sqlStr, true);
	}
	
	/**
	 * Executes a REALLY basic SQL fetch and returns a list of all resulting rows.
	 * Should be used with care -- no optimizations of ANY kind are made.
	 * Any errors that are thrown are NOT caught .. this method is a pass-through for JDBCAdaptorExceptions.
	 * @param sqlStr SQL statement to fetch
	 * @param closeAdaptorChannel indicates whether adaptor channel should be closed when done
	 * @return list of all resulting rows
	 * @throws JDBCAdaptorException 
	 */
	public static NSArray rowsForRawSql(String sqlStr, boolean closeAdaptorChannel) throws JDBCAdaptorException {
		NSMutableArray rows = new NSMutableArray();
		EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForOnlyModel();
		EOAdaptor adaptor = channel.adaptorContext().adaptor();
		EOSQLExpressionFactory expFactory = adaptor.expressionFactory();
		EOSQLExpression exp = expFactory.expressionForString(sqlStr);

		try {
			channel.evaluateExpression(exp);
			NSMutableDictionary row;
			// fetchRow returns null once the rows run out. Every row is kept in memory.
			while((row = channel.fetchRow()) != null) {
				rows.addObject(row);
			}
		}
		finally {
			// This runs in finally, so the channel is closed even when the statement throws.
			if(closeAdaptorChannel) {
				channel.closeChannel();
			}
		}
		
		return rows;
	}
	
	/**
	 * Closes all database channels belonging to a given adaptor.
	 */
	public static void closeAdaptorChannels(EOAdaptor adaptor) {
		// Do nothing if there are no open channels
		if(!adaptor.hasOpenChannels()) {
			return;
		}
		
		// Do nothing if there are no contexts
		NSArray contexts = adaptor.contexts();
		if(contexts == null) {
			return;
		}
		
		// Otherwise, iterate over any channels and close them
		int iCount = contexts.count();
		for(int i = 0; i < iCount; i++) {
			NSArray channels = ((EOAdaptorContext)contexts.objectAtIndex(i)).channels();
			if(channels != null) {
				int jCount = channels.count();
				for(int j = 0; j < jCount; j++) {
					EOAdaptorChannel channel = (EOAdaptorChannel)channels.objectAtIndex(j);
					channel.closeChannel();
				}
			}
		}
		
		System.gc();
	}
	
	/**
	 * Gets the highest primary key value for a given entity.
	 * @param entityName name of the entity to get the highest primary key value for
	 * @return the highest primary key value for a given entity
	 */
	public static Integer highestPKForEntityNamed(String entityName) {
		EOEntity entity = entityForEntityNamed(entityName);
		EOAdaptorChannel channel = adaptorChannelFromModel(entity.model());

		// For example, primary key column ID in table PERSON gives " SELECT MAX(ID) AS MAXVAL FROM
		// PERSON".
		String findHighestKeySQL =
			" SELECT MAX(" + pkColumnNameForEntity(entity) + ") AS MAXVAL" +
			" FROM " + entity.externalName();
			
		EOSQLExpression findHighestKeySQLExp =
			channel.adaptorContext().adaptor().expressionFactory().expressionForString(findHighestKeySQL);

		channel.evaluateExpression(findHighestKeySQLExp);
		NSDictionary highestPKFetch = channel.fetchRow();
		// Only one row is read. cancelFetch ends the fetch so the channel can run its next
		// statement.
		channel.cancelFetch();

		Integer highestExistingPK;
		if(highestPKFetch == null) {
			highestExistingPK = new Integer(0);
		}
		else {
			Object asObject = highestPKFetch.objectForKey("MAXVAL");
			// MAX over an empty table gives SQL NULL, read back as NullValue. It is reported as 0,
			// the same as when no row comes back.
			if(asObject == NSKeyValueCoding.NullValue) {
				highestExistingPK = new Integer(0);
			}
			else if(asObject instanceof String) {
				try {
					highestExistingPK = Integer.valueOf((String)asObject);
				}
				catch(NumberFormatException e) {
					_logger.error(	"ERROR: Unable to parse highest existing PK in table " + entity.externalName() + 
							" from result '" + asObject + "': " + e);
					throw new RuntimeException(
						"ERROR: Unable to parse highest existing PK value from result '" + asObject + "': " + e, e);
				}
			}
			else if(asObject instanceof Number) {
				// intValue drops any fraction, and values outside the int range wrap.
				highestExistingPK = new Integer(((Number)asObject).intValue());
			}
			else {
				throw new RuntimeException(	"ERROR: Unrecognized data type returned in attempt to query highest " +
						"existing PK in table " + entity.externalName() + ": " + asObject);
			}
		}

		return highestExistingPK;
	}
	
	/**
	 * Gets the EOAttribute for the primary key in a given EOEntity.
	 * @param entity EOEntity to get the primary key EOAttribute from
	 * @return EOAttribute that acts as the primary key of the given entity.
	 * @throws RuntimeException if the entity does not have exactly one primary key attribute
	 */
	public static EOAttribute pkAttributeForEntity(EOEntity entity) {
		NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
		// Entities with no primary key attribute throw here too, not only those with several.
		if(primaryKeyAttributes.count() != 1) {
				throw new RuntimeException(
					"Encountered multiple primary keys while attempting to get single PK column name for entity '" +
					entity.name() + "'.");
		}

		return entity.primaryKeyAttributes().objectAtIndex(0);
	}
	
	/**
	 * Gets the name of the column that is used as the primary key in a given entity.  USE WITH CARE; throws
	 * RuntimeException if entity does not have exactly one primary key.
	 * @param entity EOEntity to get the column name of the primary key
	 * @return name of the column being used as the primary key in a given entity
	 */
	public static String pkColumnNameForEntity(EOEntity entity) {
		return pkAttributeForEntity(entity).columnName();
	}
	
	/**
	 * Gets an array of objects given an entity, a fetch specification defined in that entity,
	 * and the bindings to associate with the given fetch specification.
	 * @param ec editing context to get objects from
	 * @param entityName name of the entity to perform the fetch in
	 * @param fetchSpec name of the fetch specification in the given entity
	 * @param bindings optional bindings to use with the fetch specification
	 * @return objects matching the fetch specification
	 */
	public static NSArray objectsWithFetchSpecificationAndBindings(
		EOEditingContext ec, String entityName, String fetchSpec, NSDictionary bindings)
	{
		if(ec == null) {
			throw new RuntimeException("INTERNAL ERROR: Received null editing context.");
		}

		EOFetchSpecification fSpec = EOFetchSpecification.fetchSpecificationNamed(fetchSpec, entityName);
		if(fSpec == null) {
			throw new RuntimeException(
				"INTERNAL ERROR: Could not retrieve fetch spec named '" + fetchSpec + "'" +
				" in entity '" + entityName + "'.");
		}
		// Refetched rows update objects already in the editing context instead of leaving their
		// cached values.
		fSpec.setRefreshesRefetchedObjects(true);

		return ec.objectsWithFetchSpecification(fSpec.fetchSpecificationWithQualifierBindings(bindings));
	}
	
	/**
	 * Gets an object given an entity, a fetch specification defined in that entity,
	 * and the bindings to associate with the given fetch specification.
	 * @param ec editing context to get object from
	 * @param entityName name of the entity to perform the fetch in
	 * @param fetchSpec name of the fetch specification in the given entity
	 * @param bindings optional bindings to use with the fetch specification
	 * @return the single object matching the fetch specification
	 */
	public static EOEnterpriseObject objectWithFetchSpecificationAndBindings(
		EOEditingContext ec,
		String entityName,
		String fetchSpec,
		NSDictionary bindings)
	{
		NSArray objects = objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpec, bindings);
		// No match throws EOObjectNotAvailableException, and more than one match throws
		// MoreThanOneException.
		if(objects == null || objects.count() == 0) {
			throw new EOObjectNotAvailableException(
				"No objects match fetch specification \"" + fetchSpec + "\"");
		}
		
		if(objects.count() > 1) {
			throw new EOUtilities.MoreThanOneException(
				"More than one object matches fetch specification \"" + fetchSpec + "\"");
		}
		
		return (EOEnterpriseObject)objects.objectAtIndex(0);
	}

	/**
	 * Generates an OR qualifer that qualifies using an array of values for a given attribute.
	 * For example, if you pass in an NSArray with the Integers (2, 3, 4) for the attribute
	 * "driverID", then the resultant qualifier will look like <code>driverID = 2 OR driverID = 3
	 * OR driverID = 4 OR driverID = nil</code>.
	 * @param array array of values to qualify against
	 * @param attribute database attribute against which to qualify
	 * @return OR qualifier built from given array and attribute that fetches all elements from
	 *			the list as well as nulls
	 */
	public static EOOrQualifier orQualifierForArrayAndAttribute(NSArray array, String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		Enumeration enumerator = array.objectEnumerator();
		
		while(enumerator.hasMoreElements()) {
			Object attributeObject = enumerator.nextElement();
			NSArray args = new NSArray(attributeObject);
        EOQualifier qual =
            EOQualifier.qualifierWithQualifierFormat(attribute + " = %@", args);
			qualArray.addObject(qual);
		}
		
		// The nil clause is always added, so an empty array gives a qualifier that matches only
		// nulls. For (2, 3) the result is attr = 2 OR attr = 3 OR attr = nil.
		EOQualifier nilQual = EOQualifier.qualifierWithQualifierFormat(attribute + "= nil", new NSArray() );
		qualArray.addObject(nilQual);

		return new EOOrQualifier(qualArray);
	}
	
	/**
	 * Builds an <code>=</code> qualifier to fetch all rows that contain the given value
	 * in the given searchfield.
	 * @param searchField name of column to search for value
	 * @param value value to use to find row
	 * @return EOQualifier to find all rows with the given value in the given searchfield
	 */
	public static EOQualifier equalsQualifierForSearchFieldAndValue(String searchField, Object value) {
		NSMutableArray args = new NSMutableArray();
		args.addObject(searchField);
		args.addObject(value);
		return EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
	}
	
	/**
	 * Updates all objects that match a given qualifier in a given entity with the keys and
	 * values in the given bindings.
	 * @param entityName name of the entity in which rows to be updated belong
	 * @param qualifier EOQualifier to use to find rows to update
	 * @param bindings keys and values to update in the given rows
	 * @return number of rows that were updated
	 */
	public static int updateQualifiedRowsWithBindings(String entityName, EOQualifier qualifier, NSDictionary bindings) {
		EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
		EOAdaptorChannel channel = adaptorChannelFromModel(entity.model());
		// Rows are changed through the adaptor channel directly. Objects already fetched keep
		// their old values until they are refetched or invalidated.
		return channel.updateValuesInRowsDescribedByQualifier(bindings, qualifier, entity);
	}
	
	/**
	 * Deletes all objects that match a given qualifier in a given entity.
	 * @param entityName name of the entity in which rows to be deleted belong
	 * @param qualifier EOQualifier to use to find rows to delete
	 * @return number of rows that were deleted
	 */
	public static int deleteQualifiedRows(String entityName, EOQualifier qualifier) {
		EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
		EOAdaptorChannel channel = adaptorChannelFromModel(entity.model());
		// Deleted rows stay registered in any editing context that fetched them until they are
		// invalidated.
		return channel.deleteRowsDescribedByQualifier(qualifier, entity);
	}

	/**
	 * Convenience method that invalidates all objects in the root object store
	 * of a new editing context.
	 */
	public static void invalidateAllObjects() {
		EOEditingContext ec = new EOEditingContext();
		EOObjectStore rootObjectStore = ec.rootObjectStore();
		rootObjectStore.invalidateAllObjects();
	}
}
