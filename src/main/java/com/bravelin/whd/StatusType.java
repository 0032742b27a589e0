/*
 * Holds one status type that a subscriber defines for job tickets: its id, name, display order,
 * reminder and time-counting flags, and its job tickets. The flags are stored as numbers, and each
 * has a null default, a boolean view and a Yes/No view. The is…StatusType checks compare this
 * type's statusTypeId with the open, resolved, closed and cancelled types chosen in the
 * subscriber's preference. The results of those checks decide whether the type is hidden from the
 * home list and whether it counts time. As in Room, a new flag lasts from insertion until
 * validateForSave.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class StatusType extends MDSGenericRecord
{
	/**
	 * In-memory only; true between awakeFromInsertion and the next successful validateForSave.
	 */
	private boolean _isNew = false;

	public StatusType()
	{
		super();		
	}

	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		_isNew = true;
	}

	public void validateForSave()
	{
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew()
	{
		return _isNew;
	}
	
	
	public Number deleted()
	{
		return (Number) storedValueForKey("deleted");
	}
	public void setDeleted(Number value) 
	{
		takeStoredValueForKey(value, "deleted");
	}	
	public void setReminderEnabledBoolean(boolean value)
	{
		// Maps true to 1 and false to 0.
		setReminderEnabled(new Integer(value ? 1 : 0));
	}
	public boolean reminderEnabledBoolean()
    {
        // True for any stored value other than Integer 0; a null reads as 0 through
        // reminderEnabled and so gives false.
        return !(new Integer(0)).equals(reminderEnabled());
    }
	public Number reminderEnabled()
	{
		// A missing value reads as 0, so callers never see null.
		return (Number) storedValueForKey("reminderEnabled") == null ? new Integer(0) : (Number) storedValueForKey("reminderEnabled");
	}
	public void setReminderEnabled(Number value)
	{
		takeStoredValueForKey(value, "reminderEnabled");
	}
	
	public String reminderEnabledString(){		
		// "Yes" only when the value is exactly 1.
		return (reminderEnabled().intValue() == 1) ? "Yes" : "No";
	}
	
	public Number subscriberId()
	{
		return (Number) storedValueForKey("subscriberId");
	}
	public void setSubscriberId(Number value)
	{
		takeStoredValueForKey(value, "subscriberId");
	}

	public Subscriber subscriber()
	{
		return (Subscriber) storedValueForKey("subscriber");
	}
	public void setSubscriber(Subscriber value)
	{
		takeStoredValueForKey(value, "subscriber");
	}

	public Number statusTypeId()
	{
		return (Number) storedValueForKey("statusTypeId");
	}
	public void setStatusTypeId(Number value)
	{
		takeStoredValueForKey(value, "statusTypeId");
	}

	public String statusTypeName()
	{
		return (String) storedValueForKey("statusTypeName");
	}
	public void setStatusTypeName(String value)
	{
		takeStoredValueForKey(value, "statusTypeName");
	}

	public Number displayOrder()
	{
		return (Number) storedValueForKey("displayOrder");
	}
	public void setDisplayOrder(Number value)
	{
		takeStoredValueForKey(value, "displayOrder");
	}

	public NSArray jobtickets()
	{
		return (NSArray) storedValueForKey("jobtickets");
	}
	public void setJobtickets(NSMutableArray value)
	{
		takeStoredValueForKey(value, "jobtickets");
	}
	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) jobtickets();
		willChange();
		array.removeObject(object);
	}

	/**
	 *	Compares this status type with the special status types set in the subscriber's preferences.
	 */
	public boolean isOpenStatusType(){
		// Returns false when the subscriber, its preference or the preferred open type is absent,
		// or when this type has no id yet. Otherwise it matches on equal statusTypeId values, not
		// on object identity.
		if(subscriber() != null && subscriber().preference() != null && subscriber().preference().statusTypeOpen() != null){
			if (this.statusTypeId() == null) {
				return false;
			} else {
				return this.statusTypeId().equals(subscriber().preference().statusTypeOpen().statusTypeId());
			}
		}else{
			return false;
		}
	}
	public boolean isResolvedStatusType(){
		// Same rule as isOpenStatusType, applied to the preferred resolved type.
		if(subscriber() != null && subscriber().preference() != null && subscriber().preference().statusTypeResolved() != null){
			if (this.statusTypeId() == null) {
				return false;
			} else {
				return this.statusTypeId().equals(subscriber().preference().statusTypeResolved().statusTypeId());
			}
		}else{
			return false;
		}
	}
	public boolean isClosedStatusType(){
		// Same rule, applied to the preferred closed type.
		if(subscriber() != null && subscriber().preference() != null && subscriber().preference().statusTypeClosed() != null){
			if (this.statusTypeId() == null) {
				return false;
			} else {
				return this.statusTypeId().equals(subscriber().preference().statusTypeClosed().statusTypeId());
			}
		}else{
			return false;
		}
	}
	public boolean isCancelledStatusType(){
		// Same rule, applied to the preferred cancelled type.
		if(subscriber() != null && subscriber().preference() != null && subscriber().preference().statusTypeCancelled() != null){
			if (this.statusTypeId() == null) {
				return false;
			} else {
				return this.statusTypeId().equals(subscriber().preference().statusTypeCancelled().statusTypeId());
			}
		}else{
			return false;
		}
	}

    public boolean isHiddenFromHomeListView() {
        // Open and ordinary types stay on the home list; only the three end states are hidden.
        return isResolvedStatusType() || isCancelledStatusType() || isClosedStatusType();
    }

	public boolean isSpecialType(){
		// All four preferred types must be set. If, say, the resolved type is unset, this returns
		// false even for the closed type, whereas isClosedStatusType alone would return true.
		if(subscriber() != null && subscriber().preference() != null && 
		   subscriber().preference().statusTypeOpen() != null && subscriber().preference().statusTypeCancelled()!= null
			&& subscriber().preference().statusTypeClosed() != null && subscriber().preference().statusTypeResolved() != null){
			if (statusTypeId() == null) {
				return false;
			}
			return statusTypeId().equals(subscriber().preference().statusTypeCancelled().statusTypeId()) ||
					statusTypeId().equals(subscriber().preference().statusTypeClosed().statusTypeId()) ||
					statusTypeId().equals(subscriber().preference().statusTypeOpen().statusTypeId()) ||
					statusTypeId().equals(subscriber().preference().statusTypeResolved().statusTypeId());

		}else{
			return false;
		}
	}

	public boolean isCountingTime() {
		// True only when countTime yields Integer 1.
		return (new Integer(1)).equals(countTime());
	}

	/**
	 * Derived rather than read directly. It gives 0 when the type has no id, and 0 for the closed
	 * or cancelled types whatever is stored. Otherwise it gives the stored value, or 1 when
	 * nothing is stored. For example, a cancelled type stored with countTime 1 still yields 0, so
	 * isCountingTime is false and countTimeEnabledString returns "No".
	 */
	public Number countTime() {
		if(statusTypeId() == null)
			return new Integer(0);
		if(isClosedStatusType() || isCancelledStatusType()){
			return new Integer(0);
		}else{
			return (Number) storedValueForKey("countTime") == null ? new Integer(1) : (Number) storedValueForKey("countTime") ;
		}
	}

	public void setCountTime(Number value) {
		// The stored value is only read back by countTime for types that are neither closed nor
		// cancelled and have an id.
		takeStoredValueForKey(value, "countTime");
	}

	public String countTimeEnabledString(){		
		// "Yes" only when the derived countTime is exactly 1.
		return (countTime().intValue() == 1) ? "Yes" : "No";
	}
	
	/**
	 * Each instance gets its own logger field.
	 */
	private Logger _logger = LoggerUtils.getLogger(StatusType.class);
}
