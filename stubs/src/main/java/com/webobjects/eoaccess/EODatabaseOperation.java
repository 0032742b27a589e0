/* Stand-in for WebObjects' com.webobjects.eoaccess.EODatabaseOperation: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

/** What a save does with one object: insert, update or delete, the row to write and the row it had. */
public class EODatabaseOperation {
	public static final int DatabaseNothingOperator = 0;
	public static final int DatabaseInsertOperator = 1;
	public static final int DatabaseUpdateOperator = 2;
	public static final int DatabaseDeleteOperator = 3;

	private final EOGlobalID _globalID;
	private final EOEnterpriseObject _object;
	private final EOEntity _entity;
	private int _databaseOperator;
	private NSMutableDictionary<String, Object> _newRow = new NSMutableDictionary<>();
	private NSDictionary _dbSnapshot = NSDictionary.EmptyDictionary;

	public EODatabaseOperation(EOGlobalID gid, EOEnterpriseObject object, EOEntity entity) {
		_globalID = gid;
		_object = object;
		_entity = entity;
	}

	public EOGlobalID globalID() {
		return _globalID;
	}

	public EOEnterpriseObject object() {
		return _object;
	}

	public EOEntity entity() {
		return _entity;
	}

	public int databaseOperator() {
		return _databaseOperator;
	}

	public void setDatabaseOperator(int databaseOperator) {
		_databaseOperator = databaseOperator;
	}

	public NSMutableDictionary newRow() {
		return _newRow;
	}

	public void setNewRow(NSMutableDictionary newRow) {
		_newRow = newRow;
	}

	public NSDictionary dbSnapshot() {
		return _dbSnapshot;
	}

	public void setDBSnapshot(NSDictionary dbSnapshot) {
		_dbSnapshot = dbSnapshot == null ? NSDictionary.EmptyDictionary : dbSnapshot;
	}

	/** The values of the new row that differ from the database snapshot. */
	public NSDictionary rowDiffs() {
		NSMutableDictionary<String, Object> diffs = new NSMutableDictionary<>();
		for (String key : _newRow.allKeys()) {
			Object value = _newRow.objectForKey(key);
			Object old = _dbSnapshot.objectForKey(key);
			if (old == null) {
				old = NSKeyValueCoding.NullValue;
			}
			if (!EODatabaseContext._sameValue(value, old)) {
				diffs.setObjectForKey(value, key);
			}
		}
		return diffs;
	}

	@Override
	public String toString() {
		return "<EODatabaseOperation " + _entity.name() + " " + _globalID + " operator " + _databaseOperator + " newRow " + _newRow + ">";
	}
}
