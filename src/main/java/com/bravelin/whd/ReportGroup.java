package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

/**
 * A folder of saved reports. A group may be limited to tech groups and location groups; techs
 * outside all of them do not see it. The "unassignment" group stands for the reports that belong
 * to no group.
 */
public class ReportGroup extends MDSGenericRecord {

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

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Number isUnassignmentGroup() {
		return (Number) storedValueForKey("isUnassignmentGroup");
	}

	public void setIsUnassignmentGroup(Number value) {
		takeStoredValueForKey(value, "isUnassignmentGroup");
	}

	public boolean isUnassignmentGroupBoolean() {
		return Integer.valueOf(1).equals(isUnassignmentGroup());
	}

	public NSArray reports() {
		return (NSArray) storedValueForKey("reports");
	}

	/** Tech groups whose members may see this group. */
	public NSArray techGroups() {
		return (NSArray) storedValueForKey("techGroups");
	}

	/** Location groups whose members may see this group. */
	public NSArray locationGroups() {
		return (NSArray) storedValueForKey("locationGroups");
	}

	/**
	 * Admins see every group and clients none. A tech sees a group that is limited to no tech
	 * group and no location group, or one limited to a group the tech belongs to or manages.
	 */
	public boolean isVisibleToUser(HelpdeskUser aUser) {
		if (aUser == null || aUser.isClientUser()) {
			return false;
		}
		if (aUser.isAdmin()) {
			return true;
		}
		Tech aTech = (Tech) aUser;
		if (MDSUtils.isEmptyOrNullArray(techGroups()) && MDSUtils.isEmptyOrNullArray(locationGroups())) {
			return true;
		}
		if (techGroups() != null) {
			for (Enumeration objEnum = techGroups().objectEnumerator(); objEnum.hasMoreElements();) {
				if (aTech.isMemberOfTechGroup((TechGroup) objEnum.nextElement())) {
					return true;
				}
			}
		}
		if (locationGroups() != null) {
			for (Enumeration objEnum = locationGroups().objectEnumerator(); objEnum.hasMoreElements();) {
				if (aTech.isMemberOfLocationGroup((LocationGroup) objEnum.nextElement())) {
					return true;
				}
			}
		}
		return false;
	}
}
