package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.InventoryImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * Page that holds an InventoryImporter and saves or reverts the bound editing context.
 */
public class ImportInventory extends WOComponent {

    /**
     * Logger:
     */
    protected static Logger _logger = LoggerUtils.getLogger(ImportInventory.class);

    /**
     * Constant indicating if saving changes should only save the current
     * editing context rather than also saving all parent editing contexts.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /**
     * CONSTRUCTOR:
     */
    public ImportInventory(WOContext context) {
        super(context);
    }

    /**
     * Standard overrides:
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Overrides this method to ensure caches are cleared and/or initialized.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clear editing context cache:
        _ecCache = null;
        // Create the importer if necessary:
        if(helpDeskImporter == null) {
            // The importer is created once per component instance and kept across responses. It
            // captures the session's preference and current tech at the first render only.
            helpDeskImporter
                        = new InventoryImporter(
                            ((Session)session()).aPreference(),
                            ((Session)session()).currentTech());
        }
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Passes the request values on to the superclass.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Importer used by this component.
     */
    public HelpDeskImporter helpDeskImporter;

    /**
     * Standard overrides to handle bindings:
     */
    private static final String _EC_KEY = "ec";
    private EOEditingContext _ecCache = null;
    /**
     * The cache is reset at the start of every appendToResponse, so a changed binding is picked up
     * on the next render.
     */
    public EOEditingContext ec() {
        if(_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ecCache == null) {
                _logger.debug("ImportInventory: No '" + _EC_KEY +
                "' binding provided; using session-default editing context.");
                // Falls back to the session default editing context when no ec binding is given.
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    /**
     * Standard overrides to handle bindings:
     */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * This cache is never reset. A DialogMessage created here because the binding was missing
     * stays for the life of the component.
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

    /**
     * Saves the current state of the editing context.
     */
    public WOComponent saveAction() {
        String msg = "";
        try {
            // Save the editing context changes:
            ec().saveChanges();
            // Save all parent changes, bubbling up to the top:
            if(!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        }
        catch(Exception ex) {
            msg = "An error occurred while attempting to save changes: " +
                MDSUtils.beautifiedMessageForThrowable(ex);
            _logger.error("ImportInventory: " + msg, ex);
            try {
                // On failure, revert discards every pending change in the editing context, not
                // only the change that failed. A revert failure is only logged.
                ec().revert();
            }
            catch(Exception ex2) {
                _logger.error("ImportInventory: An error occurred while attempting " +
                "to revert editing context after save failure: " +
                MDSUtils.beautifiedMessageForThrowable(ex2), ex2);
            }
        }
        // The same info message is used for success and failure, so the user always gets a
        // message.
        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }
    
    
    /**
    * Reverts the current state of the editing context.
    */
    public WOComponent cancelAction() {
        // Discards unsaved changes in the bound, or session-default, editing context. The importer
        // is left as it is.
        ec().revert();
        return null;
    }
    

}
