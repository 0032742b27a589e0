package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;

public class MDSGenericRecord extends EOGenericRecord {
	public MDSGenericRecord() {
		super();
	}

	/* Stores enterprise objects as their local instance in this record's
	 * editing context, using 'MDSUtils.localInstanceOfObject()'. */
	public void takeStoredValueForKey(Object value, String key) {
		// Enterprise objects are swapped for their local instance in this record's editing
		// context. Values with no editing context, and non-EO values, are stored unchanged.
		if (value instanceof EOEnterpriseObject && value != null && (((EOEnterpriseObject) value).editingContext() != null))
			value = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject) value);
		super.takeStoredValueForKey(value, key);
	}

}
