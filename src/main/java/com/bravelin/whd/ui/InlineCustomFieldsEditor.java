/*
 * Renders a bound custom field handler's fields as label and data table cells, editable or
 * read-only according to the edit mode and the current user. Bindings are pulled by hand through
 * valueForBinding and cached lazily in fields. appendToResponse clears those caches, so each
 * render reads fresh bindings. Per-field methods work on the public aCustomField and pass
 * currentUser() to its definition to decide visibility, editability and the required marker.
 * Helpers build the width and class attribute strings for the cells, and the two email flags
 * decide how empty fields are treated in email output.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.HelpdeskUser;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Shows the visible custom fields of a custom field handler, editable or
 * read-only depending on the edit mode and the current user.
 */
public class InlineCustomFieldsEditor extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsEditor.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    public InlineCustomFieldsEditor(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding synchronisation, so each accessor below reads
     * its own binding and caches it.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // drop values cached from the bindings
        _customFieldHandler = null;
        _editMode = null;
        _currentUser = null;
        _formatForHtmlEmail = null;
        _formatForTextEmail = null;
        _visibleCustomFieldsPaddedHeavy = null;
        _labelWidth = null;

        // The caches are cleared before super renders so that this render reads every binding
        // fresh. aCustomField is not among them.
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private CustomFieldHandler _customFieldHandler = null;
    /**
     * A null result is not cached, so an unbound handler is looked up again on every call.
     */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            _customFieldHandler = (CustomFieldHandler)valueForBinding("customFieldHandler");
        }
        return _customFieldHandler;
    }
    private Boolean _editMode = null;
    private HelpdeskUser _currentUser;
    private Boolean _formatForHtmlEmail;
    private Boolean _formatForTextEmail;
    /**
     * A missing or null binding becomes Boolean.FALSE and is cached, so callers never get null and
     * editing is off by default.
     */
    public Boolean editMode() {
        if (_editMode == null) {
            _editMode = (Boolean)valueForBinding("editMode");
            if (_editMode == null) {
                _editMode = Boolean.FALSE;
            }
        }
        return _editMode;
    }
    public String labelTdClass() {
        String value = (String)valueForBinding("labelTdClass");
        if (value == null) { value = "label"; }
        return value;
    }
    /**
     * Falls back to labelTdClass(), which falls back to "label", so with neither bound, required
     * labels also get "label".
     */
    public String labelRequiredTdClass() {
        String value = (String)valueForBinding("labelRequiredTdClass");
        if (value == null) { value = labelTdClass(); }
        return value;
    }
    public String dataTdClass() {
        String value = (String)valueForBinding("dataTdClass");
        if (value == null) { value = "data"; }
        return value;
    }
    public HelpdeskUser currentUser() {
        if (_currentUser == null) {
            _currentUser = (HelpdeskUser) valueForBinding("currentUser");
            // A null binding throws on first use. Every per-field permission check passes this
            // user on to the field definition.
            if (_currentUser == null) { throw new RuntimeException("INTERNAL ERROR: 'currentUser' is a required binding for InlineCustomFieldsEditor."); }
        }
        return _currentUser;
    }
    /**
     * Null defaults to FALSE here and in formatForTextEmail, so isEmail() can unbox both safely.
     */
    public Boolean formatForHtmlEmail() {
        if (_formatForHtmlEmail == null) {
            _formatForHtmlEmail = (Boolean)valueForBinding("formatForHtmlEmail");
            if (_formatForHtmlEmail == null) {
                _formatForHtmlEmail = Boolean.FALSE;
            }
        }
        return _formatForHtmlEmail;
    }
    public Boolean formatForTextEmail() {
        if (_formatForTextEmail == null) {
            _formatForTextEmail = (Boolean)valueForBinding("formatForTextEmail");
            if (_formatForTextEmail == null) {
                _formatForTextEmail = Boolean.FALSE;
            }
        }
        return _formatForTextEmail;
    }
    private String _labelWidth;
    /** if null, don't insert a width tag */
    public String labelWidth() {
        // Any bound object becomes text via toString, e.g. Integer 120 gives "120". An unbound
        // value leaves the cache null, so it is looked up again on the next call.
        if (_labelWidth == null) {
            Object binding = valueForBinding("labelWidth");
            if (binding != null) {
                _labelWidth = binding.toString();
            }
        }
        return _labelWidth;
    }
    /**
     * This is the field the per-field methods below work on. Each of them dereferences it, so it
     * must be set before they are called.
     */
    public CustomField aCustomField;
    public CustomField aCustomField() { return aCustomField; }
    private NSArray _visibleCustomFieldsPaddedHeavy = null;
    public NSArray visibleCustomFieldsPaddedHeavy() {
        if (_visibleCustomFieldsPaddedHeavy == null) {
            CustomFieldHandler customFieldHandler = customFieldHandler();
            if (customFieldHandler != null) {
                _visibleCustomFieldsPaddedHeavy =  customFieldHandler.visibleCustomFieldsPaddedHeavy();
            }
        }
        return _visibleCustomFieldsPaddedHeavy;
    }

    /**
     * The two parts are joined with a space even when one is empty. For example, no width and
     * class label gives a leading space, then class="label".
     */
    public String labelOtherTagString() {
        return labelWidthString() + " " + labelClassString();
    }
    public String labelWidthString() {
        String str = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
            str = "width=\"" + labelWidth() + "\"";
        }
        return str;
    }
    public String labelClassString() {
        String str = "";
        // Required fields take the required label class. A class bound as the empty string
        // produces no class attribute.
        String tdClass = (aCustomFieldIsRequired()) ? labelRequiredTdClass() : labelTdClass();
        if (!"".equals(tdClass)) {
            str = "class=\"" + tdClass + "\"";
        }
        return str;
    }
    public String dataClassString() {
        String str = "";
        String tdClass = dataTdClass();
        if (!"".equals(tdClass)) {
            str = "class=\"" + tdClass + "\"";
        }
        return str;
    }
    public boolean aCustomFieldIsViewable() {
        return aCustomField.definition().isVisibleForUser(currentUser());
    }
    public boolean aCustomFieldIsEditable() {
        return (Boolean.TRUE.equals(editMode()) && aCustomField.definition().isEditableForUser(currentUser()));
    }
    public boolean aCustomFieldIsRequired() {
        return aCustomField.definition().isRequiredForUser(currentUser());
    }
    public String requiredForClientIndicator() {
        String indicator = "";
        // The asterisk appears only for client users. Other users get "" even for required fields.
        if (currentUser().isClientUser()) {
            if (aCustomFieldIsRequired()) {
                indicator = "*";
            }
        }
        return indicator;
    }
    public boolean isEmail() {
        return (formatForHtmlEmail() || formatForTextEmail());
    }
    public boolean isNotEmptyAndEmail() {
        // Returns true unless the field is empty or null while formatting for email. An empty
        // field in HTML email gives false, and an empty field outside email gives true.
        return (!aCustomField.isEmptyOrNull()) || !isEmail();
    }

    private static final String _CUSTOM_FIELD_HANDLER_KEY = "customFieldHandler";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
    private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
    private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
    private static final String _CURRENT_USER_KEY = "currentUser";
    private static final String _FORMAT_FOR_HTML_EMAIL_KEY = "formatForHtmlEmail";
    private static final String _FORMAT_FOR_TEXT_EMAIL_KEY = "formatForTextEmail";
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
}
