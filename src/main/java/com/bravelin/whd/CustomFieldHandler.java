/*
 * Wraps one enterprise object, such as a ticket or an asset, to expose its custom fields through
 * key-value coding and to manage its "customFields" relationship. Keys such as "custom3" or
 * "padded3" are parsed into a field number and passed to CustomFieldUtils; any other key goes to
 * the default key-value coding implementation. customFields filters the stored array in place,
 * dropping fields whose definition is missing or deleted and marking duplicate null-valued fields
 * as deleted, and the listing, validation and padding methods all read that pruned list. The
 * problem type of a ticket or task element, or the type of an asset's model, narrows which fields
 * are validated and shown.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.ERXArrayUtilities;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldHandler implements NSKeyValueCoding {
	private EOEnterpriseObject _entity;
	/**
	 * Compared with the CustomField type constants to choose between problem-type and asset-type
	 * filtering.
	 */
	private Integer _entityType;
	/**
	 * Key on the preference whose value is the list of definitions for this entity.
	 */
	private String _fieldDefsRelationshipName;
	private Preference _preference;

    private Logger _logger = LoggerUtils.getLogger(CustomFieldHandler.class);

	/**
	 * Width that numeric strings read through "padded" keys are padded to.
	 */
	public static final int PADDED_CUSTOM_FIELD_WIDTH = 255;
	public static final String CUSTOM_FIELD_KEY = "custom";
	public static final String PADDED_FIELD_KEY = "padded";
	
	
	
	public CustomFieldHandler(EOEnterpriseObject entity, Integer entityType, Preference preference, String fieldDefsRelationshipName) {
		_entity = entity;
		_entityType = entityType;
		_preference = preference;
		_fieldDefsRelationshipName = fieldDefsRelationshipName;
	}
	
	// these are keys that bindings use to get to our fields
	//	"custom01" and "padded02"

	private static final int _CUSTOM_FIELD_KEY_LENGTH = CUSTOM_FIELD_KEY.length();
	private static final int _PADDED_FIELD_KEY_LENGTH = PADDED_FIELD_KEY.length();

	// A key made of the "custom" or "padded" prefix followed by a number returns
	// the value of that custom field; for "padded" keys, numeric string values are
	// pre-padded to PADDED_CUSTOM_FIELD_WIDTH. Any other key falls back to the
	// default key-value coding implementation.

	public Object valueForKey(String key) {
		Object value;
		// The "custom" prefix is tried first; -1 means the key did not match it.
		int customFieldNumber = _customFieldNumberFromKey(CUSTOM_FIELD_KEY, _CUSTOM_FIELD_KEY_LENGTH, key);
		if (customFieldNumber >= 0) {
			value = this.valueForCustomField(customFieldNumber);	
		}
		else {
			customFieldNumber = _customFieldNumberFromKey(PADDED_FIELD_KEY, _PADDED_FIELD_KEY_LENGTH, key);
			if (customFieldNumber >= 0) {
				value = this.valueForCustomField(customFieldNumber);
	
				// Only strings are padded; numbers and nulls come back unchanged.
				if (value instanceof String)
					value = MDSUtils.stringPrePaddedToWidthIfNumeric((String) value, PADDED_CUSTOM_FIELD_WIDTH);
			} else {
				// Keys such as "entity" or "customFields" reach the accessor methods this way.
				value = NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
			}
		}
		
		return value;
	}
	
	public void takeValueForKey(Object value, String key) {
		int customFieldNumber = _customFieldNumberFromKey(CUSTOM_FIELD_KEY, _CUSTOM_FIELD_KEY_LENGTH, key);
		// Only positive-numbered "custom" keys go to setValueForCustomField; every other key,
		// including "padded" ones, goes to the default implementation.
		if (customFieldNumber > 0) {
				this.setValueForCustomField(value, customFieldNumber);
			}
		else {
			NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
		}
	}

	
	/**
	 * Returns -1 unless the key is the prefix followed by an integer. For example, "custom12"
	 * gives 12, while "customer" gives -1 because parseInt("er") throws. A key shorter than the
	 * prefix, or a null key, throws inside the try and also gives -1. "padded-2" parses to -2,
	 * which callers treat as no match.
	 */
	private int _customFieldNumberFromKey(String customFieldKey, int customFieldKeyLength, String key) {
		int customFieldNumber = -1;
		try {
			if (key.substring(0,customFieldKeyLength).equals(customFieldKey)) {
				customFieldNumber = Integer.parseInt(key.substring(customFieldKeyLength));
			}
		} catch (Exception e) {
			// Logged only at debug level, since every ordinary key also passes through here.
			if (_logger.isDebugEnabled())
				_logger.debug("CustomFieldHandler._customFieldNumberFromKey: could not determine custom field number from key: "+key, e);
		}
		return customFieldNumber;
	}
	
	public EOEnterpriseObject entity() {
		return _entity;
	}
	public Preference preference() {
		return _preference;
	}
	
	/**
	 * The definition's displayOrder is used as the field number, so it must not be null.
	 */
	public Object valueForCustomFieldDef(CustomFieldDefinition def) {
		return this.valueForCustomField(def.displayOrder().intValue());
	}
	
	public Object valueForCustomField(int number) {
		// Reads always use the HEAVY weight.
		return CustomFieldUtils.valueForCustomField(this, number, CustomFieldUtils.HEAVY);
	}
	
	public void setValueForCustomField(Object value, int number) {
		CustomFieldUtils.setValueForCustomField(value, this, number);
	}
	
	public Integer entityType() {
		return _entityType;
	}
	
	public NSArray customFieldDefinitions() {
		// The preference must not be null.
		return (NSArray) _preference.valueForKey(_fieldDefsRelationshipName);
	}
	public NSArray sortedCustomFields() {
		return CustomFieldUtils.sortedCustomFields(customFields());
	}
	
	public NSArray customFields() {

		// The cast needs the stored relationship to be a mutable array; a null relationship yields
		// a new empty array that is not stored on the entity.
		NSMutableArray value = (NSMutableArray)_entity.storedValueForKey("customFields"); 
		if (value == null)
			value = new NSMutableArray();

		// prune away custom fields that have null definitions or that have deleted definitions
		EOQualifier.filterArrayWithQualifier(value,
			EOQualifier.qualifierWithQualifierFormat(
				"not( (definition = nil) or (definition.deleted = 1) )", null));
		
		////////////////////////////////////////////////////////////////
		///// NULL VALUE CLEAN UP ROUTINE FOR ZOMBIE CUST FIELDS ///////
		////////////////////////////////////////////////////////////////
		//////                                            //////////////
		////// This section deletes custom fields         /////////////
		//  which are "zombies" -- which is to say         ////////////
		//    they have null values, but there exists        ///////////
		//     a second custom field for the same definition    //////////
		//      for the same entity ...                          /////////
		
		NSMutableArray nullCustomFields = value.mutableClone();
		
		// Scans a copy holding only the null-valued fields, while value keeps every field for the
		// duplicate lookup.
		EOQualifier.filterArrayWithQualifier(nullCustomFields,
				EOQualifier.qualifierWithQualifierFormat("value = nil", null));

		Enumeration objEnum = nullCustomFields.objectEnumerator();
		while (objEnum.hasMoreElements()) {
		  	CustomField nullCustomField = (CustomField) objEnum.nextElement();
		  	// Finds every remaining field that shares this field's definition.
		  	NSArray customFieldsMatchingNullCustomFieldDefinition = ERXArrayUtilities.objectsWithValueForKeyPath(value, nullCustomField.definition(), "definition");
		  	// Example: field A (null) and field B ("x") share a definition, so the count is 2 and
		  	// A, the first null one, is marked deleted. If nulls C and D share a definition, both
		  	// passes pick C, so only C is marked. A lone null field is kept.
		  	if (customFieldsMatchingNullCustomFieldDefinition.count() > 1) {
		  		CustomField customFieldToDelete = (CustomField) ERXArrayUtilities.firstObjectWithValueForKeyPath(customFieldsMatchingNullCustomFieldDefinition, null, "value");
		  		customFieldToDelete.setDeleted(new Integer(1));
		  	}
		}

		// Drops fields marked deleted, whether just now or earlier, from the array in place.
		EOQualifier.filterArrayWithQualifier(value,
			EOQualifier.qualifierWithQualifierFormat("not(deleted = 1)", null));

		/////////////////////// END NULL FIELD CLEANUP /////////////////
		
		return value;
	}

	

	/**
	 * Stops at the first editable field; an empty list gives false.
	 */
	public boolean hasEditableCustomFieldsForUser(HelpdeskUser aUser) {
		boolean hasEditables = false;
		
		Enumeration objEnum = customFields().objectEnumerator();
		while (objEnum.hasMoreElements()) {	
			CustomField aCustomField = (CustomField) objEnum.nextElement();
			if (aCustomField.definition().isEditableForUser(aUser)) {
				hasEditables = true;
				break;
			}
		}
		return hasEditables;
	}
	
	/**
	 * Throws for the first field, in sorted order, that is in scope, empty and required for the
	 * user; otherwise returns normally.
	 */
	public void validateRequiredFields(HelpdeskUser currentUser, NSDictionary translationDict) throws Permission.CustomFieldNotProvidedException {
		NSArray visibleDefs = null;

		// if our entity is a ticket, and it's got a problem type that requires specific custom fields,
		// then our set of visible custom fields is restricted to just those.

		if ((CustomField.TICKET_TYPE.equals(entityType()) ||
				CustomField.TASK_ELEMENT_TYPE.equals(entityType())) &&
				(entity() != null)) {
			
			// A null visibleDefs means no restriction, and an empty array (NO_CUSTOM_FIELDS) means
			// no field is checked.
			ProblemType problemType = (ProblemType)entity().valueForKey("problemtype");
			if (problemType != null && (new Integer(ProblemType.SPECIFIC_CUSTOM_FIELDS).equals(problemType.specificCustomFields()) )) {
				visibleDefs = problemType.customFieldDefinitions();
			} else if (problemType != null && (new Integer(ProblemType.NO_CUSTOM_FIELDS).equals(problemType.specificCustomFields()) ))
				visibleDefs = new NSArray();
		}
		else if (CustomField.ASSET_TYPE.equals(entityType()) &&
				(entity() != null)) {
			Model model = ((Asset) entity()).model();
			if (model != null) {
				AssetType assetType = model.assettype();
				// An asset type narrows the checked fields only when specificCustomFields equals
				// 1; with no model or no type, every field is checked.
				if (assetType != null && (new Integer(1).equals(assetType.specificCustomFields()) )) {
					visibleDefs = assetType.customFieldDefinitions();
				}
			}
		}
		
		Enumeration objEnum = sortedCustomFields().objectEnumerator();
		while (objEnum.hasMoreElements()) {	
			CustomField aCustomField = (CustomField) objEnum.nextElement();
			// With a null visibleDefs every field is in scope; otherwise the field's definition
			// must be in the list.
			if (((visibleDefs == null) || (visibleDefs != null && MDSUtils.eoArrayContainsEo(visibleDefs, aCustomField.definition()))) &&
					aCustomField.isEmptyOrNull() &&
					aCustomField.definition().isRequiredForUser(currentUser))
			{
				throw Permission.CustomFieldNotProvidedException.customFieldExceptionForAttribute(aCustomField.definition().label(), translationDict);
			}
		}
	}

	private NSArray _prevCustomFieldDefs = null;
	private NSMutableDictionary _paddedCustomFieldsCache = new NSMutableDictionary();
	
	/**
	 * Each call goes to CustomFieldUtils.paddedCustomFields with the LIGHT or HEAVY weight passed
	 * in.
	 */
	private NSArray _cachedPaddedFields(int weight) {
		return CustomFieldUtils.paddedCustomFields(this, weight);
	} 
	private void _clearPaddedCustomFieldsCache() {
		_paddedCustomFieldsCache = new NSMutableDictionary();
	}
	public NSArray customFieldsPaddedLight() {
		return _cachedPaddedFields(CustomFieldUtils.LIGHT);
	}
	public NSArray customFieldsPaddedHeavy() {
		return _cachedPaddedFields(CustomFieldUtils.HEAVY);
	}
	
   public void setCustomFields(NSArray value) {
	   // Reset before the relationship is replaced.
	   _clearPaddedCustomFieldsCache();
	   _entity.takeStoredValueForKey(value, "customFields");
   }

   public void addToCustomFields(CustomField object) {
	   _clearPaddedCustomFieldsCache();
       // Going through customFields() prunes the list first. willChange must come before the
       // mutation so the editing context records the change.
       NSMutableArray array = (NSMutableArray)customFields();
       _entity.willChange();
       array.addObject(object);
   }

   public void removeFromCustomFields(CustomField object) {
	   _clearPaddedCustomFieldsCache();
       // Same order as in addToCustomFields: the pruned list, willChange, then the mutation.
       NSMutableArray array = (NSMutableArray)customFields();
       _entity.willChange();
       array.removeObject(object);
   }
   
   // the padded custom fields, filtered by the ticket's problem type or the asset's type
   public NSArray visibleCustomFieldsPaddedHeavy() {
	   NSArray visibleCustomFieldsPaddedHeavy = this.customFieldsPaddedHeavy();

	   if (CustomField.TICKET_TYPE.equals(entityType()) ||
			   CustomField.TASK_ELEMENT_TYPE.equals(entityType())) {
		   // The problem type may be null; CustomFieldUtils decides what a null type does to the
		   // list.
		   ProblemType problemType = (ProblemType)entity().storedValueForKey("problemtype");
		   visibleCustomFieldsPaddedHeavy = CustomFieldUtils.filteredCustomFieldsForProblemType(visibleCustomFieldsPaddedHeavy, problemType);
	   }
	   else if (CustomField.ASSET_TYPE.equals(entityType())) {
			// The entity must be an Asset; with no model the padded list comes back unfiltered.
			Model model = ((Asset) entity()).model();
			if (model != null) {
				AssetType assetType = model.assettype();
				visibleCustomFieldsPaddedHeavy = CustomFieldUtils.filteredCustomFieldsForAssetType(visibleCustomFieldsPaddedHeavy, assetType);
			}
	   }
	   return visibleCustomFieldsPaddedHeavy;
   }
	   
}
