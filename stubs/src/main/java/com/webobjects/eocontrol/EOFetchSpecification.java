/* Stand-in for WebObjects' com.webobjects.eocontrol.EOFetchSpecification: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.io.Serializable;
import java.util.function.BiFunction;

/** What to fetch: an entity, a qualifier, sort orderings and options. */
public class EOFetchSpecification implements EOKeyValueArchiving, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private static volatile BiFunction<String, String, EOFetchSpecification> _namedFetchSpecificationSource;

	private String _entityName;
	private EOQualifier _qualifier;
	private NSArray _sortOrderings;
	private boolean _usesDistinct;
	private boolean _isDeep = true;
	private NSDictionary _hints;
	private int _fetchLimit;
	private boolean _refreshesRefetchedObjects;
	private NSArray _prefetchingRelationshipKeyPaths;
	private NSArray _rawRowKeyPaths;
	private boolean _fetchesRawRows;

	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
		_entityName = entityName;
		_qualifier = qualifier;
		_sortOrderings = sortOrderings;
	}

	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings, boolean usesDistinct,
			boolean isDeep, NSDictionary hints) {
		this(entityName, qualifier, sortOrderings);
		_usesDistinct = usesDistinct;
		_isDeep = isDeep;
		_hints = hints;
	}

	/**
	 * Stand-in hook: the access layer (EOModelGroup) installs the lookup of named fetch
	 * specifications in the models, given (name, entityName).
	 */
	public static void _setNamedFetchSpecificationSource(BiFunction<String, String, EOFetchSpecification> source) {
		_namedFetchSpecificationSource = source;
	}

	/** A copy of the fetch specification of that name in the entity's model, or null. */
	public static EOFetchSpecification fetchSpecificationNamed(String name, String entityName) {
		if (_namedFetchSpecificationSource == null) {
			try {
				Class.forName("com.webobjects.eoaccess.EOModelGroup", true, EOFetchSpecification.class.getClassLoader());
			} catch (ClassNotFoundException | LinkageError e) {
				// no access layer: no named fetch specifications
			}
		}
		BiFunction<String, String, EOFetchSpecification> source = _namedFetchSpecificationSource;
		EOFetchSpecification found = source == null ? null : source.apply(name, entityName);
		return found == null ? null : (EOFetchSpecification)found.clone();
	}

	/** A copy whose qualifier has the bindings; clauses with unbound variables are dropped. */
	public EOFetchSpecification fetchSpecificationWithQualifierBindings(NSDictionary bindings) {
		EOFetchSpecification result = (EOFetchSpecification)clone();
		if (_qualifier != null) {
			result._qualifier = _qualifier.qualifierWithBindings(bindings, false);
		}
		return result;
	}

	public String entityName() {
		return _entityName;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public NSArray sortOrderings() {
		return _sortOrderings;
	}

	public void setSortOrderings(NSArray sortOrderings) {
		_sortOrderings = sortOrderings;
	}

	public boolean usesDistinct() {
		return _usesDistinct;
	}

	public boolean isDeep() {
		return _isDeep;
	}

	public NSDictionary hints() {
		return _hints == null ? NSDictionary.EmptyDictionary : _hints;
	}

	/** The most objects to fetch; 0 for no limit. */
	public int fetchLimit() {
		return _fetchLimit;
	}

	public void setFetchLimit(int fetchLimit) {
		_fetchLimit = Math.max(fetchLimit, 0);
	}

	public boolean refreshesRefetchedObjects() {
		return _refreshesRefetchedObjects;
	}

	public void setRefreshesRefetchedObjects(boolean refreshesRefetchedObjects) {
		_refreshesRefetchedObjects = refreshesRefetchedObjects;
	}

	/** Relationships to fetch along with the objects; a hint only, relationships resolve when read anyway. */
	public NSArray prefetchingRelationshipKeyPaths() {
		return _prefetchingRelationshipKeyPaths == null ? NSArray.EmptyArray : _prefetchingRelationshipKeyPaths;
	}

	public void setPrefetchingRelationshipKeyPaths(NSArray keyPaths) {
		_prefetchingRelationshipKeyPaths = keyPaths;
	}

	/** The keys of the raw rows (NSDictionaries) fetched instead of objects; an empty array means all attributes. */
	public NSArray rawRowKeyPaths() {
		return _rawRowKeyPaths;
	}

	public void setRawRowKeyPaths(NSArray keyPaths) {
		_rawRowKeyPaths = keyPaths;
		_fetchesRawRows = keyPaths != null;
	}

	public boolean fetchesRawRows() {
		return _fetchesRawRows;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_entityName, "entityName");
		archiver.encodeObject(_qualifier, "qualifier");
		archiver.encodeObject(_sortOrderings, "sortOrderings");
		archiver.encodeInt(_fetchLimit, "fetchLimit");
		archiver.encodeBool(_usesDistinct, "usesDistinct");
		archiver.encodeBool(_isDeep, "isDeep");
		archiver.encodeBool(_refreshesRefetchedObjects, "refreshesRefetchedObjects");
		archiver.encodeObject(_prefetchingRelationshipKeyPaths, "prefetchingRelationshipKeyPaths");
		archiver.encodeObject(_rawRowKeyPaths, "rawRowKeyPaths");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		EOFetchSpecification result = new EOFetchSpecification((String)unarchiver.decodeObjectForKey("entityName"),
				(EOQualifier)unarchiver.decodeObjectForKey("qualifier"), (NSArray)unarchiver.decodeObjectForKey("sortOrderings"));
		result.setFetchLimit(unarchiver.decodeIntForKey("fetchLimit"));
		result._usesDistinct = unarchiver.decodeBoolForKey("usesDistinct");
		result._isDeep = unarchiver.decodeBoolForKey("isDeep");
		result.setRefreshesRefetchedObjects(unarchiver.decodeBoolForKey("refreshesRefetchedObjects"));
		result.setPrefetchingRelationshipKeyPaths((NSArray)unarchiver.decodeObjectForKey("prefetchingRelationshipKeyPaths"));
		result.setRawRowKeyPaths((NSArray)unarchiver.decodeObjectForKey("rawRowKeyPaths"));
		return result;
	}

	@Override
	public String toString() {
		return "<EOFetchSpecification entityName=" + _entityName + " qualifier=" + _qualifier + " sortOrderings=" + _sortOrderings
				+ " fetchLimit=" + _fetchLimit + (_usesDistinct ? " distinct" : "") + (_isDeep ? "" : " shallow")
				+ (_refreshesRefetchedObjects ? " refreshes" : "") + (_fetchesRawRows ? " rawRowKeyPaths=" + _rawRowKeyPaths : "") + ">";
	}
}
