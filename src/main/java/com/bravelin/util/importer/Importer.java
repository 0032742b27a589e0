/*
 * Imports rows of delimited text into objects of one entity, updating existing objects matched on
 * a sync column or inserting new ones. performImport builds a cache context holding existing
 * objects indexed by the parsed sync value and a separate changes context for edits. It then
 * checks the file's first line against the column header and passes each row to _syncWithRow,
 * which finds or creates the object and applies every column through _updateEntityObjWithValue.
 * Changes are saved every 500 rows, and a fresh changes context replaces the old one after each
 * save. Row errors are collected into the feedback object and rethrown together after the final
 * save; header and template helpers share the same column list.
 */
package com.bravelin.util.importer;

import com.bravelin.util.CSVReader;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimer;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class Importer
{
    protected static Logger _logger = LoggerUtils.getLogger(Importer.class);
	/**
	 * Shared by all instances; it unescapes header cells only when the separator is a tab.
	 */
	private static TSVFormatter _tsvFormatter = new TSVFormatter();
    private ImporterColumn[] _cols;
    private String _entityName;
    /**
     * Set by the constructor to any character, but setUseCommaSeparator can only switch it between
     * comma and tab.
     */
    private char _separatorChar;
    /**
     * Only passed on to ImporterUtils.updatePrimaryKeyToMaxOfSpecifiedKeys during an import.
     */
    private NSDictionary _dummyValuesForNonNullAttributes = null;
    /**
     * Replaced at the start of each import and used for relationship columns that have no locator
     * of their own.
     */
    private EOLocator _defaultLocator;
    private String _charset;
    private String _syncAttributeName;
    public static final String STOP_FLAG_KEY="stop";
    /**
     * Number of data rows between intermediate saves; for example, saves happen after rows 500,
     * 1000 and 1500.
     */
    private static final int _BATCH_SIZE=500;
    /**
     * Only the performImport overload that takes the flag changes this, and the new value stays on
     * the instance for later imports.
     */
    private boolean _errIfRelationshipNotFound = true;
    
    /**
     * Counts every registered object in the context, so callers build this string only when debug
     * logging is enabled.
     */
    public static String ecStats(EOEditingContext ec) {
    	NSArray objects = ec.registeredObjects();
    	return "" + ec + ": " + objects.count() +
    		" objects (" + ec.insertedObjects().count() +
    		" inserted, " + ec.updatedObjects().count()
    		+ " updated, " + ec.deletedObjects().count() +
    		" deleted)";
    }
    
    /**
     * The caller must pass a valid index into _cols; a relationship column at that index raises
     * IllegalStateException instead of returning a name.
     */
    private String _syncAttributeName(int syncColumn)
    {
            String syncAttributeName = null;
            if(!(_cols[syncColumn] instanceof ImporterAttribute))
            {
                throw new IllegalStateException("INTERNAL ERROR: Sync key must be an attribute of " + _entityName + ", not a relationship.");
            }
            syncAttributeName = ((ImporterAttribute)_cols[syncColumn]).attributeName;
        return syncAttributeName;
    }

    public void setDummyValuesForNonNullAttributes(NSDictionary values)
    {
        _dummyValuesForNonNullAttributes = values;
    }
    
    public NSDictionary dummyValuesForNonNullAttributes()
    {
        return _dummyValuesForNonNullAttributes;
    }
    
    /**
     * Defaults to a tab separator and the UTF-8 charset.
     */
    public Importer(String entityName, ImporterColumn[] cols)
    {
        this(entityName, cols, '\t');
    }
    
    public Importer(String entityName, ImporterColumn[] cols, char separatorChar)
    {
        this(entityName, cols, separatorChar, "UTF-8");
    }
    
    public Importer(String entityName, ImporterColumn[] cols, char separatorChar, String charset)
    {
        _entityName = entityName;
        _cols = cols;
        _separatorChar = separatorChar;
        _charset = charset;
    }
    
    public void setCharset(String charset)
    {
        _logger.debug("Setting importer charset to '" + charset + "'");
        _charset = charset;
    }
    
    /**
     * Reports comma mode as Integer 1 and anything else as 0, the same encoding that
     * setUseCommaSeparator accepts.
     */
    public Integer useCommaSeparator()
    {
        return (_separatorChar==',') ? new Integer(1) : new Integer(0);
    }

    /**
     * Any value other than 1, including null, selects tab, so a custom separator given to the
     * constructor is replaced.
     */
    public void setUseCommaSeparator(Integer value)
    {
        _separatorChar = new Integer(1).equals(value) ? ',' : '\t';
    }

    /**
     * Only attribute columns can qualify, and the indexes come back in column order, matching
     * syncCandidateColumnNames.
     */
    public NSArray syncCandidateColumnIndexes()
    {
        NSMutableArray indexes = new NSMutableArray();
        for(int i=0; i<_cols.length; i++)
        {
            if(_cols[i] instanceof ImporterAttribute && ((ImporterAttribute)_cols[i]).isSyncCandidate)
            {
                indexes.addObject(new Integer(i));
            }
        }
        return indexes;
    }

    /**
     * Rebuilds the index list on each call, and _syncWithRow calls it once per row.
     */
    public boolean hasSyncCandidates()
    {
        return syncCandidateColumnIndexes().count()>0;
    }

    public NSArray syncCandidateColumnNames()
    {
        NSMutableArray names = new NSMutableArray();
        for(int i=0; i<_cols.length; i++)
        {
            if(_cols[i] instanceof ImporterAttribute && ((ImporterAttribute)_cols[i]).isSyncCandidate)
            {
                names.addObject(_cols[i].name);
            }
        }
        return names;
    }

    /**
     * Covers both attribute and relationship columns flagged as required for new records.
     */
    public NSArray requiredColumnNames()
    {
        NSMutableArray names = new NSMutableArray();
        for(int i=0; i<_cols.length; i++)
        {
            if(_cols[i].requiredForNewRecords)
            {
                names.addObject(_cols[i].name);
            }
        }
        return names;
    }

    /**
     * Uses the instance separator and leaves _errIfRelationshipNotFound at whatever value a
     * previous call set.
     */
    public void performImport(EOEditingContext ec, NSData data, int syncColumn, boolean ignoreBlankFields, boolean checkForDupsInUnfilteredObjects, NSDictionary entityFilter, MDSProgressStatus status, boolean abortOnFirstError, ImporterFeedback importerFeedback, NSMutableDictionary flags) throws ImporterException
    {
        performImport(ec, data, syncColumn, ignoreBlankFields, checkForDupsInUnfilteredObjects, entityFilter, status, abortOnFirstError, importerFeedback, _separatorChar, flags);
    }
    
    public void performImport(EOEditingContext ec, NSData data, int syncColumn, boolean ignoreBlankFields, boolean checkForDupsInUnfilteredObjects, NSDictionary entityFilter, MDSProgressStatus status, boolean abortOnFirstError, boolean errIfRelationshipNotFound, ImporterFeedback importerFeedback, NSMutableDictionary flags) throws ImporterException
    {
        _errIfRelationshipNotFound = errIfRelationshipNotFound;
        performImport(ec, data, syncColumn, ignoreBlankFields, checkForDupsInUnfilteredObjects, entityFilter, status, abortOnFirstError, importerFeedback, _separatorChar, flags);
    }
    
    /**
     * syncColumn must index an ImporterAttribute, because it is cast before any row is read. flags
     * must be non-null, since the stop key is read from it on every row. Row failures are only
     * collected unless abortOnFirstError is set, and any collected message is thrown after the
     * remaining changes are saved.
     */
    public void performImport(EOEditingContext sessionEc, NSData data, int syncColumn, boolean ignoreBlankFields, boolean checkForDupsInUnfilteredObjects, NSDictionary entityFilter, MDSProgressStatus status, boolean abortOnFirstError, ImporterFeedback importerFeedback, char separatorChar, NSDictionary flags) throws ImporterException
    {
    	// A local status object lets the progress updates below run without null checks.
    	if (status == null)
    		status = new MDSProgressStatus();
    		
    	// The finally block throws only when at least one row has appended an error to this
    	// message.
    	String cumulativeErrorMessage = "";
    	int rowCount = 0;
    	String[] row = null;
    	CSVReader reader = null;
    	MDSTimer importTimer = null;
    	
    	try {
    		// New and edited objects live here. With no undo manager, a large import does not
    		// build up undo records.
    		EOEditingContext changesEc = new MDSConflictResolvingEditingContext("changesEc");
    		
    		
    		if (_logger.isDebugEnabled())
    			_logger.debug("changesEc: " + ecStats(changesEc));
    		changesEc.setUndoManager(null);
    		changesEc.lock();
    		
    		// Holds the fetched existing objects for the whole import, while changesEc is replaced
    		// after each batch.
    		EOEditingContext cacheEc = new MDSConflictResolvingEditingContext("cacheEc");
    		try {
    			if (_logger.isDebugEnabled())
    				_logger.debug("cacheEc: " + ecStats(cacheEc));
    			cacheEc.setUndoManager(null);
    			cacheEc.lock();
    			
    			try {
					ImporterContext context = new ImporterContext();
					context.setCacheEc(cacheEc);
					context.setChangesEc(changesEc);
					context.setEntityFilter(entityFilter);
					context.setIgnoreBlanks(ignoreBlankFields);
					context.setErrIfRelationshipNotFound(_errIfRelationshipNotFound);
					
					// The fetch bindings are a copy of the entity filter. When syncing on the
					// primary key, the "deleted" binding is dropped so that records the filter
					// would exclude by that flag are cached too. A row whose key matches one of
					// them then updates it instead of inserting a second object with that key.
					NSMutableDictionary bindings = context.entityFilter().mutableClone();
					if(((ImporterAttribute)_cols[syncColumn]).isPrimaryKey)
					{
						if(bindings.objectForKey("deleted")!=null)
						{
							bindings.removeObjectForKey("deleted");
						} 
					}
					
					_logger.debug("Getting base object cache of type " + _entityName + " (" + _syncAttributeName(syncColumn) + ") and bindings " + bindings);
					EOCache cache = new EOCache(cacheEc);
					NSMutableDictionary objectDict;
					// Maps each parsed sync value to its object. The batch-save loop below looks
					// through this dictionary for objects that belong to changesEc.
					objectDict = cache.objectCacheForEntityNameIndexedByAttributeName(_entityName, _syncAttributeName(syncColumn), bindings);
					_logger.debug("Objects cached: " + objectDict.allKeys());
					context.setBaseObjectCache(objectDict);
					
					_defaultLocator = new EOLocator.OptionalExistenceLocator();
					// Widths come from the model and are computed once, then reused to check every
					// row.
					int[] columnWidths = _calculateColumnWidths(_entityName, _cols);
					
					int numRows = 0;
					
					status.setStatus("Reading import file...");
					// The data is read once here just to count rows, which gives the progress
					// total.
					numRows = ImporterUtils.rowCount(data, separatorChar, _charset);

					// When a primary-key column exists, ImporterUtils scans the data with the
					// session context before any row is imported.
					if(ImporterUtils.primaryKeyColumnIndex(_cols)!=-1)
					{
						ImporterUtils.updatePrimaryKeyToMaxOfSpecifiedKeys(sessionEc, data, _entityName, _cols, separatorChar, _dummyValuesForNonNullAttributes, _charset);
					}
					
					_logger.info("Reading data file using " + _charset + " character set.");
					InputStreamReader in = new InputStreamReader(data.stream(), _charset);
					reader = new CSVReader(in, separatorChar, _cols.length);
					importTimer = new MDSTimer();
					// The first line must be the header. It is checked before any row is
					// processed, and a mismatch is turned into an ImporterException.
					String[] firstRow = reader.getLine(); //skip header
					try {
						_verifyFirstRowMatchesHeader(firstRow, separatorChar);
					} catch (InvalidHeadersException e) {
						throw new ImporterException(e.getMessage());
					}
					
					if(data!=null)
					{
						while((row = reader.getLine())!=null)
						{
							rowCount++;
							status.currentCount = rowCount;
							
							// Checked before each row. When it is set, the current batch is saved
							// and the import ends with an ImporterException, which skips the final
							// save below.
							Boolean stopFlag = (Boolean)flags.objectForKey(STOP_FLAG_KEY);
							if(Boolean.TRUE.equals(stopFlag))
							{
								String msg = "Import stopped at line " + rowCount + ".";
								_logger.info(msg);
								try {
									changesEc.saveChanges();
								} catch (Exception e) {
									_logger.error("Error while saving changes: " + e, e);
								}
								throw new ImporterException(msg);
							}
							
							if(rowCount==1)
							{
								status.setStatus("Caching existing data...");
							}
							else
							{
								status.currentCount = rowCount;
								status.stopCount = numRows;
								status.statusStr = "Importing " + status.currentCount + " of " + status.stopCount + "...";
							}
							
							// The failing row's new object has already been deleted by
							// _syncWithRow. Its error, line number and raw fields are appended,
							// and the loop goes on unless abortOnFirstError is set.
							try {
								_syncWithRow(context, row, syncColumn, checkForDupsInUnfilteredObjects, columnWidths);
								
								if (_logger.isDebugEnabled())
									_logger.debug("cacheEc after row sync: " + ecStats(cacheEc));
								if (_logger.isDebugEnabled())
									_logger.debug("changesEc after row sync: " + ecStats(changesEc));
								if (_logger.isDebugEnabled())
									_logger.debug("sessionEc after row sync: " + ecStats(sessionEc));
								
								
							}
							catch(Exception e)
							{
								_logger.error("", e);
								String errorStr;
								if(e instanceof ImporterException)
								{
									errorStr = e.getMessage();
								}
								else
								{
									errorStr = e.toString();
								}
								String errorMessage = "Line " + (rowCount + 1) + ": " + errorStr + "<br>\n" + MDSUtils.displayStringForStringArray(row, true) + "<br>\n<br>\n";
								cumulativeErrorMessage = cumulativeErrorMessage + errorMessage;
								importerFeedback.errorMessages = cumulativeErrorMessage;
								importerFeedback.foundErrors = true;
								if(abortOnFirstError)
								{
									// Aborting skips the final save, but batches saved at earlier
									// 500-row points stay in the database.
									throw (ImporterException)new ImporterException(cumulativeErrorMessage).fillInStackTrace();
								}
							}
							
							// save each batch and continue with a fresh changes context
							if (rowCount % _BATCH_SIZE==0) {
								_logger.info("Imported " + rowCount + " rows...");
								System.gc();
								Thread.yield();

								_logger.info("Saving changes...");
								// The save must come first so that objects inserted in this batch
								// have permanent IDs before the cache is switched to their cacheEc
								// instances. Later rows with the same sync value then find a live
								// object instead of one from the disposed context.
								changesEc.saveChanges();
								NSArray cachedKeys = objectDict.allKeys();
								for (int k = 0; k < cachedKeys.count(); k++) {
									Object cachedKey = cachedKeys.objectAtIndex(k);
									Object cached = objectDict.objectForKey(cachedKey);
									if (cached instanceof EOEnterpriseObject && ((EOEnterpriseObject)cached).editingContext() == changesEc)
										objectDict.setObjectForKey(EOUtilities.localInstanceOfObject(cacheEc, (EOEnterpriseObject)cached), cachedKey);
								}
								// The old context is released and a fresh one is handed to the
								// shared ImporterContext, so locators and later rows insert into
								// the new context.
								changesEc.unlock();
								changesEc.dispose();
								changesEc = new MDSConflictResolvingEditingContext("changesEc");
								changesEc.setUndoManager(null);

								changesEc.lock();
								context.setChangesEc(changesEc);

							_logger.info("Continuing...");
							}

						}
						// restart() ends the row-reading measurement, and the later stop()
						// measures the database update phase.
						_logger.info("IMPORT TIME IN MILLISECONDS: " + importTimer.restart());
						
						status.statusStr = "Updating database...";
						
						_logger.info("About to revert cache ec...");
					}
				} catch (Throwable e) {
					// Any failure goes straight to the finally block, skipping the final save of
					// changesEc.
					throw e;
				}
			
				_logger.info("About to save changes in changesEc...");
				if (_logger.isDebugEnabled())
					_logger.debug("changes ec before saving changesEc: " + ecStats(changesEc));
				if (_logger.isDebugEnabled())
					_logger.debug("session ec before saving changesEc: " + ecStats(sessionEc));

				_logger.info("About to save changes...");
				// Saves whatever rows came after the last 500-row batch.
				changesEc.saveChanges();
			} finally {
				try {
					// Locator caches may hold objects from the contexts disposed next, so they are
					// emptied first. The session context is then invalidated so it refetches data
					// changed by the import.
					_emptyLocatorCaches();

					_logger.debug("cacheEc: " + cacheEc + " changesEc: " + changesEc + " sessionEc " + sessionEc);
					cacheEc.unlock();
					cacheEc.dispose();
					cacheEc = null;
					changesEc.unlock();
					changesEc.dispose();
					changesEc = null;
					
					if (_logger.isDebugEnabled())
						_logger.debug("session ec before invalidating objects: " + ecStats(sessionEc));
					sessionEc.invalidateAllObjects();
					if (_logger.isDebugEnabled())
						_logger.debug("session ec after invalidating objects: " + ecStats(sessionEc));
					
					if(importTimer!=null)
					{
						_logger.info("DATABASE UPDATE TIME IN MILLISECONDS: " + importTimer.stop());
					}
				} catch (Exception e1) {
					_logger.error("Error while unlocking EC and saving changes: " + e1, e1);
				} finally {
					// Because this throw is inside finally, it replaces any exception already
					// propagating, so the caller sees the collected row errors even after a
					// successful save.
					if(!MDSUtils.isEmptyOrNullString(cumulativeErrorMessage))
					{
						//Report errors along with successful import
						throw (ImporterException)new ImporterException(cumulativeErrorMessage).fillInStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including an ImporterException, is rethrown as a new
			// ImporterException. Other exception types keep only their toString text.
			_logger.error("", e);
			String errorStr;
			if (e instanceof ImporterException)
				errorStr = e.getMessage();
			else
				errorStr = e.toString();
			throw (ImporterException)new ImporterException(errorStr).fillInStackTrace();
		} finally {
		    // The reader is closed on every exit path, including header and stop-flag failures.
		    try {
	            if (reader != null)
	            	reader.close();
	        } catch(IOException e) {
	            _logger.warn("ERROR: Unable to close CSVReader: " + e, e);
	        }
			System.gc();
		}
    }

    /**
     * Clears only the locators attached to relationship columns; _defaultLocator is simply
     * replaced by the next import.
     */
    public void _emptyLocatorCaches() {
    	_logger.debug("Emptying locator caches...");
    	for (int i = 0; i < _cols.length; i++) {
    		if (_cols[i] instanceof ImporterRelationship) {
    			EOLocator locator = ((ImporterRelationship)_cols[i]).eoLocator;
    			if (locator != null)
    				locator.emptyCaches();
    		}    		
    	}
    }
	
    /**
     * Signals a header mismatch, which performImport converts into an ImporterException carrying
     * the same message.
     */
    public static class InvalidHeadersException extends Exception {
        private final Importer importer;
        public InvalidHeadersException(Importer importer, String msg) {
            super(msg);
            this.importer = importer;
        }
    }
    
	/**
	 * The expected header is rebuilt from the columns and compared cell by cell. First, a first
	 * field longer than 50 characters is taken to mean the whole line was read as one field, as
	 * happens when a comma file is read with tab as the separator. Extra cells in the first row
	 * beyond the header count are not checked.
	 */
	private void _verifyFirstRowMatchesHeader(String[] firstRow, char separatorChar) throws InvalidHeadersException
	{
		String header = this.header(separatorChar);
		
		NSArray headerArray = MDSUtils.parseValuesFromDelimitedString(header, "\n" + separatorChar);
		NSArray firstRowArray = new NSArray(firstRow);
		_logger.debug("Comparing\n\t" + headerArray + "\nwith\n\t" + firstRowArray);
		if(firstRowArray.count()>0)
		{
			String firstField = (String)firstRowArray.objectAtIndex(0);
			if(firstField!=null && firstField.length()>50)
			{
				throw new InvalidHeadersException(this, "First row of import data file does not match template. You may have selected the wrong Field Separator below.");
			}
		}
		String tryAgainMessage = "<br><br> Download the template again and copy it as the first line of data. Also, check that the data file format uses the specified Field Separator.";
		for(int i=0; i<headerArray.count(); i++)
		{
			try {
			    String headerValue = (String)headerArray.objectAtIndex(i);
			    // In tab mode the header cells may be escaped, so they are parsed back to plain
			    // text before the comparison.
			    if(separatorChar=='\t')
			    {
			    	headerValue = _tsvFormatter.parse(headerValue);
			    }
			    
			    headerValue = _stripLeadingAsterisk(headerValue);
			    // A missing or null cell stays null after stripping and never equals the header
			    // value, so it is reported as a mismatch.
			    String firstRowValue = _stripLeadingAsterisk((String)firstRowArray.objectAtIndex(i));
	            if (!headerValue.equals(firstRowValue)) {
					throw new InvalidHeadersException(this, "Header mismatch in column " + (i+1) + ": Expected \"" + headerValue + "\" but found \"" + firstRowValue + "\"." + tryAgainMessage);
	            }
			} catch (ParseException e) {
				_logger.debug("Encountered error while reading header of column " + (i+1) + ": " + e, e);
				throw new InvalidHeadersException(this, "Improperly formatted text in header of column " + (i+1) + ". "  + tryAgainMessage);
			} catch (IllegalArgumentException e) {
				throw new InvalidHeadersException(this, "First row of import data file does not match template." + tryAgainMessage);
			}
		}
	}
	
    /**
     * Trims the text and removes one leading asterisk, so " *Name " and "Name" compare equal.
     */
    private String _stripLeadingAsterisk(String text) {
        if (text == null) return text;
        text = text.trim();
        if ((text.length() > 0) && (text.charAt(0) == '*')) { //Ignore asterisk at start of header column names
            text = text.substring(1);
        }
        return text;
    }
	
	public String header(char separatorChar)
	{
	    return ImporterUtils.headerForCols(_cols, separatorChar, _charset);
	}

	public WOComponent templateWithFilename(WOContext context, String filename)
	{
		return templateWithFilename(context, filename, _separatorChar);
	}
	
	/**
	 * The file extension follows the separator: ".csv" for comma and ".txt" for anything else. The
	 * content is the same header text that the import checks against.
	 */
	public WOComponent templateWithFilename(WOContext context, String filename, char separatorChar)
	{
		ImporterTemplateComponent comp = new ImporterTemplateComponent(context);
		comp.setFilename(filename + ((separatorChar==',') ? ".csv" : ".txt"));
		comp.setCharset(_charset);
		String header = this.header(separatorChar);
		comp.setContent(header);
		return comp;
	}

	/**
	 * The width check runs before any object is found or created, so an oversize row inserts
	 * nothing. A new object is created when there are no sync candidates, when the sync cell is
	 * blank, or when the parsed value is not in the base cache. On a column failure only a new
	 * object is deleted, and edits already applied to an existing object stay in changesEc.
	 */
	private void _syncWithRow(ImporterContext context, String[] row, int syncColumn, boolean checkForDupsInUnfilteredObjects, int[] columnWidths) throws ImporterException
	{
	    _validateColumnWidthsForRow(row, columnWidths, _cols);
		EOEnterpriseObject entityObj = null;
		boolean isNewObject = false;
		if(hasSyncCandidates()==false)
		{//if no sync candidates, create new object
			isNewObject = true;
			entityObj = EOUtilities.createAndInsertInstance(context.changesEc(), _entityName);
			ImporterUtils.initEntityWithValues(entityObj, context.entityFilter());
		}
		else
		{//if sync candidates specified, look for a match against the specified sync column
			
			String syncValue = row[syncColumn];
			
			if(MDSUtils.isEmptyOrNullString(syncValue))
			{//If sync column is empty, create new object
				isNewObject = true;
				entityObj = EOUtilities.createAndInsertInstance(context.changesEc(), _entityName);
				ImporterUtils.initEntityWithValues(entityObj, context.entityFilter());
			}
			else
			{
			    // The sync cell is parsed with the column's parser so the key type matches the
			    // keys of the cache built from fetched objects.
			    Object syncValueObj = _cols[syncColumn].parser.parse(syncValue);
			    
	            _logger.debug("Searching in base object cache for object '" + syncValue + "'...");

			    entityObj = context.baseObjectForKey(syncValueObj);
			    
				if(entityObj==null)
				{
		            _logger.debug("Couldn't find object with sync value '" + syncValue + "'; creating new...");
					//If object doesn't exist, check to make sure we're not syncing with a primary key when existing records with that primary key already exist in other accounts
					if(checkForDupsInUnfilteredObjects==true && ((ImporterAttribute)_cols[syncColumn]).isPrimaryKey)
					{
						boolean found = false;
						//check for existing records that already have that primary key
						NSArray otherObjects = EOUtilities.objectsMatchingKeyAndValue(context.cacheEc(), _entityName, _syncAttributeName(syncColumn), syncValueObj);
						if(otherObjects!=null && otherObjects.count()>0)
						{
							found = true;
						}
						if(found)
						{
							throw new ImporterException(_entityName + " with " + _cols[syncColumn].name + " = " + syncValue + " already exists in another account. Please use another value, or leave blank for auto assignment.");
						}
					}//end checkForDupsInUnfilteredObjects
					
					isNewObject = true;

					entityObj = EOUtilities.createAndInsertInstance(context.changesEc(), _entityName);
					ImporterUtils.initEntityWithValues(entityObj, context.entityFilter());
					// Registering the new object under its key makes a later row with the same
					// sync value update it instead of inserting a duplicate.
					context.setBaseObjectForKey(entityObj, syncValueObj);
				}
				else
				{
	                _logger.debug("Found existing object with sync value '" + syncValue + "'");
					// Cached objects belong to cacheEc, so edits are applied to a local instance
					// in changesEc.
					entityObj = MDSUtils.localInstanceOfObject(context.changesEc(), entityObj);
				}
			}			
		}
		context.setIsNewObject(isNewObject);
		// The record cache is reset for each row, so dependent columns and post processors see
		// only values from this row.
		context.setRecordCache(new NSMutableDictionary());
		try
		{
			for(int i=0; i<_cols.length; i++)
			{
				if (_logger.isDebugEnabled())
					_logger.debug("cacheEc before updating field '" + _cols[i].name + "': " + ecStats(context.cacheEc()));
				if (_logger.isDebugEnabled())
					_logger.debug("changesEc before updating field '" + _cols[i].name + "': " + ecStats(context.changesEc()));
				
				_updateEntityObjWithValue(context, entityObj, row[i], _cols[i]);
				
				if (_logger.isDebugEnabled())
					_logger.debug("cacheEc after updating field '" + _cols[i].name + "': " + ecStats(context.cacheEc()));
				if (_logger.isDebugEnabled())
					_logger.debug("changesEc after updating field '" + _cols[i].name + "': " + ecStats(context.changesEc()));
			}
		}
		catch(Exception e)
		{
			_logger.error("", e);
			if(isNewObject)
			{
			    context.changesEc().deleteObject(entityObj);
			}
			if(e instanceof ImporterException)
			{
				throw (ImporterException)e;
			}
			throw new ImporterException(e.toString());
		}
	}
	
	/**
	 * With ignoreBlankFields set, a blank cell leaves the value unchanged. Otherwise a lone "*"
	 * leaves it unchanged and a blank cell writes whatever the parser returns for it. Required
	 * columns reject the "unchanged" marker on new objects, and they reject blanks for any object
	 * when blanks are not ignored; for example, an existing object with ignoreBlankFields false
	 * accepts "*" but fails on "".
	 */
	private void _updateEntityObjWithValue(ImporterContext context, EOEnterpriseObject entityObj, String colData, ImporterColumn col) throws ImporterException
	{
	    boolean ignoreBlankFields = context.ignoreBlanks();
	    boolean isNewObject = context.isNewObject();
		
		boolean isBlank = MDSUtils.isEmptyOrNullString(colData);
		boolean isAsterisk = ((colData!=null) && ("*".equals(colData.trim())));
		
		
		if(col.requiredForNewRecords)
		{
			if(isNewObject && 
					( 
							(ignoreBlankFields && isBlank) ||
							(!ignoreBlankFields && isAsterisk)
					) 
				) {
					throw new ImporterException(col.name + " is a required attribute for new records.");
			} else if (!ignoreBlankFields && isBlank) {
				throw new ImporterException(col.name + " is a required attribute when not ignoring blank fields.");
			}
		}
		
		// This is true exactly when the cell is not the "leave unchanged" marker for the current
		// mode.
		if((ignoreBlankFields && !isBlank) || (!ignoreBlankFields && !isAsterisk))
		{
			context.setColWasIgnored(false);
			Object value = col.parser.parse(colData);
			if(col instanceof ImporterAttribute)
			{
				ImporterAttribute impAttr = (ImporterAttribute)col;
				// With no attribute name, the parsed value is only recorded in the record cache
				// and not stored on the object.
				if(impAttr.attributeName!=null)
				{
					entityObj.takeValueForKey(value, impAttr.attributeName);
				}
				if(value!=null)
				{
				    //record this value in case another field is dependent on it (e.g., for our standard setup, an "Image File" field may depend on the value of a "Code" field to compute its name).
				    context.cacheRecordObject(value, col.name);
				}
			}
			else if(col instanceof ImporterRelationship)
			{
				ImporterRelationship impRel = (ImporterRelationship)col;
				
				// In this mode a blank cell clears the relationship without calling a locator.
				if(ignoreBlankFields==false && MDSUtils.isEmptyOrNullString(colData))
				{
				    if(impRel.relationshipName!=null)
				    {//if relationship name is null, can assume to be unidirectional or flattened, and not pointing from this entity, so no need to nullify relationship
						entityObj.takeValueForKey(null, impRel.relationshipName);
				    }
				}
				else
				{
					EOLocator locator = impRel.eoLocator;
					if(locator==null)
						locator = _defaultLocator;
					if (_logger.isDebugEnabled())
						_logger.debug("cacheEc before locating field '" + col.name + "': " + ecStats(context.cacheEc()));
					if (_logger.isDebugEnabled())
						_logger.debug("changesEc before locating field '" + col.name + "': " + ecStats(context.changesEc()));

					// The column's own locator is used if present, otherwise the default one. A
					// null result is always treated as an error here.
					EOEnterpriseObject relObj = locator.locateRelatedObject(context, entityObj, impRel, value);

					if (_logger.isDebugEnabled())
						_logger.debug("cacheEc after locating field '" + col.name + "': " + ecStats(context.cacheEc()));
					if (_logger.isDebugEnabled())
						_logger.debug("changesEc after locating field '" + col.name + "': " + ecStats(context.changesEc()));
					
					if(relObj==null)
					{
					    throw new ImporterException("Could not find entry '" + value + "' specified in column '" + impRel.name + ".'");
					}
	                context.cacheRecordObject(relObj, col.name);
					if(impRel.relationshipName!=null)
					{
					    _logger.debug("entityObj ec = " + entityObj.editingContext() + ", relObj ec = " + relObj.editingContext() + " (cacheEc = " + context.cacheEc() + ", changesEc = " + context.changesEc() + ")");
						// The located object may belong to cacheEc, and both objects must share an
						// editing context before they can be related.
						if(relObj.editingContext()!=entityObj.editingContext())
						{
							relObj = EOUtilities.localInstanceOfObject(entityObj.editingContext(), relObj);
						}
						entityObj.takeValueForKey(relObj, impRel.relationshipName);
						if (_logger.isDebugEnabled())
							_logger.debug("cacheEc after adding to relationship'" + impRel.relationshipName + "': " + ecStats(context.cacheEc()));
						if (_logger.isDebugEnabled())
							_logger.debug("changesEc after adding to relationship'" + impRel.relationshipName + "': " + ecStats(context.changesEc()));
					}
				}
			}
			else
			{
				throw new IllegalStateException("INTERNAL ERROR: Unrecognized ImporterColumn type: " + col.getClass().getName());
			}
		}
		else
		{
			// The post processor below runs for every column, so this flag tells it whether the
			// cell was skipped.
			context.setColWasIgnored(true);
		}
		
		if (_logger.isDebugEnabled())
			_logger.debug("cacheEc before post processing field '" + col.name + "': " + ecStats(context.cacheEc()));
		if (_logger.isDebugEnabled())
			_logger.debug("changesEc before post processing field '" + col.name + "': " + ecStats(context.changesEc()));
		
		if(col.postProcessor!=null)
		{
		    col.postProcessor.postProcess(context, entityObj, col);
		}
		
		if (_logger.isDebugEnabled())
			_logger.debug("cacheEc after post processing field '" + col.name + "': " + ecStats(context.cacheEc()));
		if (_logger.isDebugEnabled())
			_logger.debug("changesEc after post processing field '" + col.name + "': " + ecStats(context.changesEc()));
	}
	
	/**
	 * A model lookup that throws NoSuchFieldException gives width 0, which turns the length check
	 * off for that column. Relationship columns use the width of the target entity's attribute.
	 */
	private static int[] _calculateColumnWidths(String entityName, ImporterColumn[] cols)
	{
		//calculate width of all attribute fields
		int[] widths = new int[cols.length];
		for(int i=0; i<cols.length; i++)
		{
			try {
				if(cols[i] instanceof ImporterAttribute)
				{
					widths[i] = MDSDatabaseUtils.widthOfAttributeInEntity(((ImporterAttribute)cols[i]).attributeName, entityName);
				}
				else if(cols[i] instanceof ImporterRelationship)
				{
					widths[i] = MDSDatabaseUtils.widthOfAttributeInEntity(((ImporterRelationship)cols[i]).targetAttributeName, ((ImporterRelationship)cols[i]).targetEntityName);
				}
				else
				{
					throw new IllegalStateException("INTERNAL ERROR: Unrecognized ImporterColumn type: " + cols[i].getClass().getName());
				}
			} catch (NoSuchFieldException e) {
				widths[i] = 0;
			}
		}
		return widths;
	}
	
	/**
	 * Only indexes covered by columnWidths with a positive width are checked; for example, a width
	 * of 10 rejects a 12-character value, and a null cell is never rejected.
	 */
	private void _validateColumnWidthsForRow(String[] row, int[] columnWidths, ImporterColumn[] cols) throws ImporterException
	{
	    for(int i=0; i < row.length; i++)
	    {
	        if(i < columnWidths.length && columnWidths[i] > 0 && row[i]!=null && row[i].length() > columnWidths[i])
	        {
	            throw new ImporterException("Value provided for field " + cols[i].name + " exceeds maximum width of " + columnWidths[i] + " characters. (Value provided = " + MDSUtils.fullyEscapedString(row[i], true));
	        }
	    }
	}
    
}
