package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import org.apache.log4j.Logger;

/** This component is very similar to InlineCustomFieldSelectionEditor; please
 *  see that class for documentation.
 */
public class ColumnSelector extends WOComponent {
	/** Logging support */
	protected static Logger _logger = LoggerUtils.getLogger(ColumnSelector.class);

	/** Whether to save changes to the current editing context only. If <B>false</B>,
	 *  enclosing editing contexts will be saved as well. Setting this value to
	 *  <B>false</B> causes this behavior. The default is <B>false</B>. */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;

	// Private Constants
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _TECH_KEY = "tech";
    private static final String _SELECTED_COLUMNS_PROP_LIST_STRING_KEY_KEY = "selectedColumnsPropListStringKey";

	// Private Instance Variables

	private boolean _isUsingStaticBindings;
	private EOEditingContext _ecCache = null;
		/** The DialogMessage object used to communicate with our reference page */
	DialogMessage _dialogMessageObjectCache = null;
	private Tech _tech;
	String _selectedColumnsPropListStringKey;
	private NSMutableDictionary _prefsDict;


/**
 *Basic constructor, used when the component is bound dynamically.
 *@param context The context of this component instance
 */
public ColumnSelector(WOContext context) {
	super(context);
}

/**
 *Client constructor.  Uses a static binding scheme, in which all values
 *are passed in directly rather than read from bindings.
 */
public ColumnSelector(WOContext context,
					  DialogMessage dialogMessageObject,
					  EOEditingContext ec,
					  Tech tech,
					  String selectedColumnsPropListStringKey) {
	
    this(context);
	_dialogMessageObjectCache = dialogMessageObject;
	_tech = tech;
	_selectedColumnsPropListStringKey = selectedColumnsPropListStringKey;
	_ecCache = ec;
	_isUsingStaticBindings = true;
}

	/* WOComponent Overrides & WebObjects synchronization
	--------------------------------------------------*/

/**
* Prevents reflection-based bindings synchronization. If this class
* is being used statically, synchronization isn't necessary. If it's
* being used dynamically, we must do it manually.
*@return false
*/
public boolean synchronizesVariablesWithBindings() {
   return(false);
} 

/**
 *If this instance is being used dynamically, we need to clear cached ivars
 *before each use.  Otherwise, the component would provide invalid information
 *between page refreshes, when things have probably changed.
 */
public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	if (_isUsingStaticBindings == false)
	{
		_tech = null;
		_selectedColumnsPropListStringKey = null;
	}
	_prefsDict = null;
	super.appendToResponse(aResponse, aContext);
}
public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
	super.takeValuesFromRequest(aRequest, aContext);
}

	/* Accessors
		 --------- */

public EOEditingContext ec() {
	if (_ecCache == null) {
		_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
		if (_ecCache == null)
		{
			_logger.debug("ColumnSelector: No 'ec' binding provided; using session-default editing context.");
			_ecCache = session().defaultEditingContext();
		}
		_ecCache = new MDSConflictResolvingEditingContext(_ecCache);
		((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
	}
	return _ecCache;
}

public DialogMessage dialogMessageObject() {
	if (_dialogMessageObjectCache == null) {
		_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = new DialogMessage();
		}
	}
	return _dialogMessageObjectCache;
}

public Tech tech() {
	if (_tech == null) {
		_tech = (Tech)valueForBinding(_TECH_KEY);
		_tech = (Tech)MDSUtils.localInstanceOfObject(ec(), _tech);
	}
	return _tech;
}
public String selectedColumnsPropListStringKey() {
	if (_selectedColumnsPropListStringKey == null)
	{
		_selectedColumnsPropListStringKey = (String)valueForBinding(_SELECTED_COLUMNS_PROP_LIST_STRING_KEY_KEY);
	}
	return _selectedColumnsPropListStringKey;
}

/**Returns a mutable copy of the property list that defines the column preferences for the given
 * _selectedColumnsPropListString.
 */
public NSMutableDictionary prefsDict() 
{
	if (_prefsDict == null)
	{
		NSDictionary propList = (NSDictionary)NSPropertyListSerialization.propertyListFromString((String)tech().valueForKey(selectedColumnsPropListStringKey()));
		_prefsDict = propList == null ? new NSMutableDictionary() : propList.mutableClone();
	}
	return _prefsDict;
}

	/* Methods called from .wo file */

public WOComponent saveAction() {
	String msg = "";
	String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(prefsDict());
	tech().takeValueForKey(columnPrefsStr, selectedColumnsPropListStringKey());
	try {
		ec().saveChanges();
		if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false)
		{
			// Save all parent ECs
			EOEditingContext ec = ec();
			EOObjectStore parentObjectStore;
			while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)
			{
				ec = (EOEditingContext)parentObjectStore;
				ec.saveChanges();
			}
		}
		msg = "Changes have been saved.";
	} catch (Exception e) {
		msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
		_logger.error("InlineCustomFieldSelectionEditor: " + msg, e);
		try {
			ec().revert();
		} catch (Exception e2) {
			_logger.error("InlineCustomFieldSelectionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
		}
	}
	dialogMessageObject().displayInfoMessage(msg);
	return null;
}

public WOComponent cancelAction() {
	ec().revert();
	return null;
}



}
