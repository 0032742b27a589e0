/*
 * Edits the string values that the bound LDAP connection keeps in its customFieldAttributesDict,
 * one per custom field definition, keyed by the definition's id. Bindings are read by hand and
 * cached lazily. appendToResponse clears most of those caches before each render. The detected
 * attribute label and value arrays are required bindings. gotAttributesForCustomSchema reports
 * whether schema detection found any values to offer.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.LdapConnection;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class InlineCustomFieldsLdapMapping extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsLdapMapping.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    public InlineCustomFieldsLdapMapping(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding synchronisation, so the accessors below read
     * bindings themselves.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // drop values cached from the bindings
        _ldapConnection = null;
        _detectedAttributeLabels = null;
        _detectedAttributeValues = null;
        _labelWidth = null;

        // The dialog message cache is not cleared here, so a DialogMessage created by
        // dialogMessageObject() lasts for the life of this component instance.
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        // An unbound or null binding falls back to a new DialogMessage. It is cached, so later
        // calls share that one object.
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding("dialogMessageObject");
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    private LdapConnection _ldapConnection;
    public LdapConnection ldapConnection() {
        if (_ldapConnection == null) {
            _ldapConnection = (LdapConnection)valueForBinding("ldapConnection");
        }
        return _ldapConnection;
    }
    private NSArray _detectedAttributeLabels;
    /** Throws if not bound; the bound array may be empty. */
    public NSArray detectedAttributeLabels() {
        if (_detectedAttributeLabels == null) {
            // A missing binding throws at once. A binding that yields null is allowed but stays
            // uncached and is read again on the next call.
            if (!hasBinding("detectedAttributeLabels")) { throw new RuntimeException("INTERNAL ERROR: 'detectedAttributeLabels' of '" + getClass().getName() + "' must be bound."); }
            _detectedAttributeLabels = (NSArray)valueForBinding("detectedAttributeLabels");
        }
        return _detectedAttributeLabels;
    }
    private NSArray _detectedAttributeValues;
    /** Throws if not bound; the bound array may be empty. */
    public NSArray detectedAttributeValues() {
        if (_detectedAttributeValues == null) {
            if (!hasBinding("detectedAttributeValues")) { throw new RuntimeException("INTERNAL ERROR: 'detectedAttributeValues' of '" + getClass().getName() + "' must be bound."); }
            _detectedAttributeValues = (NSArray)valueForBinding("detectedAttributeValues");
        }
        return _detectedAttributeValues;
    }
    private String _labelWidth;
    /** if null, don't insert a width tag */
    public String labelWidth() {
        if (_labelWidth == null) {
            Object binding = valueForBinding("labelWidth");
            if (binding != null) {
                _labelWidth = binding.toString();
            }
        }
        return _labelWidth;
    }

    public CustomFieldDefinition aCustomFieldDefinition;
    public String customFieldValue() {
        // The key is the definition id's string form, e.g. id 7 gives key "7". The stored value is
        // cast to String.
        return (String)ldapConnection().customFieldAttributesDict().objectForKey(aCustomFieldDefinition.id().toString());
    }
    public void setCustomFieldValue(String newCustomFieldValue) {
        Object value = newCustomFieldValue;
        // Null removes the key instead of storing it, so a later customFieldValue() read returns
        // null.
        if (value == null) {
            ldapConnection().customFieldAttributesDict().removeObjectForKey(aCustomFieldDefinition.id().toString());
        } else {
            ldapConnection().customFieldAttributesDict().setObjectForKey(value, aCustomFieldDefinition.id().toString());
        }
    }

    public boolean gotAttributesForCustomSchema() {
        // This short-circuits. With schema detection off, detectedAttributeValues() is never
        // called, so its binding check cannot throw. A null or empty array also gives false.
        return ldapConnection().detectSchemaBoolean() && (detectedAttributeValues() != null) && (detectedAttributeValues().count() > 0);
    }

    /** Puts width tag if set and uses label CSS class. */
    public String labelOtherTagString() {
        // The class is fixed to label. With no width the string starts with a space.
        return labelWidthString() + " class=\"label\"";
    }
    public String labelWidthString() {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
            str = "width=\"" + labelWidth() + "\"";
        }
        return str;
    }

    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _LDAP_CONNECTION_KEY = "ldapConnection";
    private static final String _DETECTED_ATTRIBUTE_LABELS_KEY = "detectedAttributeLabels";
    private static final String _DETECTED_ATTRIBUTE_VALUES_KEY = "detectedAttributeValues";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
}
