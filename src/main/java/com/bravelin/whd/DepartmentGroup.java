package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * A group of departments with the techs who serve them; the department counterpart of
 * LocationGroup. Departments join it through their "departmentGroup", techs through "techs".
 */
public class DepartmentGroup extends MDSGenericRecord {

	/** Kept in memory only: true from insertion until the first validateForSave. */
	private boolean _isNew = false;

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	public String groupName() {
		return (String) storedValueForKey("groupName");
	}

	public void setGroupName(String value) {
		takeStoredValueForKey(value, "groupName");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public NSArray techs() {
		return (NSArray) storedValueForKey("techs");
	}

	public NSArray departments() {
		return (NSArray) storedValueForKey("departments");
	}
}
