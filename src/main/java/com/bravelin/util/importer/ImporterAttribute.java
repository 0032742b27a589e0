package com.bravelin.util.importer;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * A column mapped onto the attribute named attributeName.
 */
public class ImporterAttribute extends ImporterColumn {

	public String attributeName;

	public boolean isPrimaryKey;

	public boolean isSyncCandidate;

	/**
	 * No post-processor. Argument order is isSyncCandidate then isPrimaryKey, the reverse of the
	 * field declarations.
	 */
	public ImporterAttribute(String columnName, boolean requiredForNewRecords,
			boolean isSyncCandidate, boolean isPrimaryKey,
			ObjectParser parser, String attributeName) {
		this(columnName, requiredForNewRecords, isSyncCandidate, isPrimaryKey,
				parser, attributeName, null);
	}

	public ImporterAttribute(String columnName, boolean requiredForNewRecords,
			boolean isSyncCandidate, boolean isPrimaryKey,
			ObjectParser parser, String attributeName,
			ImporterColumnPostProcessor postProcessor) {
		super(columnName, requiredForNewRecords, parser, postProcessor);
		this.attributeName = attributeName;
		this.isPrimaryKey = isPrimaryKey;
		this.isSyncCandidate = isSyncCandidate;
	}

	/**
	 * Tells EOCache how to fetch the objects of an entity and which value keys each of them:
	 * rows come from sqlQueryForRawRows() when it is not null, otherwise from a fetch of the
	 * keyPathsToFetch() raw-row key paths (null fetches full objects).
	 */
	public interface AttributeAccessor {
		public String sqlQueryForRawRows();
		public NSArray keyPathsToFetch();
		public NSDictionary rawRowFromQueryResult(NSDictionary row);
		public Object keyForObject(Object eoOrRawRow);
	}

	/**
	 * Keys each object or raw row by the value at keyPath.
	 */
	public static class KeyPathAttributeAccessor implements AttributeAccessor {
		private String _keyPath;

		public KeyPathAttributeAccessor(String keyPath) {
			_keyPath = keyPath;
		}

		public String sqlQueryForRawRows() { return null; }

		public NSArray keyPathsToFetch() { return new NSArray(_keyPath); }

		public NSDictionary rawRowFromQueryResult(NSDictionary row) { return row; }

		public Object keyForObject(Object eoOrRawRow) {
			if (eoOrRawRow instanceof NSDictionary)
				return ((NSDictionary)eoOrRawRow).objectForKey(_keyPath);
			return ((EOEnterpriseObject)eoOrRawRow).valueForKeyPath(_keyPath);
		}
	}

}
