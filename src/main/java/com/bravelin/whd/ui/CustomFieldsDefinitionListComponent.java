/*
 * Lists the custom field definitions that a bound Preference holds for one entity type, in a
 * display group sorted by `displayOrder` and batched 20 per page. Edit, new, save, cancel and
 * delete actions toggle a detail editor through `showCustomFieldEditor`. Saves go to the "ec"
 * binding's editing context, or the session default, and then up through every parent editing
 * context. After a successful save, the subscriber's refresh flag is raised. The component
 * registers itself as a refresh listener, so `performRefresh` discards the display group and the
 * next `listDG()` call rebuilds it from the preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * This is a generic component that can be dropped into a panel to provide the
 * functionality of editing a set of custom field definitions.
 * 
 * Each instance works with the custom field definitions of one entity type and
 * is configured through the "preference" and "entityType" bindings.
 */
public class CustomFieldsDefinitionListComponent extends WOComponent implements RefreshFlagListener {
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldsDefinitionListComponent.class);

	public CustomFieldsDefinitionListComponent(WOContext context) { super(context); }
	
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The editing context is re-read from its binding on each render. The row color sequence
		// also restarts, so alternating colors begin the same way on every page.
		_ecCache = null;
		rowColorGenerator.reset();
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) { super.takeValuesFromRequest(aRequest, aContext); }

	

	/**
	 * While false, `saveAction` also saves each parent editing context after the bound one.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
	
	// Binding names
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _PREFERENCE_KEY = "preference";
	private static final String _ENTITY_TYPE_KEY = "entityType";
	private static final String _SHOW_PANEL_HEADER = "showPanelHeader";
	private static final String _WIDTH_KEY = "width";

	// Bindings
	private EOEditingContext _ecCache = null;
	/**
	 * Cached until the next `appendToResponse`. If there is no "ec" binding, the session's default
	 * editing context is used.
	 */
	public EOEditingContext ec() { 
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("CustomFieldsDefinitionListComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	} // BINDING
	DialogMessage _dialogMessageObjectCache = null;
	/**
	 * If the parent binds no `DialogMessage`, a private one is created, and messages then stay
	 * within this component.
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null)
				_dialogMessageObjectCache = new DialogMessage();
		}
		return _dialogMessageObjectCache;
	} // BINDING

	private Preference _preference = null;
	/**
	 * Unlike the editing context, the preference and entity type caches are never cleared by this
	 * class.
	 */
	public Preference preference() {
		if (_preference == null)
			_preference = (Preference)valueForBinding(_PREFERENCE_KEY);
		return _preference;
	} // BINDING
	private Number _entityType = null;
	public Number entityType() {
		if (_entityType == null)
			_entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
		return _entityType;
	} // BINDING
	/**
	 * Any bound value other than `Boolean.TRUE`, including a missing binding, gives false.
	 */
	public Boolean showPanelHeader() { return new Boolean( Boolean.TRUE.equals(valueForBinding(_SHOW_PANEL_HEADER)) ); }
	/**
	 * "100%" is used only when there is no width binding at all; a binding that evaluates to null
	 * returns null.
	 */
	public Object width() {
		Object width = "100%";
		if (hasBinding(_WIDTH_KEY))
			width = valueForBinding(_WIDTH_KEY);
		return width;
	} // BINDING
	
	public boolean showCustomFieldEditor = false;
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	public boolean isFirstView = true;
	
	public CustomFieldDefinition aCustomFieldDefinition;
	private WODisplayGroup _listDG = null;
	public WODisplayGroup listDG() {
		if (_listDG == null) {
			// The preference attribute read depends on the entity type, so each entity type gets
			// its own list of definitions.
			NSArray customFieldDefs = (NSArray)preference().valueForKey(Preference.customFieldDefsAttributeForType(entityType()));
			_listDG = new WODisplayGroup();
			_listDG.setObjectArray(customFieldDefs);
			_listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending)));
			_listDG.setNumberOfObjectsPerBatch(20);
			// Registration happens each time the display group is rebuilt, keyed by the
			// preference's subscriber id.
			RefreshFlagHandler.addToRefreshFlagListeners("CustomFieldsDefinitionListComponent", this, preference().subscriber().id());
		}
		return _listDG;
	}
	
	/**
	 * After this, the next `listDG()` call rebuilds the group from the preference's current
	 * definitions and registers again.
	 */
	public void performRefresh() {
		_logger.debug("Clearing listDG cache...");
		_listDG = null;
	}
	
	public String friendlyEntityName() {
		return CustomField.friendlyEntityNameForType(entityType());
	}
	
	
	public WOComponent saveAction() { return saveAction("Changes have been saved."); }
	public WOComponent saveAction(String successMessage) {
		String infoMsg = "";
		String errorMsg = null;
		try {
			ec().saveChanges();
			// A nested editing context's save only pushes changes into its parent. For example, if
			// the bound context's parent is the session default context, that context is saved
			// too. The loop stops at the first parent store that is not an editing context.
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			
			// Flag the subscriber's data for refresh by registered listeners
			RefreshFlagHandler.updateRefreshFlagForSubscriberId(preference().subscriber().id());

			infoMsg = successMessage;
		} catch (Exception e) {
			errorMsg = "An error occurred while attempting to save changes: "+MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("CustomFieldsDefinitionListComponent: "+errorMsg, e);
			try {
				// Only the bound editing context is reverted. A failure here is just logged, so
				// the original error still reaches the dialog.
				ec().revert();
			} catch (Exception e2) {
				_logger.error("CustomFieldsDefinitionListComponent: An error occurred while attempting to revert editing context after save failure: "+MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		
		// An error message takes priority, and an empty success message shows nothing. Returning
		// null keeps the current page.
		if (errorMsg != null) {
			dialogMessageObject().displayErrorMessage(errorMsg);
		} else if (!MDSUtils.isEmptyOrNullString(infoMsg)) {
			dialogMessageObject().displayInfoMessage(infoMsg);
		}

		return null;
	}
	
	public WOComponent cancelAction() {
		ec().revert();
		// A selected definition that is still new is dropped from the display group's list after
		// the revert.
		if (listDG().selectedObject() != null && ((CustomFieldDefinition)listDG().selectedObject()).isNew()) 
			listDG().deleteSelection();
		listDG().updateDisplayedObjects();
		return null;
	}
	
	
	/**
	 * `aCustomFieldDefinition` is the row the action was invoked from, and it becomes the editor's
	 * selection.
	 */
	public WOComponent editAction() {
		listDG().setSelectedObject(aCustomFieldDefinition);
		
		// Show the custom field detail panel
		showCustomFieldEditor = true;
		isFirstView = true;
		
		return null;
	}

	public WOComponent saveCustomFieldDefinitionAction() {
		saveAction();
		showCustomFieldEditor = false;
		return null;
	}

	public WOComponent cancelCustomFieldDefinitionAction() {
		cancelAction();
		showCustomFieldEditor = false;
		return null;
	}

	/**
	 * Deletes nothing itself; it saves whatever changes are pending in the editing context and
	 * shows a deletion-specific success message.
	 */
	public WOComponent deleteCustomFieldDefinitionAction() {
		saveAction("The custom field was successfully deleted.");
		showCustomFieldEditor = false;
		return null;
	}

	public WOComponent newAction() {
		// Clearing the selection opens the editor without any existing definition selected.
		listDG().setSelectedObject(null);

		// Show the custom field detail panel
		showCustomFieldEditor = true;
		isFirstView = true;
		
		return null;
	}
	
}
