package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/** Allows the selection of which custom fields are displayed to a tech; bindings:
 *    1. "ec" -- editing context (defaults to the session's default editing context)
 *    2. "dialogMessageObject" -- optional DialogMessage that receives the result of saveAction()
 *    3. "tech" -- the tech whose selections are edited
 *    4. "entityType" -- type of the custom fields offered
 * 
 * If _SAVE_CHANGES_TO_CURRENT_EC_ONLY is false, saveAction() also saves all parent editing contexts.
 */
public class InlineCustomFieldSelectionEditor extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldSelectionEditor.class);
	
    /**
     * Nothing here sets this to false, so saveAction() saves only the component's own editing
     * context.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    /**
     * Selections are laid out two per row, and the row helpers below count against this value.
     */
    private static final int _NUM_COLUMNS = 2;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _TECH_KEY = "tech";
    private static final String _ENTITY_TYPE_KEY = "entityType";

    private EOEditingContext _ecCache = null;
    DialogMessage _dialogMessageObjectCache = null;

	private Tech _tech;
	private Number _entityType;
    
   	public CustomFieldSelection aCustomFieldSelection;
	private NSArray _customFieldSelections = null;
		
    private int _selectionCount = 0;

    public InlineCustomFieldSelectionEditor(WOContext context) {
        super(context);
    }
    
    /** Disable using ivars to buffer requests and responses. */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /**
     * Binding and list caches are dropped before each render, so the next render reads them
     * afresh. _dialogMessageObjectCache is kept.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // clear any caches that will carry over across requests, since
        // someone could change the list of values
        _ecCache = null;
		_customFieldSelections = null;
		_tech = null;
		_entityType = null;
        
        // reset the selection count
        _selectionCount = 0;
        
        super.appendToResponse(aResponse,aContext);
    }
		
	/**
	 * This relies on the selection list cached by the last render, because the checkboxes wrote
	 * into those objects. The tech's selected definitions of this type are all removed, then the
	 * checked ones are added back. The changes stay in ec() until saveAction().
	 */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest,aContext);
		
		// remove all selected custom field defs for tech, and then add back any that are selected 
		// in the current check boxes
		Enumeration techDefsEnum = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType(tech(), entityType()).objectEnumerator();
		while(techDefsEnum.hasMoreElements()) {
			CustomFieldDefinition customFieldDef = (CustomFieldDefinition)techDefsEnum.nextElement();
			tech().removeObjectFromBothSidesOfRelationshipWithKey(customFieldDef, "selectedCustomFieldDefs");
		}

		Enumeration enumeration = customFieldSelections().objectEnumerator();
		while(enumeration.hasMoreElements()) {
			CustomFieldSelection aCustomFieldSelection = (CustomFieldSelection)enumeration.nextElement();
			if(aCustomFieldSelection.selected) {
				// fieldDef may come from another editing context, so its local instance in ec() is
				// the one related to the tech.
				tech().addObjectToBothSidesOfRelationshipWithKey(
						MDSUtils.localInstanceOfObject(ec(), aCustomFieldSelection.fieldDef), 
						"selectedCustomFieldDefs");
			}
		}
	}
    
    /**
     * Falls back to the session's default editing context when the "ec" binding is missing.
     */
    public EOEditingContext ec() {
        if(_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ecCache == null) {
                _logger.debug("InlineCustomFieldSelectionEditor: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }
    
    /**
     * With no binding, a private DialogMessage is created so that saveAction() still has somewhere
     * to put its message.
     */
    public DialogMessage dialogMessageObject() {
        if(_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

	public Tech tech() {
		if(_tech == null) {
			_tech = (Tech)valueForBinding(_TECH_KEY);
			// The bound tech is moved into ec(), so relationship edits happen in the context that
			// gets saved.
			_tech = (Tech)MDSUtils.localInstanceOfObject(ec(), _tech);
		}
		return _tech;
	}
	
	public Number entityType() {
		if(_entityType == null) {
			_entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
		}
		return _entityType;
	}
    
    /** One entry per custom field definition available to the tech, marked if the
     * tech has already selected it.
     */
    public NSArray customFieldSelections() {
		if(_customFieldSelections == null) {
			NSMutableArray selections = new NSMutableArray();
			
			NSArray customFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(tech().preference(),entityType());

			// Only definitions that pass the per-user filter are offered. A selected definition
			// outside the filter is therefore removed by takeValuesFromRequest and never added
			// back.
			customFieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser(customFieldDefs, tech());
			
			NSArray selectedCustomFieldDefs = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType(tech(), entityType());
			
			Enumeration enumeration = customFieldDefs.objectEnumerator();
			while(enumeration.hasMoreElements()) {
				CustomFieldSelection sel = new CustomFieldSelection();
				sel.fieldDef = (CustomFieldDefinition)enumeration.nextElement();
				sel.selected = MDSUtils.eoArrayContainsEo(selectedCustomFieldDefs,sel.fieldDef);
				selections.addObject(sel);
			}
			
			_customFieldSelections = selections;
		}
		return _customFieldSelections;
    }

    /**
     * Called once per cell during rendering, and the post-increment advances the count. With two
     * columns, calls at counts 0, 2 and 4 return true.
     */
    public boolean isSelectionStartingRow() {
        return _selectionCount++ % _NUM_COLUMNS == 0;
    }

    public boolean isSelectionEndingRow() {
        return _selectionCount % _NUM_COLUMNS == 0;
    }
    
    /**
     * Reads the count left after the last cell. With 5 selections the count is 5, so this returns
     * 1.
     */
    public int numEmptyCells() {
        return _selectionCount % _NUM_COLUMNS;
    }

    /**
     * On failure ec() is reverted and the error text becomes the dialog message instead. Returning
     * null redisplays the current page.
     */
    public WOComponent saveAction() {
        String msg = "";
        try {
            ec().saveChanges();
            if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                // save changes all the way up the stack if we're supposed to
                EOEditingContext ec = ec(), parentEC;
                EOObjectStore parentObjectStore;
                // Walks up the parents until the object store is no longer an editing context,
                // saving each one in turn, child first.
                while (((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)) {
                    parentEC = (EOEditingContext) parentObjectStore;
                    ec = parentEC;
                    parentEC.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("InlineCustomFieldSelectionEditor: " + msg,e);
            // revert the ec
            try { ec().revert(); }
            catch (Exception ex) { _logger.error("InlineCustomFieldSelectionEditor: " +
                    "An error occurred while attempting to revert editing context after save failure: " +
                    MDSUtils.beautifiedMessageForThrowable(ex), ex); }
            // NOTE:  if we are saving changes to more than just the current EC,
            // the state of the other contexts is probably unknown at this point,
            // and will depend upon whether their changes could still be saved
        }
        dialogMessageObject().displayInfoMessage(msg);
        
        return null;
    }

    /**
     * Reverts the whole editing context, including changes not made through this component.
     */
    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }

	public static class CustomFieldSelection {
        public boolean selected;
        public CustomFieldDefinition fieldDef;
    }

}
