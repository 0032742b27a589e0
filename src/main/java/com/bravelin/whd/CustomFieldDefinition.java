/*
 * A persistent record that defines one custom field: its label, client and tech visibility,
 * display style, data type and list of options. Each accessor reads or writes through
 * storedValueForKey/takeStoredValueForKey, and several getters supply a default when nothing is
 * stored, without writing it back. Permission checks pick the client or tech visibility for the
 * user and compare it with Permission constants, and admins pass the see and edit checks. Options
 * come from the UTF-8 bytes of optionsFile, or from the plain options string when that text is
 * empty or null. optionsArray, the truncated strings and the default displayStyle all build on
 * that choice.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.AnswerTypeSelector;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class CustomFieldDefinition extends MDSGenericRecord  {
	/**
	 * Used only when decoding the options file fails.
	 */
	private static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinition.class);
	
	/**
	 * Codes returned by dataType; STRING_TYPE is what it reports when no data type is stored.
	 */
	public static final int STRING_TYPE           = 0;
	public static final int NUMBER_TYPE           = 1;
	public static final int TIME_TYPE             = 2;

	public static final int MAX_VISIBLE_OPTIONS_CHARS = 80;

	/**
	 * True from insertion until the first validateForSave that passes, or whatever setIsNew last
	 * set.
	 */
	private boolean _isNew = false;

	public CustomFieldDefinition() {}

	/**
	 * Starting at deleted = 0 keeps the new definition past the handler's "definition.deleted = 1"
	 * pruning; setDeleted also clears the shared definitions cache.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		_isNew = true;
	}
	/**
	 * The flag is cleared only after superclass validation returns, so a failed save leaves the
	 * record marked new.
	 */
	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}
	public boolean isNew() { return _isNew; }
	public void setIsNew(boolean newIsNew) { _isNew = newIsNew; }

	
	/**
	 * Falls back to 30 when no width is stored.
	 */
	public Number textFieldWidth() {
		Number value = (Number) storedValueForKey("textFieldWidth");
		if (value == null) value = new Integer(30);
		return value;
	}
	public void setTextFieldWidth(Number value) {
		takeStoredValueForKey(value, "textFieldWidth");
	}
	
	
	/**
	 * Falls back to a single line when no height is stored.
	 */
	public Number textFieldHeight() {
		Number value = (Number) storedValueForKey("textFieldHeight");
		if (value == null) value = new Integer(1);
		return value;
	}
	public void setTextFieldHeight(Number value) {
		takeStoredValueForKey(value, "textFieldHeight");
	}

	
	/**
	 * Client users get clientVisibility and every other user gets techVisibility; aUser must not
	 * be null.
	 */
	public Number visibilityForUser(HelpdeskUser aUser) {
		return (aUser.isClientUser()) ? this.clientVisibility() : this.techVisibility();
	}

	/**
	 * A null visibility does not equal REQUIRED, so it yields false.
	 */
	public boolean isRequiredForUser(HelpdeskUser aUser) {
		boolean value = false;
		if  (Permission.REQUIRED.equals(visibilityForUser(aUser))) value = true;
		return value;
	}
	
	/**
	 * Admins always see the field; for anyone else, only HIDE hides it, so a null visibility
	 * counts as visible.
	 */
	public boolean isVisibleForUser(HelpdeskUser aUser) {
		boolean value = false;
		if  (aUser.isAdmin() || !Permission.HIDE.equals(visibilityForUser(aUser))) value = true;
		return value;
	}
	

	/**
	 * REQUIRED counts as editable too, so a user who must supply the value can enter it; a null or
	 * HIDE visibility is read-only for non-admins.
	 */
	public boolean isEditableForUser(HelpdeskUser aUser) {
		boolean value = false;
		// admins can edit anything
		if (aUser.isAdmin()) value = true;
		else {
			// otherwise check visibility permissions
			Number visibility = visibilityForUser(aUser);
			if (Permission.EDIT.equals(visibility) || Permission.REQUIRED.equals(visibility))
			{
				value = true;
			}
		}
		return value;
	}
	
	/**
	 * True only for client, ticket and asset definitions; any other type, or a null type, gives
	 * false.
	 */
	public boolean isCurrentlyUsedForClients() {
		boolean isUsed = false;
		if(CustomField.CLIENT_TYPE.equals(type()) || CustomField.TICKET_TYPE.equals(type()) || CustomField.ASSET_TYPE.equals(type()))
			isUsed = true;
		return isUsed;
	}
	
	public String helpMessage() {
		return (String) storedValueForKey("helpMessage");
	}
	public void setHelpMessage(String value) {
		takeStoredValueForKey(value, "helpMessage");
	}
	
	// helper method -- returns true when this def has custom options list data
	public boolean hasOptionsFile() {
		// Looks only at the file bytes; a plain options string alone does not count.
		return !MDSUtils.isEmptyOrNullString(optionsFileString());
	}

	// convert bytes to a unicode string
	public String optionsFileString() {
		String optionsString = null;
		NSData optionsFile = optionsFile();
		if (optionsFile != null) {
			try {
				optionsString = new String(optionsFile.bytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				_logger.error("INTERNAL ERROR: "+MDSUtils.beautifiedMessageForThrowable(e), e);
			}
		}
		return optionsString;
	}
	
	public void setOptionsFileString(String value) {
		NSData data = null;
		// A null string clears the file rather than storing empty bytes.
		if (value != null) data = new NSData(value, "UTF-8");
		setOptionsFile(data);
	}
	
	/**
	 * File text wins; the plain options are used only when the file gives empty or null text, so
	 * the result may still be null.
	 */
	public String optionsString() {
		String optionsString = optionsFileString();
		if (MDSUtils.isEmptyOrNullString(optionsString))
			optionsString = options();
		return optionsString;
	}
	
	/**
	 * Null when neither source has options; otherwise the text is split on semicolons.
	 */
	public NSArray optionsArray() {
		NSArray optionsArray = null;
		String optionsString = optionsString();
		if (optionsString != null)
			optionsArray = MDSUtils.parseValuesFromSemicolonDelimitedString(optionsString, true);

		return optionsArray;
	}
	
	/**
	 * Cut off at 60 characters; the long form below allows 500.
	 */
	public String shortTruncatedOptionsString() {
		return MDSUtils.cutoffString(optionsString(), 60);
	}

	public String longTruncatedOptionsString() {
		return MDSUtils.cutoffString(optionsString(), 500);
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
		// Every change to deleted, including the one made at insertion, invalidates the cached
		// definitions so later lookups see it.
		CustomFieldUtils.clearCustomFieldDefsCache();
	}
	public Number type() {
		return (Number) storedValueForKey("type");
	}
	public void setType(Number value) {
		takeStoredValueForKey(value, "type");
	}
	/**
	 * With no stored style, the style is derived: no options gives TEXT, any options give POPUP.
	 * For example, options "A;B" and no stored style give POPUP.
	 */
	public Number displayStyle() {
		Number displayStyle = (Number) storedValueForKey("displayStyle");
		if (displayStyle == null) {
			if (MDSUtils.isEmptyOrNullString(optionsString()))
				displayStyle = AnswerTypeSelector.TEXT;
			else
				displayStyle = AnswerTypeSelector.POPUP;
		}
		return displayStyle;
	}
	
	public void setDisplayStyle(Number value) {
		takeStoredValueForKey(value, "displayStyle");
	}
	
	/**
	 * Any style other than TEXT needs options, including a POPUP derived from existing options.
	 */
	public boolean displayStyleRequiresOptions() {
		return !AnswerTypeSelector.TEXT.equals(this.displayStyle());
	}
	/**
	 * Reports STRING_TYPE when nothing is stored.
	 */
	public Number dataType() {
		Number value =  (Number) storedValueForKey("dataType");
		if (value == null) value = new Integer(STRING_TYPE);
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
	public NSData optionsFile() {
		return (NSData) storedValueForKey("optionsFile");
	}
	public void setOptionsFile(NSData value) {
		takeStoredValueForKey(value, "optionsFile");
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
