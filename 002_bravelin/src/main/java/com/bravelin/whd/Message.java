/*
 * Represents a message record with text, date, creator, subscriber and lock, delete and audience
 * flags, plus to-many links to the techs who read or closed it and to tech groups. Every attribute
 * is read and written by key, and setters go through the base record's takeStoredValueForKey, so a
 * Tech, Subscriber or other object is stored as its local instance in this record's editing
 * context. awakeFromInsertion seeds the flags and date, and title and targetAudienceArray turn
 * those flags and relations into display text.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

public class Message extends MDSGenericRecord {

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);		
		// Flags are stored as numbers where 1 means on and 0 means off; targetAudienceArray
		// compares them against Integer 1, so a new message is aimed at techs but not at clients.
		setShowTechs(new Integer(1));
		setShowClients(new Integer(0));
		// A new message is dated at the moment it is inserted, not at the moment it is saved.
		setDate(new NSTimestamp());
		setDeleted(new Integer(0));
		setLocked(new Integer(0));
		setSpecifyTechGroups(new Integer(0));
	}

	// column bindings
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

	//  to many relationships
	public NSArray closedTechs() {
		return (NSArray) storedValueForKey("closedTechs");
	}

	public void setClosedTechs(NSArray value) {
		takeStoredValueForKey(value, "closedTechs");
	}

	public void addToClosedTechs(Tech object) {
		// Changes to this to-many relationship go through the key-value include and exclude
		// helpers rather than by casting and mutating the stored array.
		includeObjectIntoPropertyWithKey(object, "closedTechs");
	}

	public void removeFromClosedTechs(Tech object) {
		excludeObjectFromPropertyWithKey(object, "closedTechs");
	}

	public NSArray readTechs() {
		return (NSArray) storedValueForKey("readTechs");
	}

	public NSArray sortedReadTechs() {
		// Sorts a copy of readTechs by lastName, ignoring case; the relationship's own order is
		// not changed.
		NSArray orderings = new NSArray(new EOSortOrdering("lastName",EOSortOrdering.CompareCaseInsensitiveAscending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(readTechs(), orderings);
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
		NSArray orderings = new NSArray(new EOSortOrdering("name",EOSortOrdering.CompareCaseInsensitiveAscending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroups(), orderings);		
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
		// Only a stored Integer equal to 1 counts as locked, because Integer.equals also checks
		// the type; a null locked value throws NullPointerException.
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
	// custom API

	public String title() {
		// Builds "<date formatted by the subscriber's preference> by <creator.lastFirst()>";
		// subscriber, its preference and creator must all be non-null.
		return new StringBuffer()
		.append(subscriber().preference().dateTimeFormatter().format(date()))
		.append(" by ").append(creator().lastFirst()).toString();
	}

	/**
	 * Shared "on" value that targetAudienceArray compares each flag against.
	 */
	private static final Integer _optionValue = new Integer(1);
	public NSMutableArray targetAudienceArray() {
		NSMutableArray audience = new NSMutableArray();
		// The result always starts with "Clients" if clients are shown, so tech entries come after
		// it.
		if ( _optionValue.equals(showClients()) ) {
			audience.addObject("Clients");
		}
		// Example: showClients=1, showTechs=1, specifyTechGroups=0 gives ["Clients", "All Techs"];
		// with specifyTechGroups=1 it gives "Clients" and then each group name; with showTechs=0
		// no tech entry is added at all.
		if ( (_optionValue.equals(showTechs()) ) && !( _optionValue.equals(specifyTechGroups()) ) ) {
			audience.addObject("All Techs");
		} else if ( (_optionValue.equals(showTechs()) ) && ( _optionValue.equals(specifyTechGroups()) ) ) {
			// Walks techGroups from last to first, so names appear in the reverse of the
			// relationship order; a null techGroups throws here.
			for ( Enumeration enumeration = techGroups().reverseObjectEnumerator(); enumeration.hasMoreElements(); ) {
				TechGroup aTechGroup = (TechGroup) enumeration.nextElement();
				audience.addObject(aTechGroup.name());
			}
		}
		return audience;
	}
}
