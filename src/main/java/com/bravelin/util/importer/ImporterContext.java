/*
 * Carries the state that parsers, locators and the importer share during an import. It holds the
 * changes and cache editing contexts, the entity filter that scopes fetches and new objects, flags
 * describing the current record, and two caches. Base objects are keyed through EOCache.cacheKey,
 * so String keys match regardless of letter case. The record cache uses its keys exactly as given
 * and stores null as NSKeyValueCoding.NullValue.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class ImporterContext {
	protected static Logger _logger = LoggerUtils.getLogger(ImporterContext.class);

	/**
	 * Must be set through setRecordCache before any record-cache method is used; otherwise
	 * recordCache() throws IllegalStateException.
	 */
	private NSMutableDictionary _cache;

	private EOEditingContext _changesEc;

	private EOEditingContext _cacheEc;

	private NSDictionary _entityFilter;

	private boolean _ignoreBlanks = true;

	private boolean _isNewObject = true;

	private boolean _colWasIgnored = false;

	private boolean _errIfRelationshipNotFound = true;

	/**
	 * Has no default value, so baseObjectForKey and setBaseObjectForKey throw NullPointerException
	 * until setBaseObjectCache has been called.
	 */
	private NSMutableDictionary _baseObjectCache;

	public NSDictionary baseObjectCache() {
		return _baseObjectCache;
	}

	public EOEnterpriseObject baseObjectForKey(Object key) {
		return (EOEnterpriseObject) _baseObjectCache.objectForKey(EOCache
				.cacheKey(key));
	}

	public void setBaseObjectForKey(EOEnterpriseObject eo, Object key) {
		_baseObjectCache.setObjectForKey(eo, EOCache.cacheKey(key));
	}

	public void setBaseObjectCache(NSMutableDictionary cache) {
		_baseObjectCache = cache;
	}

	public void setColWasIgnored(boolean value) {
		_colWasIgnored = value;
	}

	public boolean colWasIgnored() {
		return _colWasIgnored;
	}

	public void setIsNewObject(boolean value) {
		_isNewObject = value;
	}

	public boolean isNewObject() {
		return _isNewObject;
	}

	public void setIgnoreBlanks(boolean ignore) {
		_ignoreBlanks = ignore;
	}

	public boolean ignoreBlanks() {
		return _ignoreBlanks;
	}

	public void setErrIfRelationshipNotFound(boolean value) {
		_errIfRelationshipNotFound = value;
	}

	public boolean errIfRelationshipNotFound() {
		return _errIfRelationshipNotFound;
	}

	public void setEntityFilter(NSDictionary entityFilter) {
		_entityFilter = entityFilter;
	}

	public NSDictionary entityFilter() {
		return _entityFilter;
	}

	public EOEditingContext changesEc() {
		return _changesEc;
	}

	public void setChangesEc(EOEditingContext ec) {
		_changesEc = ec;
	}

	public EOEditingContext cacheEc() {
		return _cacheEc;
	}

	public void setCacheEc(EOEditingContext ec) {
		_cacheEc = ec;
	}

	public NSMutableDictionary recordCache() {
		if (_cache == null) {
			throw new IllegalStateException("INTERNAL ERROR: Attempt to access null object cache.");
		}
		return _cache;
	}

	protected void setRecordCache(NSMutableDictionary cache) {
		_cache = cache;
	}

	public void cacheRecordObject(Object object, Object key) {
		// NSMutableDictionary does not accept null values. Storing NullValue instead also lets a
		// cached null be told apart from a missing key, because objectForKey returns null only for
		// an absent key.
		recordCache().setObjectForKey(
				object == null ? NSKeyValueCoding.NullValue : object, key);
	}

	public Object recordCacheObjectForKey(Object key) {
		return recordCache().objectForKey(key);
	}
}
