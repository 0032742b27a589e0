package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Description of the ClientNoteEditor component.
 *
 * ClientNoteEditor provides the user interface for a single client note.
 *
 */
public class ClientNoteEditor extends WOComponent {

    /** Logging classes for this application */
    protected static Logger _logger = LoggerUtils.getLogger(ClientNoteEditor.class);
    /**
     * The flag is never read by the code shown; edits from this component are saved through peerEc
     * only.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    public BillingRate aBillingRate;

    //***** Define binding keys.
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CLIENT_NOTE_KEY = "aNoteToEdit";
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EDIT_NOTE_KEY = "editNote";
    private static final String _CURRENT_TECH_KEY = "currentTech";
    private static final String _INIT_EDITOR_KEY = "initEditor";
    private static final String _NOTE_EDITOR = "noteEditor";

    //***** Declare instance variables.
    EOEditingContext peerEc;

    /**
     * Standard WOComponent constructor.
     */
    public ClientNoteEditor(WOContext context) {
        super(context);
    }

    //***** Handle component synchronizesVariablesWithBindings override.
    public boolean synchronizesVariablesWithBindings() {
        // Bindings are read and written explicitly, so fields such as the local instances are
        // never pushed back to the parent.
        return false;
    }

    //***** Handle validationFailedWithException override.
    public void validationFailedWithException (Throwable theException, Object theValue, String theKeyPath) {

        // Log the error.
        _logger.error(this.getClass().getName() + ".validationFailedWithException(): " + theException + " (" + theKeyPath + " = " + theValue + ")");

        // Try to restore original value.
        try { takeValueForKeyPath(theValue, theKeyPath); }
        catch (IllegalArgumentException ex) {
            _logger.error("  " + this.getClass().getName() + ".validationFailedWithException(): After receiving validation error, attempt to call takeValueForKeyPath() failed: " + ex, ex);
        }
    }

    //***** Override to do some prep work (create the "peer" EditingContexts)
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
        // Reset the private ec cache.
        _ecCache = null;

        // Initialize the local instances of all this editor's objects if needed.
        Boolean initEditor = (Boolean)valueForBinding(_INIT_EDITOR_KEY);
        // Initialisation runs only when the parent sets initEditor to TRUE; resetting the binding
        // makes later renders reuse the same peerEc and local instances.
        if (Boolean.TRUE.equals(initEditor)) {
            // We must set the value of this binding so that we don't do it more that once.
            setValueForBinding(Boolean.FALSE, _INIT_EDITOR_KEY);

            // Push ourself to the parent component through the 'noteEditor' binding.
            setValueForBinding(this, _NOTE_EDITOR);

            // Cache the 'ec' that was passed to us as a binding.
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);

            // Create a "peer" EditingContext for temporary use in caching the locked objects.
            peerEc = new MDSConflictResolvingEditingContext("ClientNoteEc");

            // And register the peer ec with the lock manager for this session.
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(peerEc);

            // Create local instances of the 'Editor' objects.
            // The ticket the note belongs to.
            JobTicket aTicket = (JobTicket)valueForBinding(_JOB_TICKET_KEY);
            // The ticket is edited in peerEc, so cancel or revert never touches the parent's
            // editing context.
            this.aJobTicketLocalInstance = (JobTicket)EOUtilities.localInstanceOfObject(peerEc, aTicket);
            // This copies the bound ticket's current problem type onto the peer copy, including a
            // value not yet saved in the parent's context.
            this.aJobTicketLocalInstance.setProblemtype(aTicket.problemtype());

            // The 'Current Tech' for this session.
            this.currentTechLocalInstance = (Tech)MDSUtils.localInstanceOfObject(peerEc, (Tech)valueForBinding(_CURRENT_TECH_KEY));

            // Create a local copy of the ClientNote so that we can discard any changes.
            ClientNote aNoteToEdit = (ClientNote)valueForBinding(_CLIENT_NOTE_KEY);
            // Editing a peer copy lets revert() on peerEc discard the edits without touching the
            // parent's note.
            this.aNoteToEditLocalInstance = (ClientNote)MDSUtils.localInstanceOfObject(peerEc, aNoteToEdit);
        }

        // Allow normal response processing:
        super.appendToResponse(aResponse, aContext);
    }

    //***** Override to allow normal action processing.
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        // Allow normal processing to happen (this gets actionResults to return):
        WOActionResults actionResults = super.invokeAction(aRequest, aContext);

        return actionResults;
    }

    //***** Override to allow normal request processing.
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Allow normal processing to happen:
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * This needs the init pass in appendToResponse; before it, currentTechLocalInstance is null
     * and this throws.
     */
    public boolean currentUserCanEditClientNote() {
        return this.currentTechLocalInstance.allowTechProblemEditBoolean();
    }

    Boolean _editNote = null;
    public Boolean editNote() {
        // The value is cached for the life of the component and, unlike the ec cache, is never
        // cleared on render, so later binding changes are not seen.
        if (this._editNote == null) this._editNote = (Boolean)valueForBinding(_EDIT_NOTE_KEY);
        return this._editNote;
    }

    private EOEditingContext _ecCache = null;
    /**
     * The cache is cleared at the start of each appendToResponse, so the binding is read again on
     * every render.
     */
    public EOEditingContext parentEc() {
        if (this._ecCache == null) {
            this._ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (this._ecCache == null) {
                _logger.debug("ClientNoteEditor: No 'ec' binding provided; using session-default editing context.");
                this._ecCache = this.session().defaultEditingContext();
            }
        }
        return this._ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (this._dialogMessageObjectCache == null) {
            this._dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            // Without a binding, a local DialogMessage is created so callers never get null.
            if (this._dialogMessageObjectCache == null) this._dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }

// Local instances used while editing a client note.
public ClientNote aNoteToEditLocalInstance;
public JobTicket aJobTicketLocalInstance;
public Tech currentTechLocalInstance;

    /**
     * This only discards edits; unlike cancelClientNote, it leaves the editNote binding unchanged.
     */
    public WOComponent cancelAction() {
        // Undo any changes.
        peerEc.revert();

        return null;

    }

    /**
     * Exceptions from saveChanges are not caught here, unlike in saveClientNote.
     */
    public WOComponent deleteClientNote() {

        // The history entry is built first because it reads the note's id and creator; it is saved
        // in the same saveChanges as the delete.
        _logger.info("Deleting Client Note . . .");

        // Make a Ticket History entry recording that this Client Note was deleted.
        _makeClientNoteDeletedHistoryEntry(this.aNoteToEditLocalInstance.date(),
                                           ((HelpdeskUser)this.aNoteToEditLocalInstance.creatorObject()).fullName(),
                                           this.currentTechLocalInstance.fullName());
                                               
        // Disconnect the Ticket from the Note and then delete the Note in peerEc:
        this.aJobTicketLocalInstance.removeObjectFromBothSidesOfRelationshipWithKey(this.aNoteToEditLocalInstance, "clientnotes");
        // The note is removed from the ticket's clientnotes on both sides before deletion, so the
        // ticket no longer lists it.
        peerEc.deleteObject(this.aNoteToEditLocalInstance);
        peerEc.saveChanges();

        // Make sure editing for this note has ceased and report success.
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        dialogMessageObject().displayInfoMessage("The client note has been deleted.");

        return null;
    }

    private void _makeClientNoteDeletedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteDeletedBy) {
        this.aJobTicketLocalInstance.createHistoryEntry(peerEc,
                "Client Note #" + this.aNoteToEditLocalInstance.id() +
                " created by " + noteCreatedBy +
                " was deleted by " + noteDeletedBy, this.currentTechLocalInstance);
    }

    /**
     * The history entry is created in peerEc, so it is saved or reverted together with the note
     * edits.
     */
    private void _makeClientNoteModifiedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteModifiedBy) {
        this.aJobTicketLocalInstance.createHistoryEntry(peerEc,
                "Client Note #" + this.aNoteToEditLocalInstance.id() +
                " created by " + noteCreatedBy +
                " was edited by " + noteModifiedBy, this.currentTechLocalInstance);
    }

    /**
     * This discards the edits and also closes the editor by clearing editNote.
     */
    public WOComponent cancelClientNote() {
        // Undo any changes.
        peerEc.revert();

        // Clear the editNote flag.
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);

        return null;
    }

    public WOComponent saveClientNote() {

        try {

            // Record a history entry and save these changes.
            _makeClientNoteModifiedHistoryEntry(this.aNoteToEditLocalInstance.date(),
                                                ((HelpdeskUser)this.aNoteToEditLocalInstance.creatorObject()).fullName(),
                                                this.currentTechLocalInstance.fullName());
            // The history entry and the note edits go out in one save.
            peerEc.saveChanges();

            // A refresh after the save makes the peer copies show the stored values.
            peerEc.refreshObject(this.aNoteToEditLocalInstance);
            peerEc.refreshObject(this.aJobTicketLocalInstance);

            // Clear the edit mode flag.
            setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        } catch (Exception e) {
            // On failure, editNote stays TRUE and the unsaved edits remain in peerEc, so the
            // editor stays open.
            _logger.error("Error saving client note: "+e, e);
            dialogMessageObject().displayErrorMessage("Error saving the client note: "+e);
        }

        return null;
    }
}
