/*
 * Lists the custom field definitions that a bound preference holds for a bound entity type, and
 * drives an inline editor over them. listDG() builds a display group from the preference and
 * registers this component as a refresh listener for the preference's subscriber. performRefresh()
 * drops that group so the next call rebuilds it. Edit and new select an object in the group and
 * set showCustomFieldEditor; the three editor-facing actions save or cancel ec() and hide the
 * editor again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlag;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Displays a list of custom field definitions associated with a given preference
 * and of a given entity type.  Provides interface to add, edit and delete the
 * customfield definitions.
 */
public class CustomFieldsDefinitionListComponent extends WOComponent implements RefreshFlagListener {
    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldsDefinitionListComponent.class);
    /**
     * When false, a successful save also commits each parent editing context up the chain; when
     * true, only ec() is saved.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    /*****************************************************************************************************
     * Binding keys 
     *****************************************************************************************************/
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _PREFERENCE_KEY = "preference"; 
    private static final String _ENTITY_TYPE_KEY = "entityType";
    private static final String _SHOW_PANEL_HEADER = "showPanelHeader";
    private static final String _WIDTH_KEY = "width";
    
    
    /*****************************************************************************************************
     * Binding-derived objects 
     *****************************************************************************************************/
    private EOEditingContext _ecCache = null;
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * The preference and entity type are read once and kept for the component's lifetime, unlike
     * _ecCache, which is cleared on every render.
     */
    private Preference _preference = null;
    private Number _entityType = null;
    
    /*****************************************************************************************************
     * Objects aiding in this component's specific functionality
     *****************************************************************************************************/
    public CustomFieldDefinition aCustomFieldDefinition;
    /**
     * Set by editAction and newAction, and cleared by the save, cancel and delete actions meant
     * for the editor.
     */
    public boolean showCustomFieldEditor = false;
    /**
     * Set to true by newAction when it creates a fresh definition.
     */
    public boolean isNew = false;
    
    /**
     * Built lazily by listDG() and set back to null by performRefresh().
     */
    private WODisplayGroup _listDG = null;

    public CustomFieldsDefinitionListComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }
    /**
     * Only the editing context is re-read from its binding on each render; the preference, entity
     * type and display group stay cached.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        //clear per-request caches of objects
        _ecCache = null;
        
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Returns binding-provided editing context.  Defaults to session-default editing context.
     * @returns An editing context to act on the bound preference.
     */
    public EOEditingContext ec() {
        if ( _ecCache == null ) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if( _ecCache == null ){
                _logger.debug("CustomFieldsDefinitionListComponent: No '"+_EC_KEY+"' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }
    
    public DialogMessage dialogMessageObject() {
        if( _dialogMessageObjectCache == null ){
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if( _dialogMessageObjectCache == null ){
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }
    
    /**
     * Returns binding-provided preference.
     * @returns The preference object bound to this component on _PREFERENCE_KEY.
     */
    public Preference preference() {
        if ( _preference == null ) {
            _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
        }
        return _preference;
    }
    
    /**
     * Returns binding-provided entityType.
     * @returns The entity type bound to this component on _ENTITY_TYPE_KEY
     */
    public Number entityType() {
        if ( _entityType == null ) {
            _entityType = (Number)valueForBinding(_ENTITY_TYPE_KEY);
        }
        return _entityType;
    }

    /**
     * Only a bound Boolean.TRUE shows the header; an unbound binding, null or any other value
     * gives false.
     */
    public Boolean showPanelHeader() {
        return new Boolean(Boolean.TRUE.equals(valueForBinding(_SHOW_PANEL_HEADER)));
    }

    /**
     * @return The bound width, defaulting to "100%".
     */
    public Object width() {
        // An absent width binding gives "100%"; a present binding is returned as is, even when it
        // is null.
        Object width = "100%";
        if ( hasBinding(_WIDTH_KEY) ) {
            width = valueForBinding(_WIDTH_KEY);
        }
        return width;
    }

    public WODisplayGroup listDG () {
        if (_listDG == null) {
            // Preference.customFieldDefsAttributeForType turns the entity type into the key whose
            // value on the preference is the array of that type's definitions.
            NSArray customFieldDefs = (NSArray)preference().valueForKey(Preference.customFieldDefsAttributeForType(entityType()));
            _listDG = new WODisplayGroup();
            _listDG.setObjectArray(customFieldDefs);
            // Rows are sorted by displayOrder ascending and shown 20 per batch.
            _listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending)));
            _listDG.setNumberOfObjectsPerBatch(20);
            // Registration is repeated each time the group is rebuilt, keyed by the id of the
            // preference's subscriber.
            RefreshFlagHandler.addToRefreshFlagListeners(
                "CustomFieldsDefinitionListComponent", 
                this, 
                preference().subscriber().id()
            );
        }
        return _listDG;
    }

    /**
     * Dropping the group is enough: the next listDG() call refetches from the preference and
     * registers again.
     */
    public void performRefresh(RefreshFlag refreshFlag) {
        _logger.debug("Clearing listDG cache...");
        _listDG = null;
    }

    public String friendlyEntityName() {
        return CustomField.friendlyEntityNameForType(entityType());
    }

    public WOComponent saveAction() {
        return saveAction("Changes have been saved.");
    }

    /**
     * On success, updates the refresh flag for the preference's subscriber and shows
     * successMessage; an empty message shows nothing. On failure, ec() is reverted and the error
     * text is shown instead. Returns null in both cases, so the page stays the same.
     */
    public WOComponent saveAction(String successMessage) {
        String infoMsg = "";
        String errorMsg = null;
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
            RefreshFlagHandler.updateRefreshFlagForSubscriberId(preference().subscriber().id());
            infoMsg = successMessage;
        } catch( Exception e ){
            errorMsg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("CustomFieldsDefinitionListComponent: "+errorMsg, e);
            try {
                ec().revert();
            } catch( Exception e2 ){
                _logger.error("CustomFieldsDefinitionListComponent: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        
        if( errorMsg != null ){
            dialogMessageObject().displayErrorMessage(errorMsg); 
        } else if( !MDSUtils.isEmptyOrNullString(infoMsg) ){
            dialogMessageObject().displayInfoMessage(infoMsg); 
        }
        return null; 
    }

    public WOComponent cancelAction() {
        ec().revert();
        // A definition that still reports isNew() is taken out of the group, because the revert
        // has already undone its insertion into ec().
        if ( listDG().selectedObject() != null && ((CustomFieldDefinition)listDG().selectedObject()).isNew() ) {
            listDG().deleteSelection();
        }
        listDG().updateDisplayedObjects();
        return null;
    }

    public WOComponent editAction() {
        // aCustomFieldDefinition is the row the action was triggered on; selecting it makes it the
        // group's selected object.
        listDG().setSelectedObject(aCustomFieldDefinition);
        showCustomFieldEditor = true;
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
     * Commits ec() with the deletion message in place of the default text, then closes the editor.
     */
    public WOComponent deleteCustomFieldDefinitionAction() {
        saveAction("The custom field was successfully deleted.");
        showCustomFieldEditor = false;
        return null;
    }
    
    public WOComponent newAction() {
        // The new object exists only in ec() until a save commits it; cancelAction reverts it and
        // removes it from the group.
        CustomFieldDefinition newDef = (CustomFieldDefinition) EOUtilities.createAndInsertInstance(ec(), "CustomFieldDefinition");
        // The order is one past the current count: with three definitions already listed, the new
        // one gets 4 and the label "Custom 4".
        Integer displayOrder = new Integer(listDG().allObjects().count() + 1);

        newDef.setType(entityType());
        newDef.setPreference(preference());
        preference().addToCustomFieldDefs(newDef);
        newDef.setDisplayOrder(displayOrder);
        newDef.setLabel("Custom " + displayOrder);
        newDef.setClientVisibility(Permission.EDIT);
        newDef.setTechVisibility(Permission.EDIT);
        newDef.setDataType(new Integer(0));
        newDef.setCreationTime(new NSTimestamp());
        
        // Appended after every existing object and then selected, so it becomes the group's
        // selection when the editor opens.
        listDG().insertObjectAtIndex(newDef, listDG().allObjects().count());
        listDG().setSelectedObject(newDef);
        isNew = true;
        showCustomFieldEditor = true;
        return null;
    }
}
