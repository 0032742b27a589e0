/*
 * Builds a search form over the custom field definitions a tech may use, turns the entered values
 * into a fetch qualifier, and later narrows fetched objects so that every entered field matches.
 * Bindings are read lazily into per-render caches, and appendToResponse clears most of them while
 * keeping the current search fields as the previous set, so customSearchFields can reuse those
 * objects and their typed values on the next request. After form values are taken,
 * takeValuesFromRequest pushes an OR qualifier with one member per non-empty field, plus the field
 * list, up through bindings. The static objectsFilteredForMultipleCustomSearchFields then reads
 * those members back out of the parent's AND qualifier and checks each fetched object in memory.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/****************************************************************
 * Bindings:
 *			tech: (required) Tech object
 *			entityType: Number object identifying the custom field entity type
 *			qualifier: EOQualifier that is updated to search for the custom field values
 *			customSearchFields: NSArray of CustomSearchField objects that is
 *						updated with the entered search values.
 *			numColumns: Optional number to display in a row before starting a new row.
 *						Default is 1.
 *			clearFields: Optional boolean binding that, when set to true, causes all
 *						entered values to be cleared. 
 *			labelWidth: Optional number or string attribute to the width (in pixels) of
 						the label column.
 */

public class InlineCustomFieldsSearch extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsSearch.class);

	/**
	 * Binding names; because synchronizesVariablesWithBindings returns false, each binding is read
	 * or written only through valueForBinding and setValueForBinding with these keys.
	 */
	private static final String _TECH_KEY = "tech";
	private static final String _ENTITY_TYPE_KEY = "entityType";
	private static final String _QUALIFIER_KEY = "qualifier";
	private static final String _NUM_COLUMNS_KEY = "numColumns";
	private static final String _CUSTOM_SEARCH_FIELDS_KEY = "customSearchFields";
	private static final String _CLEAR_FIELDS_KEY = "clearFields";
	private static final String _LABEL_WIDTH_KEY = "labelWidth";

	/**
	 * _tech, _numColumns, _labelWidth and _clearFields are cleared in appendToResponse, while
	 * _entityType keeps the first value it reads for the life of the component.
	 */
	private Tech _tech;
	private Number _entityType;
	private Number _numColumns;
	/**
	 * Null means the binding has not been read yet in this render; clearFields() resolves it to
	 * TRUE or FALSE.
	 */
	public Boolean _clearFields;
	private String _labelWidth;
	public CustomSearchField aCustomSearchField;

/****************************************************************
		# # # # # # # # # # # # # # # # # # # # # # #
			  	 	 Class methods
		# # # # # # # # # # # # # # # # # # # # # # #
 ****************************************************************/

	//==========================================================
	// CLASS METHOD - objectsFilteredForMultipleCustomSearchFields
	//----------------------------------------------------------
	public static NSArray objectsFilteredForMultipleCustomSearchFields(NSArray objects, EOQualifier qualifier) {
		// An empty array is returned as it is, because the editing context below is taken from the
		// first object.
		if (objects.count() == 0) return objects;
		EOEditingContext ec = ((EOEnterpriseObject)objects.objectAtIndex(0)).editingContext();
		// The helper casts qualifier to EOAndQualifier and turns only its OR members with two or
		// more field clauses into CustomSearchField entries.
		NSArray customSearchFields = _getCustomSearchFieldsFromQualifier(ec, qualifier);
		NSMutableArray filteredObjects = new NSMutableArray();
		NSDictionary searchFieldsDict = _customSearchFieldsKeyedByCustomFieldDefId(ec, customSearchFields);
		// An OR with one member already means the same as requiring that member, so with fewer
		// than two distinct definitions the fetched objects are returned unchanged.
		if (searchFieldsDict.allKeys().count() < 2) {
			_logger.debug("Qualifier does not include multiple search fields; returning all objects.");
			return objects;
		}
		_logger.debug("InlineCustomFieldsSearch: search field dict from qualifier: " + searchFieldsDict);
		Enumeration objEnum = objects.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			EOEnterpriseObject eo = (EOEnterpriseObject)objEnum.nextElement();
			boolean objectMatches = true;
			// Each object must answer customFieldHandler with a CustomFieldHandler, and the inner
			// loop stops checking an object at its first failing field.
			CustomFieldHandler handler = (CustomFieldHandler)eo.valueForKey("customFieldHandler");
			NSArray customFields = handler.customFieldsPaddedHeavy();
			Enumeration fieldEnum = customFields.objectEnumerator();
			while (objectMatches && fieldEnum.hasMoreElements()) {
				CustomField aCustomField = (CustomField)fieldEnum.nextElement();
				if (aCustomField == null) continue;
				_logger.debug("Looking up search field entry for custom field def "+aCustomField.definition().label()+"...");
				// The lookup is by definition id, matching the keys built by
				// _customSearchFieldsKeyedByCustomFieldDefId; a field the search did not include
				// leaves objectMatches unchanged.
				CustomSearchField searchField = (CustomSearchField)searchFieldsDict.objectForKey(aCustomField.definition().id());
				if (searchField == null || MDSUtils.isEmptyOrNullString(searchField.value)) {
					_logger.debug("  No search field for this def.");
					continue;
				}
				// trim surrounding whitespace
				searchField.value = searchField.value.trim();
				_logger.debug("  Checking whether "+searchField.fieldDef.label()+" value '"+aCustomField.stringValue()+"' matches '"+searchField.value+"' ...");
				if (MDSUtils.isEmptyOrNullString(aCustomField.stringValue())) {
					// object can't match if it doesn't have a value for the field
					objectMatches = false;
					continue;
				}
				// This is the same caseInsensitiveLike operator the fetch used, now applied in
				// memory to this single CustomField with the pattern recovered from the qualifier;
				// a false result ends the loop for this object.
				EOQualifier fieldQual = EOQualifier.qualifierWithQualifierFormat("stringValue caseInsensitiveLike %@", new NSArray(searchField.value));
				objectMatches = fieldQual.evaluateWithObject(aCustomField);
				_logger.debug("    Matches? "+objectMatches);
			}
			// Matching objects are added in input order, so the result keeps the ordering of
			// objects.
			if (objectMatches) {
				_logger.debug("  Object matches!");
				filteredObjects.addObject(eo);
			} else {
				_logger.debug("  Object doesn't match.");
			}
		}
		return filteredObjects;
	}


/****************************************************************
		# # # # # # # # # # # # # # # # # # # # # # #
			  	 	 Constructor
		# # # # # # # # # # # # # # # # # # # # # # #
 ****************************************************************/
 //========================================================
 //				CONSTRUCTOR
 //--------------------------------------------------------

	public InlineCustomFieldsSearch(WOContext context) {
		super(context);
	}


/****************************************************************
		# # # # # # # # # # # # # # # # # # # # # # #
				    Generic Methods
		# # # # # # # # # # # # # # # # # # # # # # #
 ****************************************************************/

 //========================================================
 //		SYNCHRONIZES VARIABLES WITH BINDINGS
 //--------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		// Returning false stops automatic copying between bindings and instance variables; the
		// lazy accessors and takeValuesFromRequest do that copying explicitly.
		return false;
	}
	
	
 //========================================================
 //				APPEND TO RESPONSE
 //--------------------------------------------------------
	public void appendToResponse(WOResponse aResponse,WOContext aContext) {
		// Clears the cached binding values before rendering so that the accessors read the
		// bindings again.
		_tech = null;
		_numColumns = null;
		_labelWidth = null;
		// Keeps this request's search fields so customSearchFields, rebuilt lazily during the
		// render, can reuse them together with their entered values.
		_prevCustomSearchFields = _customSearchFields;
		_customSearchFields = null;
		// _count restarts so that isStartingRow places the first field at the start of a row.
		_count = 0;
		// Makes clearFields() read the binding again during this render.
		_clearFields = null;
		super.appendToResponse(aResponse,aContext);
	}


 //========================================================
 //				TAKE VALUES FROM REQUEST
 //--------------------------------------------------------
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		// Super runs first so the form values are taken before the qualifier and the field list
		// are built from the current search fields.
		super.takeValuesFromRequest(aRequest,aContext);
		// The parent receives the OR qualifier and the same array that customSearchFields holds.
		setValueForBinding(_searchQualifier(), _QUALIFIER_KEY);
		setValueForBinding(customSearchFields(), _CUSTOM_SEARCH_FIELDS_KEY);
	}
	

 //========================================================
 //					TECH
 //--------------------------------------------------------
	public Tech tech() {
		if (_tech == null) {
			_tech = (Tech)valueForBinding(_TECH_KEY);
		}
		return _tech;
	}
	
 //========================================================
 //					ENTITY TYPE
 //--------------------------------------------------------
	public Number entityType() {
		if (_entityType == null) {
			_entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
		}
		return _entityType;
	}
	
 //========================================================
 //					NUM COLUMNS
 //--------------------------------------------------------
	public int numColumns() {
		if (_numColumns == null) {
			_numColumns = (Number)valueForBinding(_NUM_COLUMNS_KEY);
		}
		// A missing numColumns binding defaults to 1; the value is the modulus in the row layout
		// methods, so it must be nonzero.
		if (_numColumns == null) {
			_numColumns = new Integer(1);
		}
		return _numColumns.intValue();
	}

 //========================================================
 //					CLEAR FIELDS
 //--------------------------------------------------------
	public Boolean clearFields() {
		// Read once per render; when the binding is settable it is reset to FALSE right away, so a
		// true value empties the fields for only one build of customSearchFields.
		if (_clearFields == null) {
			_clearFields = (Boolean)valueForBinding(_CLEAR_FIELDS_KEY);
			_logger.debug("InlineCustomFieldsSearch.clearFields() has binding? " + hasBinding(_CLEAR_FIELDS_KEY));
			_logger.debug("InlineCustomFieldsSearch.clearFields() = " + valueForBinding(_CLEAR_FIELDS_KEY));
			if (_clearFields == null) {
				_clearFields = Boolean.FALSE;
			}
			if (canSetValueForBinding(_CLEAR_FIELDS_KEY)) {
				setValueForBinding(Boolean.FALSE, _CLEAR_FIELDS_KEY);
			}
		}
		return _clearFields;
	}
	
 //========================================================
 //					LABEL WIDTH
 //--------------------------------------------------------
	public String labelWidth() {
		if (_labelWidth == null) {
			Object binding = valueForBinding(_LABEL_WIDTH_KEY);
			// Any bound object is turned into text with toString, so a Number such as 150 becomes
			// "150"; with no binding the result stays null.
			if (binding != null) {
				_labelWidth = binding.toString();
			}
		}
		return _labelWidth;
	}


 //========================================================
 // CLASS: CustomSearchField ***************************
 //--------------------------------------------------------
	public static class CustomSearchField {
		/**
		 * The entered search text; null or empty means this field is not searched.
		 */
		public String value;
		public CustomFieldDefinition fieldDef;

//========================================================
//		TO STRING (for debugging purposes)
//--------------------------------------------------------
		public String toString() {
			// fieldDef must be set, or this throws NullPointerException.
			return fieldDef.label() + " = '" + value + "'";
		}
	} // #### end of CustomSearchField class ####
	

 //========================================================
 //				CUSTOM SEARCH FIELDS
 //--------------------------------------------------------
	private NSArray _prevCustomSearchFields = null;
	/**
	 * Built lazily once per render from the tech's visible definitions; appendToResponse moves it
	 * into _prevCustomSearchFields.
	 */
	private NSArray _customSearchFields = null;

	public NSArray customSearchFields() {
		if (_customSearchFields == null) {
			NSMutableArray searchFields = new NSMutableArray();
			// Definitions come from the tech's preference and the entity type, and
			// CustomFieldUtils then narrows them to those the tech may use.
			NSArray fieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());
			fieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser(fieldDefs, tech());
			
			Enumeration objEnum = fieldDefs.objectEnumerator();
			if (_prevCustomSearchFields == null) {
				_prevCustomSearchFields = new NSArray();
			}
			// Previous objects are reused only when the counts match and the definition at the
			// same index is equal; e.g. with 3 previous and 3 current fields where index 1 has the
			// same definition, that object and its typed value carry over, while any change in
			// count builds all fields fresh and empty.
			int prevCount = _prevCustomSearchFields.count();
			int curCount = fieldDefs.count();
			for (int i = 0; i < fieldDefs.count(); i++) {
				boolean needNew = true;
				if (prevCount == curCount) {
					if (MDSUtils.eoEqualsEo((CustomFieldDefinition)fieldDefs.objectAtIndex(i),
												((CustomSearchField)_prevCustomSearchFields.objectAtIndex(i)).fieldDef)) {
						CustomSearchField prevSearchField = ((CustomSearchField)_prevCustomSearchFields.objectAtIndex(i));
						// With clearFields true, the reused field keeps its place but loses its
						// value; the first clearFields() call in a render also resets the binding.
						if (Boolean.TRUE.equals(clearFields())) {
							prevSearchField.value = null;
						}
						searchFields.addObject(prevSearchField);
						needNew = false;
					}
				}
				if (needNew) {
					// New fields start with a null value, so they add no member to the qualifier
					// until something is entered.
					CustomSearchField searchField = new CustomSearchField();
					searchField.fieldDef = (CustomFieldDefinition)fieldDefs.objectAtIndex(i);
					searchFields.addObject(searchField);
				}
			}
			_customSearchFields = searchFields;
		}
		return _customSearchFields;
	}

 //========================================================
 //					ROW LAYOUT
 //--------------------------------------------------------
	private int _count = 0;
	/**
	 * This also advances _count, so the template must call it once per field and before
	 * isEndingRow; e.g. with 2 columns, field 0 gives start true and end false, and field 1 gives
	 * start false and end true.
	 */
	public boolean isStartingRow() {
		return _count++ % numColumns() == 0;
	}
	
	public boolean isEndingRow() {
		return _count % numColumns() == 0;
	}
	
	/**
	 * Counts the cells needed to pad the last row; the outer modulo gives 0 rather than numColumns
	 * when the last row is already full.
	 */
	public int numEmptyCells() {
		// After all fields are laid out with 3 columns and 4 fields, _count is 4 and this returns
		// 2.
		return (numColumns() - _count % numColumns()) % numColumns();
	}
	
	/**
	 * The label class is always included, and the width attribute is put in front only when
	 * labelWidth is non-empty.
	 */
	public String labelOtherTagString() {
		return labelWidthString() + " class=\"label\"";
	}
	
	public String labelWidthString() {
		String str = "";
		if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
			str = "width=\"" + labelWidth() + "\"";
		}
		return str;
	}

 //========================================================
 //				_SEARCH QUALIFIER
 //--------------------------------------------------------
	private EOQualifier _searchQualifier() {
		// Holds one member per search field with a non-empty value; each member pairs the
		// definition with a caseInsensitiveLike on stringValue, using the value passed through
		// MDSUtils.appendAsterisk.
		NSMutableArray unlimitedCustomFieldQuals = new NSMutableArray();
		Enumeration objEnum = customSearchFields().objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomSearchField aSearchField = (CustomSearchField)objEnum.nextElement();
			if (MDSUtils.isEmptyOrNullString(aSearchField.value)) {
				continue;
			}
			else {
				unlimitedCustomFieldQuals.addObject(
						EOQualifier.qualifierWithQualifierFormat(
								"(customFields.definition = %@) and (customFields.stringValue caseInsensitiveLike %@)",
								new NSArray(new Object[] {aSearchField.fieldDef, MDSUtils.appendAsterisk(aSearchField.value)})));
			}
		}
		
		boolean multipleFields = unlimitedCustomFieldQuals.count() > 1;
		// The members are ORed, so a fetch returns objects that match any one field, and
		// objectsFilteredForMultipleCustomSearchFields later requires all of them; with no values
		// entered the OR has no members.
		EOQualifier qualifier = new EOOrQualifier(unlimitedCustomFieldQuals);
		_logger.debug("Qualifier: " + qualifier);
		return qualifier;
	}


 //========================================================
 //	_GET CUSTOM SEARCH FIELDS FROM QUALIFIER
 //--------------------------------------------------------
	private static NSArray _getCustomSearchFieldsFromQualifier(EOEditingContext ec, EOQualifier qualifier) {
		NSMutableArray customSearchFields = new NSMutableArray();
		// The caller's qualifier must be an EOAndQualifier, or this cast throws
		// ClassCastException; any of its members that is not an OR qualifier is skipped.
		EOAndQualifier fetchQual = (EOAndQualifier)qualifier;
		Enumeration fetchQualEnum = fetchQual.qualifiers().objectEnumerator();
		while (fetchQualEnum.hasMoreElements()) {
			EOQualifier aQual = (EOQualifier)fetchQualEnum.nextElement();
			EOOrQualifier multFieldsQualifier;
			try { // cast aQual to EOOrQualifier
				multFieldsQualifier = (EOOrQualifier)aQual;
				_logger.debug("InlineCustomFieldsSearch._getCustomSearchFieldsFromQualifier(): orQual is " + multFieldsQualifier);
			} catch (ClassCastException e) {
				continue;
			}

			// check to see if we have at least 2 qualifiers since this is required for a "multiple fields" search
			if (multFieldsQualifier.qualifiers().count() < 2) {
				continue;
			}

			Enumeration fieldQualifierEnum = multFieldsQualifier.qualifiers().objectEnumerator();
			while (fieldQualifierEnum.hasMoreElements()) {
				EOAndQualifier fieldQualifier;
				try { // cast current 'search field value' qualifier to EOAndQualifier
					// A member that is not an AND qualifier, or that does not have the shape
					// checked below, ends the scan of this whole OR qualifier through break, not
					// just of that member.
					fieldQualifier = (EOAndQualifier)fieldQualifierEnum.nextElement();
				} catch (ClassCastException e) {
					break;
				}
				
				EOKeyValueQualifier defQual;
				EOKeyValueQualifier valueQual;
				try {
					defQual = (EOKeyValueQualifier)fieldQualifier.qualifiers().objectAtIndex(0);
					valueQual = (EOKeyValueQualifier)fieldQualifier.qualifiers().objectAtIndex(1);
					// The definition clause may come first or second; if only the second names the
					// definition the two are swapped, and if neither does the scan stops.
					if (!defQual.key().startsWith("customFields.definition")) {
						if (!valueQual.key().startsWith("customFields.definition")) {
							break;
						} else {
							// swap the qualifiers
							EOKeyValueQualifier tempQual = valueQual;
							valueQual = defQual;
							defQual = tempQual;
						}
					}
				} catch (ClassCastException e) {
					break;
				}

				CustomSearchField aSearchField = new CustomSearchField();
				_logger.debug("defQual: " + defQual.key() + " = " + defQual.value());
				// The definition is taken directly from a customFields.definition clause or
				// fetched by id for customFields.definitionId; an unknown id or any other key
				// stops the scan.
				if ("customFields.definition".equals(defQual.key())) {
					aSearchField.fieldDef = (CustomFieldDefinition)defQual.value();
				} else if ("customFields.definitionId".equals(defQual.key())) {
					Object defId = defQual.value();
					NSArray objects = EOUtilities.objectsMatchingKeyAndValue(ec, "CustomFieldDefinition", "id", defId);
					if (objects.count() == 0) {
						_logger.warn("Qualifier refers to non-existent custom field definition id " + defId + ". Ignoring...");
						break;
					}
					aSearchField.fieldDef = (CustomFieldDefinition)objects.objectAtIndex(0);
				} else {
					break;
				}
				// The value is whatever pattern the value clause holds, and it must be a String
				// for this cast.
				aSearchField.value = (String)valueQual.value();
				_logger.debug("Created CustomSearchField "+aSearchField+" from qualifier...");
				customSearchFields.addObject(aSearchField);
			}
		}
		return customSearchFields;
	}


 //========================================================
 //		_CUSTOM SEARCH FIELDS KEYED BY CUSTOM FIELD DEF ID
 //--------------------------------------------------------
	private static NSDictionary _customSearchFieldsKeyedByCustomFieldDefId(EOEditingContext ec, NSArray customSearchFields) {
		// Two search fields with the same definition id leave only the later one, so the caller's
		// count is a count of distinct definitions.
		NSMutableDictionary dict = new NSMutableDictionary();
		Enumeration objEnum = customSearchFields.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomSearchField searchField = (CustomSearchField)objEnum.nextElement();
			dict.setObjectForKey(searchField, searchField.fieldDef.id());
		}
		return dict;
	}
	
}  //#### END OF InlineCustomFieldsSearch CLASS ####
