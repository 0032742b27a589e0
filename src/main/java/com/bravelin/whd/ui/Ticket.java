/*
 * Drives the ticket editor page. It keeps its own editing context: the ticket selected in
 * detailItemDG is turned into a local instance there, and when nothing is selected a new ticket is
 * created with preference defaults and an initial tech note. When the firstView binding is not
 * FALSE, the next render calls refreshTicketInfo, which picks the tab and edit mode and then
 * writes FALSE back; nextItem and previousItem set the binding to TRUE again and revert the
 * context. Saving goes through a TicketModificationHandler, which is rebuilt whenever aJobTicket()
 * returns a different object: it checks required values, applies pre-save updates, then saves. A
 * second editing context and display group back the quick ticket editor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.TicketEscalationHandler;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketTaxRate;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class Ticket extends DetailComponent {
    /* ********************************************************* */
    /*              INSTANCE VARIABLES                           */
    /* ********************************************************* */

    protected static Logger _logger = LoggerUtils.getLogger(Ticket.class);

    public boolean defaultAction;
    public String host;
    public Number id;
    public Number calendarType;
    public Number subscriberId;
    public NSTimestamp currentDate;
    public boolean clientEdit;
    public boolean assetEdit;
    public boolean jobEdit;
    public String saveMessage;
    public boolean clientVisible;
    public boolean assetVisible;
    public boolean jobVisible;
    public boolean showJobInfo;
    public Asset aAsset;
    public String hideDeletedTicket;
    /**
     * Taken from the session once, when the component is built; _saveJobTicket reads
     * ticketPermission from it, while other methods ask the session again each time.
     */
    public Preference aPreference =
        ((Session)session()).aPreference();
    public boolean assetDefault;
    public boolean partsDefaultAction;
    public boolean hotTicketVisible;
    public Room selectedRoom;
    public boolean resetDetails;
    public NSArray problemTypesList;
    public boolean partsVisible;
    public boolean childrenVisible;
    public WODisplayGroup ticketDG;
    public TechNote aTechNoteToEdit;
    public boolean assetFirstView;
    public boolean detailFirstView;
    public boolean billingFirstView;
    public boolean clientFirstView;
    public NSMutableArray quickTicketArray;
    public BulkActionSelector bulkActionSelectorInstance;
    public DialogMessage quickTicketDialogMessageObject = new DialogMessage();

    /**
     * Only continueAction sets this to true. refreshTicketInfo, nextItem and previousItem set it
     * back to false. _saveJobTicket reads it to decide whether to add the ticket to the list and
     * passes it to the handler.
     */
    private boolean _isInitialCreationOfTicket = false;

    public Ticket(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Check to see if we need to do a refresh of the ticket info based on
        // firstView
        if (firstView()) {
            // Runs before super.appendToResponse so the tab, edit mode and view flags are set
            // before any child component renders.
            refreshTicketInfo();
        }

        // Are we dealing with a new, blank ticket?
        if (aJobTicket().isNew()) {
            // Yes, so ensure edit mode
            editMode = true;
        }

        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Only delegates; form values are pushed by the superclass.
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /* ********************************************************* */
    /*              TICKET EDITOR TAB PANEL CONRTOL VARS         */
    /* ********************************************************* */

    public static String CLIENT_INFO_TAB = "Client Info";
    public static String ASSET_INFO_TAB = "Asset Info";
    public static String TICKET_DETAILS_TAB = "Ticket Details";
    public static String PARTS_TAB = "Parts & Billing";

    /* ********************************************************* */
    /*              WOD BINDING VARIABLE NAMES                   */
    /* ********************************************************* */

    private static final String _FIRST_VIEW_KEY = "firstView";
    private static final String _INITIAL_NOTE_KEY = "initialTechNote";
    private static final String _SHOW_QUICK_TICKET_KEY = "showQuickTicket";
    private static final String _QUICK_TICKET_DG_KEY = "quickTicketDG";

    public String dummyAction;

    /* ********************************************************* */
    /*              UI METHODS                                   */
    /* ********************************************************* */

    // Bindings are read and written manually
    public boolean synchronizesVariablesWithBindings()
    {
        // Because this returns false, the firstView flag is read and written only through the
        // explicit valueForBinding and setValueForBinding calls below.
        return false;
    }

    /* ********************************************************* */
    /*              VARIABLES FOR QUICK TICKET ACTIONS           */
    /* ********************************************************* */

    private EOEditingContext _quickTicketEc = null;

    /**
     * Created on first use and registered with the session's lock manager at that moment only, so
     * each context is registered exactly once.
     */
    public EOEditingContext quickTicketEc() {
        if (_quickTicketEc == null) {
            _quickTicketEc =
                new MDSConflictResolvingEditingContext(
                    "quickTicketEc");
            ((MultiECLockManager.Session)session()).
                ecLockManager().registerEditingContext(
                    _quickTicketEc);
        }
        return _quickTicketEc;
    }

    private WODisplayGroup _quickTicketDG = null;

    public WODisplayGroup quickTicketDG() {
        if (_quickTicketDG == null) {
            _initQuickTicketDG();
        }
        return _quickTicketDG;
    }

    private void _initQuickTicketDG() {
        _quickTicketDG = new WODisplayGroup();
        // The list is built once per component from the session's quickTicketActions, as instances
        // in quickTicketEc. Later changes to the session list are not picked up until a new
        // component is made.
        _quickTicketDG.setObjectArray(
            // Local instances of objects
            MDSUtils.localInstancesOfObjects(
                quickTicketEc(),
                ((Session)session()).quickTicketActions()
            )
        );
        _quickTicketDG.setSelectedObject(null);
    }

    /* ********************************************************* */
    /*              HOT TICKET COMPONENT STUFF                   */
    /* ********************************************************* */

    private EOEditingContext _ec = null;
    private HotTicket _hotTicketComponent;

    @Override
    public EOEditingContext ec() {
        // Overrides the inherited accessor, so DetailComponent code, the hot ticket component and
        // the handlers all work in this one context; new tickets, tech notes and tax rates are
        // inserted here.
        if (_ec == null) {
            _ec =
                new MDSConflictResolvingEditingContext(
                    "ticketEditorEc");
            ((MultiECLockManager.Session)session()).
                ecLockManager().registerEditingContext(
                    _ec);
        }
        return _ec;
    }

    public HotTicket hotTicketComponentInstance() {
        // Built once and given this component's display group, context and dialog object, so
        // messages it sets appear in the same dialog.
        if (_hotTicketComponent == null) {
            _hotTicketComponent = new HotTicket(context(),
                                                detailItemDG(),
                                                ec(),
                                                dialogMessageObject(),
                                                this);
        }
        return _hotTicketComponent;
    }

    /* ********************************************************* */
    /*              REPETITION ITEM PROPERTIES                   */
    /* ********************************************************* */

    private JobTicket _aJobTicketLocalInstance = null;
    private Object _prevSelectedObject = null;

    /**
     * Returns the selected ticket as a local instance in ec(), cached until the selection changes.
     * The comparison is by reference. With no selection, the ticket created before is reused while
     * it is still new in ec(); otherwise a new ticket is created.
     */
    public JobTicket aJobTicket() {
        Object selectedObject = detailItemDG().selectedObject();

        /* If there is no selected object, that means that there is no
           ticket, so create a new ticket */
        if (selectedObject == null) {
            // A cached ticket is reused only while it is still unsaved and belongs to ec(). After
            // a successful save isNew() is false, so the next call with no selection creates a
            // fresh ticket.
            if (_aJobTicketLocalInstance == null
                || _aJobTicketLocalInstance.editingContext() != ec()
                || !_aJobTicketLocalInstance.isNew()) {
                _aJobTicketLocalInstance = _createNewTicket();
            }
            // _createNewTicket has already selected the new ticket in the display group. Recording
            // it here as the previous selection means the next call takes no branch and returns
            // the cache instead of converting it again.
            _prevSelectedObject = _aJobTicketLocalInstance;
        } else if (selectedObject != _prevSelectedObject) {
            // Any other selected object is converted to its instance in ec() through
            // MDSUtils.localInstanceOfObject, and the result is cached until the selection
            // reference changes.
            _aJobTicketLocalInstance = (JobTicket)
                MDSUtils.localInstanceOfObject(ec(),
                                              (JobTicket)selectedObject);
            _prevSelectedObject = selectedObject;
        }

        return _aJobTicketLocalInstance;
    }

    private TicketModificationHandler _ticketModificationHandler = null;
    private JobTicket _prevJobTicket = null;

    protected TicketModificationHandler _ticketModificationHandler() {
        JobTicket currentJobTicket = aJobTicket();
        // The comparison is by reference, so a new handler, built against the current ticket and
        // user, replaces the old one as soon as aJobTicket() yields a different object.
        if (currentJobTicket != _prevJobTicket) {
            _ticketModificationHandler =
                new TicketModificationHandler(ec(), currentJobTicket,
                                              currentUser);
            _prevJobTicket = currentJobTicket;
        }
        return _ticketModificationHandler;
    }

    private JobTicket _createNewTicket() {
        EOEditingContext ec = ec();
        // The session's preference, subscriber and tech are converted into ec() so that every
        // relationship set below points at objects in the same context.
        Preference localPreference =
            (Preference)MDSUtils.localInstanceOfObject(
                ec, ((Session)session()).aPreference());
        Subscriber localSubscriber =
            (Subscriber)MDSUtils.localInstanceOfObject(
                ec, ((Session)session()).subscriber());
        Tech localTech =
            (Tech)MDSUtils.localInstanceOfObject(
                ec, currentTech);

        // Create the new ticket
        JobTicket newTicket = new JobTicket();
        // The ticket is inserted before its attributes and relationships are set, so it is managed
        // by ec() from the start.
        ec.insertObject(newTicket);

        // Set required attributes
        newTicket.setUserLoggedBy(localTech);
        newTicket.setStatustype(localPreference.statusTypeOpen());
        newTicket.setMailPref((Integer)localPreference.defaultMailOption());
        newTicket.setSubscriber(localSubscriber);
        newTicket.setPrioritytype(localPreference.defaultPriority());

        // Create default tax rates for ticket
        newTicket.setTicketTaxRates(
            TicketTaxRate.ticketTaxRatesFromTaxRates(
                ec, ((Session)session()).taxRateArray()));

        // Initial tech note
        _initialTechNote = new TechNote();
        ec.insertObject(_initialTechNote);
        // Links the note to the ticket on both sides. The note is kept in _initialTechNote and
        // later passed to performPreSaveTicketUpdating.
        _initialTechNote.addObjectToBothSidesOfRelationshipWithKey(
            newTicket, "jobticket");
        _initialTechNote.setClientTech(localTech);
        _initialTechNote.setDate(new NSTimestamp());
        _initialTechNote.setCreationDate(new NSTimestamp());
        // The note's hidden flag starts from the preference's noteVisibleDefault value.
        _initialTechNote.setHidden(localPreference.noteVisibleDefault());

        // Select the new ticket in the dg
        detailItemDG().setSelectedObject(newTicket);

        return newTicket;
    }

    /* ********************************************************* */
    /*              MISCELLANEOUS PROPERTIES                     */
    /* ********************************************************* */

    public boolean firstView() {
        // A missing binding returns null, which does not equal Boolean.FALSE. So an unbound
        // component counts as a first view, and only an explicit FALSE turns the refresh off.
        return !Boolean.FALSE.equals(valueForBinding(_FIRST_VIEW_KEY));
    }

    public boolean isQuickTicketEditorFirstView = false;
    public NSMutableArray entitiesForQuickTicketAction = new NSMutableArray();
    public boolean showQuickTicketEditor = false;

    /**
     * Like the other actions here, this returns null, so WebObjects renders the current page again
     * with the editor flags set.
     */
    public WOComponent showQuickTicket() {
        _logger.debug("Ticket.showQuickTicket(): ec = " + ec());
        showQuickTicketEditor = true;
        isQuickTicketEditorFirstView = true;
        return null;
    }

    public WOComponent quickTicketEditorCancelAction() {
        _logger.debug("Ticket.quickTicketEditorCancelAction()...");
        showQuickTicketEditor = false;
        return null;
    }

    public WOComponent quickTicketProgressCompleteAction() {
        _logger.debug("Ticket.quickTicketProgressCompleteAction()...");
        // When the quick ticket editor finishes, the details tab comes up. Only a ticket already
        // in the database is added to the list, because a new one is not saved yet.
        selectedTabName = TICKET_DETAILS_TAB;
        showQuickTicketEditor = false;
        _logger.debug("  aJobTicket().ec = " +
                      aJobTicket().editingContext() + " isNew = " +
                      aJobTicket().isNew());
        if (!aJobTicket().isNew()) {
            // Existing ticket was modified, so insert the ticket into
            // detailItemDG if necessary
            _insertTicketIntoListDGIfNecessary();
        }
        return null;
    }

    /**
     * Only _createNewTicket assigns this. If an existing ticket is opened first, it stays null
     * when passed to the handler.
     */
    private TechNote _initialTechNote = null;

    public TechNote initialTechNote() {
        return _initialTechNote;
    }

    public boolean disablePartsAndBillingTab() {
        // The tab is enabled only for a saved ticket while billingEnabled equals 1. For example, a
        // new ticket, or billingEnabled of 0 or null, keeps it disabled.
        if (!aJobTicket().isNew() && new Integer(1).equals(
            ((Session)session()).aPreference().billingEnabled()))
        {
            return false;
        } else {
            return true;
        }
    }

    // Assign default mailpref
    public void refreshTicketInfo()
    {
        _logger.debug("Ticket.refreshTicketInfo()...");

        // Every refresh clears the initial-creation state. Only a later continueAction can mark
        // the next save as an initial creation.
        _isInitialCreationOfTicket = false;

        // Fills in mailPref only when it is null, so a value already on the ticket is kept.
        if (aJobTicket().mailPref() == null) {
            aJobTicket().setMailPref(
                (Integer)((Session)session()).aPreference().defaultMailOption());
        }

        // Update original values for ticket modification handler, in case
        // we're looking at a new ticket
        _ticketModificationHandler().updatePrevValuesDict();

        // Check for newly-created ticket. "Newly created" here means "not
        // yet written to the database".
        if (!aJobTicket().isNew()) {
            // This block is executed if we are going to be viewing an
            // existing ticket

            // Show edit form
            editMode = true;

            // Ticket details tab comes up by default
            selectedTabName = TICKET_DETAILS_TAB;

            // Refresh incoming to-many relationships.
            MDSDatabaseUtils.refreshToManyRelationship(
                aJobTicket(), "ticketAttachments");
            // These to-many refreshes run only for tickets that are already in the database; a new
            // ticket has nothing stored to reload.
            MDSDatabaseUtils.refreshToManyRelationship(
                aJobTicket(), "technotes");
            MDSDatabaseUtils.refreshToManyRelationship(
                aJobTicket(), "clientnotes");

        }
        else  // Newly created ticket
        {
            // Show edit form
            editMode = true;

            // Client info tab comes up by default
            selectedTabName = CLIENT_INFO_TAB;
        }

        // Reinitialize view booleans for tab panels
        assetFirstView = true;
        // All four tab first-view flags are set to true again so each tab panel reinitializes for
        // the ticket now shown.
        detailFirstView = true;
        billingFirstView = true;
        clientFirstView = true;

        // Prepare tickets for bulk action if necessary
        quickTicketArray = new NSMutableArray(aJobTicket());

        // Writing FALSE makes later renders of the same ticket skip this refresh until nextItem or
        // previousItem sets the binding back to TRUE.
        setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
    }

    /**
     * saveJobTicketAndSendEmail passes true; saveJobTicketNoEmail and continueAction pass false.
     */
    private static final boolean _SEND_EMAIL = true;

    public WOComponent saveJobTicketAndSendEmail() {
        return _saveJobTicket(_SEND_EMAIL);
    }

    public WOComponent saveJobTicketNoEmail() {
        return _saveJobTicket(!_SEND_EMAIL);
    }

    public WOComponent continueAction() {
        // The flag is set before the save so the ticket is added to the list and the handler
        // treats it as a first save. It stays true until the next refresh or navigation.
        _isInitialCreationOfTicket = true;
        return _saveJobTicket(!_SEND_EMAIL);
    }

    private WOComponent _saveJobTicket(boolean sendMail) {
        NSArray closedChildTickets;

        // Clearing first ensures the dialog shows only this attempt's messages.
        dialogMessageObject().clearMessage();

        // Check to make sure server-required values are filled in
        try {
            // Each missing-value exception switches to the tab where that value is entered and
            // keeps edit mode on. It returns before any update or save is made.
            _ticketModificationHandler().checkForRequiredValues(
                aPreference.ticketPermission(),
                ((Session)session()).translationDict());
        } catch (TicketModificationHandler.TicketDetailNotProvidedException e)
        {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            selectedTabName = TICKET_DETAILS_TAB;
            editMode = true;
            return null;
        } catch (TicketModificationHandler.AssetInfoNotProvidedException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            selectedTabName = ASSET_INFO_TAB;
            editMode = true;
            return null;
        } catch (TicketModificationHandler.ClientInfoNotProvidedException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            selectedTabName = CLIENT_INFO_TAB;
            editMode = true;
            return null;
        }

        // Update ticket
        try {
            // A rejected change stops here before anything is saved. The list of closed child
            // tickets returned on success is handed to saveChanges below.
            closedChildTickets =
                _ticketModificationHandler().performPreSaveTicketUpdating(
                    initialTechNote(), dialogMessageObject(),
                    _isInitialCreationOfTicket);
        } catch (TicketModificationHandler.IllegalTicketChangeException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            selectedTabName = TICKET_DETAILS_TAB;
            editMode = true;
            return null;
        }

        // Insert ticket into detailItemDG if necessary
        if (_isInitialCreationOfTicket) {
            // The ticket goes into the list before saveChanges runs, and only for an initial
            // creation.
            _insertTicketIntoListDGIfNecessary();
        }

        // Save changes and send emails as configured
        _ticketModificationHandler().saveChanges(
            dialogMessageObject(), sendMail, _isInitialCreationOfTicket,
            closedChildTickets);

        return null;
    }

    /**
     * The ticket is added only when its clientTech matches currentTech under MDSUtils.eoEqualsEo,
     * and never twice. It goes in at index 0 so it heads the list.
     */
    private void _insertTicketIntoListDGIfNecessary() {

        // Insert ticket into detail item dg if necessary.
        // It's necessary if ticket clientTech
        // is same as currentTech, otherwise not necessary.
        if (MDSUtils.eoEqualsEo(currentTech(),
                                aJobTicket().clientTech()))
        {
            _logger.debug("Inserting ticket into detailItemDG...");
            if (!MDSUtils.eoArrayContainsEo(
                        detailItemDG().allObjects(), aJobTicket()))
            {
                detailItemDG().insertObjectAtIndex(aJobTicket(), 0);
            }
        }
    }

    private boolean escalationDisabled() {
        // Escalation is blocked only when all three hold: the user is not an admin, the ticket's
        // clientTech is not the user, and allowTechReassign equals 0. For example, a non-admin
        // with allowTechReassign 1 may escalate another tech's ticket.
        return (!isAdmin() &&
                !MDSUtils.eoEqualsEo(aJobTicket().clientTech(), currentUser) &&
                currentUser.allowTechReassign().equals(new Integer(0)));
    }

    public WOComponent escalateTicket() {
        // The dialog type and message are reset first so an earlier message is not shown with this
        // action's result.
        resetDialogType();
        dialogMessageObject().clearMessage();

        if (escalationDisabled()) {
            dialogMessageObject().displayErrorMessage(
                "You can only escalate tickets that belong to you.");
            return null;
        }

        TicketEscalationHandler ticketEscalationHandler =
            new TicketEscalationHandler(ec(), aJobTicket(), currentTech());
        ticketEscalationHandler.escalateTicket();

        return null;
    }

    public WOComponent deescalateTicket() {
        return null;
    }

    public WOComponent deleteTicket(){
        try {
            _ticketModificationHandler.deleteTicket(dialogMessageObject());
        } catch (TicketModificationHandler.NoTechTicketDeleteException ex) {
            dialogMessageObject().displayErrorMessage(ex);
            return null;
        }

        // This is logged before deleteSelection, while aJobTicket() still resolves to the deleted
        // ticket.
        _logger.info(
            "Ticket " + aJobTicket().jobTicketId() +
            " deleted by: " + currentUser.fullName());

        // Now remove the ticket from the list
        detailItemDG().deleteSelection();
        cancel();

        return null;
    }

    @Override
    public WOComponent nextItem() {
        // Setting firstView to TRUE makes the next render run refreshTicketInfo for the newly
        // selected ticket. The revert throws away unsaved edits in ec() before the selection
        // moves.
        setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
        ec().revert();
        detailItemDG().selectNext();
        _isInitialCreationOfTicket = false;
        return null;
    }

    @Override
    public WOComponent previousItem() {
        setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
        ec().revert();
        detailItemDG().selectPrevious();
        _isInitialCreationOfTicket = false;
        return null;
    }

    private NSArray _tabPanelArray = null;

    /**
     * Built once, from four translation keys in fixed order, and cached, so a later change to the
     * session's translation dictionary does not reach these labels.
     */
    public NSArray tabPanelArray() {
        if (_tabPanelArray == null) {
            NSMutableArray tabPanelArray = new NSMutableArray();
            tabPanelArray.addObject(
                ((Session)session()).translationDict().
                objectForKey("lbl.clientInfo"));
            tabPanelArray.addObject(
                ((Session)session()).translationDict().
                objectForKey("lbl.assetInfo"));
            tabPanelArray.addObject(
                ((Session)session()).translationDict().
                objectForKey("lbl.ticketDetails"));
            tabPanelArray.addObject(
                ((Session)session()).translationDict().
                objectForKey("lbl.partsAndBilling"));
            _tabPanelArray = new NSArray(tabPanelArray);
        }
        return _tabPanelArray;
    }
}
