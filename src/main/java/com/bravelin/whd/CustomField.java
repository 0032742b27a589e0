package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * A domain-specific custom field.  This is an abstract class that all domain-specific custom classes should
 * subclass.  This object requires a corresponding CustomFieldDefinition object and a handler entity that
 * holds the field.
 */
public abstract class CustomField extends MDSGenericRecord {

	private static Logger _logger = LoggerUtils.getLogger(CustomField.class);


	//
	// Entities
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final Integer ASSET_TYPE		= new Integer(1);
	/**
	 * These values index the name arrays below; slot 0 is unused.
	 */
	public static final Integer CLIENT_TYPE		= new Integer(2);
	public static final Integer LOCATION_TYPE	= new Integer(3);
	public static final Integer TICKET_TYPE		= new Integer(4);
	public static final Integer DEPARTMENT_TYPE	= new Integer(5);
	public static final Integer PO_TYPE			= new Integer(6);
	/** Task elements carry ticket custom field values, keyed by definition id, in a dictionary. */
	public static final Integer TASK_ELEMENT_TYPE	= new Integer(7);

	/**
	 * The three arrays share positions with the type constants, so a new type needs an entry at
	 * the same index in each.
	 */
	private static final String[] _entityNames = new String[] { null,
			"AssetCustomField", "ClientCustomField", "LocationCustomField", "TicketCustomField",
			"DepartmentCustomField", "POCustomField" };
	private static final String[] _friendlyEntityNames = new String[] { null,
			"Asset Custom Fields", "Client Custom Fields", "Location Custom Fields", "Ticket Custom Fields",
			"Department Custom Fields", "Purchase Order Custom Fields" };
	private static final String[] _entityRelationshipNames = new String[] { null,
			"asset", "client", "location", "ticket", "department", "purchaseOrder" };
	/** The Tech relationships holding the column set of each type; only these three lists have one. */
	private static final String[] _columnSetRelationshipNames = new String[] { null,
			"assetColumnSet", "clientColumnSet", null, "ticketColumnSet", null, null };


	/**
	 * Returns the proper entity name, based on the given type.
	 */
	public static String entityNameForType(Number type) {
		// A null type throws NullPointerException and a type outside 0..6 throws
		// ArrayIndexOutOfBoundsException. Type 0 returns null.
		return _entityNames[type.intValue()];
	}


	/**
	 * Returns the proper entity name for friendly use, based on the given type.
	 */
	public static String friendlyEntityNameForType(Number type) {
		return _friendlyEntityNames[type.intValue()];
	}


	/**
	 * Returns the name of the relationship that holds the handler entity, based on the given type.
	 */
	public static String entityRelationshipNameForType(Number type) {
		return _entityRelationshipNames[type.intValue()];
	}


	/**
	 * Returns the name of the Tech relationship that holds the column set for the given type.
	 */
	public static String columnSetRelationshipNameForType(Number type) {
		return _columnSetRelationshipNames[type.intValue()];
	}


	public void validateForSave() {
		super.validateForSave();

		// Notify the handler if there is an old custom field to port from
		Number oldNumber = definition().oldCustomFieldNumber();
		// Only fields that take over an old numbered custom field touch the handler entity.
		if (oldNumber != null) {
			// Mark the container as initialized...
			_logger.debug("Marking container of custom field '" + definition().label() + "' as initialized...");
			try {
				// Written only when not already 1, so the handler entity is not changed
				// needlessly.
				if (!new Integer(1).equals(handlerEntity().valueForKey("initializedCustomFields"))) {
					handlerEntity().takeValueForKey(new Integer(1), "initializedCustomFields");
				}
			} catch (NSKeyValueCoding.UnknownKeyException ignored) {
				// Container has no such property
				_logger.debug("Custom field container "	+ handlerEntity().getClass().getName()
						+ " has no 'initializedCustomFields' property: " + ignored, ignored);
			}
		}
	}


	//
	// Abstract Methods
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	protected abstract Integer _entityType();


	//
	// Object Accessor Methods
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public EOEnterpriseObject handlerEntity() {
		return (EOEnterpriseObject) storedValueForKey("handlerEntity");
	}

	public void setHandlerEntity(EOEnterpriseObject value) {
		takeStoredValueForKey(value, "handlerEntity");
	}


	public CustomFieldDefinition definition() {
		return (CustomFieldDefinition) storedValueForKey("definition");
	}

	public void setDefinition(CustomFieldDefinition value) {
		takeStoredValueForKey(value, "definition");
	}


	public Number type() {
		// Fixed by the subclass, not stored.
		return _entityType();
	}


	public Number initialized() {
		return (Number) storedValueForKey("initialized");
	}

	public void setInitialized(Number value) {
		takeStoredValueForKey(value, "initialized");
	}

	/** 1 marks a duplicate field that the handler drops from its container. */
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}


	public String stringValue() {
		String value = (String) storedValueForKey("stringValue");

		// Handle cutover by setting up a value from an old custom field
		if (value == null && initialized() == null) {
			Number oldNumber = definition().oldCustomFieldNumber();
			if (oldNumber != null) {
				_logger.debug("Initializing custom field '" + definition().label() + "'...");
				value = (String) handlerEntity().valueForKey("custom" + oldNumber);
				setStringValue(value);
				setInitialized(new Integer(1));
			}
		}

		return value;
	}

	public void setStringValue(String value) {
		takeStoredValueForKey(value, "stringValue");
	}


	public NSTimestamp timeValue() {
		return (NSTimestamp) storedValueForKey("timeValue");
	}

	public void setTimeValue(NSTimestamp value) {
		takeStoredValueForKey(value, "timeValue");
	}


	public BigDecimal numberValue() {
		return (BigDecimal) storedValueForKey("numberValue");
	}

	public void setNumberValue(BigDecimal value) {
		takeStoredValueForKey(value, "numberValue");
	}


	/**
	 * Returns a convenience boolean indicating if the field is empty or null.
	 */
	public boolean isEmptyOrNull() {
		boolean isEmptyOrNull = false;
		Object value = value();
		// Only strings can be blank; numbers and times are empty only when null.
		if (value == null
				|| ((value instanceof String) && MDSUtils.isEmptyOrNullString((String) value))) {
			isEmptyOrNull = true;
		}
		return isEmptyOrNull;
	}


	/**
	 * A decision accessor method that decides which property to access based on the data type.
	 */
	public Object value() {
		Object value;

		// dataType() reads null as STRING_TYPE, and unknown types also fall through to the string
		// value.
		switch (definition().dataType().intValue()) {
		case CustomFieldDefinition.NUMBER_TYPE:
			value = numberValue();
			break;

		case CustomFieldDefinition.TIME_TYPE:
			value = timeValue();
			break;

		case CustomFieldDefinition.STRING_TYPE:
		default:
			value = stringValue();
			break;
		}

		return value;
	}


	public void setValue(Object value) {
		switch (definition().dataType().intValue()) {
		case CustomFieldDefinition.NUMBER_TYPE:
			// value must be a BigDecimal here or a NSTimestamp below, else the cast throws.
			setNumberValue((BigDecimal) value);
			break;

		case CustomFieldDefinition.TIME_TYPE:
			setTimeValue((NSTimestamp) value);
			break;

		case CustomFieldDefinition.STRING_TYPE:
		default:
			// Any other object is stored as its toString(); e.g. Integer 5 becomes "5".
			if (value != null) {
				value = value.toString();
			}
			setStringValue((String) value);
			break;
		}
	}


	public String toString() {
		Object value = value();

		if (value == null) {
			value = "";
		}

		return value.toString();
	}
	
}
