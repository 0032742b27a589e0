/*
 * Lets the user edit the definition selected in a bound display group inside a child editing
 * context, so changes stay local until saved. ec() builds that child context once per component
 * instance on top of the bound or session-default context. customFieldDefToEdit() and
 * localInstancesOfCustomFieldDefs() bring the display group's objects into that child context.
 * Save, cancel, next and previous each either commit or revert the child context, and bound action
 * components decide where to go next. Delete flags the definition's stored field values, refreshes
 * the display order of the definitions fetched for the same preference and type, and saves.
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
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Displays and allows editing of the CustomFieldDefinition selected in the bound
 * display group, using a conflict-resolving editing context nested in the bound
 * (or session-default) editing context.
 */
public class CustomFieldDefinitionEditor extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinitionEditor.class);
    /**
     * When false, a successful save also commits each parent editing context in turn, walking up
     * until the parent object store is no longer an editing context; when true, only ec() is
     * saved.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    /*****************************************************************************************************
     * Binding keys 
     *****************************************************************************************************/
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CUSTOM_FIELD_DEF_DG_KEY = "customFieldDefinitionDG";
    private static final String _SAVE_ACTION_KEY = "saveAction";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _DELETE_ACTION_KEY = "deleteAction";
    private static final String _IS_NEW_KEY = "isNew";
    
    /*****************************************************************************************************
     * Binding-derived objects 
     *****************************************************************************************************/
    private EOEditingContext _ecCache = null;
    /**
     * Neither this cache nor _ecCache is cleared in appendToResponse, so both last as long as the
     * component instance rather than one request.
     */
    DialogMessage _dialogMessageObjectCache = null;
    private WODisplayGroup _customFieldDefDG = null;
    /**
     * Null means the binding has not been read yet; appendToResponse resets it, together with the
     * selection caches, before each render.
     */
    private Boolean _isNew = null;
    
    /*****************************************************************************************************
     * Objects aiding in this component's specific functionality
     *****************************************************************************************************/
    private CustomFieldDefinition _customFieldDefToEdit = null;
    private NSArray _localInstancesOfCustomFieldDefs = null;

    public CustomFieldDefinitionEditor(WOContext context) {
        super(context);
    }

    /**
     * Bindings are read on demand through valueForBinding, which is why the accessors below cache
     * what they read.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    /**
     * Clears the caches that come from the display group before each render so that a selection
     * changed elsewhere is picked up; the editing context and dialog message caches are kept.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        //clear per-request caches of objects
        _isNew = null;
        _customFieldDefToEdit = null;
        _customFieldDefDG = null;
        _localInstancesOfCustomFieldDefs = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Returns a conflict-resolving editing context nested in the binding-provided editing context.
     * The parent defaults to the session-default editing context.
     * @returns EOEditingContext to manage edits made by this component
     */
    public EOEditingContext ec() {
        // The child context is created and registered only on first use, and later calls return
        // the same instance, so unsaved edits survive between requests. The session must implement
        // MultiECLockManager.Session, or the cast made while registering fails.
        if ( _ecCache == null ) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if( _ecCache == null ){
                _logger.debug("CustomFieldDefinitionEditor: No '"+_EC_KEY+"' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
            // Because the new context is nested, saveChanges on it pushes changes into its parent
            // editing context rather than straight to the database.
            _ecCache = new MDSConflictResolvingEditingContext(_ecCache);
                // register the new editing context with the session's lock manager
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
        }
        _logger.debug("CustomFieldDefinitionEditor.ec() = "+_ecCache+" (parent ec: " + _ecCache.parentObjectStore() + ")");
        return _ecCache;
    }
    
    /**
     * When the dialogMessageObject binding is absent or null, a private DialogMessage is created,
     * so messages are still recorded but are not the parent's object.
     */
    public DialogMessage dialogMessageObject() {
        if( _dialogMessageObjectCache == null ){
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if( _dialogMessageObjectCache == null ){
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }
    
    public WODisplayGroup customFieldDefDG() {
        if ( _customFieldDefDG == null ) {
            _customFieldDefDG = (WODisplayGroup)valueForBinding(_CUSTOM_FIELD_DEF_DG_KEY);
        }
        return _customFieldDefDG;
    }
    
    /**
     * A missing isNew binding is treated as FALSE; a bound value of null is returned as null and
     * re-read on the next call.
     */
    public Boolean isNew() {
        if ( _isNew == null ) {
            if (hasBinding(_IS_NEW_KEY)) {
                _isNew = (Boolean)valueForBinding(_IS_NEW_KEY);
            } else {
                _isNew = Boolean.FALSE;
            }
        }
        return _isNew;
    }
    
    /**
     * Sets value of binding-provided attribute if a binding by the correct name is available
     */
    private void setIsNew(Boolean value) {
        // An unbound isNew is silently skipped, so callers need not check for the binding first.
        if (hasBinding(_IS_NEW_KEY)) {
            setValueForBinding(value, _IS_NEW_KEY);
        }
    }
    
    public CustomFieldDefinition customFieldDefToEdit() {
        // Pulls the display group's selected object into ec(), so edits land in the child context
        // and not on the object the group holds.
        if ( _customFieldDefToEdit == null ) {
            _customFieldDefToEdit = (CustomFieldDefinition)MDSUtils.localInstanceOfObject(ec(), (CustomFieldDefinition)customFieldDefDG().selectedObject());
        }
        return _customFieldDefToEdit;
    }
    
    public NSArray localInstancesOfCustomFieldDefs() {
        // Cached until the next appendToResponse; it covers every object in the display group, not
        // just the batch on screen.
        if( _localInstancesOfCustomFieldDefs == null ){
            _localInstancesOfCustomFieldDefs = EOUtilities.localInstancesOfObjects(ec(), customFieldDefDG().allObjects());
        }
        return _localInstancesOfCustomFieldDefs;
    }
    
    /**
     * Saves changes in the editing context returned by ec() and, if a saveAction binding
     * is set, returns the component it provides.
     */
    public WOComponent saveAction() {
        String msg = "";
        boolean saved = false;
        _logger.debug("label = '"+customFieldDefToEdit().label()+"'");
        // Validation runs before any save: a blank or null label shows an error and returns null,
        // which keeps the user on this page with the edits still in ec().
        if( MDSUtils.isEmptyOrNullString(customFieldDefToEdit().label()) ){
            dialogMessageObject().displayErrorMessage("Label may not be blank.");
            return null;
        }
        try {
            ec().saveChanges();
            if( !_SAVE_CHANGES_TO_CURRENT_EC_ONLY ){
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while( (parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext ){
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
            saved = true;
        } catch( Exception e ){
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("CustomFieldDefinitionEditor: "+msg, e);
            try {
                // Revert discards every unsaved change in the child context, including the edits
                // that failed to save.
                ec().revert();
            } catch( Exception e2 ){
                _logger.error("CustomFieldDefinitionEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        
        // The display group is refreshed whether or not the save worked, so it re-reads its
        // objects after the attempt.
        customFieldDefDG().updateDisplayedObjects();
        // Success text is shown through displayInfoMessage, failure text through displayErrorMessage.
        if( saved ){
            dialogMessageObject().displayInfoMessage(msg); 
        } else {
            dialogMessageObject().displayErrorMessage(msg);
        }
        
        WOComponent nextPage=null;
        // Navigation happens only after a successful save and when the saveAction binding exists.
        if( saved && hasBinding(_SAVE_ACTION_KEY) ){
            // setIsNew runs only on this path, so a failed save, or a save without a saveAction
            // binding, leaves the isNew binding as it was.
            nextPage = (WOComponent)valueForBinding(_SAVE_ACTION_KEY);
            setIsNew(Boolean.FALSE);
        }
        return nextPage;
    }
    
    public WOComponent cancelAction() {
        // Unsaved edits in the child context are dropped before leaving, and isNew is cleared
        // whether or not a cancelAction binding exists.
        ec().revert();
        WOComponent nextPage = null;
        _logger.debug("CustomFieldDefinitionEditor.cancelAction()...");
        if( hasBinding(_CANCEL_ACTION_KEY) ){
            _logger.debug("  "+_CANCEL_ACTION_KEY+" binding was provided.");
            nextPage = (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
        }
        setIsNew(Boolean.FALSE);
        return nextPage;
    }

    /**
     * Deletes the selected CustomFieldDefinition and marks all related custom field data as deleted.
     */
    public WOComponent deleteAction() {
        // The definition's type chooses which custom field entity stores its values, through
        // CustomField.entityNameForType.
        Number entityType = customFieldDefToEdit().type();
        
        // mark the related custom field rows as deleted directly through the adaptor channel
        EOAdaptorChannel adaptorChannel = MDSDatabaseUtils.adaptorChannelForOnlyModel();
        _logger.debug("Deleting from entity: "+MDSDatabaseUtils.entityForEntityNamed(CustomField.entityNameForType(entityType)));
        // Sets deleted to 1 on every row of that entity whose definitionId equals this
        // definition's id. The update goes through the adaptor channel rather than ec(), and the
        // returned row count is only logged.
        int updateCount=adaptorChannel.updateValuesInRowsDescribedByQualifier(
                    new NSDictionary(new Integer(1),"deleted"), 
                    EOQualifier.qualifierWithQualifierFormat("definitionId = %@", 
                        new NSArray(customFieldDefToEdit().id())
                    ), 
                    MDSDatabaseUtils.entityForEntityNamed(CustomField.entityNameForType(entityType))
                );
        _logger.info("Marked "+updateCount+" "+CustomField.friendlyEntityNameForType(entityType)+" as deleted.");
        
            // mark this definition as deleted before rebuilding the display order
        customFieldDefToEdit().setDeleted(new Integer(1)); 
        // The fetch happens after the deleted flag is set above, and its result becomes the
        // display group's new contents.
        NSArray newCustomFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(
            customFieldDefToEdit().preference(),
            entityType
        );
        // DisplayOrderHandler is given the displayOrder key only when the fetch returned at least
        // one definition; an empty list is left alone.
        if( newCustomFieldDefs.count() > 0 ){
            DisplayOrderHandler displayOrderHandler = new DisplayOrderHandler(newCustomFieldDefs, "displayOrder", null);
            displayOrderHandler.refreshOrdering();
        }
                
        // A single save commits the deleted flag set above together with any other pending changes
        // in ec().
        ec().saveChanges();
        
        // Replaces the display group's objects outright rather than removing one entry, so the
        // group matches the fetched list.
        customFieldDefDG().setObjectArray(newCustomFieldDefs);
        _logger.debug("New fields DG: "+customFieldDefDG().allObjects());
        
        WOComponent nextPage = null;
        if( hasBinding(_DELETE_ACTION_KEY) ){
            _logger.debug("  "+_DELETE_ACTION_KEY+" binding was provided.");
            nextPage = (WOComponent)valueForBinding(_DELETE_ACTION_KEY);
        }
            
        return nextPage;
    }
    
    public WOComponent nextItem() {
        // Unsaved edits to the current item are discarded before moving. Clearing
        // _customFieldDefToEdit makes the next customFieldDefToEdit() call load the newly selected
        // object into ec().
        ec().revert();
        customFieldDefDG().selectNext();
        _customFieldDefToEdit=null;
        setIsNew(Boolean.FALSE);
        return null;
    }
    
    public WOComponent prevItem() {
        // Same steps as nextItem, except the selection moves backwards.
        ec().revert();
        customFieldDefDG().selectPrevious();
        _customFieldDefToEdit=null;
        setIsNew(Boolean.FALSE);
        return null;
    }
    
}
