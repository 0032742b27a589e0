/*
 * Shows a subscriber's business zones and opens the zone editor for one of them. The list comes
 * from the "BusinessZones" fetch specification for the preference's subscriberId. The component
 * registers itself as a refresh listener, so performRefresh can force a refetch. Actions flip
 * showBusinessZoneEditor and isFirstView to open or close the editor. Saves commit the whole chain
 * of editing contexts, then publish the zone list to the session and raise the subscriber's
 * refresh flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class BusinessZonesPref extends WOComponent implements RefreshFlagListener {

    ////////////////////////////////////////////////  Class variables  ////////////////////////////////////////////////
    
    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldsDefinitionListComponent.class);
    
    /**
     * With false, saveAction also saves every parent editing context above ec().
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _PREFERENCE_KEY = "preference";
    private static final String _SHOW_PANEL_HEADER = "showPanelHeader";
    private static final String _WIDTH_KEY = "width";
    

    //////////////////////////////////////////  Constructor, setup & reset  //////////////////////////////////////////
    
    public BusinessZonesPref(WOContext context) {
        super(context);
    }
    
    ////////////////////////////////////////  Synchronization  ////////////////////////////////
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The editing context cache is cleared on every render so the ec binding is read again.
        // The row colour generator is reset so the alternating colours start from the same state
        // on each page.
        _ecCache = null;
        rowColorGenerator.reset();

        super.appendToResponse(aResponse, aContext);
    }
        
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    ///////////////////////////////////  Variables  ///////////////////////////////////
    
    ////////////// ec ////////////////
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("BusinessZonesPref: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }
    
    ////////////// dialogMessageObject ////////////////
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) { 
                _dialogMessageObjectCache = new DialogMessage(); 
            }   
        }   
        return _dialogMessageObjectCache;
    }
    
    ////////////// preference ////////////////
    
    private Preference _preference = null;
    public Preference preference() {
        if (_preference == null) {
            _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
        }
        return _preference;
    }
    
    public Boolean showPanelHeader() {
        // Only an exact Boolean.TRUE binding value gives true. A missing or other value gives
        // false.
        return new Boolean(Boolean.TRUE.equals(valueForBinding(_SHOW_PANEL_HEADER)));
    }
    
    public Object width() {
        // Without a width binding the width is "100%". A bound value is passed through unchanged.
        Object width = "100%";
        if (hasBinding(_WIDTH_KEY)) {
            width = valueForBinding(_WIDTH_KEY);
        }
        return width;
    }
    
    ///////////////////////////////////  Component Variables  ////////////////////////////////////

    public boolean showBusinessZoneEditor = false;
    
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    public boolean isFirstView = true;
    
    public BusinessZone aBusinessZone;
    
    private WODisplayGroup _listDG = null;
    public WODisplayGroup listDG() {
        if (_listDG == null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            // The fetch is filtered by the preference's subscriberId, so a null preference binding
            // fails here.
            bindings.setObjectForKey(preference().subscriberId(), "subscriberId");
            NSArray businessZones = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "BusinessZone", "BusinessZones", bindings);
            _listDG = new WODisplayGroup();
            _listDG.setObjectArray(businessZones);
            // The listener is registered each time the list is rebuilt, under the name
            // "BusinessZonesPref" and the subscriber's id.
            RefreshFlagHandler.addToRefreshFlagListeners("BusinessZonesPref", this, preference().subscriber().id());
        }
        return _listDG;
    }

    public void performRefresh() {
        _logger.debug("Clearing listDG cache...");
        // Dropping the display group makes the next listDG() call refetch from the database. The
        // current selection is lost with it.
        _listDG = null;
    }
            
    ////////////////////////////////////////////////  Component Actions  ////////////////////////////////////////////////
    
    public WOComponent saveAction() {
        return saveAction("Changes have been saved.");
    }
    
    public WOComponent saveAction(String successMessage) {

        String infoMsg = "";
        String errorMsg = null;
        try {
            ec().saveChanges();
            
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // The chain is saved from child to parent, so each parent receives the child's
                // changes before it commits. The loop stops at the first object store that is not
                // an editing context.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            
            ((Session)session())._businessZoneArray = listDG().allObjects();
            // After a full save, the session gets the current zone list and the subscriber's
            // refresh flag is raised so other listeners reload.
            RefreshFlagHandler.updateRefreshFlagForSubscriberId(preference().subscriber().id());

            infoMsg = successMessage;
            
        } catch (Exception e) {
            errorMsg = "An error occurred while attempting to save changes: "+MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("BusinessZonesPref: "+errorMsg, e);
            try {
                 // Only ec() is reverted on failure, even if a parent context already saved.
                 ec().revert();
            } catch (Exception e2) {
                _logger.error("BusinessZonesPref: An error occurred while attempting to revert editing context after save failure: "+MDSUtils.beautifiedMessageForThrowable(e2), e2);
            } 
        }

        // An error message takes priority over the success message, so only one dialog is shown.
        if (errorMsg != null) {
            dialogMessageObject().displayErrorMessage(errorMsg);
        } else if (!MDSUtils.isEmptyOrNullString(infoMsg)) {
            dialogMessageObject().displayInfoMessage(infoMsg); 
        }

        return null;
    }
    
    public WOComponent cancelAction() {
        ec().revert();
        // After revert, a selected zone that was never saved is also removed from the display
        // group, so a cancelled "new" does not stay in the list.
        if (listDG().selectedObject() != null && ((BusinessZone)listDG().selectedObject()).isNew()) {
            listDG().deleteSelection();
        }
        listDG().updateDisplayedObjects();
        
        return null;
    }

    public WOComponent editAction() {
        // aBusinessZone is the row being iterated when the action fires. Setting isFirstView tells
        // a component bound to that flag to reset its cached state on the next render.
        listDG().setSelectedObject(aBusinessZone);
        showBusinessZoneEditor = true;
        isFirstView = true;
        
        return null;
    }

    public WOComponent saveBusinessZoneAction() {
        // The editor is closed whether or not the save succeeded, and any error is shown through
        // the dialog message.
        saveAction();
        showBusinessZoneEditor = false;        
        return null;
    }

    public WOComponent cancelBusinessZoneAction() {
        cancelAction();
        showBusinessZoneEditor = false;
        return null;
    }

    public WOComponent deleteBusinessZoneAction() {
        // This runs the same full-chain save as saveAction with a different success text. It
        // commits whatever the editor's delete left in the editing contexts.
        saveAction("The custom field was successfully deleted.");
        showBusinessZoneEditor = false;
        return null;
    }

    public WOComponent newAction() {
        // A null selection is the case BusinessZoneEditor.businessZoneToEdit treats as a request
        // to create a new zone.
        listDG().setSelectedObject(null);
        showBusinessZoneEditor = true;
        isFirstView = true;
        return null;
    }

}
