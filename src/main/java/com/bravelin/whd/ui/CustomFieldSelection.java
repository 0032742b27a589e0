/*
 * A WebObjects subcomponent that shows and edits the value of one custom field as a text field,
 * popup menu, checkbox group or radio buttons. The popup, checkbox and radio choice comes from the
 * bound type, and the text-field check comes from the bound definition's display style. Bindings
 * are not synchronized automatically. `_readBindings` pulls them at the start of both request
 * phases and clears every cached value, so the lazy getters fetch fresh data once per phase.
 * Checkbox choices are stored in the single `selectedValue` binding as a "; "-joined string and
 * parsed back into an array.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class CustomFieldSelection extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldSelection.class);

	public CustomFieldSelection(WOContext context) { super(context); 	}
	
	public Boolean editMode = null; 	// BINDING
	public Boolean isForBulkAction = null;		// BINDING
	public Boolean isSearchField = null;	// BINDING
	public Number type = null;	// BINDING
	
	/**
	 * Returning false stops WebObjects from pushing and pulling bindings into the public fields on
	 * its own, which leaves `_readBindings` as the only place they are loaded.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

	/**
	 * Bindings are loaded before super so that form values are applied against caches built from
	 * the parent's current state.
	 */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_readBindings();
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_readBindings();
		super.appendToResponse(aResponse, aContext);
	}
	
	/**
	 * Bindings are re-read on every request and render. A missing editMode defaults to true, and a missing
	 * isSearchField or isForBulkAction defaults to false.
	 */
	private void _readBindings() {
		editMode = (Boolean)valueForBinding("editMode");
		if (editMode == null) editMode = new Boolean(true);
		isSearchField = (Boolean)valueForBinding("isSearchField");
		if (isSearchField == null) isSearchField = new Boolean(false);
		isForBulkAction = (Boolean)valueForBinding("isForBulkAction");
		if (isForBulkAction == null) isForBulkAction = new Boolean(false);
		type = (Number)valueForBinding("type");
		buttonGroupName = (String)valueForBinding("uniqueNameForRadioButtonMatrix");
		
		// Clearing these caches makes `selectedValue()`, `customFieldDefinition()`,
		// `selectionsArray()` and `checkboxSelections()` re-read their bindings, so values from an
		// earlier request or render are not reused.
		_checkboxSelections = null;
		_selectedValue = null;
		_customFieldDefinition = null;
		_selectionsArray = null;
	}
	
	private String _selectedValue = null;
	public String selectedValue() {
		if (_selectedValue == null)
			_selectedValue = (String) valueForBinding("selectedValue");
		return _selectedValue;
	}
	/**
	 * Writes straight through to the parent's binding. The cached `_selectedValue` is left as it
	 * is until the next `_readBindings` clears it.
	 */
	public void setSelectedValue(String value) { setValueForBinding(value, "selectedValue"); }
	


	public boolean isTextField() {
		return AnswerTypeSelector.TEXT.equals(customFieldDefinition().displayStyle());
	}
	public boolean isSingleRowTextField() {
		// Expects a bound definition whose `textFieldHeight` is set; a height of exactly 1 means a
		// single-row field.
		return (isTextField() && (customFieldDefinition().textFieldHeight().intValue() == 1));
	}

	
	private NSMutableArray _selectionsArray;
	public NSMutableArray selectionsArray() {
		if (_selectionsArray == null) {
			// Starting with an empty array means a missing definition or missing options yields an
			// empty list rather than null.
			_selectionsArray = new NSMutableArray();
			CustomFieldDefinition def = customFieldDefinition();
			if (def != null && def.optionsArray() != null) {
				// Works on a mutable clone, so removing blanks below leaves the definition's own
				// options untouched.
				_selectionsArray = def.optionsArray().mutableClone();
				
				// If this is a search field, don't display any empty options!  Remove them!
				if (isSearchField) {
					// The loop walks backwards so that removals do not shift indexes still to be
					// visited. For example, ["", "A", ""] drops index 2, keeps index 1 and drops
					// index 0, leaving ["A"].
					for (int i = _selectionsArray.count() - 1; i >= 0; i--) {
						if (MDSUtils.isEmptyOrNullString((String)_selectionsArray.objectAtIndex(i)))
							_selectionsArray.removeObjectAtIndex(i);
					}
				}
			}
			_logger.debug("CustomFieldSelection.selectionsArray(): " + _selectionsArray);
		}
		return _selectionsArray;
	}
	
	private CustomFieldDefinition _customFieldDefinition = null;
	public CustomFieldDefinition customFieldDefinition() {
		if (_customFieldDefinition == null)
			_customFieldDefinition = (CustomFieldDefinition)valueForBinding("customFieldDefinition");
		return _customFieldDefinition;
	}
	
		
	public boolean isPopupMenu() { return AnswerTypeSelector.POPUP.equals(type); }
	public boolean isCheckBoxType() { return AnswerTypeSelector.CHECKBOX.equals(type); }
	public boolean isRadioBtnType() { return AnswerTypeSelector.RADIO_BUTTON.equals(type); }
	
	public String aSelection;
	private NSArray _checkboxSelections = null;
	public NSArray checkboxSelections() {
		String selectedValue = selectedValue();
		// With no selected value this returns null rather than an empty array, and nothing is
		// cached.
		if (_checkboxSelections == null && selectedValue != null) {
			_checkboxSelections = MDSUtils.parseValuesFromSemicolonDelimitedString(selectedValue, true);
		}
		return _checkboxSelections;
	}
	public void setCheckboxSelections(NSArray newCheckboxSelections) {
		// A null or empty array clears the binding to null. Otherwise the choices are joined, so
		// ["A", "B"] is stored as "A; B".
		if (MDSUtils.isEmptyOrNullArray(newCheckboxSelections))
			setSelectedValue(null);
		else
			setSelectedValue(newCheckboxSelections.componentsJoinedByString("; "));
	}



	/**
	 * Filled from the "uniqueNameForRadioButtonMatrix" binding in `_readBindings`.
	 */
	public String buttonGroupName;

}
