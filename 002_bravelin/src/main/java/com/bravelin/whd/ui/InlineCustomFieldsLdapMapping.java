/*
 * Lets a page edit the custom field values held in an LDAP connection's custom field attributes
 * dictionary, keyed by each definition's id as a string. Bindings are read lazily through explicit
 * valueForBinding calls and cached. The caches for the connection and the detected attribute
 * arrays are cleared before each render. The template's iteration sets aCustomFieldDefinition, and
 * customFieldValue and setCustomFieldValue use it to pick the dictionary key, so it must be set
 * before either is called.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.LdapConnection;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class InlineCustomFieldsLdapMapping extends WOComponent {

    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsLdapMapping.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    // binding keys
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _LDAP_CONNECTION_KEY = "ldapConnection";
    /**
     * Both detected-attribute bindings are required; their accessors throw a RuntimeException when
     * the binding is absent.
     */
    private static final String _DETECTED_ATTRIBUTE_LABELS_KEY = "detectedAttributeLabels";
    private static final String _DETECTED_ATTRIBUTE_VALUES_KEY = "detectedAttributeValues";

    // instance variables
    //   - src binding caches
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Null means not fetched yet for the current render; appendToResponse resets these three
     * caches to null.
     */
    private LdapConnection _ldapConnection;
    private NSArray _detectedAttributeLabels;
    private NSArray _detectedAttributeValues;
    //   - iteration vars
    public CustomFieldDefinition aCustomFieldDefinition;

    public InlineCustomFieldsLdapMapping(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding synchronisation, so values arrive only through
     * the valueForBinding calls in the accessors below.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // Clearing the caches first makes this render read the bindings afresh;
        // _dialogMessageObjectCache is not cleared, so it keeps the first object it got for as
        // long as this component instance lives.
        _ldapConnection = null;
        _detectedAttributeLabels = null;
        _detectedAttributeValues = null;

        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    // component specific API

    public DialogMessage dialogMessageObject() {
		// When the binding is absent or yields null, a new DialogMessage is created and cached, so
		// this accessor never returns null.
		if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

            if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
            }
        }

        return _dialogMessageObjectCache;
    }

    public LdapConnection ldapConnection() {

        // A null result is not remembered, so an unbound or null binding is read again on every
        // call.
        if (_ldapConnection == null) {
            _ldapConnection = (LdapConnection) valueForBinding(_LDAP_CONNECTION_KEY);
        }

        return _ldapConnection;
    }

    public NSArray detectedAttributeLabels() {

        if (_detectedAttributeLabels == null) {

            // Only the binding's presence is checked; a bound null passes, is returned as null and
            // is read again on the next call.
            if (!this.hasBinding(_DETECTED_ATTRIBUTE_LABELS_KEY)) {
                throw new RuntimeException("INTERNAL ERROR: '" + _DETECTED_ATTRIBUTE_LABELS_KEY
                        + "' of '" + this.getClass().getName() + "' must be bound.");
            }

            _detectedAttributeLabels = (NSArray) valueForBinding(_DETECTED_ATTRIBUTE_LABELS_KEY);
        }

        return _detectedAttributeLabels;
    }

    public NSArray detectedAttributeValues() {
        if (_detectedAttributeValues == null) {

            if (!this.hasBinding(_DETECTED_ATTRIBUTE_VALUES_KEY)) {
                throw new RuntimeException("INTERNAL ERROR: '" + _DETECTED_ATTRIBUTE_VALUES_KEY
                        + "' of '" + this.getClass().getName() + "' must be bound.");
            }

            _detectedAttributeValues = (NSArray) valueForBinding(_DETECTED_ATTRIBUTE_VALUES_KEY);
        }

        return _detectedAttributeValues;
    }

    /**
     * Helper binding for lookup of a custom field value in the custom field attributes dictionary.
     * @return single custom field value.
     */
    public String customFieldValue() {
		// Uses the same string key as setCustomFieldValue, so a value written there is found here;
		// returns null when no entry exists for the current definition.
		return (String) ldapConnection().customFieldAttributesDict().objectForKey(this.aCustomFieldDefinition.id().toString());
    }

    /**
     * Helper binding for storing a custom field value in the custom field attributes dictionary.
     * @param newCustomFieldValue custom field value to set.
     */
    public void setCustomFieldValue(String newCustomFieldValue) {

        Object value = newCustomFieldValue;

        // If value is null remove possible old value
        if (value == null) {
            // A null value removes the entry rather than storing it, because NSMutableDictionary
            // does not accept null values; a cleared field therefore leaves no key behind.
            ldapConnection().customFieldAttributesDict().removeObjectForKey(this.aCustomFieldDefinition.id().toString());
        }
        else {
            ldapConnection().customFieldAttributesDict().setObjectForKey(value, this.aCustomFieldDefinition.id().toString());
        }
    }

    /**
     *
     * @return true if we will choose and display schema attributes for mapping to custom fields.
     */
    public boolean gotAttributesForCustomSchema() {
        // The null check runs before count(), so a null array gives false. An empty array also
        // gives false, and so does detection being off, even when attributes were found.
        return ldapConnection().detectSchemaBoolean()
                && this.detectedAttributeValues() != null
                && this.detectedAttributeValues().count() > 0;
    }
}
