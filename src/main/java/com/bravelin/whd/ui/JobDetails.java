/*
 * Shows and edits one job ticket inside a parent component. The parent passes the ticket, edit
 * mode, first-view flag and action names through bindings, which this component reads by hand with
 * valueForBinding. Each binding-backed accessor caches its value in a private field.
 * appendToResponse clears those caches so every render re-reads the parent's current state, and
 * before rendering it also applies any pending resolve or reopen and sets defaults for new
 * tickets. Save actions name a save variant through the saveAction binding and defer to
 * parentSave(), while the hot/child linking actions commit through ec() at once.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Department;
import com.bravelin.whd.EmailPreview;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class JobDetails extends DetailComponent {

    protected static Logger _logger =
            LoggerUtils.getLogger(JobDetails.class);

    public ProblemType aProblemType;
    public StatusType aStatusType;
    public boolean setupDefault;
    public Tech aTechnician;
    public String messageVisible;
    public String assetError;
    public String hideMessage;
    public String techNoteError;
    public PriorityType aPriorityType;
    public boolean displayParentJob;
    public Department aDepartment;
    public NSArray problemTypeList;
    public NSMutableArray childList;
    public boolean childrenVisible;
    public boolean resetDetails;
    public boolean firstView;
    public boolean editDateBoolean;
    public boolean editProblemBoolean;
    public boolean editClientCcList;
    public JobTicket aChildTicket;
    public TicketAttachment aTicketAttachment;
    public BillingRate aBillingRate;
    /**
     * Last problem type seen by filterProblems(), so a problem type's default text is added only
     * once per change of problem type, not on every request.
     */
    public ProblemType currentProblemType;
    /**
     * Kept as the string "true" or "false" rather than a boolean, and set through
     * setNoteListCollapsed so each change is logged.
     */
    public String noteListCollapsed = "true";
    public boolean editNote = false;
    public boolean initNoteEditor = false;
    public TechNote aTechNoteToEdit;
    public TicketNote aTicketNoteToEdit;
    /**
     * The embedded note editor; _saveTechNote() only accepts a TechNoteEditor or a
     * ClientNoteEditor here and throws for any other component.
     */
    public WOComponent noteEditor = null;
    public boolean roomFirstView;
    /**
     * Name of a BulkActionSelector method that filterProblems() invokes by key; appendToResponse
     * nulls it, so it lasts for one request only.
     */
    public String formSubmitActionMethodName;
    public BulkActionSelector bulkActionSelectorInstance;
    /**
     * Set true by _resetEditor() and set back to false after super.appendToResponse, so the
     * template sees it as true for only one render after a reset.
     */
    public boolean isFirstViewAfterReset = false;

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _DETAIL_FIRST_VIEW_KEY = "detailFirstView";
    private static final String _INITIAL_TECH_NOTE_KEY = "initialTechNote";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";
    private static final String _ESCALATE_ACTION_KEY = "escalateAction";
    private static final String _DEESCALATE_ACTION_KEY = "deescalateAction";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _QUICK_TICKET_ARRAY_KEY = "quickTicketArray";

    public void setNoteListCollapsed(String value) {
        _logger.debug("Setting noteListCollapsed to "+value);
        this.noteListCollapsed = value;
    }

    public JobDetails(WOContext context) {
        super(context);
    }

    /**
     * Overrides superclass method. If the tech changes, check to see if the new
     * tech is available.
     */
    public void takeValuesFromRequest(WORequest aRequest,
                                      WOContext aContext) {
        // Find out who the former assigned technician was so we can figure out
        // if the update changes the value.
        Tech _prevTech = this.aJobTicket().clientTech();
        // Now we can call super to grab any values from the WORequest object.
        super.takeValuesFromRequest(aRequest, aContext);
        // Make sure that the client tech was assigned and then check their
        // availability.
        if (MDSUtils.eoEqualsEo(_prevTech, this.aJobTicket().clientTech()) == false
            && this.aJobTicket().clientTech() != null
            && this.aJobTicket().clientTech().isAvailable() == false) {
            // Build the message in a more descriptive way.
            String reason = "not scheduled";
            // The inactive check comes after the vacation check, so a tech who is both on vacation
            // and inactive is reported as "inactivated".
            if (new Integer(1).equals(
                this.aJobTicket().clientTech().onVacation()) == true) {
                reason = "on vacation";
            }
            if (new Integer(1).equals(
                this.aJobTicket().clientTech().inactive()) == true) {
                reason = "inactivated";
            }
        // Only a warning: the new tech stays assigned even if unavailable.
        this.dialogMessageObject().displayWarningMessage(
        "Technician "+this.aJobTicket().clientTech().fullName()+
        " is "+reason+".");
        }
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The session flag is three-state: true closes the ticket, false reopens it with the
        // preference's reopen status, and null leaves the status alone.
        Boolean resolveTicket = ((Session) session()).resolveTicket;
        if (resolveTicket != null) {
             if (resolveTicket.booleanValue() == true) {
                 this.aJobTicket().setStatustype(
                 ((Session) session()).aPreference().statusTypeClosed());
             } else {
        // The ticket is being re-opened.
                this.aJobTicket().setStatustype(((Session) session()).aPreference().ticketReopenStatus());
             }
        }
        // Clear the resolve request so it is applied only once.
        ((Session) session()).resolveTicket = null;
        // Reset the initial tech note in edit mode to allow for multiple
        // passes.
        _initialTechNote = null;
        // Reset for multiple passes.
        _aJobTicket = null;
        // These caches are cleared after the resolve step, which used the cached ticket, so the
        // calls below and the render fetch fresh binding values.
        _editMode = null;
        _remainingNotesCount = null;
        _remainingHistoryEntriesCount = null;
        _mostRecentTicketNotes = null;
        _mostRecentHistoryEntries = null;
        _subjectEditable = null;
        _bulkActionDG = null;
        formSubmitActionMethodName = null;
        // Just in case a value was saved on the WORequest object, we do it
        // now.
        filterProblems();
        updatePriorityAndBillingRate();
        checkFirstView();
        // If the recipients changed or the ticket was escalated, repopulate
        // the email fields.
        if (aJobTicket().updateEmailRecipients || aJobTicket().isEscalated()) {
            // Copies the four send-email flags from the ticket's tech group level, so a change of
            // recipients or an escalation starts from that level's defaults and discards earlier
            // choices.
            _resetEmailOptions();
        }
        // Now call super and get the HTML back on the WOResponse object.
        super.appendToResponse(aResponse, aContext);
        this.isFirstViewAfterReset = false;
    }

    private void _resetEmailOptions() {
         // Pre-select the default options for the new tech group level
         // if it is not null.
         if (this.aJobTicket().techGroupLevel() != null) {
             this.aJobTicket().setSendClientEmail(
             this.aJobTicket().techGroupLevel().sendClientEmail());
             this.aJobTicket().setSendTechEmail(
             this.aJobTicket().techGroupLevel().sendTechEmail());
             this.aJobTicket().setSendLevelTechEmail(
             this.aJobTicket().techGroupLevel().sendLevelTechEmail());
             this.aJobTicket().setSendGroupMgrEmail(
             this.aJobTicket().techGroupLevel().sendGroupMgrEmail());
         }
    }

    /**
     * One cell by default, plus two when the preference uses rooms. For example, with rooms on
     * this returns 3 and saveOptionsColspan() returns 4.
     */
    public int dataCellColspan() {
        int colspan = 1;
        if (((Session) session()).aPreference().useRoomsBoolean() == true) {
            colspan += 2;
        }
        return colspan;
    }

    public int saveOptionsColspan() {
        return dataCellColspan()+1;
    }

    /**
     * Returning false switches off WebObjects' automatic two-way sync of bindings, which is why
     * every binding is read and written here through valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    private WODisplayGroup _bulkActionDG = null;
    /**
     * Uses the parent's display group if the bulkActionDG binding supplies one; otherwise it
     * builds its own from the session's ticket bulk actions, with nothing selected.
     */
    public WODisplayGroup bulkActionDG() {
        if (_bulkActionDG == null) {
            _bulkActionDG =
                    (WODisplayGroup) valueForBinding(_BULK_ACTION_DG_KEY);
            if (_bulkActionDG == null) {
                _initBulkActionDG();
            }
        }
        return _bulkActionDG;
    }

    // Initialize a value if one was not passed in.
    private void _initBulkActionDG() {
        _bulkActionDG = new WODisplayGroup();
        _bulkActionDG.setObjectArray(
        ((Session) session()).ticketBulkActions());
        _bulkActionDG.setSelectedObject(null);
    }

    private JobTicket _aJobTicket = null;
    /**
     * Cached until the next appendToResponse, so during request handling every method works on the
     * same ticket object.
     */
    public JobTicket aJobTicket() {
        if (_aJobTicket == null) {
            _aJobTicket =
                    (JobTicket) valueForBinding(_JOB_TICKET_KEY);
        }
        
    return _aJobTicket;
    }


    private Boolean _editMode = null;
    public boolean editMode() {
        if (_editMode == null) {
            _editMode =
                    (Boolean) valueForBinding(_EDIT_MODE_KEY);
        }
        return _editMode.booleanValue();
    }

    /**
     * When the parent flags a first view, closes all editors and writes false back to the binding,
     * so the reset happens once per newly selected ticket rather than on every render.
     */
    public void checkFirstView() {
        Boolean _detailFirstView =
                (Boolean) valueForBinding(_DETAIL_FIRST_VIEW_KEY);
        if (_detailFirstView.booleanValue() == true) {
            _resetEditor();
            // Reset the parent component value for the next click
            setValueForBinding(new Boolean(false),
                               _DETAIL_FIRST_VIEW_KEY);
        }
    }

    TechNote _initialTechNote = null;

    public TechNote initialTechNote() {
        if (_initialTechNote == null) {
            _initialTechNote =
                    (TechNote) valueForBinding(_INITIAL_TECH_NOTE_KEY);
        }
        return _initialTechNote;
    }

    private TicketPermission _ticketPermission;

    /**
     * Not cleared in appendToResponse, unlike the other caches, so it holds the session
     * preference's permission object for the life of this component.
     */
    public TicketPermission ticketPermission() {
        if (_ticketPermission == null ) {
            _ticketPermission = ((Session)session()).aPreference().ticketPermission();
        }
        return _ticketPermission;
    }


    private String _escalateAction = null;
    public String escalateAction() {
        if (_escalateAction == null) {
            _escalateAction =
                    (String) valueForBinding(_ESCALATE_ACTION_KEY);
        }
        return _escalateAction;
    }

    private String _deescalateAction = null;
    public String deescalateAction() {
        if (_deescalateAction == null) {
            _deescalateAction =
                    (String) valueForBinding(_DEESCALATE_ACTION_KEY);
        }
        return _deescalateAction;
    }

    public NSArray billingRateArray() {
    return ((Session) session()).billingRateArray();
    }

    /**
     * Runs the parent action named by the escalateAction binding; returning null redisplays the
     * current page.
     */
    public WOComponent escalateTicket() {
        performParentAction(escalateAction());
        return null;
    }

    public WOComponent deescalateTicket() {
        performParentAction(deescalateAction());
        return null;
    }

    public PrintView printView() {
        PrintView nextPage =
                (PrintView) pageWithName("PrintView");
        nextPage.setAJobTicket(aJobTicket());
        return nextPage;
    }

    /**
     * Deliberately read on every call rather than cached.
     */
    public NSArray quickTicketArray() {
        // Not cached; read directly from the binding.
        return (NSArray)valueForBinding(_QUICK_TICKET_ARRAY_KEY);
    }

    private Boolean _subjectEditable;
    /**
     * Editable only in edit mode and only when TicketModificationHandler grants the current tech
     * edit rights on this ticket; the result is cached until the next render.
     */
    public boolean subjectEditable() {
        if (_subjectEditable == null) {
            _subjectEditable = new Boolean ( editMode() &&
                TicketModificationHandler.techHasEditPermissions(
                currentTech, aJobTicket() ));
        }
        return _subjectEditable.booleanValue();
    }

    public WOComponent makeItHot() {
        // Any non-null isHot value counts as hot. A ticket that is itself a child of a hot ticket
        // cannot become hot; both checks come before the change is committed.
        if (aJobTicket().isHot() != null ) {
            dialogMessageObject().displayErrorMessage("This is already a hot ticket.");
            return null;
        }
        if (aJobTicket().parent() != null) {
            dialogMessageObject().displayErrorMessage("This ticket is already linked to a hot ticket...you cannot make it hot.");
            return null;
        }
        aJobTicket().setIsHot(new Integer(1));
        ec().saveChanges();
        return null;
    }

    public WOComponent viewParent() {
        // Selects the parent ticket in the shared detail display group and returns whatever page
        // the refreshTicketInfo binding gives, so the parent component redraws with the new
        // selection.
        detailItemDG().setSelectedObject(aJobTicket().parent());
        return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    /**
     * Only new tickets get defaults. The location's billing rate goes onto the initial tech note
     * when the location has one and there is either no asset or an asset without its own rate, so
     * an asset's rate is never overridden.
     */
    public void updatePriorityAndBillingRate() {
        if (aJobTicket().isNew() == true) {
            aJobTicket().updateWithDefaultPriorityType();
    // A brand new ticket can adopt the billing rate of its location..
            if (aJobTicket().location() != null &&
            aJobTicket().location().billingRate() != null &&
                (aJobTicket().asset() == null ||  // if there is an asset..
                (aJobTicket().asset() != null && // if there's an asset then it must not have a billing rate..
                  aJobTicket().asset().billingRate() == null))) {
            initialTechNote().setBillingRate(aJobTicket().location().billingRate());
            }
        }
    }

    /**
     * Also serves as the form's submit action: when a bulk action selector is present and a method
     * name is set, that method is invoked by key-value coding and its page is returned instead of
     * filtering.
     */
    public WOComponent filterProblems() {
        // When a new ticket gets a leaf problem type different from the last
        // one seen, the default text of that problem type is put in front of
        // the question text.
        if (bulkActionSelectorInstance != null &&
        !MDSUtils.isEmptyOrNullString(formSubmitActionMethodName)) {
        // Invoke the bulk action method by key and return its result.
            WOComponent nextPage;

            try {
                nextPage =
                    (WOComponent) bulkActionSelectorInstance.valueForKey(
                    formSubmitActionMethodName);
            } catch (NSKeyValueCoding.UnknownKeyException e) {
                // An unknown key means the named method does not exist on BulkActionSelector; this
                // is reported as a runtime error instead of silently doing nothing.
                throw new RuntimeException("Attempt to call non-existent method: "
                + formSubmitActionMethodName + "() in BulkActionSelector.java.");
            }
            return nextPage;

        }
        _logger.debug("JobDetails.filterProblems()");

        // Adds text only for a new ticket whose problem type is a leaf with default text and
        // differs from the last one seen. For example, default text "Printer model?" and question
        // "Jams" become "Printer model?", a blank line, then "Jams".
        if ( aJobTicket().isNew() &&
             aJobTicket().problemtype() != null &&
             aJobTicket().problemtype().isLeafChild() &&
             (currentProblemType == null ||
             !aJobTicket().problemtype().equals(currentProblemType)) &&
             aJobTicket().problemtype().defaultText() != null )
        {
            if ( aJobTicket().questionText() != null ) {
                String combinedQuestionText =
                    aJobTicket().problemtype().defaultText() +
                    "\n\n" +
                    aJobTicket().questionText();
                aJobTicket().setQuestionText(combinedQuestionText);
            }
            else {
                aJobTicket().setQuestionText(aJobTicket().problemtype().defaultText());
            }
        }

        // Recorded even when no text was added, so switching back and forth between problem types
        // adds the default text once per switch.
        currentProblemType = aJobTicket().problemtype();

        return null;
    }

    /**
     * Acts on the binding at the moment it is set: refreshes the problem text, closes the editors
     * and turns the flag back off, so a true value applies once.
     */
    public void setResetDetails(boolean newResetDetails) {
        this.resetDetails = newResetDetails;
        // Resets the editing state when the binding requests it, so that
        // appendToResponse() need not do this bookkeeping.
        if (resetDetails == true) {
            // Make sure we filter the problem description on first load.
            filterProblems();
            editDateBoolean = false;
            resetDetails = false;
            _resetEditor();
        }
    }

    public WOComponent unlockProblem() {
        editProblemBoolean = true;
        return null;
    }

    // Unlocks the CC list to allow them to edit it.
    public WOComponent unlockClientCcList() {
        editClientCcList = true;
        return null;
    }

    public WOComponent viewChild() {
        detailItemDG().setSelectedObject(aChildTicket);
        return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    public WOComponent makeItCool() {
        aJobTicket().setIsHot(null);

        // The child list is copied into a new NSArray first, because removing each child from the
        // childTickets relationship would otherwise change the array while it is being enumerated.
        Enumeration enumerator = new NSArray(aJobTicket().childTickets()).objectEnumerator();
        while (enumerator.hasMoreElements() == true) {
            JobTicket aChildTicket =
                    (JobTicket) enumerator.nextElement();
            if (aChildTicket != null) {
                aJobTicket().removeObjectFromPropertyWithKey(aChildTicket,"childTickets");
                aChildTicket.setParent(null);
            }
        }
        ec().saveChanges();
        return null;
    }

    public WOComponent unlinkFromParent() {
        // Breaks the link from both sides, the parent's childTickets and this ticket's parent, and
        // then commits at once.
        aJobTicket().parent().removeObjectFromPropertyWithKey(aJobTicket(),"childTickets");
        aJobTicket().setParent(null);
        ec().saveChanges();
        return null;
    }

    public WOComponent removeChildTicket() {
        aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
        aChildTicket.setParent(null);
        ec().saveChanges();
        return null;
    }

    public WOComponent showAttachmentWindow() {
        TicketAttachmentComponent nextPage =
                (TicketAttachmentComponent) pageWithName("TicketAttachmentComponent");
        // Send the record to the next page for saving...
        nextPage.setAJobTicket(this.aJobTicket());
        // The current tech is copied into this component's editing context so the attachment page
        // works on objects from the same ec that it shares through the association below.
        nextPage.setCurrentUser((Tech)MDSUtils.localInstanceOfObject(
            ec(), this.currentTech()));
        nextPage.setUploadComplete(false);
        // Make sure we don't get a cancel event from the child.
        nextPage.setDefaultAction(true);
        // Share the local ec with the child.
        MDSUtils.setComponentAssociations(
            nextPage, new NSDictionary(ec(),"ec"));
        return nextPage;
    }

    /**
     * The history entry is written first, while the attachment's file name can still be read.
     * Nothing is saved here: the removal and deletion stay pending in ec() until a later save.
     */
    public WOComponent deleteAttachment() {
        // Leave some text as to what happened.
        this.aJobTicket().createHistoryEntry(ec(),
            "Removed attachment "+this.aTicketAttachment.fileName(),
            this.currentUser);
        // Take it off the ticket...
        this.aJobTicket().
            removeObjectFromBothSidesOfRelationshipWithKey(
                this.aTicketAttachment,
                "ticketAttachments");
        // ...and delete the attachment record itself.
        this.ec().deleteObject(this.aTicketAttachment);
        return null;
    }

    public DownloadFile downloadAttachment() {
        DownloadFile nextPage =
                (DownloadFile) pageWithName("DownloadFile");
        nextPage.setFilename(this.aTicketAttachment.fileName());
        nextPage.setData(this.aTicketAttachment.fileData());
        return nextPage;
    }

    public WOComponent editDate() {
        editDateBoolean = true;
        return null;
    }

    /**
     * Checked in order: admins always may edit, then anyone on an unassigned ticket or the
     * assigned tech; otherwise the tech's editOthersTickets flag must equal 1.
     */
    public boolean techCanEditTicket() {
    // Admins, the assigned tech, or anyone on an unassigned ticket may
    // change items.
        if (currentUser.isAdmin() == true) {
            return true;
        }
        else if (aJobTicket().isAssigned() == false ||
            aJobTicket().clientTech().equals(currentUser)) {
            return true;
        }
         // Otherwise the tech needs permission to edit others' tickets.
        return currentUser.editOthersTickets().intValue() == 1;
    }

    public WOComponent continueAction() {
        _resetEditor();
        // Flag that the ticket was updated by a tech.
        aJobTicket().setUpdatedByTechFlag(new Integer(1));
        // Each save variant pushes its name into the saveAction binding before parentSave(), so
        // the parent can tell which kind of save to run.
        setValueForBinding("continueAction", "saveAction");
        return super.parentSave();
    }

    public WOComponent save() {
        // Any open note editor is saved before the editors are reset, because _resetEditor() turns
        // off editNote, which _saveTechNote() checks.
        _saveTechNote();
        _resetEditor();
        editNote = false;
        setValueForBinding("saveJobTicketNoEmail", "saveAction");
        return super.parentSave();
    }

    public WOComponent saveAndReturnToList() {
        _logger.debug("Saving and returning to list...");
        save();
        // Returns to the list through cancel() only if the save showed no error; otherwise it
        // stays on the page so the error is visible.
        return dialogMessageObject().isShowingErrorMessage() == true ?
            null : cancel();
    }

    public WOComponent saveAndSendEmail() {
        _saveTechNote();
        _resetEditor();
        setValueForBinding("saveJobTicketAndSendEmail", "saveAction");
        return super.parentSave();
    }

    public WOComponent saveAndSendEmailAndReturnToList() {
        _logger.debug("Saving, sending e-mail, and returning to list...");
        saveAndSendEmail();
        return dialogMessageObject().isShowingErrorMessage() == true ?
            null : cancel();
    }

    /**
     * After a save with no error, clears the display group selection so the refreshed page has no
     * ticket selected and shows a new-ticket editor.
     */
    public WOComponent saveAndSendEmailAndNew() {
        _logger.debug("Saving, sending e-mail, and creating new ticket...");
        saveAndSendEmail();
        if (dialogMessageObject().isShowingErrorMessage() == false) {
            // Reset to a null ticket.
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
        }
        else {
            return null;
        }
    }

    public WOComponent saveAndNew() {
        save();
        if (dialogMessageObject().isShowingErrorMessage() == false) {
            // Reset to a null ticket.
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
        }
        else {
            return null;
        }
    }

    /**
     * Does nothing unless a note is being edited and an editor component is present.
     */
    private void _saveTechNote() {
        if (editNote == true && noteEditor != null) {
            if (noteEditor instanceof TechNoteEditor) {
                ((TechNoteEditor) noteEditor).saveTechNote();

            }
            else if (noteEditor instanceof ClientNoteEditor) {
                ((ClientNoteEditor) noteEditor).saveClientNote();
            }
            else {
                throw new RuntimeException(
                                            "INTERNAL ERROR: Unrecognized note editor component: " +
                                            noteEditor.getClass().getName());
            }
        }
    }

    public boolean testMode() {
        return AppProperties.isTestMode();
    }

    public EmailPreview showEmailPreview() {
        EmailPreview nextPage =
                (EmailPreview) pageWithName("EmailPreview");
        nextPage.setAJobTicket(aJobTicket());
        return nextPage;
    }


    public WOComponent showSurvey() {
        SurveyPopupPage nextPage =
                (SurveyPopupPage) pageWithName("SurveyPopupPage");

        // The popup is set up for a tech's view and shares this component's editing context and
        // ticket.
        nextPage.initIsTechView(new Boolean(true));
        nextPage.initEc(this.ec());
        nextPage.initTicket(this.aJobTicket());

        return nextPage;
    }

    // Sets up the new note object to be edited.
    public WOComponent editTechNoteAction() {
        // A non-admin may edit only a tech note they created. When there is no existing tech note
        // to edit, the method still turns on edit mode, so a new note is entered.
        if (aTicketNoteToEdit != null &&
            aTicketNoteToEdit.isTechNote()) {
            if( currentTech.isAdmin() == false &&
                MDSUtils.eoEqualsEo(aTicketNoteToEdit.creatorObject(), currentTech) == false ) {
                     dialogMessageObject().displayErrorMessage(
                            "You cannot edit a Tech Note you did not create.");
                        return null;
            }
            aTechNoteToEdit = (TechNote) aTicketNoteToEdit;
            // A null hidden flag is set to 0 before editing, so the note starts from a defined
            // visibility value.
            if (aTechNoteToEdit.hidden() == null) {
                aTechNoteToEdit.setHidden(new Integer(0));
            }
            aTechNoteToEdit.setNeedsSave(true);
        }
        editNote = true;
        initNoteEditor = true;
        return null;
    }

    private NSArray _mostRecentHistoryEntries = null;
    /**
     * Shows only the number of recent history entries given by the current tech's collapsing
     * threshold; the list is cached until the next render.
     */
    public NSArray mostRecentHistoryEntries() {
        if (_mostRecentHistoryEntries == null) {
            _mostRecentHistoryEntries =
                aJobTicket().mostRecentHistoryEntries(
                    currentTech.historyCollapsingTreshold().intValue());
        }
        return _mostRecentHistoryEntries;
    }

    private Integer _remainingHistoryEntriesCount = null;
    /**
     * The number of entries beyond the recent ones, or null when there are none. For example, 12
     * entries with 5 shown gives 7, while 5 with 5 shown gives null, so historyIsTooLarge()
     * returns false.
     */
    public Integer remainingHistoryEntriesCount() {
        if (_remainingHistoryEntriesCount == null) {
            NSArray entries = aJobTicket().historyentries();
            if (entries != null &&
                mostRecentHistoryEntries() != null) {
                    _remainingHistoryEntriesCount =
                        new Integer(entries.count() -
                        mostRecentHistoryEntries().count());

                    if (_remainingHistoryEntriesCount.intValue() == 0) {
                        _remainingHistoryEntriesCount = null;
                    }
                }
        }
        return _remainingHistoryEntriesCount;
    }

    public boolean historyIsTooLarge() {
        return remainingHistoryEntriesCount() != null ?  true : false;
    }

    private NSArray _mostRecentTicketNotes = null;
    public NSArray mostRecentTicketNotes() {
        if (_mostRecentTicketNotes == null) {
            _mostRecentTicketNotes =
                aJobTicket().mostRecentTicketNotes(
                currentTech.noteCollapsingTreshold().intValue());
        }
        return _mostRecentTicketNotes;
    }

    private Integer _remainingNotesCount = null;
    /**
     * Same scheme as the history count, but based on ticketNoteCount(): 9 notes with 4 shown gives
     * 5, and a difference of 0 becomes null so tooManyNotes() returns false.
     */
    public Integer remainingNotesCount() {
        if (_remainingNotesCount == null) {
            if (mostRecentTicketNotes() != null) {
                _remainingNotesCount =
                    new Integer(aJobTicket().ticketNoteCount() -
                        mostRecentTicketNotes().count());
                if (_remainingNotesCount.intValue() == 0) {
                    _remainingNotesCount = null;
                }
            }
        }
        return _remainingNotesCount;
    }

    public boolean tooManyNotes() {
        return remainingNotesCount() != null ? true : false;
    }

    public boolean noteOrderAscending() {
        return new Integer(1).equals(
           ((Session) session()).aPreference().noteSortOrder()) ?
           true : false;
    }

    /**
     * Requires both the global client CC preference and this ticket's sendToClientCcList flag to
     * equal 1.
     */
    public boolean clientCcEnabled() {
        return  new Integer(1).equals(((Session)session()).aPreference().clientCCEnabled()) &&
                new Integer(1).equals(aJobTicket().sendToClientCcList());
    }

    /**
     * Closes every inline editor and marks the next render as the first after a reset.
     */
    private void _resetEditor() {
        editNote = false;
        editClientCcList = false;
        editProblemBoolean = false;
        roomFirstView = true;
        isFirstViewAfterReset = true;
        editDateBoolean = false;
    }

    public WOComponent autoAssign(){
        // Hands auto-assignment to TicketAssignmentHandler with this component's editing context;
        // nothing is saved here.
        TicketAssignmentHandler ticketAssignmentHandler = new TicketAssignmentHandler(ec(), aJobTicket());
        ticketAssignmentHandler.autoAssignJob(this.currentTech());
        return null;
    }
    /**
     * A deleted tech is added back while still assigned, so the current assignment still appears
     * in the selection list; the returned copy is immutable.
     */
    public NSArray techArray() {
       // If the assigned tech is deleted, add them to the list
       if (aJobTicket().clientTech() != null &&
           new Integer(1).equals(aJobTicket().clientTech().deleted())) {
               NSMutableArray techArrayWithDeletedTech = new NSMutableArray(super.techArray());
               techArrayWithDeletedTech.addObject(aJobTicket().clientTech());
               return techArrayWithDeletedTech.immutableClone();
       }
       return super.techArray();
    }

    public NSArray ticketStatusTypeArray() {
        // Closed tickets get the superclass status list, while open ones get the session's ticket
        // status list.
        if (aJobTicket().statustype().isClosedStatusType()) {
            return super.statusTypeArray();
        }
        else {
            return ((Session) session()).ticketStatusTypeArray();
        }
    }

}
