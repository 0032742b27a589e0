/*
 * Account preferences page that extends LoginPref with a password-reset choice shown as a single
 * popup of numbered options. Before each render, _initLabelsAndValues rebuilds a map from option
 * numbers to reset-attribute constants: 1 to 3 for the fixed choices and 4 upward for each client
 * custom field definition. It sorts the numbers and builds a label array in the same order.
 * selectedResetAttribute and setSelectedResetAttribute convert between those numbers and the
 * preference's passwordResetAttribute and passwordResetCustomFieldDef, so they depend on the maps
 * built during the previous render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

public class AccountPrefs extends LoginPref {

    /**
     * The values and labels arrays are parallel: the label at each index belongs to the option
     * number at the same index.
     */
    private NSArray _passwordAttributeSelectionValues;
    private NSArray _passwordAttributeSelectionLabels;
    /**
     * Maps each option number to its reset-attribute constant; every number from 4 upward maps to
     * PASSWORD_RESET_CUSTOM_FIELD.
     */
    private NSMutableDictionary _resetAttributesValues;
    private NSMutableDictionary _resetAttributesLabels;
    private NSDictionary _resetAttributesValuesForCustomFields;
    private NSDictionary _resetAttributesLabelsForCustomFields;
    /**
     * Maps option numbers 4 and above to the CustomFieldDefinition each one stands for.
     */
    private NSDictionary _customFieldDefsForSelectionValues;

    public AccountPrefs(WOContext context) {
        super(context);
    }

    public String acceptedLocationDomains() {
        return EmailDomainFilter.acceptedLocationDomainsString(aPreference);
    }

// Password Reset

    public NSArray passwordAttributeSelectionValues() {
        return _passwordAttributeSelectionValues;
    }

    public NSArray passwordAttributeSelectionLabels() {
        return _passwordAttributeSelectionLabels;
    }

    /**
     * For a non-custom attribute, the option number is found by reverse lookup of the constant,
     * where keys 1 to 3 each hold a distinct constant. For a custom field, it is found by reverse
     * lookup of the stored definition; if that definition is no longer among the client
     * definitions, it falls back to Random's key 1. For example, with the second client definition
     * stored, this returns 5.
     */
    public Number selectedResetAttribute() {  // Accessor
        Number selectionValue;
        if (!Preference.PASSWORD_RESET_CUSTOM_FIELD.equals(aPreference.passwordResetAttribute())) {
            selectionValue = (Number)_resetAttributesValues.allKeysForObject(aPreference.passwordResetAttribute()).objectAtIndex(0);
        } else {
            NSArray fieldDefs = _customFieldDefsForSelectionValues.allKeysForObject(aPreference.passwordResetCustomFieldDef());
            if (fieldDefs.count() == 0) {
                selectionValue = (Number)_resetAttributesValues.allKeysForObject(Preference.PASSWORD_RESET_RANDOM).objectAtIndex(0);
            } else {
                selectionValue = (Number)fieldDefs.objectAtIndex(0);
            }
        }
        return selectionValue;
    }
    /**
     * For example, value 2 sets PASSWORD_RESET_EMAIL and clears the definition, while value 5 sets
     * PASSWORD_RESET_CUSTOM_FIELD and the definition mapped to 5.
     */
    public void setSelectedResetAttribute(Number value) {  // Mutator
        aPreference.setPasswordResetAttribute((Number)_resetAttributesValues.objectForKey(value));
        if (Preference.PASSWORD_RESET_CUSTOM_FIELD.equals(aPreference.passwordResetAttribute())) {
            aPreference.setPasswordResetCustomFieldDef((CustomFieldDefinition)_customFieldDefsForSelectionValues.objectForKey(value));
        } else {
            aPreference.setPasswordResetCustomFieldDef(null);
        }
    }

    /**
     * With two client definitions labelled "Dept" and "Site", the values become [1,2,3,4,5] and
     * the labels become ["Random","E-Mail","User Name","Dept","Site"].
     */
    private void _initLabelsAndValues(Preference preference) {
        // SELECTION VALUES
        // Special values are set up for custom fields and then all values are sorted.
        _resetAttributesValues = new NSMutableDictionary();
        _resetAttributesValues.setObjectForKey(Preference.PASSWORD_RESET_RANDOM, new Integer(1));
        _resetAttributesValues.setObjectForKey(Preference.PASSWORD_RESET_EMAIL, new Integer(2));
        _resetAttributesValues.setObjectForKey(Preference.PASSWORD_RESET_USERNAME, new Integer(3));
        _initResetSelectionsForCustomFieldsUsingBaseIndex(preference, 4);
        _resetAttributesValues.addEntriesFromDictionary(_resetAttributesValuesForCustomFields);
        // Sort selection values by integer value
        _passwordAttributeSelectionValues = EOSortOrdering.sortedArrayUsingKeyOrderArray(_resetAttributesValues.allKeys(),
                                                                                         new NSArray(new EOSortOrdering("intValue",
                                                                                                                        EOSortOrdering.CompareAscending)));
        // SELECTION LABELS
        _resetAttributesLabels = new NSMutableDictionary();
        _resetAttributesLabels.setObjectForKey("Random", new Integer(1));
        _resetAttributesLabels.setObjectForKey("E-Mail", new Integer(2));
        _resetAttributesLabels.setObjectForKey("User Name", new Integer(3));
        // Merge labels for custom fields
        _resetAttributesLabels.addEntriesFromDictionary(_resetAttributesLabelsForCustomFields);
        // Now set up the label array using the value array
        NSMutableArray selectionLabels = new NSMutableArray();
        Number value;
        for (Enumeration objEnum=_passwordAttributeSelectionValues.objectEnumerator();
             objEnum.hasMoreElements();) {
            value = (Number)objEnum.nextElement();
            selectionLabels.addObject(_resetAttributesLabels.objectForKey(value));
        }
        _passwordAttributeSelectionLabels = selectionLabels;
    }

    /**
     * Option numbers are assigned consecutively from baseIdx in the order the definitions are
     * returned, so one definition never shares a number with another.
     */
    private void _initResetSelectionsForCustomFieldsUsingBaseIndex(Preference preference, int baseIdx) {
        NSArray clientFieldDefs;
        NSMutableDictionary defsForSelections = new NSMutableDictionary();
        NSMutableDictionary resetAttributesValuesForSelections = new NSMutableDictionary();
        NSMutableDictionary resetAttributesLabelsForSelections = new NSMutableDictionary();
        CustomFieldDefinition def;
        int idx = baseIdx;

        // NOTE: Uses ALL Custom Field Defs for PREFERENCE, not just for user's client!
        // Client
        clientFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(aPreference(), CustomField.CLIENT_TYPE);
        for (Enumeration objEnum=clientFieldDefs.objectEnumerator(); objEnum.hasMoreElements();) {
            def = (CustomFieldDefinition)objEnum.nextElement();
            // A local instance in the preference's editing context is what
            // setSelectedResetAttribute later assigns to the preference.
            def = (CustomFieldDefinition)MDSUtils.localInstanceOfObject(aPreference().editingContext(), def); // re-insert CustomFieldDef into local EC.
            defsForSelections.setObjectForKey(def, new Integer(idx));
            resetAttributesValuesForSelections.setObjectForKey(Preference.PASSWORD_RESET_CUSTOM_FIELD, new Integer(idx));
            resetAttributesLabelsForSelections.setObjectForKey(def.label(), new Integer(idx));
            idx++;
        }

        _customFieldDefsForSelectionValues = defsForSelections;
        _resetAttributesValuesForCustomFields = resetAttributesValuesForSelections;
        _resetAttributesLabelsForCustomFields = resetAttributesLabelsForSelections;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The maps must exist before super renders the popup, and the next request's setter relies
        // on the maps built here.
        _initLabelsAndValues(aPreference);
        super.appendToResponse(aResponse, aContext);
    }

// True when the session preference's login attribute is 2.
    public boolean userNameRequired() {
        // Reads the session's preference rather than aPreference, boxing the constant so equals
        // compares two Number objects.
        return new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(((Session)session()).aPreference().loginAttribute());
    }

}
