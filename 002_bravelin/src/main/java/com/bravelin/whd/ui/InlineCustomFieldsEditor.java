/*
 * Renders a table of custom fields, one per aCustomField set per row, showing labels, values and
 * optionally edit controls for the bound handler. Each binding is read lazily through its accessor
 * and, except for the class-name bindings, cached in a field. appendToResponse clears those caches
 * before every render, so values from an earlier request are not reused. Per-field decisions about
 * visibility, editability, required marking and the CSS class attribute combine the field's
 * definition with currentUser, editMode and the email-format flags.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.HelpdeskUser;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/** Edits the custom field values for a given object.
 Bindings available to this component are:
 customFieldHandler -- instance of CustomFieldHandler
 editMode -- Boolean indicating whether the fields should be editable
 labelTdClass -- name of CSS "class" for the field-name table-data
 labelRequiredTdClass -- name of CSS "class" for the field-name table-data of required fields
 dataTdClass -- name of CSS "class" for the field-value table-data
 currentUser -- HelpdeskUser representing the current user (required)
 formatForHtmlEmail -- Boolean, should be TRUE if fields are being formatted for an HTML email
 formatForTextEmail -- Boolean, should be TRUE if fields are being formatted for a plain text email
 */
public class InlineCustomFieldsEditor extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsEditor.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _CUSTOM_FIELD_HANDLER_KEY = "customFieldHandler";
	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
	private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
	private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
	private static final String _CURRENT_USER_KEY = "currentUser";
	private static final String _FORMAT_FOR_HTML_EMAIL_KEY = "formatForHtmlEmail";
	private static final String _FORMAT_FOR_TEXT_EMAIL_KEY = "formatForTextEmail";
	
	/**
	 * These caches hold binding values for a single render and are reset in appendToResponse.
	 */
	private CustomFieldHandler _customFieldHandler = null;
	private Boolean _editMode = null;
	private HelpdeskUser _currentUser;
	private Boolean _formatForHtmlEmail;
	private Boolean _formatForTextEmail;
	
	/**
	 * Current row's field. It is public and is read by every aCustomField*, labelClassString and
	 * isNotEmptyAndEmail method, so it must be set before those methods are called.
	 */
	public CustomField aCustomField;
	
	public InlineCustomFieldsEditor(WOContext aContext) {
		super(aContext);
	}

	/** Disable using ivars to buffer requests and responses. */
    public boolean synchronizesVariablesWithBindings() { return false; }
	
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the caches here makes each render read the bindings again. A reused component
		// instance would otherwise keep the previous request's values.
		_customFieldHandler = null;
		_editMode = null;
		_currentUser = null;
		_formatForHtmlEmail = null;
		_formatForTextEmail = null;
		
		super.appendToResponse(aResponse,aContext);
    }

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest,aContext);
	}
	
	public CustomFieldHandler customFieldHandler() {
		// A null binding is not cached, so it is looked up again on every call.
		if(_customFieldHandler == null) {
			_customFieldHandler = (CustomFieldHandler)valueForBinding(_CUSTOM_FIELD_HANDLER_KEY);
		}
		return _customFieldHandler;
	}
	
	public Boolean editMode() {
		if(_editMode == null) {
			_editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
			// An unbound or null editMode counts as not editable.
			if(_editMode == null) {
				_editMode = Boolean.FALSE;
			}
		}
		return _editMode;
	}
	
	public String labelTdClass() {
		// These class getters are not cached. An unbound value falls back to "label", and a value
		// bound to "" makes labelClassString emit no class attribute.
		String value = (String) this.valueForBinding(_LABEL_TD_CLASS_KEY);
		if (value == null) value = "label";
		return value;
	}

	public String labelRequiredTdClass() {
		String value = (String) this.valueForBinding(_LABEL_REQUIRED_TD_CLASS_KEY);
		// If labelRequiredTdClass is unbound, required fields get the same class as other labels.
		if (value == null) value = labelTdClass();
		return value;
	}

	public String dataTdClass() {
		String value = (String) this.valueForBinding(_DATA_TD_CLASS_KEY);
		if (value == null) value = "data";
		return value;
	}
	
	public HelpdeskUser currentUser() {
		if(_currentUser == null) {
			_currentUser = (HelpdeskUser)valueForBinding(_CURRENT_USER_KEY);
			if(_currentUser == null) {
				// currentUser is required because the visibility, editability and required checks
				// all depend on it.
				throw new RuntimeException("INTERNAL ERROR: 'currentUser' is a required binding for InlineCustomFieldsEditor.");
			}
		}
		return _currentUser;
	}
	
	public Boolean formatForHtmlEmail() {
		if(_formatForHtmlEmail == null) {
			_formatForHtmlEmail= (Boolean)valueForBinding(_FORMAT_FOR_HTML_EMAIL_KEY);
			if(_formatForHtmlEmail == null) {
				_formatForHtmlEmail = Boolean.FALSE;
			}
		}
		return _formatForHtmlEmail;
	}

	public Boolean formatForTextEmail() {
		if(_formatForTextEmail == null) {
			_formatForTextEmail= (Boolean)valueForBinding(_FORMAT_FOR_TEXT_EMAIL_KEY);
			if(_formatForTextEmail == null) {
				_formatForTextEmail = Boolean.FALSE;
			}
		}
		return _formatForTextEmail;
	}
	
	public String labelClassString() {
		String str = "";
		// Example: a required field with both label bindings unbound gives tdClass "label" and the
		// string class="label". If the chosen binding is "", the result is "".
		String tdClass = (aCustomFieldIsRequired() ? labelRequiredTdClass() : labelTdClass());
		if (! "".equals(tdClass)) {
			str = "class=\"" + tdClass + "\"";
		}
		return str;
	}

	public String dataClassString() {
		String str = "";
		String tdClass = dataTdClass();
		if (! "".equals(tdClass)) {
			str = "class=\"" + tdClass + "\"";
		}
		return str;
	}
	
	public boolean aCustomFieldIsViewable() {
		return aCustomField.definition().isVisibleForUser(currentUser());
	}
	
	public boolean aCustomFieldIsEditable() {
		// A field is editable only when editMode is TRUE and its definition allows this user to
		// edit it. A null editMode is already FALSE here.
		return Boolean.TRUE.equals(editMode()) && aCustomField.definition().isEditableForUser(currentUser());
	}
	
	public boolean aCustomFieldIsRequired() {
		return aCustomField.definition().isRequiredForUser(currentUser());
	}
	
	public String requiredForClientIndicator() {
		String indicator = "";
		// The asterisk appears only for client users, and only on fields that are required for
		// them.
		if (currentUser().isClientUser() && aCustomFieldIsRequired()) {
			indicator = "*";
		}
		return indicator;
	}
	
	public boolean isEmail() {
		// The Boolean results are unboxed here, and both getters default to FALSE, so neither can
		// be null.
		return formatForHtmlEmail() || formatForTextEmail();
	}

	public boolean isNotEmptyAndEmail() {
		// True when the field has a value or the output is not an email. Example: an empty field
		// in an HTML email gives false, while the same empty field on a page gives true.
		return ! aCustomField.isEmptyOrNull() || ! isEmail();
	}
	
}
