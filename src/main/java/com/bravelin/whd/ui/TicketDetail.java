/*
 * Shows one job ticket to the logged-in client and lets them add a note, close or cancel the
 * ticket, or open and download its attachments. setDefaultAction(true) records a baseline: the
 * note count, the attachment count and the client CC values. save() compares the ticket against
 * that baseline to decide whether to stamp it, move its status, save it and send email. Several
 * derived values are cached in fields and cleared at the start of each appendToResponse, so each
 * is computed at most once per response. Note edits are saved or discarded through ec(), so
 * revert() there also drops an unsaved new note along with any other pending edit.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Asset;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

public class TicketDetail extends DetailComponent
{
protected static org.apache.log4j.Logger _logger = com.bravelin.util.LoggerUtils.getLogger                    (TicketDetail.class);

private static final boolean    _USE_CLIENT_SECONDARY_EMAIL = true;
private static final String     _CANCEL_JOB_ACTION          = "cancelJobAction";
/**
 * Read from the session when the component is built; it supplies the closed, cancelled, resolved,
 * reopen and client-update status types used by the actions below.
 */
public        Preference        aPreference                 = ((Session)session()).aPreference();       
public        JobTicket         aTicketToEdit;
public        TicketAttachment  aTicketAttachment;
public        String            boxTopLabel;
public        String            cancelJobAction;
public        boolean           defaultAction;
public        boolean           editNote;
public        boolean           techNotes;
public        boolean           resolutionMode;
/**
 * When this is true at the time the default action runs, the update editor opens straight away and
 * the flag is turned back off.
 */
public        boolean           settingUnresolvedFromEmailTicket            = false;
public        boolean           firstView                                    = true;
/**
 * attachmentCount and noteCount are the baseline counts that _notesOrAttachmentsChanged() compares
 * the ticket against, and they are moved forward whenever a change is found.
 */
public        int               attachmentCount;
public        int               noteCount                                    = 0;
public        NSArray           techNotesArray;
private       NSDictionary      _translationDict;
public        ClientNote        aClientNoteToEdit;
public        TechNote          aTechNote;
public        Asset             aAsset;
public        TicketNote        aNote;
private       TicketPermission  _ticketPermission;


// for use by the ticketAttachmentComponent
public NSDictionary translationDict()
{
    // Fetched lazily from the session and cleared on every response, so a change in the session's
    // dictionary shows up on the next page render.
    if(_translationDict == null)
    {
         _translationDict = ((Session)session()).translationDict();
    }
    return _translationDict;
}

public TicketDetail(WOContext aContext)
{
    super(aContext);
}


public void appendToResponse(WOResponse aResponse, WOContext aContext)
{
    // need to set these to null because they were being cached.
    _ticketPermission = null;
    _translationDict = null;
    // Clearing the two change caches makes the next save() compare the ticket's current notes,
    // attachments and CC values against the baseline, rather than reuse an answer computed during
    // an earlier request.
    _notesOrAttachmentsChangedCache = null;
    _ccFieldChangedCache = null;
    _remainingNotesCount = null;    
    _mostRecentTicketNotes = null;
    super.appendToResponse(aResponse, aContext);
}

public TicketPermission ticketPermission()
{
    if(_ticketPermission == null)
    {
        _ticketPermission = ((Session)session()).aPreference().ticketPermission();
    }
    return _ticketPermission;
}
    
public RowColorGenerator rowColorGenerator = new RowColorGenerator("shadedWithBorder", "whiteWithBorder"); 

public JobTicket aTicketToEdit() 
{
    return aTicketToEdit;
}
public void setATicketToEdit(JobTicket newATicketToEdit) 
{
    this.aTicketToEdit = newATicketToEdit;
     // techNotes becomes true when the ticket has at least one note visible to the client.
     if(aTicketToEdit != null)
    {
        if(aTicketToEdit.notesVisibleToClient().count() > 0)
        {
            setTechNotes(true);
        }
        else
        {
            setTechNotes(false);
        }
             
        // When a tech has updated the ticket and the viewer is the client who reported it, the
        // flag is cleared and saved at once through the ticket's own editing context, so opening
        // the ticket marks the update as seen.
        if(aTicketToEdit.isUpdatedByTechFlagSet() && MDSUtils.eoEqualsEo(currentClient, aTicketToEdit.clientReporter()))
        {
            aTicketToEdit.setUpdatedByTechFlag(new Integer(0));
            aTicketToEdit.editingContext().saveChanges();        	
        }        
        
    }
}

// Note Collapsing Support
private NSArray _mostRecentTicketNotes = null;
public NSArray mostRecentTicketNotes()
{
    if(_mostRecentTicketNotes == null)
    {
        // The threshold comes from the ticket's preference and caps how many of the newest
        // client-visible notes are shown before the rest collapse.
        _mostRecentTicketNotes = aTicketToEdit().mostRecentTicketNotesForClient(aTicketToEdit().preference().noteCollapsingTresholdForClients().intValue());
    }
    return _mostRecentTicketNotes;
}

private Integer _remainingNotesCount = null;
public Integer remainingNotesCount()
{
    if((_remainingNotesCount == null) && (mostRecentTicketNotes() != null))
    {
        // Counts the notes hidden by collapsing; for example, 12 client-visible notes with 5
        // returned as most recent gives 7. A result of 0 is turned back into null so nothing is
        // shown.
        _remainingNotesCount = new Integer(aTicketToEdit().ticketNoteCountForClient() - mostRecentTicketNotes().count());
        if(_remainingNotesCount.intValue() == 0)
        {
            _remainingNotesCount = null;
        }
    }
    return _remainingNotesCount;
}
// End Note Collapsing Support 

public WOComponent cancel()
{
    // Discards every unsaved change in ec(), including a new note, before the parent is asked to
    // hide the detail.
    ec().revert(); 
    editNote = false;
    setShowMessage(false);
    performParentAction(hideDetail());
     return null;
}

public boolean techNotes()
{
    return techNotes;
}

public void setTechNotes(boolean newTechNotes)
{
    techNotes = newTechNotes;
}

public WOComponent editTicket()
{
    editMode = true;
    resolutionMode = false;
    // The localized label's placeholder 1 is filled with the ticket id, and then a fresh note is
    // opened for typing.
    this.boxTopLabel = (String)(translationDict().objectForKey("lbl.ticketUpdate"));
    boxTopLabel = LocalizationUtils.replaceVar(boxTopLabel, 1, 
                                                   aTicketToEdit.jobTicketId().toString());
     newNote();
     return null;
}

public WOComponent closeTicket()
 {
     // Sets the closed status, the update time and the close date. The history text is built from
     // the preference's resolved and closed status names, and no client is passed with it.
     aTicketToEdit.setStatustype(aPreference.statusTypeClosed());
     aTicketToEdit.setLastUpdated(new NSTimestamp());
     aTicketToEdit.setCloseDateAndSurveyEligibility();
     aTicketToEdit.createHistoryEntry(ec(),"Status changed from " + 
                                     aPreference.statusTypeResolved().statusTypeName() + 
                                     " to " + aPreference.statusTypeClosed().statusTypeName(),
                                     null);
    try
    {
        ec().saveChanges();
    }
    catch(Exception ex)
    {
        // If the save fails, the error text is put into the localized message, and the method
        // returns before any email is sent, so the detail stays open.
        String msg = (String)(translationDict().objectForKey("td.msg.problemSavingTicket"));
        msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
        displayMessage( msg,
                        3, false);                     
        _logger.error( "Problem saving job ticket update " + ex);
        return null;
    }
    try
    {
        // Email goes out only after the save succeeds. A delivery problem is only logged, using
        // the first recorded exception, and does not stop the detail from closing.
        EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicketToEdit, currentClient, null), aPreference);
        if(!MDSUtils.isEmptyOrNullArray(emailResults.exceptions()))
        {
            Exception e = ((EmailResults.ExceptionData)emailResults.exceptions().objectAtIndex(0)).exception;
            _logger.error( "Could not send Email: ", e);
        }
    }
    catch(Exception ex)
    {
        _logger.error( "Could not send Email: ", ex);
    }         
     
    setShowMessage(false);   
    this.performParentAction(hideDetail());
    return null;
 }

public boolean usingModelOnly()
{
    // True when the ticket has no assets (a null or empty list) but does have a model.
    return (((aTicketToEdit.assets() == null) || (aTicketToEdit.assets().count() == 0)) &&
        (aTicketToEdit.model() != null));
}

/**
 * Set after a failed save, so that the next save() treats the ticket as changed and retries, even
 * if the change counters have already moved forward to the new values.
 */
private boolean _errorOccurredLastRequest = false;
public WOComponent save()
{
    // Save Ticket Case
    
    boolean wasInNoteEditor             = editNote;
    // Read before anything else, because a successful save below resets the field.
    boolean firstTimeICouldntSaveTicket = _errorOccurredLastRequest;
    editNote = false;
    // Must run before the change check so that a blank note is removed and not counted as a new
    // note.
    insertNote();
    currentClient.setLastActivity(new NSTimestamp());
    // With no CC, note or attachment change and no pending retry, nothing is saved. The detail
    // closes unless the user was in the note editor, in which case it stays open.
    if (!_ticketChanged() && !firstTimeICouldntSaveTicket)
    {
        if (!wasInNoteEditor)
        {
            cancel() ;
        }
         return null;
    }
    // Only a new note or attachment, or a retry, stamps the ticket and may move its status; a
    // CC-only change is saved without either.
    if ( _notesOrAttachmentsChanged() || firstTimeICouldntSaveTicket)
    {
         aTicketToEdit.setLastUpdated(new NSTimestamp());
         aTicketToEdit.setUpdatedFlag(new Integer(1));
        
         // A status hidden from the home list view is switched to the preference's reopen status,
         // and a history entry records the old and new names.
         if (aTicketToEdit.statustype().isHiddenFromHomeListView())
        {
            aTicketToEdit.createHistoryEntry(ec(),"Status changed from " + 
                                             aTicketToEdit.statustype().statusTypeName() + 
                                             " to " + aPreference.ticketReopenStatus().statusTypeName(),
                                             currentClient);
            aTicketToEdit.setStatustype(aPreference.ticketReopenStatus());
         }
         else if(aPreference.clientUpdateStatusType() != null && 
                !aPreference.clientUpdateStatusType().equals(aTicketToEdit.statustype()))
        {
            // Otherwise, if a client-update status is configured and the ticket is not already in
            // it, the ticket moves to that status with a history entry.
            aTicketToEdit.createHistoryEntry(ec(),"Status changed from " + 
                                             aTicketToEdit.statustype().statusTypeName() + 
                                             " to " + aPreference.clientUpdateStatusType().statusTypeName(),
                                             currentClient);
            aTicketToEdit.setStatustype(aPreference.clientUpdateStatusType());
        }        
    }
    try
    {
        // On failure, the note editor is reopened and the retry flag is set, so the user's edits
        // stay pending in ec() for the next attempt.
        ec().saveChanges();
        // once we successfully save of this problem case our here, we no longer need to keep track of it.
        _errorOccurredLastRequest = false;
    }
    catch(Exception ex)
    {
        _logger.error( "Problem saving job ticket update " + ex, ex);
        String msg = (String)(translationDict().objectForKey("request.msg.problemSavingTicket"));
        msg = LocalizationUtils.replaceVar(msg, 1, MDSUtils.beautifiedMessageForThrowable(ex));
        displayMessage( msg, 3, false);                     
        editNote = true;
        // remember the failed save so the next request tries to save again
        _errorOccurredLastRequest = true;        
        return null;
    }
    EmailResults emailResults = null;
    // This second call returns the cached answer from the first call; a fresh check would see the
    // counters already updated and report no change.
    if(_notesOrAttachmentsChanged() || firstTimeICouldntSaveTicket)
    {
        try
        {
            emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicketToEdit, currentClient, null), aPreference);
            if(!MDSUtils.isEmptyOrNullArray(emailResults.exceptions()))
            {
                Exception e = ((EmailResults.ExceptionData)emailResults.exceptions().objectAtIndex(0)).exception;
                _logger.error( "Could not send Email: ", e);
            }
        }
        catch(Exception ex)
        {
            _logger.error( "Could not send Email: ", ex);
        }
    }
    // for our session we'll assume that we were able to send to the client if
    // the specific client address was in the list.
    NSArray toRecipients = null;
    if(emailResults != null)
    {
        toRecipients = emailResults.toRecipients();
    }
    String msg = null;
    // The success message mentions email only when the client's primary or secondary address is
    // among the recipients; if no email was attempted or it failed, the no-email variant is used.
    if ( (toRecipients != null) && 
        ((toRecipients.containsObject(currentClient.internetAddress())) ||
        (toRecipients.containsObject(currentClient.secondaryInternetAddress()))) )
    {
        msg = (String)(translationDict().objectForKey("td.msg.ticketUpdatedSuccessfully"));
    }
    else
    {
        msg = (String)(translationDict().objectForKey("td.msg.ticketUpdatedSuccessfullyNoEmail"));
    }
    displayMessage( msg, 
                    1, true);                     
    return null;
}
private boolean _ticketChanged()
{
    return (_ccFieldChanged() || _notesOrAttachmentsChanged());
}
private Boolean _ccFieldChangedCache = null;
public String oldClientCcField  = null;
public Number oldClientCcCheckbox  = null;
private boolean _ccFieldChanged()
{
    if(_ccFieldChangedCache == null)
    {
        boolean clientCcFieldChanged;
        if(oldClientCcField != null)
        {
            // A non-null snapshot is compared with equals; a null snapshot counts as changed as
            // soon as the ticket has any value. For example, a snapshot of "a@x" against a current
            // value of "b@x" gives true.
            clientCcFieldChanged =  (!oldClientCcField.equals(aTicketToEdit.ccAddressesForClient()));
        }
        else
        {
            clientCcFieldChanged =  (aTicketToEdit.ccAddressesForClient()!= null);                
        }
        boolean clientCcCheckboxChanged;
        if(oldClientCcCheckbox != null)
        {
            clientCcCheckboxChanged = (!(oldClientCcCheckbox.equals(aTicketToEdit.sendToClientCcList())));
        }
        else
        {
            clientCcCheckboxChanged = (aTicketToEdit.sendToClientCcList() != null);                
        }
        // The snapshot is moved to the current value when it differs, so once the cache is
        // cleared, a later check within the same edit reports no change.
        if (clientCcFieldChanged)
        {
            oldClientCcField = aTicketToEdit.ccAddressesForClient();
        }
        if (clientCcCheckboxChanged)
        {
            oldClientCcCheckbox = aTicketToEdit.sendToClientCcList();
        }
        boolean ccFieldChanged  = (clientCcFieldChanged || clientCcCheckboxChanged);
        _ccFieldChangedCache = new Boolean(ccFieldChanged);
    }
    return _ccFieldChangedCache;
}
private Boolean _notesOrAttachmentsChangedCache = null;

private boolean _notesOrAttachmentsChanged()
{
    if (_notesOrAttachmentsChangedCache == null)
    {
        boolean notesOrAttachmentsChanged = false;
        // A null list leaves its counter and the result unchanged. For example, noteCount 3
        // against 4 client notes gives true and sets noteCount to 4.
        if ((aTicketToEdit.clientnotes() != null)   && 
            (aTicketToEdit.clientnotes().count() != noteCount))
        {
            noteCount = aTicketToEdit.clientnotes().count();
            notesOrAttachmentsChanged = true;
        }
        if ((aTicketToEdit.ticketAttachments() != null) &&
            (aTicketToEdit.ticketAttachments().count() != attachmentCount))
        {
            attachmentCount = aTicketToEdit.ticketAttachments().count();
            notesOrAttachmentsChanged = true;        
        }       
        _notesOrAttachmentsChangedCache = new Boolean(notesOrAttachmentsChanged);
    }
    return _notesOrAttachmentsChangedCache;
}

/**
 * The history entry is written before the status changes so it records the old status name. A
 * failed save is logged, reverted and reported, and the detail stays open. On success, email is sent and the parent's
 * cancelJobAction runs.
 */
public WOComponent cancelJob()
{
    aTicketToEdit.createHistoryEntry(ec(),"Status changed from " + 
                                     aTicketToEdit.statustype().statusTypeName() +
                                     " to " + aPreference.statusTypeCancelled().statusTypeName(),
                                     currentClient);
    
    aTicketToEdit.setStatustype(aPreference.statusTypeCancelled());
    aTicketToEdit.setCloseDateAndSurveyEligibility();
    currentClient.setLastActivity(new NSTimestamp());
    try
    {
        ec().saveChanges();
    }
    catch(Exception ex)
    {
        _logger.error( "Problem cancelling job ticket " + ex);
        // Reverting removes the unsaved cancelled status and history entry from ec(), so a later
        // save cannot commit them by accident.
        ec().revert();
        String msg = (String)(translationDict().objectForKey("td.msg.problemSavingTicket"));
        msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
        displayMessage( msg,
                        3, false);
        return null;
    }
    try
    {
        EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicketToEdit, currentClient, null), aPreference);
        if(!MDSUtils.isEmptyOrNullArray(emailResults.exceptions()))
        {
            Exception e = ((EmailResults.ExceptionData)emailResults.exceptions().objectAtIndex(0)).exception;
            _logger.error( "Could not send Email: ", e);
        }
    }
    catch(Exception ex)
    {
        _logger.error( "Could not send Email: ", ex);
    }
    editNote = false;
    setShowMessage(false);
    performParentAction(cancelJobAction);
    return null;
}

public TicketNote aClientNoteToEdit()
{
    // Hides the pending note from the page whenever the note editor is closed, even though the
    // note object is still held.
    return !editNote ? null : aClientNoteToEdit;
}

public WOComponent newNote() {
    // The new note is inserted into ec() and linked to the ticket on both sides right away, so it
    // is saved by save() or removed by a revert or by insertNote().
    aClientNoteToEdit = new ClientNote();
    ec().insertObject(aClientNoteToEdit);
    aClientNoteToEdit.addObjectToBothSidesOfRelationshipWithKey(aTicketToEdit,"jobticket");
    aClientNoteToEdit.setClient(currentClient);
    editNote           = true;
    return null;
}

public WOComponent cancelNote() 
{
    editNote = false;
    // Reverts the whole editing context, not only the note, so any other unsaved change on the
    // ticket is lost too.
    ec().revert();
    return null;
}

public void insertNote() 
{
    if(aClientNoteToEdit != null)
    {
        // A blank or whitespace-only note is removed from the ticket and the editing context;
        // other unsaved edits are kept.
        if((aClientNoteToEdit.noteText() == null) ||
          (aClientNoteToEdit.noteText().trim().equals("")))
        {
            aClientNoteToEdit.removeObjectFromBothSidesOfRelationshipWithKey(aTicketToEdit,"jobticket");
            ec().deleteObject(aClientNoteToEdit);
            aClientNoteToEdit = null;
        }
    }
}

public void setDefaultAction(boolean newDefaultAction)
{
	defaultAction = newDefaultAction;
	// Acts as a bound trigger: setting it to true resets the editor state, takes the baseline that
	// save() compares against, and then sets itself back to false.
	if (defaultAction) 
    {             

		_logger.info("in defaultAction");
        ec().revert();
        editNote = false;
        boolean editMode = 
            ((Boolean)valueForBinding("editMode")).booleanValue();
        // Resolution mode is on only for a ticket in the resolved status while the parent's
        // editMode binding is false; that binding is cast to Boolean, so it must be bound.
        resolutionMode = aTicketToEdit.statustype().equals(aPreference.statusTypeResolved()) && !editMode;
        _logger.info("resolutionMode is: " + resolutionMode);
		if ( aTicketToEdit.clientnotes() != null)
        {
			noteCount = aTicketToEdit.clientnotes().count();
        }
        else
        {
            noteCount = 0;
        }
        
		if ((aTicketToEdit.ticketAttachments() != null))
        {
			attachmentCount = aTicketToEdit.ticketAttachments().count();        
        }
        else
        {
            attachmentCount = 0;
        }
        
        // The CC snapshots are taken here, so changes made before the default action runs are not
        // counted as changes.
        oldClientCcField = aTicketToEdit().ccAddressesForClient();
        oldClientCcCheckbox = aTicketToEdit().sendToClientCcList();
        
		if 
        (settingUnresolvedFromEmailTicket) 
        {
			editTicket();
			settingUnresolvedFromEmailTicket = false;
		}

		defaultAction = false;
	}
}

public boolean defaultAction()
{
	return defaultAction;
}


    public WOComponent showAttchmentWindow()
    {
        // Opens the attachment page for this ticket and client, resets its upload state through
        // its own default action, and passes the same translation dictionary along.
        TicketAttachmentComponent nextPage = 
            (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aTicketToEdit);
        nextPage.setCurrentUser(currentClient);
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        nextPage.setTranslationDict(translationDict());
        return nextPage;
    }

    public DownloadFile downloadAttachment()
    {
        DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
        // Sends the file name and data of the attachment currently held in aTicketAttachment.
        nextPage.setFilename(aTicketAttachment.fileName());
        nextPage.setData(aTicketAttachment.fileData());
        return nextPage;
    }

public boolean showOtherClientRow()
{
    // True only when the ticket has a reporting client who is not the viewer.
    return aTicketToEdit.clientReporter() != null && !aTicketToEdit.clientReporter().equals(currentClient);
}

}
