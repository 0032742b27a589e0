/* Stand-in for WebObjects' com.webobjects.eoaccess.EOAdaptorOperation: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSDictionary;

/** One row operation of a save: the values written and the qualifier of the row. */
public class EOAdaptorOperation {
	public static final int AdaptorLockOperator = 0;
	public static final int AdaptorInsertOperator = 1;
	public static final int AdaptorUpdateOperator = 2;
	public static final int AdaptorDeleteOperator = 3;
	public static final int AdaptorStoredProcedureOperator = 4;

	private final EOEntity _entity;
	private int _adaptorOperator;
	private NSDictionary _changedValues;
	private EOQualifier _qualifier;

	public EOAdaptorOperation(EOEntity entity) {
		_entity = entity;
	}

	public EOEntity entity() {
		return _entity;
	}

	public int adaptorOperator() {
		return _adaptorOperator;
	}

	public void setAdaptorOperator(int adaptorOperator) {
		_adaptorOperator = adaptorOperator;
	}

	public NSDictionary changedValues() {
		return _changedValues;
	}

	public void setChangedValues(NSDictionary changedValues) {
		_changedValues = changedValues;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public void setQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	@Override
	public String toString() {
		return "<EOAdaptorOperation " + _entity.name() + " operator " + _adaptorOperator + " " + _changedValues + " where " + _qualifier + ">";
	}
}
