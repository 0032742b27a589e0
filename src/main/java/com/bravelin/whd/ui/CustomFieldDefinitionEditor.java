/*
 * Edits one custom field definition taken from a bound display group, working in a private child
 * editing context built over the bound or session-default context and registered with the
 * session's lock manager. The binding accessors read lazily and cache their values in fields;
 * `_onFirstView` clears those caches so the next render rebuilds them from the current bindings
 * and selection. The actions validate the options text, then save, revert or soft-delete inside
 * the child context, and return whatever component the matching bound action yields. Feedback to
 * the user goes through a `DialogMessage`.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/*
Bindings:
	Required:
		customFieldDefinitionDG:  The display group holding the custom field definitions.  Its selected object is edited; if nothing is selected, a new definition is created (preference and entityType are taken from the parent component).
	Optional:
		ec:		The parent editing context.  If no 'ec' binding is provided, the session's default editing context is used.  Editing happens in a new MDSConflictResolvingEditingContext created on top of it.
		dialogMessageObject: A DialogMessage object to be used to display feedback messages to the user.  If no binding is provided, a new DialogMessage object will be used.
		isNew:  Boolean.
		isFirstView:  Boolean.  When TRUE, cached values are reset before rendering and the binding is set to FALSE.
		saveAction:  Called after a save attempt.
		cancelAction:  Called when editing is cancelled
		deleteAction:  Called after the custom field definition has been deleted.
*/

public class CustomFieldDefinitionEditor extends WOComponent
{
	/***************************   Static variables   *******************************/
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinitionEditor.class);
	/**
	 * When true, saveAction commits only this component's own child editing context. When false,
	 * it also walks up each parent editing context and saves it in turn.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;


	/***************************   Constructor   *********************************/
	public CustomFieldDefinitionEditor(WOContext contextParam)
	{
		super(contextParam);
	}
	
	/**
	 * Returning false stops values being pushed and pulled automatically; each accessor reads its
	 * binding through valueForBinding and caches the result in a field.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// The binding is reset to FALSE before the caches are cleared. Later renders of the same
		// page then keep the cached editing context and definition instead of rebuilding them and
		// discarding the user's edits.
		if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW)))
		{
			setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW);
			_onFirstView();
		}
		
		// Calling customFieldDefToEdit here also forces a new definition to be created and
		// selected before the template renders, when nothing is selected.
		_logger.debug("Client visibility = " + customFieldDefToEdit().clientVisibility());
		_logger.debug("Tech visibility = " + customFieldDefToEdit().techVisibility());
		
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{
		// only header names are logged; header values carry the authentication cookies
		_logger.debug("Request headers:\n" + aRequest.headerKeys());
		_logger.debug("Request content:\n" + aRequest.contentString());
		
		super.takeValuesFromRequest(aRequest, aContext);
		
		// Logged after super so it shows the visibility values the form just pushed into the
		// definition.
		_logger.debug("Custom Field Def Editor: Take values from request: Client visibility = " + customFieldDefToEdit().clientVisibility());
		_logger.debug("Tech visibility = " + customFieldDefToEdit().techVisibility());
	}
	
    
	 /***************************   Public constants   *********************************/
	public static final int MAX_OPTION_WIDTH = 150;


	 /***************************   Bindings   *******************************/
    
	// Optional:  'ec'
	private EOEditingContext _ecCache = null;
	/**
	 * Builds a new MDSConflictResolvingEditingContext over the bound or default context, so edits
	 * stay in that child until it is saved. The session must implement MultiECLockManager.Session
	 * for the registration cast to succeed. After _onFirstView clears the cache, the next call
	 * creates and registers a fresh child.
	 */
	public EOEditingContext ec()
	{
		if (_ecCache == null)
		{
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			
			if (_ecCache == null)	// binding not provided; create child of session default ec
			{
				_logger.debug("CustomFieldDefinitionEditor: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
			
			_ecCache = new MDSConflictResolvingEditingContext(_ecCache);
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
		}
		
		_logger.debug("CustomFieldDefinitionEditor.ec() = " + _ecCache + " (parent ec: " + _ecCache.parentObjectStore() + ")");
		
		return _ecCache;
	}
	
	
	// Optional:  'dialogMessageObject'
	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject()
	{
		if (_dialogMessageObjectCache == null)
		{
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null)
			{
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		
		return _dialogMessageObjectCache;
	}
	
	
	// Required:  'customFieldDefinitionDG'
	private WODisplayGroup _customFieldDefDG = null;
	/**
	 * No default is supplied; an unbound display group yields null, which customFieldDefToEdit and
	 * the actions dereference.
	 */
	public WODisplayGroup customFieldDefDG()
	{
		if (_customFieldDefDG == null)
		{
			_customFieldDefDG = (WODisplayGroup)valueForBinding(_CUSTOM_FIELD_DEF_DG_KEY);
		}
		
		return _customFieldDefDG;
	}
	
	
	// Optional:  'isNew' (Boolean)
	private Boolean _isNew = null;
	/**
	 * An absent binding gives FALSE. A binding that is present but evaluates to null leaves the
	 * field null, so it is read again on the next call.
	 */
	public Boolean isNew()
	{
		if (_isNew == null)
		{
			if (hasBinding(_IS_NEW_KEY))
			{
				_isNew = (Boolean)valueForBinding(_IS_NEW_KEY);
			}
			else
			{
				_isNew = Boolean.FALSE;
			}
		}
		
		return _isNew;
	}
	
	
	// The display group's selected definition, or a new one if nothing is selected
	private CustomFieldDefinition _customFieldDefToEdit = null;
	/**
	 * When nothing is selected, a definition is created in ec(). Its displayOrder is the count
	 * plus one, so three existing definitions give order 4 and label "Custom 4". It is appended at
	 * index 3 and selected, with both visibilities EDIT and data type 0. Preference and entityType
	 * come from the parent component's keys.
	 */
	public CustomFieldDefinition customFieldDefToEdit()
	{
		if (_customFieldDefToEdit == null)
		{
			_customFieldDefToEdit = (CustomFieldDefinition)customFieldDefDG().selectedObject();
			
			if (_customFieldDefToEdit == null)
			{
				CustomFieldDefinition newDef = (CustomFieldDefinition)EOUtilities.createAndInsertInstance(ec(), "CustomFieldDefinition");
				Preference preference = (Preference)parent().valueForKey("preference");
				Number entityType = (Number)parent().valueForKey("entityType");
				Integer displayOrder = new Integer(customFieldDefDG().allObjects().count() + 1);
			
				newDef.setType(entityType);
				newDef.setPreference((Preference)MDSUtils.localInstanceOfObject(ec(), preference));
				newDef.setDisplayOrder(displayOrder);
				newDef.setLabel("Custom " + displayOrder);
				newDef.setClientVisibility(Permission.EDIT);
				newDef.setTechVisibility(Permission.EDIT);
				newDef.setDataType(new Integer(0));
				newDef.setCreationTime(new NSTimestamp());
					
				customFieldDefDG().insertObjectAtIndex(newDef, customFieldDefDG().allObjects().count());
				customFieldDefDG().setSelectedObject(newDef);
				
				_customFieldDefToEdit = newDef;
				// The display group now holds the new definition, so any array of local instances
				// built earlier would lack it.
				_localInstancesOfCustomFieldDefs = null;	// reset local instances
			}
			else	// put the local instance of the object in to the object context instead.
			{
				// Edits must happen on the copy in the child context; if no local instance is
				// found, the display group's own object is used.
				CustomFieldDefinition localDef = (CustomFieldDefinition)MDSUtils.localInstanceOfObject(ec(), _customFieldDefToEdit);
				_customFieldDefToEdit = (localDef == null ? _customFieldDefToEdit : localDef);
			}
		}
		
		return _customFieldDefToEdit;
	}
	
	private NSArray _localInstancesOfCustomFieldDefs = null;
	/**
	 * Maps every object in the display group into ec(). The result is cached until a new
	 * definition is inserted or _onFirstView runs.
	 */
	public NSArray localInstancesOfCustomFieldDefs()
	{
		if (_localInstancesOfCustomFieldDefs == null)
		{
			_localInstancesOfCustomFieldDefs = 
				MDSUtils.localInstancesOfObjects(ec(), customFieldDefDG().allObjects());
		}
		return _localInstancesOfCustomFieldDefs;
	}


	 /***************************   File path ivar   *********************************/
	private String _filePath;
	public String filePath() {
		_logger.debug("ComponentFieldDefinitionEditor.filePath() = " + _filePath);
		return _filePath; }
	public void setFilePath(String path) { 
		_filePath = path; 
		_logger.debug("ComponentFieldDefinitionEditor.setFilePath( " + _filePath + " )");
		}



	 /***************************   Actions   ****************************************/
	public WOComponent removeOptionsFile() {
		// Clears both the uploaded file and the options derived from it.
		customFieldDefToEdit().setOptionsFile(null);
		customFieldDefToEdit().setOptions(null);
		return null; }
	
	/**
	 * Runs before any save. An empty or null options string only clears the options file.
	 */
	private void _validateOptionsFile() throws IllegalArgumentException
	{
		_logger.debug("CustomFieldDefinitionEditor.uploadOptionsFile(): optionsFileString = '" + customFieldDefToEdit().optionsFileString() + "'");
		
		String optionsFileString = customFieldDefToEdit().optionsFileString();
		
		if (MDSUtils.isEmptyOrNullString(optionsFileString))
		{
			customFieldDefToEdit().setOptionsFile(null);
		}
		else
		{
			// CRLF must be replaced before bare LF. Otherwise "red\r\ngreen" would become
			// "red\r;green" instead of "red;green".
			optionsFileString = optionsFileString.replaceAll("(?s)\\r\\n", ";");
			optionsFileString = optionsFileString.replaceAll("(?s)\\n", ";");
			
			customFieldDefToEdit().setOptionsFileString(optionsFileString);
			
			// Now validate that no value is longer than MAX_OPTION_WIDTH
			Enumeration objEnum = customFieldDefToEdit().optionsArray().objectEnumerator();
			
			while (objEnum.hasMoreElements())
			{
				String anOption = (String)objEnum.nextElement();
				int firstSemiIdx = anOption.indexOf(';');
				
				_logger.debug("  Uploaded option: '" + anOption + "' firstSemiIdx: " + firstSemiIdx );
				
				// When an option contains a semicolon, only the text before the first one is
				// measured. Otherwise its whole length is measured, so a 160-character option with
				// no semicolon is rejected. The message shows that option cut to 150 characters,
				// and the options file is cleared first.
				if ((firstSemiIdx > MAX_OPTION_WIDTH) ||
					((firstSemiIdx == -1) && (anOption.length() > MAX_OPTION_WIDTH)))
				{
					customFieldDefToEdit().setOptionsFile(null);
					throw new IllegalArgumentException("Option \"" + MDSUtils.cutoffString(anOption, MAX_OPTION_WIDTH) + "\" exceeds maximum width of " + MAX_OPTION_WIDTH + " characters. (Options must be semicolon or newline delimited.)");
				}
			}
		}
	}
	
	/**
	 * Returning null redisplays the same page; validation errors appear in the dialog message.
	 */
	public WOComponent uploadOptionsFile()
	{
		_logger.debug("CustomFieldDefinitionEditor.uploadOptionsFile(): optionsFileString = '" + customFieldDefToEdit().optionsFileString() + "'");
		
		try
		{
			_validateOptionsFile();
		}
		catch (IllegalArgumentException e)
		{
			dialogMessageObject().displayErrorMessage(e.getMessage());			
		}
		
		return null;
	}
		
	/**
	 * Steps run in this order: the blank-label check, clearing options for the TEXT display style,
	 * options validation, then the save. Any failure before the save shows an error and returns
	 * null without touching the editing context.
	 */
	public WOComponent saveAction()
	{
		CustomFieldDefinition customFieldDefToEdit = customFieldDefToEdit();
		
		// Read before anything is committed, so it reflects whether the definition had been
		// inserted but not yet saved.
		boolean isNew = customFieldDefToEdit.isNew();
		String msg = "";
		boolean saved = false;
		
		if (MDSUtils.isEmptyOrNullString(customFieldDefToEdit.label()))
		{
			dialogMessageObject().displayErrorMessage("Label may not be blank.");
			return null;
		}
		
		// text fields have no options
		if (AnswerTypeSelector.TEXT.equals(customFieldDefToEdit.displayStyle()))
		{
			customFieldDefToEdit.setOptions(null);
		}
		
		try
		{
			_validateOptionsFile();
		}
		catch (IllegalArgumentException e)
		{
			dialogMessageObject().displayErrorMessage(e.getMessage());	
			return null;
		}
		
		try
		{
			_logger.debug("  Saving changes in " + ec());
			if (isNew)		// If this is a new custom field definition, add it to the preference first.
			{
				// The new definition is added to its preference's relationship so both sides are
				// set when the child context commits.
				customFieldDefToEdit.preference().addToCustomFieldDefs(customFieldDefToEdit);
			}
			
			ec().saveChanges();
			
			_logger.debug("CustomFieldDefinitionEditor.saveAction(): customFieldDefToEdit.id after child save = " + customFieldDefToEdit.id());
			
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
			{
				EOEditingContext ancestorEC = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ancestorEC.parentObjectStore()) instanceof EOEditingContext)
				{
					ancestorEC = (EOEditingContext)parentObjectStore;
					_logger.debug("  Saving changes in " + ancestorEC);
					ancestorEC.saveChanges();
				}
			}

			customFieldDefDG().setSelectedObject(customFieldDefToEdit);
					
			msg = "Changes have been saved.";
			saved = true;
		}
		catch (Exception e)
		{
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("CustomFieldDefinitionEditor: " + msg, e);
			
			try
			{
				// Reverting discards every pending change in the child context, including a newly
				// inserted definition. A failure here is only logged, so the user still sees the
				// first error.
				ec().revert();
			}
			catch (Exception e2)
			{
				_logger.error("CustomFieldDefinitionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		
		// Runs whether or not the save succeeded, so the list shows the current state either way.
		customFieldDefDG().updateDisplayedObjects();
		
		if (saved)
		{
			dialogMessageObject().displayInfoMessage(msg);
		}
		else
		{
			dialogMessageObject().displayErrorMessage(msg);
		}
		
		WOComponent nextPage = null;
		
		// The bound saveAction is evaluated only after a successful save. Otherwise null keeps the
		// user on this page with the error showing.
		if (saved && hasBinding(_SAVE_ACTION_KEY))
		{
			nextPage = (WOComponent)valueForBinding(_SAVE_ACTION_KEY);
			_logger.debug("CustomFieldDefinitionEditor.saveAction(): customFieldDefToEdit.id after parent save = " + customFieldDefToEdit.id());
		}
		
		return nextPage;
	}
	
	
	public WOComponent cancelAction()
	{
		// Discards all unsaved edits in the child context before handing control to the
		// cancelAction binding, if one is bound.
		ec().revert();
		WOComponent nextPage = null;
		_logger.debug("CustomFieldDefinitionEditor.cancelAction()...");
		if (hasBinding(_CANCEL_ACTION_KEY))
		{
			_logger.debug("  cancelAction binding was provided.");
			nextPage = (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
		}
		
		return nextPage;
	}
	
	
	public WOComponent deleteAction()
	{
		Number entityType = customFieldDefToEdit().type();
		String entityName = CustomField.entityNameForType(entityType);
		
		_logger.debug("Deleting from entity '" + entityName + "'");
		
		// A null id means the definition was never saved. The context is reverted, the display
		// group re-queried, and cancelAction decides the next page.
		if (customFieldDefToEdit().id() == null)
		{
			dialogMessageObject().displayErrorMessage("Internal error occurred while attempting to delete the custom field: primary key for the custom field definition is null.");
			ec().revert();
			customFieldDefDG().qualifyDataSource();
			return cancelAction();
		}
		
		// Marks rows of the custom field entity for this definition's type as deleted directly in
		// the database, outside the editing context. For example, definition id 12 sets deleted to
		// 1 on each row whose definitionId is 12.
		int updateCount = MDSDatabaseUtils.updateQualifiedRowsWithBindings(entityName, 
			EOQualifier.qualifierWithQualifierFormat(
				"definitionId = %@",
				new NSArray(customFieldDefToEdit().id())),
			new NSDictionary(new Integer(1), "deleted"));
		
		_logger.info("Marked " + updateCount + " " + CustomField.friendlyEntityNameForType(entityType) + " as deleted.");
		
		// The definition itself is soft-deleted by flagging it, and this change is committed with
		// the saveChanges below.
		customFieldDefToEdit().setDeleted(new Integer(1));
		
		NSArray newCustomFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
			customFieldDefToEdit().preference(), entityType);
		
		if (newCustomFieldDefs.count() > 0)
		{
			// Renumbers displayOrder across the definitions returned for this preference and type,
			// before the context is saved.
			DisplayOrderHandler displayOrderHandler = new DisplayOrderHandler(newCustomFieldDefs, "displayOrder", null);
			displayOrderHandler.refreshOrdering();
		}
		
		ec().saveChanges();
		
		// The display group is replaced with the fetched definitions rather than edited in place.
		customFieldDefDG().setObjectArray(newCustomFieldDefs);
		
		WOComponent nextPage = null;
		if (hasBinding(_DELETE_ACTION_KEY))
		{
			_logger.debug("  deleteAction binding was provided.");
			nextPage = (WOComponent)valueForBinding(_DELETE_ACTION_KEY);
		}
		
		return nextPage;
	}
	
	
	public WOComponent nextItem()
	{
		// Unsaved edits to the current definition are discarded before the selection moves.
		// _onFirstView then makes the next render build a fresh child context and pick up the new
		// selection.
		ec().revert();
		customFieldDefDG().selectNext();
		_onFirstView();
		return null;
	}
	
	
	public WOComponent prevItem()
	{
		ec().revert();
		customFieldDefDG().selectPrevious();
		_onFirstView();
		return null;
	}
	
	
	/**
	 * Clears five cached fields but keeps the dialog message object and the file path.
	 */
	private void _onFirstView()
	{
		_logger.debug("CustomFieldDefinitionEditor._onFirstView()...");
		
		_ecCache = null;
		_customFieldDefToEdit = null;
		_isNew = null;
		_customFieldDefDG = null;
		_localInstancesOfCustomFieldDefs = null;
	}
	
	
	 /***************************   Constants   *******************************/
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _CUSTOM_FIELD_DEF_DG_KEY = "customFieldDefinitionDG";
	private static final String _SAVE_ACTION_KEY = "saveAction";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	private static final String _DELETE_ACTION_KEY = "deleteAction";
	private static final String _IS_NEW_KEY = "isNew";	// Boolean binding
	private static final String _IS_FIRST_VIEW = "isFirstView";	// Boolean binding
}
