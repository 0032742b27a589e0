package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/** Utility class for those dealing with custom fields.
  */
public class CustomFieldUtils {
	protected static Logger _logger = LoggerUtils.getLogger(
		CustomFieldUtils.class);
	/**
	 * Weight for creating missing fields. LIGHT makes plain instances and HEAVY inserts them into
	 * the handler entity's editing context. Any other value is handled as HEAVY.
	 */
	public static final int LIGHT = 1;
	public static final int HEAVY = 2;
	
	/** Returns a dictionary of field value strings keyed by definition
	  * ID.
	  * @param customFieldHandler Handler whose padded fields are used.
	  */
	public static NSMutableDictionary customFieldValueStringDictKeyedByDefId(
		CustomFieldHandler customFieldHandler)
	{
		NSMutableDictionary dict = new NSMutableDictionary();

		// Heavy padding means building this dictionary can create and insert missing fields.
		// Fields whose definitions share an ID overwrite each other, and the later one wins.
		Enumeration enumeration =
			customFieldHandler.customFieldsPaddedHeavy().objectEnumerator();
		while (enumeration.hasMoreElements()) {
			CustomField aCustomField =
				(CustomField) enumeration.nextElement();
			dict.setObjectForKey(aCustomField.toString(),
				aCustomField.definition().id());
		}

		return dict;
	}

	/** Custom fields user can see for a given handler.
	  * @param user User requesting list
	  * @param customFieldHandler Handler to retrieve defs and get
	  *   fields from.
	  * @param hideUnselectedColumns true if user has chosen to display
	  *   only a certain set of fields. Technician only.
	  * @param skipBlankFields Filter out fields which have blank values.
	  */
	public static NSArray customFieldsForUserAndHandler(HelpdeskUser user,
		CustomFieldHandler customFieldHandler, boolean hideUnselectedColumns,
		boolean skipBlankFields) {
		NSMutableArray selectedCustomFields = new NSMutableArray();

		/* Get the custom field defs we are playing with. */
		NSArray selectedCustomFieldDefs;
		// Column selection applies only to techs. Other users start from all of the handler's
		// definitions, and the visibility filter below runs in both cases.
		if (hideUnselectedColumns && (user instanceof Tech)) {
			selectedCustomFieldDefs = CustomFieldUtils
				.getSelectedCustomFieldDefsForTechAndType((Tech) user,
				customFieldHandler.entityType());
		} else {
			selectedCustomFieldDefs =
				customFieldHandler.customFieldDefinitions();
		}
		selectedCustomFieldDefs = 
			CustomFieldUtils.customFieldDefsFilteredForUser(
			selectedCustomFieldDefs, user);

		NSArray customFields =
			customFieldHandler.customFieldsPaddedHeavy();

		// Result order follows the padded list, which is display order 1 to max, not the order of
		// the selected definitions.
		Enumeration enumeration = customFields.objectEnumerator();
		while (enumeration.hasMoreElements()) {
			CustomField aCustomField =
				(CustomField) enumeration.nextElement();

			/* Skip blank fields if requested. */
			if (skipBlankFields && aCustomField.isEmptyOrNull()) {
				continue;
			}

			// A field is kept only if its definition is in the filtered definition list.
			if (MDSUtils.eoArrayContainsEo(selectedCustomFieldDefs,
				aCustomField.definition())) {
				selectedCustomFields.addObject(aCustomField);
			}
		}
		
		return selectedCustomFields;
	}

	/** Custom field defs selected by the tech, filtered for this type
	  * and sorted by display order.
	  */
	public static NSArray getSelectedCustomFieldDefsForTechAndType(
		Tech tech, Number type) {
		return CustomFieldUtils.sortedCustomFieldDefsForType(
			tech.selectedCustomFieldDefs(), type);
	}

	/** Explicitly gets custom field definitions for a given preference
	  * and type of entity. Returns the defs in their entirety.
	  */
  	public static NSArray getCustomFieldDefsForPreferenceAndType(
		Preference preference, Number type)
	{
		return (NSArray)
			preference.valueForKey(Preference.customFieldDefsAttributeForType(
			type));
	}

	/** Returns the defs from <code>customFieldDefs</code> that are
	  * visible for <code>aUser</code>.
	  */
	public static NSArray customFieldDefsFilteredForUser(NSArray customFieldDefs, HelpdeskUser aUser) {
		NSMutableArray visibleDefs = new NSMutableArray();

		Enumeration enumeration = customFieldDefs.objectEnumerator();
		while (enumeration.hasMoreElements()) {
			CustomFieldDefinition aDef = (CustomFieldDefinition)
				enumeration.nextElement();
			if (aDef.isVisibleForUser(aUser)) {
				visibleDefs.addObject(aDef);
			}
		}
		return visibleDefs;
	}

	/** Returns the padded custom fields. This means that all custom
	  * fields there is a definition for are always returned, even
	  * if there is no field object for that definition yet.
	  * Also note they may not be sorted... If that's needed, use
	  * {@link #sortedCustomFields(NSArray)}.
	  * @param weight {@link #LIGHT} creates missing fields as plain
	  *   instances, while {@link #HEAVY} inserts them into the handler
	  *   entity's editing context.
	  */
	public static NSArray paddedCustomFields(CustomFieldHandler customFieldHandler, int weight) {
		NSMutableArray fields = new NSMutableArray();

		/* Need to allocate enough fields to match the highest display
		 * order of the definitions, not the number of fields the entity
		 * currently has.
		 */
		Integer maxDisplayOrder = (Integer)
			customFieldHandler.customFieldDefinitions()
			.valueForKey("@max.displayOrder");
		// With no definitions the maximum is null and the result is empty. Definitions with
		// display orders 1, 2 and 5 give count 5, so numbers 3 and 4 are requested too. If no
		// field exists for them, the missing definition makes the lookup throw
		// IllegalArgumentException.
		int count = (maxDisplayOrder == null) ? 0 : maxDisplayOrder.intValue();
		
		for (int i=0; i<count; i++) {
			fields.addObject(_customFieldNumbered(customFieldHandler, i+1,
				weight));
		}
		
		return fields;
	}

	/* Cached sorted custom field definitions, keyed by type and
	 * subscriber ID.
	 */
	private static NSMutableDictionary _defsCache = new NSMutableDictionary();

	/* Clears the definition cache when a refresh is signalled. */
	private static RefreshFlagListener _customFieldDefsCacheListener =
		new RefreshFlagListener()
		{
			// Registered in the static block below, so any refresh signal drops every cached
			// definition list.
			public void performRefresh(RefreshFlag refreshFlag) {
				clearCustomFieldDefsCache();
			}
		};

	public static void clearCustomFieldDefsCache() {
		_logger.debug("Clearing custom field defs cache...");
		_defsCache = new NSMutableDictionary();
	}

	static {
		/* Register with the refresh mechanism. */			
		RefreshFlagHandler.addToRefreshFlagListeners(
			"CustomFieldUtils._customFieldDefsCAcheListener",
			_customFieldDefsCacheListener, null);
	};

	/** Get sorted custom field defs for a given type, cached per type
	  * and subscriber.
	  * @param customFieldDefs Defs to use... This may be a subset, etc.
	  * @param type Type of custom field def to use.
	  * @param preference Preference item that definitions came from. Its
	  *   subscriber is part of the cache key.
	  */
	public static NSArray cachedSortedCustomFieldDefsForType(
		NSArray customFieldDefs, Number type, Preference preference)
	{
		/* Build key with subscriber ID as well as type. */
		String cacheKey =
			new StringBuffer().append(type).append("_")
			.append(preference.subscriber().id()).toString();
		
		// The key is type and subscriber ID, so type 3 and subscriber 7 give "3_7". The
		// customFieldDefs argument is not part of the key, so once an entry exists it is returned
		// whatever subset is passed.
		NSArray defs = (NSArray) _defsCache.objectForKey(cacheKey);

		/* If a def's editing context is null, don't trust the cached
		 * entry... rebuild it.
		 */
		if (defs != null) {
		     Enumeration enumeration = defs.objectEnumerator();
		     while (enumeration.hasMoreElements()) {
			    CustomFieldDefinition aDef =
					 (CustomFieldDefinition) enumeration.nextElement();
				// A single def with no editing context discards the whole entry. The entry is then
				// rebuilt from the passed defs and cached again.
				if (aDef.editingContext() == null) {
					_defsCache.removeObjectForKey(cacheKey);
				    defs = null;
					break;
				}
		     }
		}

		if (defs == null) {
			defs = sortedCustomFieldDefsForType(customFieldDefs, type);
			_defsCache.setObjectForKey(defs, cacheKey);
		}
		return defs;	

	}

	/** Returns the custom fields sorted by their definition's display
	  * order.
	  */
	public static NSArray sortedCustomFields(NSArray customFields) {
		// Sorts by the definition's display order, so every field needs a definition.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(
			customFields,
			new NSArray(new EOSortOrdering("definition.displayOrder",
			EOSortOrdering.CompareAscending)));
	}
	
	/**
	 * Filters the given defs in memory to one type, dropping deleted ones, and sorts them by
	 * display order. A deleted value of 0 or null counts as live. For type 2 the qualifier reads
	 * ((type = 2) and (deleted=0 or deleted=nil)), because the type's string form goes straight
	 * into the format.
	 */
	public static NSArray sortedCustomFieldDefsForType(
		NSArray customFieldDefs, Number type)
	{
		/* This is client side so the qualification works. */
		NSArray fieldDefsForType = 
			EOQualifier.filteredArrayWithQualifier(customFieldDefs,
			EOQualifier.qualifierWithQualifierFormat(
			new StringBuffer()
			.append("((type = ")
			.append(type).append(") and (deleted=0 or deleted=nil))")
			.toString(), null));
		return
			EOSortOrdering.sortedArrayUsingKeyOrderArray(
			fieldDefsForType,
			new NSArray(new EOSortOrdering("displayOrder",
			EOSortOrdering.CompareAscending)));
	}
	
	/** Get the custom field content for the field number specified.
	  * This uses _customFieldNumbered() to get the custom field; if
	  * the field definition doesn't exist, an IllegalArgumentException
	  * is thrown.
	  * @param customFieldHandler The handler to get the custom field from. 
	  * @param fieldNumber Number of the field (1-based)
	  */
	public static Object valueForCustomField(CustomFieldHandler customFieldHandler, int fieldNumber, int weight) {
		// A missing field for a defined number is created with the given weight before its value
		// is read.
		return _customFieldNumbered(customFieldHandler, fieldNumber, weight)
			.value();
	}

	/** Set the custom field content for the field number specified. This
	 * uses _customFieldNumbered() to get the custom field; if the field
	 * definition doesn't exist, an IllegalArgumentException is thrown.
	 * @param customFieldHandler The handler to set the custom field on. 
	 * @param fieldNumber Number of the field (1-based)
	 */
	public static void setValueForCustomField(Object value, CustomFieldHandler customFieldHandler, int fieldNumber) {
		// Always HEAVY, so a field created here is inserted into the handler entity's editing
		// context before its value is set.
		_customFieldNumbered(customFieldHandler, fieldNumber, CustomFieldUtils.HEAVY)
			.setValue(value);
	}

	/** Returns the custom field with the given display order, creating
	  * it if the handler doesn't have one yet.
	  * @param fieldNumber Number of the custom field to get.
	  * @return <code>CustomField</code> object with the specified
	  *   display order.
	  */
	private static CustomField _customFieldNumbered(
		CustomFieldHandler customFieldHandler, int fieldNumber, int weight) {
		Object value = null;
	
		// Matches on display order only. If several fields share one, the first in the handler's
		// array is used.
		NSArray filteredCustomFields =
			EOQualifier.filteredArrayWithQualifier(
			customFieldHandler.customFields(),
			EOQualifier.qualifierWithQualifierFormat(
			new StringBuffer()
			.append("definition.displayOrder = ")
			.append(fieldNumber)
			.toString(), null));

		CustomField customField = null;
		
		// The new field is added to the handler, so the next lookup for this number finds it.
		if (filteredCustomFields.count() == 0) {
			customField = _createCustomField(customFieldHandler, fieldNumber,
				weight);
		} else {
			customField = (CustomField) filteredCustomFields.objectAtIndex(0);
		}

		return customField;
	}

	/** Returns a custom field definition with the specified display order.
	  * If it doesn't exist, throws <code>IllegalArgumentException</code>
	  * @param fieldNumber The display order of the custom field definition
	  *   to retrieve.
	  */
	private static CustomFieldDefinition _customFieldDefinition(
		CustomFieldHandler customFieldHandler, int fieldNumber) {
		NSArray customFieldDefs =
			customFieldHandler.customFieldDefinitions();

		NSArray filteredCustomFieldDefs = EOQualifier
			.filteredArrayWithQualifier(customFieldDefs, EOQualifier
			.qualifierWithQualifierFormat(new StringBuffer()
			.append("displayOrder = ").append(fieldNumber)
			.toString(), null));

		CustomFieldDefinition customFieldDef = null;
		
		if (filteredCustomFieldDefs.count() == 0) {
			throw new IllegalArgumentException(
				new StringBuffer().append("INTERNAL ERROR: No ")
				.append("definition for ")
				.append(CustomField.entityRelationshipNameForType(
				customFieldHandler.entityType())).append(" custom field ")
				.append(fieldNumber).append(".").toString());
		}
		
		// If several definitions share a display order, the first one is used.
		customFieldDef = (CustomFieldDefinition)
			filteredCustomFieldDefs.objectAtIndex(0);

		/* Bring the definition into the handler entity's editing context. */
		customFieldDef = (CustomFieldDefinition) MDSUtils.localInstanceOfObject(
			customFieldHandler.entity().editingContext(), customFieldDef);
		
		return customFieldDef;
	}

	/** Creates and inserts an instance of CustomField of the EO type
	  * appropriate to the type of <code>customFieldHandler</code>.
	  * The definition and handler entity relationships are set. If
	  * <code>saveToDB</code> is true, the field is created and saved in a
	  * separate editing context; the returned field is always local to
	  * the handler entity's editing context.
	  */
	private static CustomField _createAndInsertCustomField(
		CustomFieldHandler customFieldHandler, CustomFieldDefinition fieldDef,
		boolean saveToDB)
	{
		String entityName =
			CustomField.entityNameForType(customFieldHandler.entityType());

		EOEditingContext ec = customFieldHandler.entity().editingContext();

		EOEditingContext stagingEc;
		// With saveToDB the field is built in its own editing context, which stays locked for the
		// whole creation and is saved there. Otherwise the field is built directly in the handler
		// entity's editing context and nothing is saved.
		if (saveToDB) {
			stagingEc = new MDSConflictResolvingEditingContext("stagingEc");
		} else {
			stagingEc = ec;
		}

		if (saveToDB) {
			stagingEc.lock();
		}
		try {
			CustomField newField =
				(CustomField) EOUtilities.createAndInsertInstance(
				stagingEc, entityName);
			/* Set the field def relationship. */
			newField.setDefinition((CustomFieldDefinition)
				MDSUtils.localInstanceOfObject(stagingEc, fieldDef));
			/* Set the handler entity. */
			newField.setHandlerEntity(
				MDSUtils.localInstanceOfObject(stagingEc,
				customFieldHandler.entity()));
			if (saveToDB) {
				stagingEc.saveChanges();
			}
			// The caller always gets the field as seen from the handler entity's editing context.
			return (CustomField) MDSUtils.localInstanceOfObject(ec, newField);
		} finally {
			// Unlock and dispose even when creation or save throws, so the staging context is
			// never left locked.
			if (saveToDB) {
				stagingEc.unlock();
				stagingEc.dispose();
			}
		}
	}

	/** Creates a custom field for the field number and adds it to the
	  * handler. If a field definition doesn't exist for the field number
	  * specified, this throws an IllegalArgumentException. With
	  * {@link #LIGHT} weight the field is created through the entity
	  * class's constructor; otherwise it is inserted into the handler
	  * entity's editing context.
	  */
	private static CustomField _createCustomField(CustomFieldHandler customFieldHandler, int fieldNumber, int weight) {

		// Looked up first, so a missing definition throws before any field is created.
		CustomFieldDefinition fieldDef = _customFieldDefinition(
			customFieldHandler, fieldNumber);		

		String entityName =
			CustomField.entityNameForType(customFieldHandler.entityType());
		
		CustomField newField;
		
		switch (weight) {
			case CustomFieldUtils.LIGHT:

				/* Create a plain new instance without inserting it. */
				try {
					// The entity name is used as the class name, so it must name a loadable class
					// with a public no-argument constructor. Any failure becomes an
					// IllegalStateException naming the entity.
					Class customFieldClass = Class.forName(entityName);
					Constructor constructor =
						customFieldClass.getConstructor((Class[]) null);
					newField =
						(CustomField) constructor.newInstance((Object[]) null);
				} catch (Exception e) {
					throw new IllegalStateException(
						new StringBuffer()
						.append("Could not create instance of entity '")
						.append(entityName).append("': ").append(e).toString());
				}
				/* Set the field def and handler entity relationships. */
				newField.setDefinition(fieldDef);
				newField.setHandlerEntity(customFieldHandler.entity());
				break;
			case CustomFieldUtils.HEAVY:
			default:
				newField = _createAndInsertCustomField(customFieldHandler,
					fieldDef, false);
				break;
		}

		// These checks only log, and the field is added to the handler either way.
		if (customFieldHandler.entity().editingContext() !=
			newField.editingContext()) {
			_logger.error(new StringBuffer().append("INTERNAL ERROR: Editing ")
				.append("context inconsistency: new custom field ec = ")
				.append(newField.editingContext())
				.append(" handler.entity ec = ")
				.append(customFieldHandler.entity().editingContext())
				.toString());
		}

		// Adding the field clears the handler's padded cache and marks the entity as changing.
		customFieldHandler.addToCustomFields(newField);

		if (fieldDef.editingContext() != newField.editingContext()) {
			_logger.error(new StringBuffer().append("INTERNAL ERROR: Editing ")
				.append("context inconsistency: new custom field ec = ")
				.append(newField.editingContext())
				.append(" fieldDef ec = ").append(fieldDef.editingContext())
				.toString());
		}
			
		return newField;
	}

}
