package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/** Custom field handler logic for an entity that carries custom fields.
  * The handler keeps the entity, its custom field entity type and the
  * preference holding the field definitions, and delegates most of the
  * work to {@link CustomFieldUtils}.
  *
  * Custom fields are matched to their definitions by display order.
  * Padded field lists contain one field for every display order up to the
  * highest defined one; missing fields are created on demand.
  */
public class CustomFieldHandler {
	/**
	 * All state comes from the constructor. Custom fields are read and written through the
	 * entity's stored customFields value, which bypasses its accessor methods.
	 */
	private EOEnterpriseObject _entity;
	private Integer _entityType;
	private String _fieldDefsRelationshipName;
	private Preference _preference;
	private Logger _logger = LoggerUtils.getLogger(
		CustomFieldHandler.class);
	private NSArray _prevCustomFieldDefs = null;
	private NSMutableDictionary _paddedCustomFieldsCache = new NSMutableDictionary();
	
	/** Creates a new handler.
	  * @param entity Entity to handle custom fields for
	  * @param entityType Custom field entity type
	  * @param preference Preference to keep defs in
	  * @param fieldDefsRelationshipName Key on the preference under which
	  *   the custom field definitions are stored.
	  */
	public CustomFieldHandler(EOEnterpriseObject entity, Integer entityType,
		Preference preference, String fieldDefsRelationshipName)
	{
		_entity = entity;
		_entityType = entityType;
		_preference = preference;
		_fieldDefsRelationshipName = fieldDefsRelationshipName;
	}

	/** Returns the backing entity. */
	public EOEnterpriseObject entity()
		{ return _entity; }

	/** Returns the preference object for this handler. */
	public Preference preference()
		{ return _preference; }

	/** Returns custom field value that corresponds to the definition
	  * specified.
	  * @param customFieldDef Custom field definition which specifies
	  *   the number of the custom field 
	  */
	public Object valueForCustomFieldDef(CustomFieldDefinition customFieldDef)
		{ return valueForCustomField(customFieldDef.displayOrder().intValue()); }

	/** Returns custom field value that corresponds to the number specified.
	  * @param number Number of the custom field to retrieve.
	  */
	public Object valueForCustomField(int number) {
		// Uses HEAVY weight, so reading a number that has no field yet creates one, inserts it
		// into the entity's editing context and adds it to the handler. A number with no
		// definition throws IllegalArgumentException.
		return CustomFieldUtils.valueForCustomField(this, number,
			CustomFieldUtils.HEAVY);
	}

	/** Sets custom field value for the number specified.
	  * @param number Number of the custom field to set.
	  */
	public void setValueForCustomField(Object value, int number) {
		CustomFieldUtils.setValueForCustomField(value, this, number);
	}

	/** Returns the handler's entity type. */
	public Integer entityType()
		{ return _entityType; }

	/** Returns the defs for this handler. */
	public NSArray customFieldDefinitions()
		{ return (NSArray) _preference.valueForKey(_fieldDefsRelationshipName); }

	/** Returns <code>customFields</code>, sorted by custom field definition
	  * display order. */
	public NSArray sortedCustomFields()
		{ return CustomFieldUtils.sortedCustomFields(customFields()); }
	
	/** Returns the custom fields this handler has. Always returns
	  * an actual array. */
	public NSArray customFields() {
		// The stored value must be an NSMutableArray or the cast fails. When nothing is stored, a
		// new empty array is returned and nothing is written back to the entity.
		NSMutableArray value = (NSMutableArray)
			_entity.storedValueForKey("customFields");
		if (value == null) {
			value = new NSMutableArray();
		}
		return value;
	}

	/** Returns true if user has any editable custom fields. */
	public boolean hasEditableCustomFieldsForUser(HelpdeskUser aUser) {
		boolean hasEditables = false;

		Enumeration enumeration = customFields().objectEnumerator();
		// Stops at the first editable field. Every field must have a definition.
		while (enumeration.hasMoreElements()) {
			CustomField aCustomField = (CustomField) enumeration.nextElement();
			if (aCustomField.definition().isEditableForUser(aUser)) {
				hasEditables = true;
				break;
			}
		}

		return hasEditables;
	}

	/** Throws {@link Permission.RequiredAttributeNotProvidedException}
	  * if any field in <code>customFields()</code> is empty and
	  * required for <code>currentUser</code>.
	  * @param currentUser User to validate against.
	  * @param translationDict Translation dictionary for parsing
	  *   error message(s).
	  */
	public void validateRequiredFields(HelpdeskUser currentUser,
		NSDictionary translationDict)
	throws Permission.RequiredAttributeNotProvidedException {
		/* Even though it's not needed functionally, do the required
		 * stuff on sorted fields so that the validation failure is
		 * consistently reported. (i.e. in custom field display order.)
		 */
		NSArray customFields = sortedCustomFields();
		Enumeration enumeration = customFields.objectEnumerator();
		while (enumeration.hasMoreElements()) {
			CustomField aCustomField =
				(CustomField) enumeration.nextElement();
			// Emptiness is tested first, so the requirement is only checked for empty fields. Only
			// the first failing field, in display order, is reported.
			if (aCustomField.isEmptyOrNull() &&
				aCustomField.definition().isRequiredForUser(currentUser)) {
				throw Permission.RequiredAttributeNotProvidedException
					.exceptionForAttribute(aCustomField.definition().label(),
					translationDict);
			}
		}
	}

	/** Returns the padded fields of the requested weight. The fields are
	  * computed on every call.
	  * @param weight Weight of the fields requested, heavy or light.
	  */
	private NSArray _cachedPaddedFields(int weight) {
		// Each call builds the list anew. Fields created while padding are added to the handler,
		// so later calls find and reuse them instead of creating more.
		return CustomFieldUtils.paddedCustomFields(this, weight);
	}
	
	/** Resets the padded custom field cache. Called whenever the set of
	  * custom fields changes. */
	private void _clearPaddedCustomFieldsCache()
		{ _paddedCustomFieldsCache = new NSMutableDictionary(); }

	/** Returns the padded custom fields. This means that all custom
	  * fields there is a definition for are always returned, even
	  * if there is no field object for that definition yet. Missing
	  * fields are created as plain instances, not inserted into an
	  * editing context. Also note they may not be sorted... If that's
	  * needed, use {@link #sortedCustomFields()}.
	  */
	public NSArray customFieldsPaddedLight()
		{ return _cachedPaddedFields(CustomFieldUtils.LIGHT); }
		
	/** Full weight version of {@link #customFieldsPaddedLight()}. Missing
	  * fields are created and inserted into the entity's editing context. */
	public NSArray customFieldsPaddedHeavy()
		{ return _cachedPaddedFields(CustomFieldUtils.HEAVY); }

	/** Bulk setter for custom fields. */
	public void setCustomFields(NSArray value) {
		// Cleared before the new array is stored, as on every change to the field set.
		_clearPaddedCustomFieldsCache();
		_entity.takeStoredValueForKey(value, "customFields");
	}

	/** Add custom field to this handler. */
	public void addToCustomFields(CustomField object) {
		_clearPaddedCustomFieldsCache();
 		NSMutableArray array =
			(NSMutableArray) customFields();

		// willChange must come before the array is mutated so the editing context records the
		// entity's prior state. The array is changed in place rather than replaced.
		_entity.willChange();
		array.addObject(object);
	}

	/** Remove custom field from this handler. */
	public void removeFromCustomFields(CustomField object) {
		_clearPaddedCustomFieldsCache();
		NSMutableArray array =
			(NSMutableArray) customFields();

		_entity.willChange();
		array.removeObject(object);
	}

}
