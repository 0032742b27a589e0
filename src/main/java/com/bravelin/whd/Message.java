/*
 * Represents a broadcast message with flag fields controlling who sees it. All accessors go
 * through MDSGenericRecord's stored-value methods. awakeFromInsertion() fills in defaults and
 * marks the record new, and validateForSave() clears that mark, so isNew() is true only between
 * insertion and the first validation. title(), faqFormattedText() and targetAudienceArray() build
 * display text from the subscriber's preference and the Integer 0/1 flags; the first two need a
 * non-null subscriber.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.FaqLinkFormatter;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

public class Message extends MDSGenericRecord {
	public static transient final Integer TYPE_DAEMON_EMAIL_CONNECTION_FAILURE = new Integer(1000);

	/**
	 * This flag is kept in memory only and is not stored; setIsNew() can override it.
	 */
	private boolean _isNew = false;
	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// With these defaults a new message is shown to techs, hidden from clients, not deleted,
		// unlocked, and addressed to all techs rather than chosen groups. Both the posting date
		// and the scheduled start are set to now.
		setShowTechs(new Integer(1));
		setShowClients(new Integer(0));
		setDate(new NSTimestamp());
		setScheduledStartDate(new NSTimestamp());
		setDeleted(new Integer(0));
		setLocked(new Integer(0));
		setSpecifyTechGroups(new Integer(0));
		_isNew = true;
	}

	@Override
	public void validateForSave() {
		super.validateForSave();
		// The flag is cleared only after the superclass validation returns, so a failed validation
		// leaves the message marked new.
		_isNew = false;
	}

	/**
	 * This is the "on" value for the 0/1 flag fields. Integer.equals matches only another Integer
	 * of value 1, so a flag stored as a Long 1 would compare as off.
	 */
	private static final Integer _optionValue= new Integer(1);

	public Number messageType() {
		return (Number) storedValueForKey("messageType");
	}

	public void setMessageType(Number value) {
		takeStoredValueForKey(value, "messageType");
	}

	public String faqFormattedText() {
		// A new formatter is built on every call from the subscriber's preference in JAVASCRIPT
		// mode.
		FaqLinkFormatter formatter = new FaqLinkFormatter(subscriber().preference(), FaqLinkFormatter.JAVASCRIPT);
		return formatter.format(text());
	}

	public String text() {
		return (String) storedValueForKey("text");
	}

	public void setText(String value) {
		takeStoredValueForKey(value, "text");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp scheduledCloseDate() {
		return (NSTimestamp) storedValueForKey("scheduledCloseDate");
	}

	public void setScheduledCloseDate(NSTimestamp value) {
		takeStoredValueForKey(value, "scheduledCloseDate");
	}

	public NSTimestamp scheduledStartDate() {
		return (NSTimestamp) storedValueForKey("scheduledStartDate");
	}

	public void setScheduledStartDate(NSTimestamp value) {
		takeStoredValueForKey(value, "scheduledStartDate");
	}

	public Number locked() {
		return (Number) storedValueForKey("locked");
	}

	public void setLocked(Number value) {
		takeStoredValueForKey(value, "locked");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Tech creator() {
		return (Tech) storedValueForKey("creator");
	}

	public void setCreator(Tech value) {
		takeStoredValueForKey(value, "creator");
	}

	public NSArray closedTechs() {
		return (NSArray) storedValueForKey("closedTechs");
	}

	public void setClosedTechs(NSArray value) {
		takeStoredValueForKey(value, "closedTechs");
	}

	public void addToClosedTechs(Tech object) {
		includeObjectIntoPropertyWithKey(object, "closedTechs");
	}

	public void removeFromClosedTechs(Tech object) {
		excludeObjectFromPropertyWithKey(object, "closedTechs");
	}

	public NSArray readTechs() {
		return (NSArray) storedValueForKey("readTechs");
	}

	public NSArray sortedReadTechs() {
		// Returns a new array sorted by last name, ignoring case; the relationship array itself is
		// left unchanged.
		NSArray orderings =  new NSArray(new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(readTechs(),orderings);
	}

	public void setReadTechs(NSArray value) {
		takeStoredValueForKey(value, "readTechs");
	}

	public void addToReadTechs(Tech object) {
		includeObjectIntoPropertyWithKey(object, "readTechs");
	}

	public void removeFromReadTechs(Tech object) {
		excludeObjectFromPropertyWithKey(object, "readTechs");
	}

	public NSArray techGroups() {
		return (NSArray) storedValueForKey("techGroups");
	}

	public NSArray sortedTechGroups() {
		// Returns a new array sorted by group name, ignoring case.
		NSArray orderings =  new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroups(),orderings);
	}

	public void setTechGroups(NSArray value) {
		takeStoredValueForKey(value, "techGroups");
	}

	public void addToTechGroups(TechGroup object) {
		includeObjectIntoPropertyWithKey(object, "techGroups");
	}

	public void removeFromTechGroups(TechGroup object) {
		excludeObjectFromPropertyWithKey(object, "techGroups");
	}

	public boolean isLocked() {
		// Returns true only when locked() equals Integer 1.
		return locked().equals(new Integer(1));
	}

	public Number specifyTechGroups() {
		return (Number) storedValueForKey("specifyTechGroups");
	}

	public void setSpecifyTechGroups(Number value) {
		takeStoredValueForKey(value, "specifyTechGroups");
	}

	public Number showTechs() {
		return (Number) storedValueForKey("showTechs");
	}

	public void setShowTechs(Number value) {
		takeStoredValueForKey(value, "showTechs");
	}

	public Number showClients() {
		return (Number) storedValueForKey("showClients");
	}

	public void setShowClients(Number value) {
		takeStoredValueForKey(value, "showClients");
	}

	public String title() {
		Tech creator = creator();
		// The prefix is the creator's full name followed by a space, or "System " when there is no
		// creator. The date is formatted with the subscriber's default business-zone formatter.
		return (creator != null ? creator.fullName() + " " : "System ") + subscriber().preference().defaultBusinessZone().dateTimeFormatter().format(date());
	}

	/**
	 * Worked example: showClients 1, showTechs 1, specifyTechGroups 0 gives ["Clients", "All
	 * Techs"]. With specifyTechGroups 1 and groups [A, B], the result is ["Clients", "B", "A"].
	 * When showTechs is not 1, no tech entry is added at all.
	 */
	public NSMutableArray targetAudienceArray() {
		NSMutableArray audience = new NSMutableArray();
		if (_optionValue.equals(showClients())) {
			audience.addObject("Clients");
		}
		if (_optionValue.equals(showTechs()) && !_optionValue.equals(specifyTechGroups())) {
			audience.addObject("All Techs");
		} else if (_optionValue.equals(showTechs()) && _optionValue.equals(specifyTechGroups())) {
			// Groups are walked from last to first, so audience names appear in the reverse of the
			// relationship order.
			Enumeration objEnum = techGroups().reverseObjectEnumerator();
			while (objEnum.hasMoreElements()) {
				TechGroup aTechGroup = (TechGroup)objEnum.nextElement();
				audience.addObject(aTechGroup.name());
			}
		}
		return audience;
	}

}
