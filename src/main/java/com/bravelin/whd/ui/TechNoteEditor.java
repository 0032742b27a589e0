/*
 * Edits one tech note on a job ticket inside a private peer editing context, so nothing reaches
 * the parent context until this component saves. The parent starts an edit by setting the
 * initEditor binding. The next render copies the ticket, current tech and billing rates into the
 * peer context and either loads the bound note or creates a new one. The save, delete and cancel
 * actions work only on those local instances and end the edit by setting editNote to false.
 * createFAQFromNote builds a FAQ in a separate temporary context, and messages go through a bound
 * or locally created DialogMessage.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class TechNoteEditor extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TechNoteEditor.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
    public TechNoteEditor(WOContext context) {
        super(context);
    }
    
    /**
     * Bindings are never pushed or pulled automatically; the code reads and writes them only
     * through valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    /**
     * Logs the failure and still stores the rejected value at keyPath, so the entered value stays
     * in place; if that store fails, the failure is only logged.
     */
    public void validationFailedWithException(Throwable t, Object value, String keyPath) {
    	_logger.error(this.getClass().getName() + ".validationFailedWithException(): " + t + " (" + keyPath + " = " + value + ")");
    	try {
        	this.takeValueForKeyPath(value, keyPath);
    	}
    	catch (IllegalArgumentException e) {
    		_logger.error("  " + this.getClass().getName() + ".validationFailedWithException(): After receiving validation error, attempt to call takeValueForKeyPath() failed: " + e, e);
    	}
    }    
    
    public BillingRate aBillingRate;
    public Integer dateOverride;
    
    public String rowDisplayType = "table-row";
    public MDSUtils.BrowserInfo browserInfo;

    private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";    
    private static final String _TECH_NOTE_KEY = "aTechNoteToEdit";
    private static final String _JOB_TICKET_KEY ="aJobTicket";
    private static final String _EDIT_NOTE_KEY = "editNote";
    private static final String _CURRENT_TECH_KEY = "currentTech";
    private static final String _INIT_EDITOR_KEY = "initEditor";
    private static final String _NOTE_EDITOR = "noteEditor";
    
    
    EOEditingContext peerEc;
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Dropping the cached parent context makes parentEc() read the 'ec' binding again on each
        // render.
        _ecCache = null;

        final Boolean initEditor = (Boolean)valueForBinding(_INIT_EDITOR_KEY);
        // Resetting initEditor to false makes this setup run once per edit, not on every render.
        // The component also hands itself back to the parent through the noteEditor binding.
        if (Boolean.TRUE.equals(initEditor)) {
            setValueForBinding(Boolean.FALSE, _INIT_EDITOR_KEY);
            setValueForBinding(this, _NOTE_EDITOR);
            
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
        	// Each edit gets its own peer context, registered with the session's lock manager and
        	// separate from the parent context.
        	this.peerEc = new MDSConflictResolvingEditingContext("TechNoteEc");
        	((MultiECLockManager.Session)this.session()).ecLockManager().registerEditingContext(peerEc);
            
            JobTicket aTicket = (JobTicket) valueForBinding(_JOB_TICKET_KEY);
        	aJobTicketLocalInstance = (JobTicket)EOUtilities.localInstanceOfObject(peerEc, aTicket);  //refetch it in the peer ec
        	// The problem type is copied from the bound ticket because a local instance holds only
        	// saved state, and the parent may have changed the problem type without saving.
        	aJobTicketLocalInstance.setProblemtype(aTicket.problemtype());
            
            currentTechLocalInstance = (Tech) MDSUtils.localInstanceOfObject(peerEc, (Tech)valueForBinding(_CURRENT_TECH_KEY));
            billingRateArrayLocalInstance = EOUtilities.localInstancesOfObjects(peerEc, ((Session)this.session()).billingRateArray());
            
        	TechNote aTechNoteToEdit = (TechNote) valueForBinding(_TECH_NOTE_KEY); 
        	// With no bound note, a new one is inserted into the peer context and marked visible
        	// or hidden from the session preference's noteVisibleDefault.
        	if (aTechNoteToEdit == null) {
        		aTechNoteToEditLocalInstance = _createNewTechNote(peerEc, aJobTicketLocalInstance, currentTechLocalInstance, billingRateArrayLocalInstance, ((Session)this.session()).aPreference().noteVisibleDefault());
        	} 
        	else { 
        		aTechNoteToEditLocalInstance = (TechNote)MDSUtils.localInstanceOfObject(peerEc, aTechNoteToEdit);
        	}
        	
            // dateOverride starts at 0 for each edit; only the value 1 makes saveTechNote keep a
            // date the user entered.
            dateOverride = new Integer(0);
        }
        
        browserInfo = MDSUtils.browserInfo(aContext.request());
        if (browserInfo.isIE) rowDisplayType = "block";

        super.appendToResponse(aResponse, aContext);
    }
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return super.invokeAction(aRequest, aContext);
    }
    
    /**
     * Billing rate precedence is the ticket asset's rate first, then the location's rate when the
     * asset gave none. Example: an asset with no rate and a location with rate R gives R, while no
     * asset and no location leave the rate null.
     */
    private static TechNote _createNewTechNote(EOEditingContext ec, JobTicket aJobTicket, Tech currentTech, NSArray billingRateArray, Number noteVisibleDefault) {
        TechNote newTechNote = new TechNote();
        ec.insertObject(newTechNote);        
        newTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
        newTechNote.setClientTech(currentTech);
        newTechNote.setHidden(noteVisibleDefault);
        if (aJobTicket.asset() != null) newTechNote.setBillingRate(aJobTicket.asset().billingRate());
        if (newTechNote.billingRate() == null) { 
        	if (aJobTicket.location() != null) {
        		if (aJobTicket.location().billingRate() != null) newTechNote.setBillingRate(aJobTicket.location().billingRate());
        	}
        }
        return newTechNote;
      }
	
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
 	public boolean currentUserNotCreator() {
		// True when the note's creator and the current tech differ; saveTechNote then records the
		// edit in the ticket history.
		return !MDSUtils.eoEqualsEo(aTechNoteToEditLocalInstance.creatorObject(), currentTechLocalInstance);
    }
    
    Boolean _editNote = null;
 	public Boolean editNote() {
	    // The binding is read once and cached; while it yields null, it is read again on each
	    // call.
	    if (_editNote == null) {
		    _editNote = (Boolean) valueForBinding(_EDIT_NOTE_KEY);
		}
	    return _editNote;
    }    
    
    private EOEditingContext _ecCache = null;
	public EOEditingContext parentEc() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY); // First, use binding value if available

			if (_ecCache == null) {
				_logger.debug("TechNoteEditor: No 'ec' binding provided; using session-default editing context.");
				_ecCache = this.session().defaultEditingContext();
	        }
		}
		
		return _ecCache;
	}
	
	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			// Without a bound message object a private one is created, so callers always have
			// somewhere to post messages.
			if (_dialogMessageObjectCache == null) _dialogMessageObjectCache = new DialogMessage();
		}
		return _dialogMessageObjectCache;
	}
	
	public TechNote aTechNoteToEditLocalInstance;
	public JobTicket aJobTicketLocalInstance;
	public Tech currentTechLocalInstance;
	public NSArray billingRateArrayLocalInstance;
 	
    public WOComponent createFAQFromNote() {
    	// Blank or whitespace-only note text stops the action here, before any context is created.
    	if (aTechNoteToEditLocalInstance.noteText() == null 
    			|| aTechNoteToEditLocalInstance.noteText().trim().equals("")) {
    		dialogMessageObject().displayErrorMessage("You must have note text to create a new FAQ.");
    		return null;
    	}
    	
    	final JobTicket aJobTicket = aJobTicketLocalInstance; 
    	// These final copies let the anonymous client reach the objects. The note stays the
    	// peer-context instance, not a temporary one.
    	final TechNote aTechNoteToEditTempInstance = aTechNoteToEditLocalInstance;
    	try {
        	/* 
        	 * Create in TEMPORARY editing context.  Execute runs block of code passed.
        	 * The block of code is codified as an instance of the anonymous class in TemporaryEditingContext.Client.
        	 */
        	TemporaryEditingContext.execute(
        		new TemporaryEditingContext.Client() {
        			public void executeWithEditingContext(EOEditingContext ec) throws Throwable
        			{
        		        // The FAQ and the ticket updates are saved in the temporary context, not
        		        // the peer one.
        		        JobTicket aJobTicketTempInstance = (JobTicket)MDSUtils.localInstanceOfObject(ec, aJobTicket);
  
        				// A problem type whose hideFromFaqs is 1 aborts the block, and the thrown
        				// message reaches the user through the catch below.
        				if (new Integer(1).equals(aJobTicketLocalInstance.problemtype().hideFromFaqs())) {
        					throw new Throwable("The ticket's problem type cannot be used in a FAQ.");
        				}
        				
        				// The problem type is carried over because it may be an unsaved change in
        				// the peer context.
        				aJobTicketTempInstance.setProblemtype(aJobTicketLocalInstance.problemtype());        				
        		        Subscriber subscriberTempInstance = (Subscriber)MDSUtils.localInstanceOfObject(ec, ((Session)session()).subscriber());
        				
        		        /*
                    	 * updateNoteCost()
                    	 * performs necessary data object fixups similarly to the way these would be updated by
                    	 * swapping the TechNote to a permanent ec.
                    	 */
                		aTechNoteToEditTempInstance.updateNoteCost();        				
        				aJobTicketTempInstance.setLastUpdated(new NSTimestamp());
        				aJobTicketTempInstance.updateJobTimeValue();

        				// Create new FAQ using temporary copy of JobTicket and TechNote
        				FAQ aFAQ = new FAQ();
        				ec.insertObject(aFAQ);
        				aFAQ.setQuestion(aJobTicketTempInstance.questionText());
        				aFAQ.setAnswer(aTechNoteToEditTempInstance.noteText());
        				aFAQ.setSubscriber(subscriberTempInstance);
        				aFAQ.setProblemtype(aJobTicketTempInstance.problemtype());
        				aFAQ.setDate(new NSTimestamp());
        				// Saving with 0 leaves the FAQ waiting for administrator approval, as the
        				// success message tells the user.
        				aFAQ.setDeleted(new Integer(0)); //Disapproved FAQ
        				aFAQ.setTechCreator(aTechNoteToEditTempInstance.clientTech());
        				
        				ec.saveChanges();
        				dialogMessageObject().displayInfoMessage("The FAQ was created successfully -- Administrator approval is required before the FAQ is visible to Clients.");
        			}
        		}
        	);
    	}
    	catch (Throwable t) {
    		dialogMessageObject().displayErrorMessage("There was a problem adding the FAQ: " + t.getMessage());
    		return null;
    	}
    	
		// A note that was never saved is saved now, after the FAQ exists; an existing note keeps
		// its unsaved edits.
		if (aTechNoteToEditLocalInstance.isNew()) this.saveTechNote();
    	
	    return null;
    }
    
    public WOComponent showFaqPopupWindow() {
        return (FaqSearchPopup) pageWithName("FaqSearchPopup");
    }
    
    public WOComponent cancelAction() {
    	// Revert discards every uncommitted change in the peer context, including a newly inserted
    	// note.
    	peerEc.revert();
    	return null;
    }
    

    
	public WOComponent deleteTechNote() {
		_logger.info("Deleting Tech Note . . .");
		// The history entry is written first, while the note's date and creator can still be read.
		_makeTechNoteDeletedHistoryEntry(aTechNoteToEditLocalInstance.date(), ((Tech)aTechNoteToEditLocalInstance.creatorObject()).fullName(), currentTechLocalInstance.fullName());
		
		aJobTicketLocalInstance.removeObjectFromBothSidesOfRelationshipWithKey(aTechNoteToEditLocalInstance, "technotes");
		peerEc.deleteObject(aTechNoteToEditLocalInstance);
		// Job time is recomputed only after the note has left the ticket's technotes, and all of
		// these changes go out in one save.
		aJobTicketLocalInstance.updateJobTimeValue();
		
		peerEc.saveChanges();
		
		this.setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
		
		dialogMessageObject().displayInfoMessage("The note has been deleted.");

		return null;
    }

	private void _makeTechNoteDeletedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteDeletedBy) {
		// The date and time use the formatters of the session tech's business zone.
		String dateString = ((Session)this.session()).currentTech().resolvedBusinessZone().dateFormatter().format(noteCreationDate);
		String timeString = ((Session)this.session()).currentTech().resolvedBusinessZone().timeFormatter().format(noteCreationDate);
	        
		aJobTicketLocalInstance.createHistoryEntry(peerEc, 
	           	"The Tech Note created by " + noteCreatedBy + " on " + dateString + " at " + timeString + " was deleted by " + noteDeletedBy, 
			    currentTechLocalInstance);
	}
    
    public WOComponent cancelTechNote() {
    	// The note's needsSave flag is cleared before reverting, and setting editNote to false
    	// closes the editor in the parent.
    	aTechNoteToEditLocalInstance.setNeedsSave(false);
    	peerEc.revert();
    	setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
    	return null;
    }
    
    public WOComponent noAction() {
		return null;
    }
  
    /**
     * This is the Save action for the TechNoteEditor. 
     * The job ticket on which the note resides is also saved to reset the lastUpdated field.
     * Note Cost is set here.
     */
   public WOComponent saveTechNote() {

	    // A new note with no text and zero billing minutes is discarded as if cancelled, not
	    // saved.
	    if (aTechNoteToEditLocalInstance.isNew() && aTechNoteToEditLocalInstance.noteText() == null && aTechNoteToEditLocalInstance.billingMinutes().intValue() == 0) {
		    this.cancelTechNote();
		    return null;
	    }
	    	    
		try {
		    aJobTicketLocalInstance.setLastUpdated(new NSTimestamp());
			aJobTicketLocalInstance.updateJobTimeValue();

		// New notes get the current time as both creation date and note date unless dateOverride
		// is 1. In that case the entered date is kept and the note records the override.
		if (aTechNoteToEditLocalInstance.isNew() && !(new Integer(1)).equals(dateOverride)) {
			aTechNoteToEditLocalInstance.setCreationDate(new NSTimestamp());
			aTechNoteToEditLocalInstance.setDate(new NSTimestamp());
		}
		
		if ((new Integer(1)).equals(dateOverride)) {
			aTechNoteToEditLocalInstance.setDateOverride(new Integer(1));
		}

        if (currentUserNotCreator()) {
        	aJobTicketLocalInstance.createHistoryEntry(peerEc, 
                    "Tech Note #" + aTechNoteToEditLocalInstance.id() + " created by " + 
                    aTechNoteToEditLocalInstance.clientTech().fullName() + " was edited by " +
                    currentTechLocalInstance.fullName(), 
                    currentTechLocalInstance);
		}

		//Update the note cost
		aTechNoteToEditLocalInstance.updateNoteCost();
		aTechNoteToEditLocalInstance.setNeedsSave(false);
		
		// The ticket cost is recomputed only after the note cost above is updated. The updated
		// flag is reset to 0, and the updated-by-tech flag is set only for a note that is not
		// hidden.
		aJobTicketLocalInstance.updateJobCost();
		aJobTicketLocalInstance.setUpdatedFlag(new Integer(0));
		
		if (!aTechNoteToEditLocalInstance.isHidden()) aJobTicketLocalInstance.setUpdatedByTechFlag(new Integer(1));
		
			// Set only while the ticket has no first response date yet, so an existing one is
			// never overwritten.
			if (aJobTicketLocalInstance.firstResponseDate() == null) {
				aJobTicketLocalInstance.setAndLogFirstResponseDate(new NSTimestamp());
			}
			
			peerEc.saveChanges();
			//This forces the tech note and the ticket to get fresh data.
			peerEc.refreshObject(aTechNoteToEditLocalInstance);
            peerEc.refreshObject(aJobTicketLocalInstance);
		}
		catch (Exception e) {
			_logger.error("Error saving tech note: " + e, e);
			dialogMessageObject().displayErrorMessage("Error saving the tech note: " + e);
		}
		
		if (!dialogMessageObject().isShowingErrorMessage()) {
			    // The warning needs service time enabled in both the session preference and the
			    // ticket, plus an overdrawn location; a ticket without a location never triggers
			    // it.
			    boolean isServiceTimeEnabled = ((Session)this.session()).aPreference().serviceTimeEnabledBoolean() && aJobTicketLocalInstance.serviceTimeEnabledBoolean();
			    boolean isServiceTimeOverdrawn = (aJobTicketLocalInstance.location() != null ? aJobTicketLocalInstance.location().serviceTimeOverdrawn() : false);
                if (isServiceTimeEnabled && isServiceTimeOverdrawn) {
					dialogMessageObject().displayWarningMessage(aJobTicketLocalInstance.location().locationName() + " has no service time available, however time was still deducted.");
			}
			
				setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
		}
		
		return null;
	}

}
