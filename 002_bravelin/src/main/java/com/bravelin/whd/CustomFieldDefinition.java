/*
 * Persistent record describing one custom field: its label, help text, data type, option list,
 * per-role visibility, display order and soft-delete flag, each read and written through stored
 * key-value accessors. The visibility checks pick clientVisibility or techVisibility from the
 * user's role and compare that value with Permission constants, with admins passing the visible
 * and editable checks. An in-memory _isNew flag is set on insertion and cleared when the record
 * passes validateForSave. Changing deleted clears the CustomFieldUtils definition cache, and
 * insertion itself sets deleted to 0, so each new definition also clears it.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * The definition of a custom field: its label, data type, visibility and options.
 */
public class CustomFieldDefinition extends MDSGenericRecord {

	private Logger _logger = Logger.getLogger(CustomFieldDefinition.class);

	//
	// Types
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final int STRING_TYPE = 0;
	/**
	 * Data type codes stored in dataType; CustomField.value() reads numberValue or timeValue for
	 * the last two and stringValue for any other code.
	 */
	public static final int NUMBER_TYPE = 1;
	public static final int TIME_TYPE	= 2;


	//
	// EC Notifications
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean _isNew = false;

	@Override
    public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// New definitions start undeleted; going through setDeleted also clears the definitions
		// cache.
		setDeleted(new Integer(0));
		// The flag is held only in memory, not stored through key-value coding, so a refetched
		// record reports false.
		_isNew = true;
	}

	@Override
    public void validateForSave() {
		super.validateForSave();
		_logger.debug("In CustomFieldDefinition.validateForSave()");
		// Cleared only after super.validateForSave() returns; if that throws, the record still
		// reports itself as new.
		_isNew = false;
	}


	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	
    public Number visibilityForUser(HelpdeskUser aUser) {
    	// Client users get clientVisibility and every other user techVisibility, so a null user
    	// throws NullPointerException.
    	Number visibility = aUser.isClientUser() ? clientVisibility() : techVisibility();
    	return visibility;
    }


    public boolean isRequiredForUser(HelpdeskUser aUser) {
    	boolean value = false;
    	// A null stored visibility never equals REQUIRED, so an unset value means not required.
    	if (Permission.REQUIRED.equals(visibilityForUser(aUser))) {
    		value = true;
    	}
    	return value;
    }


    public boolean isVisibleForUser(HelpdeskUser aUser) {
    	boolean value = false;
    	// Admins always see the field; others see it unless the value equals HIDE, so a null
    	// visibility counts as visible.
    	if (aUser.isAdmin() || !Permission.HIDE.equals(visibilityForUser(aUser))) {
    		value = true;
    	}
    	return value;
    }
    

    public boolean isEditableForUser(HelpdeskUser aUser) {
    	boolean value = false;

    	if (aUser.isAdmin()) {
    		value = true;
    	} else {
    		Number visibility = visibilityForUser(aUser);
    		// Both EDIT and REQUIRED allow editing; HIDE, null or any other value does not.
    		if (Permission.EDIT.equals(visibility) || Permission.REQUIRED.equals(visibility)) {
    			value = true;
    		}
    	}
		
    	return value;
    }


	/**
	 * Determines whether or not this custom field is currently in use for clients or tickets.
	 */
	public boolean isCurrentlyUsedForClients() {
		boolean isUsed = false;
		// True only when type is the client or ticket code from CustomField; asset, location or a
		// null type give false.
		if (CustomField.CLIENT_TYPE.equals(type()) || CustomField.TICKET_TYPE.equals(type())) {
			isUsed = true;
		}
		return isUsed;
	}


	//
	// Object Accessor Methods
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public String helpMessage() {
		return (String) storedValueForKey("helpMessage");
	}

	public void setHelpMessage(String value) {
		takeStoredValueForKey(value, "helpMessage");
	}


	public NSArray optionsArray() {
		NSArray optionsArray = null;
		if (options() != null) {
			// The options are kept as one semicolon-delimited string; null is returned when none
			// is stored.
			optionsArray = MDSUtils.parseValuesFromSemicolonDelimitedString(options(), true);
		}
		return optionsArray;
	}


	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}


	public Number oldCustomFieldNumber() {
		return (Number) storedValueForKey("oldCustomFieldNumber");
	}

	public void setOldCustomFieldNumber(Number value) {
		takeStoredValueForKey(value, "oldCustomFieldNumber");
	}


	public Number clientVisibility() {
		return (Number) storedValueForKey("clientVisibility");
	}

	public void setClientVisibility(Number value) {
		takeStoredValueForKey(value, "clientVisibility");
	}


	public Number techVisibility() {
		return (Number) storedValueForKey("techVisibility");
	}

	public void setTechVisibility(Number value) {
		takeStoredValueForKey(value, "techVisibility");
	}


	public String label() {
		return (String) storedValueForKey("label");
	}

	public void setLabel(String label) {
		takeStoredValueForKey(label, "label");
	}


	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}


	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
		// Clearing the cache on each change keeps later definition lookups from using the old
		// deleted flag.
		CustomFieldUtils.clearCustomFieldDefsCache();
	}


	public Number type() {
		return (Number) storedValueForKey("type");
	}

	public void setType(Number value) {
		takeStoredValueForKey(value, "type");
	}


	public Number dataType() {
		Number value = (Number) storedValueForKey("dataType");
		if (value == null) {
			// A missing dataType reads as string, but the default is not written back to the
			// record.
			value = new Integer(STRING_TYPE);
		}
		return value;
	}

	public void setDataType(Number value) {
		takeStoredValueForKey(value, "dataType");
	}


	public String options() {
		return (String) storedValueForKey("options");
	}

	public void setOptions(String value) {
		takeStoredValueForKey(value, "options");
	}


	public NSTimestamp creationTime() {
		return (NSTimestamp) storedValueForKey("creationTime");
	}

	public void setCreationTime(NSTimestamp value) {
		takeStoredValueForKey(value, "creationTime");
	}


	public Preference preference() {
		return (Preference) storedValueForKey("preference");
	}

	public void setPreference(Preference value) {
		takeStoredValueForKey(value, "preference");
	}

}
