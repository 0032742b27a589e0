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

/**
 * Renders custom field search inputs and turns them into a fetch qualifier. The static helpers
 * later filter the fetched objects in memory.
 */
public class InlineCustomFieldsSearch extends WOComponent {

    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsSearch.class);

    // binding keys
    private static final String _TECH_KEY = "tech";
    private static final String _ENTITY_TYPE_KEY = "entityType";
    private static final String _QUALIFIER_KEY = "qualifier";
    private static final String _NUM_COLUMNS_KEY = "numColumns";
    private static final String _CUSTOM_SEARCH_FIELDS_KEY = "customSearchFields";
    private static final String _CLEAR_FIELDS_KEY = "clearFields";

    // instance variables
    //   - value caches
    private Tech _tech;
    private Number _entityType;
    private Number _numColumns;
    private NSArray _prevCustomSearchFields = null; // used to preserve search fields between responses
    private NSArray _customSearchFields = null;
    private int _count = 0; // used to compute which columns fall at the beginning/end of a row
    //   - settable bindings
    public Boolean _clearFields;
    //   - iteration vars
    public CustomSearchField aCustomSearchField;

    public InlineCustomFieldsSearch(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        _tech = null;
        _numColumns = null;
        // The previous fields are kept so customSearchFields() can carry typed values into the
        // next response.
        _prevCustomSearchFields = _customSearchFields;
        _customSearchFields = null;
        // The cell counter restarts so row layout begins at column zero. The clear flag is reset
        // so its binding is read again.
        _count = 0;
        _clearFields = null;
        
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // super runs first so submitted values land in the CustomSearchField objects before the
        // qualifier is built from them.
        super.takeValuesFromRequest(aRequest, aContext);

        // Alter qualifier binding with search info from this component.
        setValueForBinding(_searchQualifier(), _QUALIFIER_KEY);

        // Push the current search fields back to the binding.
        setValueForBinding(customSearchFields(), _CUSTOM_SEARCH_FIELDS_KEY);
    }


    // component specific API

    public Tech tech() {

        if (_tech == null) {
            _tech = (Tech) valueForBinding(_TECH_KEY);
        }

        return _tech;
    }

    public Number entityType() {

        if (_entityType == null) {
            _entityType = (Number) valueForBinding(_ENTITY_TYPE_KEY);
        }

        return _entityType;
    }

    public int numColumns() {
        
        if (_numColumns == null) {
            // set initial num columns value
            _numColumns = (Number) valueForBinding(_NUM_COLUMNS_KEY);
        }
        
        // test if initial value was computed (null does not
        // evaluate to 0)
        if (_numColumns == null) {
            // either no binding was set
            //    or it was computed to null
            // set default num columns value
            _numColumns = new Integer(1);
        }
        
        // This is used as a divisor in the row helpers, so a bound value of 0 throws
        // ArithmeticException there.
        return _numColumns.intValue();
    }

    public Boolean clearFields() {

        // The flag is read once per response. The binding is then reset to FALSE, so a clear
        // request affects only one render.
        if (_clearFields == null) {

            // fetch initial value from binding.
            _clearFields = (Boolean) valueForBinding(_CLEAR_FIELDS_KEY);

            _logger.debug("InlineCustomFieldsSearch.clearFields() has binding? " + hasBinding(_CLEAR_FIELDS_KEY));
            _logger.debug("InlineCustomFieldsSearch.clearFields() = " + valueForBinding(_CLEAR_FIELDS_KEY));

            if (_clearFields == null) {
                _clearFields = Boolean.FALSE;
            }
            
            // The binding is reset only when the parent allows setting it. Otherwise the parent's
            // value is read again on the next response.
            if (canSetValueForBinding(_CLEAR_FIELDS_KEY)) {
                setValueForBinding(Boolean.FALSE, _CLEAR_FIELDS_KEY);
            }
            
        }

        return _clearFields;
    }
    
    public NSArray customSearchFields() {
        
        if (_customSearchFields == null) {

            // get relevant custom field definitions
            NSMutableArray searchFields = new NSMutableArray();
            // tech() must be bound, because preference() is called on it.
            NSArray fieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(), entityType());

            // filter field defs for this user
            fieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser(fieldDefs, tech());
            fieldDefs.objectEnumerator();

            // If we haven't seen custom search fields before, init to empty array
            if (_prevCustomSearchFields == null) _prevCustomSearchFields = new NSArray();

            // To aid clearing, first capture previous array count.
            int prevCount = _prevCustomSearchFields.count();
            // Also capture current field def count.
            int curCount = fieldDefs.count();

            // Preserve previous input and append new fields if there was any
            // and the field def is the same.
            for (int i = 0; i < fieldDefs.count(); i++) {
                // A previous object is reused only when the counts match and the definition at the
                // same index is the same EO, so typed values survive. Any change in the count
                // discards every previous value. The count test runs first, which keeps
                // objectAtIndex(i) within the previous array.
                boolean needNew = true;

                // If field def count was the same and previous field def was the same
                if (prevCount == curCount
                    && MDSUtils.eoEqualsEo((CustomFieldDefinition) fieldDefs.objectAtIndex(i),
                           ((CustomSearchField) _prevCustomSearchFields.objectAtIndex(i)).fieldDef)) {

                    // use object from previous array.
                    CustomSearchField prevSearchField = (CustomSearchField) _prevCustomSearchFields.objectAtIndex(i);
                    // Clearing empties the value but keeps the same object.
                    if (Boolean.TRUE.equals(clearFields())) {
                        prevSearchField.value = null;
                    }
                    searchFields.addObject(prevSearchField);
                }
                else {

                    // create new search field object
                    CustomSearchField searchField = new CustomSearchField();
                    // A new field starts with a null value, so it adds nothing to the qualifier.
                    searchField.fieldDef = (CustomFieldDefinition) fieldDefs.objectAtIndex(i);

                    // add to new search fields array.
                    searchFields.addObject(searchField);
                }
            }

            // Cached until the next appendToResponse.
            _customSearchFields = searchFields;
        }

        return _customSearchFields;
    }

    /**
     * Post-increment: each call advances the counter, so call it exactly once per cell. With 3
     * columns it returns true at counts 0, 3 and 6.
     */
    public boolean isStartingRow() {
        return _count++ % numColumns() == 0;
    }

    public boolean isEndingRow() {
        return _count % numColumns() == 0;
    }

    /**
     * For example, 7 cells over 3 columns leave 2 empty cells.
     */
    public int numEmptyCells() {
        return (numColumns() - _count % numColumns()) % numColumns();
    }

    /**
     * @return qualifier based on non-empty search fields.
     */
    private EOQualifier _searchQualifier() {

        NSMutableArray unlimitedCustomFieldQuals = new NSMutableArray();

        // Construct a qual for each non-null search field value.
        for (Enumeration enumeration = customSearchFields().objectEnumerator();
             enumeration.hasMoreElements();) {

            CustomSearchField aSearchField = (CustomSearchField) enumeration.nextElement();

            // Null or empty values add no qualifier.
            if (!MDSUtils.isEmptyOrNullString(aSearchField.value)) {

                EOQualifier innerQual =
                    EOQualifier.qualifierWithQualifierFormat("(customFields.definition = %@) and (customFields.stringValue caseInsensitiveLike %@)",
                                                             new NSArray(new Object[] {aSearchField.fieldDef,
                                                                                      MDSUtils.appendAsterisk(aSearchField.value)}));

                // Add individual qual to array of per-field quals.
                unlimitedCustomFieldQuals.addObject(innerQual);
            }
        }
        
        boolean multipleFields = unlimitedCustomFieldQuals.count() > 1;

        EOQualifier qualifier = null;
        
        // Fields are ORed, so the fetch returns objects matching any one of them.
        // objectsFilteredForMultipleCustomSearchFields narrows the result to objects matching all
        // of them. With no non-empty field the OR has no children.
        qualifier = new EOOrQualifier(unlimitedCustomFieldQuals);

        _logger.debug("Qualifier: " + qualifier);

        return qualifier;
    }



    // CustomField Convenience API

    /**
     *
     * @param qualifier  the ORed AND qualifier, to be parsed for custom field info.
     * @return the custom search fields found in the qualifier.
     */
    private static NSArray _getCustomSearchFieldsFromQualifier(EOQualifier qualifier) {

        // This qualifier will look something like:
        //   (customFields.stringValue caseInsensitiveLike %@)
        //     and (
        //            (
        //                 (customFields.definition = %@) and (customFields.stringValue caseInsensitiveLike %@)
        //           ) or (
        //                 (customFields.definition = %@) and (customFields.stringValue caseInsensitiveLike %@)
        //           )
        //         )
        //
        // extract NSArray [CustomFieldDefinition, String]

        NSMutableArray customSearchFields = new NSMutableArray();
        // Throws ClassCastException unless the top level is an AND qualifier.
        EOAndQualifier fetchQual = (EOAndQualifier) qualifier;

        // enumerate over qualifiers
        Enumeration fetchQualEnum = fetchQual.qualifiers().objectEnumerator();
        while (fetchQualEnum.hasMoreElements()) {

            // grab next qualifier
            EOQualifier aQual = (EOQualifier) fetchQualEnum.nextElement();
            // attempt to downcast to EOOrQualifier
            EOOrQualifier multFieldsQualifier;
            // Children that are not OR qualifiers are skipped.
            try {
                multFieldsQualifier = (EOOrQualifier) aQual;
                _logger.debug("InlineCustomFieldsSearch._getCustomSearchFieldsFromQualifier(): orQual is " + multFieldsQualifier);
            } catch (ClassCastException e) {
                continue;
            }

            // if it's an OR with at least 2 quals, then maybe it's one of ours...
            if (multFieldsQualifier.qualifiers().count() < 2) continue;

            // Only ORs with two or more children get this far.
            Enumeration fieldQualifierEnum = multFieldsQualifier.qualifiers().objectEnumerator();
            while (fieldQualifierEnum.hasMoreElements()) {

                EOAndQualifier fieldQualifier;
                try {
                    fieldQualifier = (EOAndQualifier) fieldQualifierEnum.nextElement();
                } catch (ClassCastException e) {
                    // The first child of the wrong shape stops reading this OR. Fields already
                    // parsed are kept.
                    break;
                }

                EOKeyValueQualifier defQual;
                EOKeyValueQualifier valueQual;
                try {
                    // Index 0 must be the definition test and index 1 the value test, the order
                    // used in _searchQualifier.
                    defQual = (EOKeyValueQualifier) fieldQualifier.qualifiers().objectAtIndex(0);
                    valueQual = (EOKeyValueQualifier) fieldQualifier.qualifiers().objectAtIndex(1);
                } catch (ClassCastException e) {
                    break;
                }

                CustomSearchField aSearchField = new CustomSearchField();

                try {
                    aSearchField.fieldDef = (CustomFieldDefinition) defQual.value();
                    aSearchField.value = (String) valueQual.value();
                } catch (ClassCastException e) {
                    break;
                }

                _logger.debug("Created CustomSearchField " + aSearchField + " from qualifier...");

                customSearchFields.addObject(aSearchField);
            }
        }

        return customSearchFields;
    }

    /**
     *
     * @param ec  editing context (unused)
     * @param customSearchFields  the search fields to key
     * @return the search fields keyed by their custom field definition id.
     */
    private static NSDictionary _customSearchFieldsKeyedByCustomFieldDefId(EOEditingContext ec, NSArray customSearchFields) {

        // Keyed by definition id. If two fields share a definition, the last one wins.
        NSMutableDictionary dict = new NSMutableDictionary();

        for (Enumeration enumeration = customSearchFields.objectEnumerator(); enumeration.hasMoreElements();) {
            CustomSearchField searchField = (CustomSearchField) enumeration.nextElement();
            dict.setObjectForKey(searchField, searchField.fieldDef.id());
        }

        return dict;
    }

    /**
     * Keeps only objects whose custom fields match every search field, case-insensitively. A field
     * the object lacks, or has no value for, fails the object.
     */
    public static NSArray objectsFilteredForMultipleCustomSearchFields(NSArray /* of Tickets or Assets */ objects, EOQualifier qualifier) {

        // Ensure we have something to filter...
        if (objects.count() == 0) return objects;

        // Extract the custom search fields from the fetch qualifier.
        NSArray customSearchFields = _getCustomSearchFieldsFromQualifier(qualifier);

        // The list is non-empty at this point, so index 0 exists.
        EOEditingContext ec = ((EOEnterpriseObject) objects.objectAtIndex(0)).editingContext();

        NSMutableArray filteredObjects = new NSMutableArray();

        // key the search fields by custom field definition id
        NSDictionary searchFieldsDict = _customSearchFieldsKeyedByCustomFieldDefId(ec, customSearchFields);

        // With fewer than two distinct definitions the fetched list is returned unchanged.
        if (searchFieldsDict.allKeys().count() < 2) return objects;

        _logger.debug("InlineCustomFieldsSearch: search field dict from qualifier: "
                + searchFieldsDict);

        Enumeration enumeration = objects.objectEnumerator();
        while (enumeration.hasMoreElements()) {

            EOEnterpriseObject eo = (EOEnterpriseObject) enumeration.nextElement();
            boolean objectMatches = true;
            CustomFieldHandler handler = (CustomFieldHandler) eo.valueForKey("customFieldHandler");
            NSArray customFields = handler.customFieldsPaddedHeavy();

            // Iterate over eo's custom fields, testing if they match the
            // appropriate key-value in the search fields dict.
            Enumeration fieldEnum = customFields.objectEnumerator();
            // Stops at the first field that fails.
            while (objectMatches && fieldEnum.hasMoreElements()) {

                // get next custom field
                CustomField aCustomField = (CustomField) fieldEnum.nextElement();

                // skip fields which are null.
                // (we should never have this situation (see heavy padding), but double check just in case)
                if (aCustomField == null) continue;

                _logger.debug("Looking up search field entry for custom field def "
                        + aCustomField.definition().label() + "...");

                CustomSearchField searchField = (CustomSearchField) searchFieldsDict.objectForKey(aCustomField.definition().id());

                // If we have an entry (value) for this key (definition), then test it against the custom field's value

                if (searchField != null && !MDSUtils.isEmptyOrNullString(searchField.value)) {

                    // trim leading and trailing spaces
                    searchField.value = searchField.value.trim();

                    _logger.debug("  Checking whether " + searchField.fieldDef.label() + " value '"
                            + aCustomField.stringValue() + "' matches '" + searchField.value + "' ...");

                    // If the ticket/asset being tested has no value or the value does not match, then
                    // the ticket/asset does not match the custom search fields overall

                    if (MDSUtils.isEmptyOrNullString(aCustomField.stringValue())) {
                        // An empty value on the object never matches a non-empty search value.
                        objectMatches = false;
                    }
                    else {
                        // The search value is used as the like pattern as it stands, without the
                        // appendAsterisk step the fetch qualifier applies.
                        EOQualifier fieldQual =
                            EOQualifier.qualifierWithQualifierFormat("stringValue caseInsensitiveLike %@",
                                                                     new NSArray(searchField.value));

                        // The comparison is case-insensitive.
                        objectMatches = fieldQual.evaluateWithObject(aCustomField);

                        _logger.debug("    Matches? " + objectMatches);
                    }
                }
                else {
                    _logger.debug("  No search field for this def.");
                }
            }

            if (objectMatches) {
                _logger.debug("  Object matches!");
                filteredObjects.addObject(eo);
            }
            else {
                _logger.debug("  Object doesn't match.");
            }
        }

        return filteredObjects;
    }

    public static class CustomSearchField {
        public String value;
        public CustomFieldDefinition fieldDef;

        public String toString() {
            // fieldDef must be set, or this throws NullPointerException.
            return fieldDef.label() + " = '" + value + "'";
        }
    }
}
