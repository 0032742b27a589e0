package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Abstract base class for permission records, which map attribute names to VIEW, EDIT, HIDE or REQUIRED values.
 */
public abstract class Permission extends MDSGenericRecord {
	
	/* logging */
	protected static Logger _logger = LoggerUtils.getLogger(Permission.class);
	
	/* Mappings from integer values in the database to symbolic constants: */
	
	/** User can view (but not edit) a ticket value or elements therein. */ 
	public static final Integer VIEW = new Integer(0);
	
	/** User can both view and edit a ticket value or its elements. */
	public static final Integer EDIT = new Integer(1);
	
	/** User cannot even see a ticket value or its elements. */
	public static final Integer HIDE = new Integer(2);
	
	/** User must be forced to provide a value for a ticket value or element thereof before saving. */
	public static final Integer REQUIRED = new Integer(3);

	
	/**
	 * Generate a new NSDictionary indicating whether each attribute of this permission record's entity is hidden.
	 * <p>
	 * Only entity attributes are covered; fields that are not entity attributes (namely, all custom fields)
	 * are not accounted for.
	 * @return a new NSDictionary indicating which values (of a JobTicket, 
	 * Purchase Order, etc.) are hidden and which are not.
	 */
	public NSDictionary generateIsHiddenDictionary(boolean hideNoAttributes) {
		// Only attributes whose permission value on this record is a Number get an entry. Other
		// attributes, and names this record does not know, are left out, so a lookup for them
		// returns null. When hideNoAttributes is true, every entry is FALSE.
		NSMutableDictionary isHiddenDict = new NSMutableDictionary();
		_logger.info("Generating new isHiddenDictionary for entity: " + this.entityName());
		EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(this.entityName());
		NSArray attributes = entity.attributes();
		if (attributes != null) {
			Enumeration attributeEnum = attributes.objectEnumerator();
			String attributeName;
			Object attributeValue;
			
			while (attributeEnum.hasMoreElements()) {
				// Extract attribute name from entity
				attributeName = ((EOAttribute) attributeEnum.nextElement()).name();
				
				try {
					// Look up attribute value in this (the Permission record) EO. If a Number is found with the
					// field name, check whether it is "Hide"; if so, indicate via the dictionary that this should
					// be hidden.
					attributeValue = this.valueForKey(attributeName);
					if (attributeValue instanceof Number) {
						// Integer.equals matches only an Integer 2. A HIDE value held as another
						// Number type, such as Long or BigDecimal, is not treated as hidden.
						if (hideNoAttributes || !HIDE.equals(attributeValue)) {
							isHiddenDict.takeValueForKey(Boolean.FALSE, attributeName);
						} else {
							isHiddenDict.takeValueForKey(Boolean.TRUE, attributeName);
						}
					}
				} catch (NSKeyValueCoding.UnknownKeyException unkEx) {
					_logger.warn("Could not look up key: " + attributeName + " while generating isHiddenDictionary.");
				}
				
			}
		}
		return isHiddenDict;
	}
	
	/**
	 * Generate a new NSDictionary indicating whether each attribute of this permission record's entity is editable.
	 * <p>
	 * Only entity attributes are covered; fields that are not entity attributes (namely, all custom fields)
	 * are not accounted for.
	 * @return a new NSMutableDictionary indicating which values (of a JobTicket, 
	 * Purchase Order, etc.) are editable and which are not.
	 */
	public NSMutableDictionary generateIsEditableDictionary(boolean allAttributesEditable) {
		// Entries exist only for attributes whose permission value is a Number. When
		// allAttributesEditable is true, every entry is TRUE.
		NSMutableDictionary isEditableDict = new NSMutableDictionary();
		_logger.info("Generating new isEditableDictionary for entity: " + this.entityName());
		EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(this.entityName());
		NSArray attributes = entity.attributes();
		if (attributes != null) {
			Enumeration attributeEnum = attributes.objectEnumerator();
			String attributeName;
			Object attributeValue;
			
			while (attributeEnum.hasMoreElements()) {
				// Extract attribute name from entity
				attributeName = ((EOAttribute) attributeEnum.nextElement()).name();
				
				try {
					// Look up attribute value in this (the Permission record) EO. If a Number is found with the
					// field name, check whether it is "View"; if so, indicate via the dictionary that this should
					// not be editable.
					attributeValue = this.valueForKey(attributeName);
					if (attributeValue instanceof Number) {
						// Only VIEW makes an attribute read-only. EDIT, HIDE and REQUIRED all
						// count as editable. As with HIDE, only an Integer 0 matches.
						if (allAttributesEditable || !VIEW.equals(attributeValue)) {
							isEditableDict.takeValueForKey(Boolean.TRUE, attributeName);
						} else {
							isEditableDict.takeValueForKey(Boolean.FALSE, attributeName);
						}
					}
				} catch (NSKeyValueCoding.UnknownKeyException unkEx) {
					_logger.warn("Could not look up key: " + attributeName + " while generating isEditableDictionary.");
				}
				
			}
		}
		return isEditableDict;
	}

	
	/**
	 * Provide a "user friendly" (for HTML, etc.) name for an attribute, given its raw, programmatic name.
	 * @param attrName raw, programmatic attribute name.
	 * @return a "user friendly" (for HTML, etc.) name for an attribute.
	 */
	protected String friendlyNameForAttributeName(String attrName) {
		// TODO Implementation required/resource string needed
		return attrName;
	}
	
	/**
	 * Validate that all required ticket values, document elements, etc., are provided in the given EOEnterpriseObject.
	 * Also validate (within CustomFieldHandlers appearing on the given EO) whether any required custom fields 
	 * (for ticket categories, etc.) are provided.
	 * @param eo
	 * @throws RequiredAttributeNotProvidedException
	 */
	public abstract void validateRequiredFields(HelpdeskUser currentUser, EOEnterpriseObject eo, NSDictionary translationDict)
		throws RequiredAttributeNotProvidedException;
	
	/**
	 * Made <code>protected</code> to be used from within subclasses.
	 * 
	 * Validate (if appropriate) whether attributes in entity (or class, if applicable) matching each 
	 * attribute name in the given attributeNames set have been provided, judging by their non-nullity.
	 * <p>
	 * As a last step, also validate (within CustomFieldHandlers appearing on the given EO, if it is an instance of a
	 * class that conforms to the CustomFieldsContainer interface) whether any required custom fields (for ticket
	 * categories, etc.) are provided.
	 * @param currentUser the currently-logged-in HelpdeskUser
	 * @param attributeNamesToValidate list of names of properties which will be checked for provision by the given EO.
	 * @param eo EOEnterpriseObject that should have the properties suggested by attributeNamesToValidate, if those
	 * names appear in the list of actual properties/attributes corresponding to the entity related to the eo.
	 * @param translationDict custom translation props
	 * @throws RequiredAttributeNotProvidedException if one or more required attributes appearing in the list are
	 * null or an empty string in the eo.
	 */
	protected void validateRequiredFields(HelpdeskUser currentUser, NSArray attributeNamesToValidate, 
			EOEnterpriseObject eo, NSDictionary translationDict)
		throws RequiredAttributeNotProvidedException {
		// Built-in attributes are checked before custom fields. The first missing one throws, so
		// the custom fields are then not checked. A null list skips straight to the custom fields.
		if (attributeNamesToValidate != null) {
			Enumeration enumeration = attributeNamesToValidate.objectEnumerator();
			Number attributePermission;
			String attrName;
			
			while (enumeration.hasMoreElements()) {
				attrName = (String) enumeration.nextElement();
				
				attributePermission = null;
				try {
					// A name with no permission attribute on this record is logged and skipped,
					// not treated as required.
					attributePermission = (Number) this.valueForKey(attrName);
				} catch (NSKeyValueCoding.UnknownKeyException unkEx) {
					_logger.warn("INTERNAL ERROR: '" + attrName + "' is not an attribute of " + 
							this.getClass().getName() + "; cannot validate. (Ignoring...)");
					continue;
				}
				// Only REQUIRED triggers a check. A null or any other permission value lets the
				// field pass.
				if (REQUIRED.equals(attributePermission)) {
					_logger.debug(attrName + " is a required field. Checking... ");
					try {
						// A required name the eo itself does not have is silently skipped.
						Object obj = eo.valueForKey(attrName);
						// Strings must be non-empty. Any other type only has to be non-null, so 0
						// or false count as provided.
						if ((obj == null) || ((obj instanceof String) && 
								MDSUtils.isEmptyOrNullString((String) obj))) {
							throw RequiredAttributeNotProvidedException.exceptionForAttribute(
								friendlyNameForAttributeName(attrName), translationDict);
						}
					} catch (NSKeyValueCoding.UnknownKeyException unkEx) {
						// simply don't check the non-existent attribute
					}
				}
			}
		}
		
		
		// Now we must check whether any of the required custom fields on the eo are provided. This only
		// works if eo is an instance of a class that conforms to the CustomFieldsContainer interface,
		// because the fields must be checked through a CustomFieldHandler.
		if (eo instanceof CustomFieldsContainer) {
			((CustomFieldsContainer) eo).customFieldHandler().validateRequiredFields(currentUser, translationDict);
		}
	}
	
	
	/**
	 * Exception class for use in required field validation.
	 */
	public static class RequiredAttributeNotProvidedException extends Exception {
		
		public RequiredAttributeNotProvidedException() {
			super();
		}

		public RequiredAttributeNotProvidedException(String msg) {
			super(msg);
		}
		
		public static RequiredAttributeNotProvidedException exceptionForAttribute(
				String attributeFriendlyName, NSDictionary translationDict) {
			// The message template comes from the "fieldValidation.msg.fieldRequired" entry, and
			// variable 1 is replaced with the friendly attribute name. translationDict must not be
			// null.
			String msg = (String) translationDict.objectForKey("fieldValidation.msg.fieldRequired");
			msg = LocalizationUtils.replaceVar(msg, 1, attributeFriendlyName);
			return new RequiredAttributeNotProvidedException(msg);
		}
		
	}

	/**
	 * Thrown when a required custom field has no value. It is a RequiredAttributeNotProvidedException,
	 * so callers that do not tell the two apart catch both.
	 */
	public static class CustomFieldNotProvidedException extends RequiredAttributeNotProvidedException {

		public CustomFieldNotProvidedException(String msg) {
			super(msg);
		}

		public static CustomFieldNotProvidedException customFieldExceptionForAttribute(
				String customFieldLabel, NSDictionary translationDict) {
			String msg = (String) translationDict.objectForKey("fieldValidation.msg.fieldRequired");
			msg = LocalizationUtils.replaceVar(msg, 1, customFieldLabel);
			return new CustomFieldNotProvidedException(msg);
		}

	}

}
