/*
 * Backs a page that edits a ticket bulk action, or a "quick ticket" when the isQuickTicket binding
 * is true, and applies it to tickets supplied through bindings. Bound values such as the editing
 * context, display group, ticket list and dialog message are read lazily and cached in fields.
 * appendToResponse clears those caches whenever the firstView binding is not FALSE, and then
 * writes FALSE back. bulkTicket() either takes the display group's selection or builds a new
 * action in a separate bulkActionEc. The action methods save, delete, revert or move the
 * selection, and applyChangesToTickets hands the tickets and action to
 * BulkActionProgressComponent, which decides the next page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.appserver._private.WOKeyValueAssociation;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Keeps its state across request cycles in cached fields. Those fields must be cleared whenever
 * the bindings or the selection change, which happens on first view and in nextItem/previousItem.
 */
public class BulkActionComponent extends DetailComponent {
    // Class attributes
    protected static Logger _logger = LoggerUtils.getLogger(BulkActionComponent.class);
    // Bindings
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _BULK_ACTION_EC_KEY = "bulkActionEc";
    private static final String _TICKETS_FOR_BULK_ACTION_KEY = "ticketsForBulkAction";
    /**
     * The parent sets this to anything other than FALSE to force a cache reset; the component
     * writes FALSE back once it has reset.
     */
    private static final String _FIRST_VIEW_KEY = "firstView";
    /**
     * The value bound here is returned as the next page after cancel() and after a successful
     * delete().
     */
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _QUICK_TICKET_KEY = "isQuickTicket";
    /**
     * Only the key path of this binding is used: it becomes the name of a method invoked on
     * parent() when the bulk action finishes.
     */
    private static final String _PROGRESS_COMPLETE_ACTION_KEY = "progressCompleteAction";

    public BulkActionComponent(WOContext context) {
        super(context);
    }

	/**
	 * Bindings are not synchronized automatically; values that correspond
	 * to bindings are read with valueForBinding() and written explicitly
	 * with setValueForBinding() (as is done for firstView in this class).
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

    /**
     * Resets the cached state on the first view and copies the
     * selected room's name into the bulk ticket.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // Caches may still hold objects from an earlier set of bindings, so they are dropped
        // before anything is rendered.
        if(firstView()) {
            _ecCache = null;
            // This must be cleared before the reset below. _resetSubcomponentBindings() ends in
            // updateRoomValue(), which calls bulkTicket(). If _previousBulkAction still matched
            // the display group's selection, bulkTicket() would leave _bulkTicket null.
            _previousBulkAction = null;
            _resetSubcomponentBindings();
            setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
            _logger.debug("BulkActionComponent.appendToResponse(): firstView binding = " + firstView());
        }

        // selectedRoom is set by updateRoomValue() or by the form, and its name is copied into the
        // ticket's free-text room field so the two stay in step.
        if(selectedRoom != null) {
            bulkTicket().setRoom(selectedRoom.roomName());
        }
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    ///////////////////////////////////////
    // BINDING ATTRIBUTES
    ///////////////////////////////////////

    public boolean firstView() {
        // A missing binding reads as null, which is not FALSE, so an unbound component treats
        // every render as a first view.
        return !Boolean.FALSE.equals(valueForBinding(_FIRST_VIEW_KEY));
    }

    /**
     * Indicates whether this view should be operated as a "quick ticket"
     * editor. A "quick ticket" is a ticket bulk action that is performed
     * on a single new ticket.
     * <p>
     * This attribute is optional and defaults to 'false'.
     */
    public boolean quickTicket() {
        _logger.debug("BulkActionComponent.quickTicket(): valueForBinding = " + valueForBinding(_QUICK_TICKET_KEY));
        // Only Boolean.TRUE counts; null or any other value means bulk-action mode.
        return Boolean.TRUE.equals(valueForBinding(_QUICK_TICKET_KEY));
    }

    private EOEditingContext _ecCache = null;

    @Override
    public EOEditingContext ec() {
        // Resolved once and cached until first view. In quick-ticket mode the bound context is
        // wrapped in a new conflict-resolving context built on it. Otherwise the bound context is
        // used if present, falling back to bulkActionEc().
        if(_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            
            if(quickTicket()) {
                if(_ecCache == null) {
                    throw new RuntimeException("INTERNAL ERROR: 'ec' binding is required for " +
                        "BulkActionComponent if 'isQuickTicket' is true, so that a local " +
                        "instance of a new ticket can be created.");
                }
                // The wrapper is registered with the session's lock manager so it is locked along
                // with the session's other contexts.
                _ecCache = new MDSConflictResolvingEditingContext(_ecCache, "ticketBulkActionEc");
                ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
            }
            else if(_ecCache == null) {
                _ecCache = bulkActionEc();
            }
        }
        return _ecCache;
    }

    DialogMessage _dialogMessageObjectCache = null;

    @Override
    public DialogMessage dialogMessageObject() {
        // If no dialog message is bound, a fresh one is used, so callers never receive null.
        // Messages written to it are held only by this component.
        if(_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage();
        }
        return _dialogMessageObjectCache;
    }

    private NSArray _ticketsForBulkAction = null;

    public NSArray ticketsForBulkAction() {
        if(_ticketsForBulkAction == null) {
            _ticketsForBulkAction = new NSMutableArray();
            NSArray tickets = (NSArray)valueForBinding(_TICKETS_FOR_BULK_ACTION_KEY);
            
            _logger.debug("BulkActionComponent.ticketsForBulkAction(): tickets = " + tickets.hashCode() + " count = " + tickets.count());
            _logger.debug("BulkActionComponent.ticketsForBulkAction(): Creating instances of tickets for bulk action that are local to " + ec() + "...");
            
            // The bound tickets are copied into ec(), so the edits made here and by the progress
            // page act on these copies, not on the caller's objects.
            _ticketsForBulkAction = MDSUtils.localInstancesOfObjects(ec(), tickets);
            _logger.debug("BulkActionComponent.ticketsForBulkAction(): _ticketsForBulkAction = " + _ticketsForBulkAction.hashCode() + " count = " + _ticketsForBulkAction.count());
        }
        return _ticketsForBulkAction;
    }

    private WODisplayGroup _bulkActionDG = null;

    public WODisplayGroup bulkActionDG() {
        if(_bulkActionDG == null) {
            // The parent owns this display group, and bulkTicket() relies on its current
            // selection.
            _bulkActionDG = (WODisplayGroup)valueForBinding(_BULK_ACTION_DG_KEY);
            _logger.debug("BulkActionComponent.bulkActionDG(): " + _bulkActionDG);
        }
        return _bulkActionDG;
    }

    ///////////////////////////////////////
    // INSTANCE ATTRIBUTES
    ///////////////////////////////////////

    private EOEditingContext _bulkActionEc = null;

    /**
     * The a* fields are plain public fields set through key-value access. selectedRoom is also
     * written by updateRoomValue().
     */
    public Department aDepartment;
    public Tech aTechnician;
    public TicketAttachment aTicketAttachment;
    public BillingRate aBillingRate;
    public StatusType aStatusType;
    public PriorityType aPriorityType;
    public Location aLocation;
    public Room aRoom;
    public Room selectedRoom;

    ///////////////////////////////////////
    // ACCESSORS
    ///////////////////////////////////////

    public EOEditingContext bulkActionEc() {
        // A separate peer context, created once and registered with the lock manager. New bulk
        // actions and their tech notes are inserted here, and cancel, next and previous revert it.
        if(_bulkActionEc == null) {
            _bulkActionEc = new MDSConflictResolvingEditingContext("bulkActionEc");
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_bulkActionEc);
        }
        return _bulkActionEc;
    }

    /**
     * Since this component serves two purposes, the label
     * of the user-facing entity needs to be computed at runtime.
     */
    public String actionLabel() {
        String label = "Bulk Action";
        if(quickTicket()) {
            label = "Quick Ticket";
        }
        return label;
    }

    private TicketBulkAction _bulkTicket = null;
    /**
     * Remembers the last selection seen, so bulkTicket() can tell when the display group's
     * selection has changed.
     */
    private TicketBulkAction _previousBulkAction = null;

    /**
     * Gets the display group's current 'selected object' as the
     * ticket bulk action, creating a new one and selecting it
     * if nothing is selected.
     * 
     * @return  The selected ticket bulk action instance.
     */
    public TicketBulkAction bulkTicket() {
        // Once set, the result is kept until _resetSubcomponentBindings(), nextItem() or
        // previousItem() clears it.
        if(_bulkTicket == null) {

            TicketBulkAction selectedObject = (TicketBulkAction)bulkActionDG().selectedObject();
            // No selection means a new action is wanted. It is created in bulkActionEc and
            // selected, but it joins the displayed objects only once saveBulkAction() succeeds.
            if(selectedObject == null) {
                _logger.debug("BulkActionComponent.bulkTicket(): selectedObject = null");

                /*
                 * Create a new empty ticket bulk action object and make it
                 * the selected object.
                 */
                _bulkTicket = _createNewTicketBulkAction();

                bulkActionDG().setSelectedObject(_bulkTicket);
                _previousBulkAction = _bulkTicket;
            }
            else if(selectedObject != _previousBulkAction) { // check to see if the selected object has changed
                _logger.debug("BulkActionComponent.bulkTicket(): selectedObject has changed; creating local instance...");
                _bulkTicket = selectedObject;
                _previousBulkAction = selectedObject;
            }

        }
        return _bulkTicket;
    }

    private Preference _localPreference = null;

    public Preference localPreference() {
        // Copies the preference returned by aPreference() into ec(), so it can be related to
        // objects there; it is cached until the next reset.
        if(_localPreference == null)
            _localPreference = (Preference)MDSUtils.localInstanceOfObject(ec(), aPreference());
        return _localPreference;
    }

    private Subscriber _localSubscriber = null;

    public Subscriber localSubscriber() {
        if(_localSubscriber == null)
            _localSubscriber = (Subscriber)MDSUtils.localInstanceOfObject(ec(), ((Session)session()).subscriber());
        return _localSubscriber;
    }

    private Tech _localTech = null;

    public Tech localTech() {
        if(_localTech == null)
            _localTech = (Tech)MDSUtils.localInstanceOfObject(ec(), currentTech);
        return _localTech;
    }

    private HotTicket _hotTicketComponent = null;

    public HotTicket hotTicketComponentInstance() {
        // Built on ec() and the current bulk action; nextItem/previousItem clear it so it follows
        // the selection.
        if(_hotTicketComponent == null)
            _hotTicketComponent = new HotTicket(context(), ec(), bulkTicket());
        return _hotTicketComponent;
    }

    ///////////////////////////////////////
    // CONVENIENCE ACCESSORS
    ///////////////////////////////////////

    @Override
    public NSArray billingRateArray() {
        // Uses the session's list of billing rates rather than the inherited one.
        return ((Session)session()).billingRateArray();
    }

    public String ticketCountString() {
        int count = ticketsForBulkAction() == null ? 0 : ticketsForBulkAction().count();
        // For example, count 1 gives "1 ticket" and count 3 gives "3 tickets".
        return String.valueOf(count) + (count == 1 ? " ticket" : " tickets");
    }

    public String applyButtonOnclick() {
        int count = ticketsForBulkAction().count();

        String str;
        if(quickTicket()) {
            str = "Really execute this " + actionLabel() + "?";
        }
        else {
            // For example, three tickets give "Really perform this Bulk Action on these 3
            // tickets?".
            str = "Really perform this " + actionLabel() + " on " +
                                      (count == 1 ? "this ticket?" : "these " + count + " tickets?");
        }

        // Returning the result of confirm() from onclick lets the user's Cancel stop the form from
        // submitting.
        return "return confirm('" + str + "');";
    }

    public NSMutableDictionary bulkTicketcustomFieldsDict() {
        return bulkTicket().customFieldsDict();
    }

    public String confirmDeleteMessage() {
        return "Really delete this " + actionLabel() + "?";
    }

    ///////////////////////////////////////
    // ACTIONS
    ///////////////////////////////////////

    public WOComponent applyChangesToTickets() {
        BulkActionProgressComponent nextPage = (BulkActionProgressComponent)pageWithName("BulkActionProgressComponent");

        _logger.debug("BulkActionComponent.applyChangesToTickets(): Checking to see if this is a one-time-use bulk action . . .");

        // A new, unsaved bulk action is marked for one-time use.
        if(bulkTicket().isNew()) {
            // A bulk action that was never saved by name is flagged for one-time use. It is stored
            // in its own context before the progress page copies it into another context.
            bulkTicket().setIsForOneTimeUse(new Integer(1));
            bulkTicket().editingContext().saveChanges();
        }

        // If the caller has specified an action method to invoke when the bulk action
        // is complete, tell the progress component to perform this method on the parent.
        if(hasBinding(_PROGRESS_COMPLETE_ACTION_KEY)) {
            _logger.debug("BulkActionComponent.applyChangesToTickets(): has '" + _PROGRESS_COMPLETE_ACTION_KEY + "' binding...");
            // The cast assumes the binding is a key-path association; its path is used as the
            // selector name invoked on parent().
            WOKeyValueAssociation association = (WOKeyValueAssociation)_keyAssociations.objectForKey(_PROGRESS_COMPLETE_ACTION_KEY);
            NSSelector selector = new NSSelector(association.keyPath());
            nextPage.setProgressCompleteListener(new MDSSelector(parent(), selector));
        }

        if(quickTicket()) {
            // In quick-ticket mode the progress page builds its context on ec(), so the changes
            // land in this component's context instead of going straight to the database.
            nextPage.setParentEditingContext(ec());
        }

        // Returns null with fewer than 5 tickets, because the action runs at once and this page is
        // shown again. Otherwise it returns the progress page.
        return nextPage.nextPageForBulkAction(this, dialogMessageObject(), ticketsForBulkAction(), bulkTicket());
    }

    public WOComponent showAttachmentWindow() {
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setTicketBulkAction(bulkTicket());
        nextPage.setCurrentUser(localTech());
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);

        _logger.debug("BulkActionComponent.showAttachmentWindow(): ec() = " + ec());
        // The attachment page receives this component's ec() through its "ec" association, so
        // attachments are added in the same context as the bulk action.
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), "ec"));

        return nextPage;
    }

    public WOComponent deleteAttachment() {
        // The attachment is removed from both sides of the relationship before deletion, so the
        // ticketAttachments array no longer holds a deleted object.
        bulkTicket().removeObjectFromBothSidesOfRelationshipWithKey(aTicketAttachment, "ticketAttachments");
        ec().deleteObject(aTicketAttachment);
        return null;
    }

    public WOComponent deleteClient() {
        bulkTicket().setClientReporter(null);
        return null;
    }

    public WOComponent unlinkFromParent() {
        bulkTicket().setParent(null);
        return null;
    }

    public WOComponent saveBulkAction() {
        if(quickTicket()) {
        }

        // Without a name the save is refused and only an error is shown.
        if(bulkTicket().name() == null) {
            dialogMessageObject().displayErrorMessage("You must enter a name for this " + actionLabel() + ".");
            return null;
        }

        boolean saveSuccessful = false;
        try {
            // A named, saved action is reusable, so its one-time-use flag is 0;
            // applyChangesToTickets sets 1 for unsaved ones.
            bulkTicket().setIsForOneTimeUse(new Integer(0));
            _logger.debug("BulkActionComponent.saveBulkAction(): bulkActionEc = " + bulkActionEc());
            MDSDatabaseUtils.saveChangesToDatabase(bulkTicket().editingContext());
            RefreshFlagHandler.updateRefreshFlagForSubscriberId(((Session)session()).subscriber().id(), false);
            // Clears the session's cached list for this mode so the list is fetched again next
            // time.
            if(!quickTicket()) {
                ((Session)session())._ticketBulkActions = null;
            }
            else {
                ((Session)session())._quickTicketActions = null;
            }
        }
        catch(Exception e) {
            // On failure the page stays in place and no display-group update happens.
            _logger.error("Error while saving " + actionLabel() + ": ", e);
            dialogMessageObject().displayErrorMessage("Error while saving " + actionLabel() + ": " + MDSUtils.beautifiedMessageForThrowable(e));
            return null;
        }
        saveSuccessful = true;

        if(saveSuccessful && bulkTicket().isNew()) {
            // A new action is appended after the displayed objects; for example, with 4 displayed
            // it goes in at index 4. isNew is then cleared so a later save does not append it
            // again.
            bulkActionDG().insertObjectAtIndex(bulkTicket(), bulkActionDG().displayedObjects().count());
            bulkActionDG().updateDisplayedObjects();
            bulkTicket().setIsNew(false);
        }
        dialogMessageObject().displayInfoMessage(actionLabel() + " was saved successfully.");

        return null;
    }

    public WOComponent delete() {
        WOComponent nextPage = null;
        boolean success = false;
        try {
            bulkTicket().editingContext().deleteObject(bulkTicket());
            bulkTicket().editingContext().saveChanges();
            success = true;
        }
        catch(Exception e) {
            _logger.error(e, e);
            dialogMessageObject().displayErrorMessage("Error while attempting to delete " + actionLabel() + ": " + e);
        }

        // The display group and session cache change only after the delete has been saved. On
        // failure null is returned and the page stays.
        if(success) {
            WODisplayGroup bulkActionDG = bulkActionDG();
            bulkActionDG.deleteSelection();
            bulkActionDG.setSelectedObject(null);
            bulkActionDG.updateDisplayedObjects();
            if(!quickTicket()) {
                ((Session)session())._ticketBulkActions = null;
            }
            else {
                ((Session)session())._quickTicketActions = null;
            }
            dialogMessageObject().displayInfoMessage(actionLabel() + " was deleted successfully.");
            nextPage = (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
        }
        return nextPage;
    }

    @Override
    public WOComponent cancel() {
        // Only bulkActionEc is reverted; in quick-ticket mode, edits in the wrapped ec() are left
        // as they are.
        bulkActionEc().revert();
        return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
    }

    @Override
    public WOComponent nextItem() {
        // The selection moves first, then unsaved edits are discarded. The caches are cleared so
        // bulkTicket() and the HotTicket component pick up the new selection.
        bulkActionDG().selectNext();
        bulkActionEc().revert();
        _bulkTicket = null;
        _previousBulkAction = null;
        _hotTicketComponent = null;
        return null;
    }

    @Override
    public WOComponent previousItem() {
        // Mirrors nextItem() in the other direction.
        bulkActionDG().selectPrevious();
        bulkActionEc().revert();
        _bulkTicket = null;
        _previousBulkAction = null;
        _hotTicketComponent = null;
        return null;
    }

    public void updateRoomValue() {
        // The room lookup happens only when the session preference uses a room popup. If text is
        // present but the popup is off, selectedRoom keeps its value.
        if(bulkTicket().room() != null &&
           ((Session)session()).aPreference().roomPopup()) {

            // The lookup matches the room name with deleted = 0, and the location as well when one
            // is set.
            NSMutableDictionary roomDict = new NSMutableDictionary();
            roomDict.setObjectForKey(bulkTicket().room(), "roomName");
            roomDict.setObjectForKey(new Integer(0), "deleted");
            if(bulkTicket().location() != null) {
                roomDict.setObjectForKey(bulkTicket().location(), "location");
            }
            try {
                // EOUtilities.objectMatchingValues throws when no Room or more than one matches.
                // In that case both the selection and the ticket's room text are cleared.
                selectedRoom = (Room)EOUtilities.objectMatchingValues(ec(), "Room", roomDict);
            }
            catch(Exception ex) {
                selectedRoom = null;
                bulkTicket().setRoom(null);
            }
        }
        else if(bulkTicket().room() == null) {
            selectedRoom = null;
        }
    }

    /**
     * Resets the values of the various properties of this
     * component that correspond to component bindings so that
     * when this component is reloaded the values will be "fresh".
     */
    private void _resetSubcomponentBindings() {
        _ticketsForBulkAction = null;
        _bulkActionDG = null;
        _bulkTicket = null;
        _localPreference = null;
        _localSubscriber = null;
        _localTech = null;
        _hotTicketComponent = null;
        // This must follow the clearing above, because it calls bulkTicket(), which rebuilds from
        // the freshly re-read display group.
        updateRoomValue();
        setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
    }

    private TicketBulkAction _createNewTicketBulkAction() {
        // Relationships may only join objects in the same editing context, so the tech and
        // subscriber are copied into bulkActionEc first.
        Tech bulkActionTech = (Tech)MDSUtils.localInstanceOfObject(bulkActionEc(), localTech());
        Subscriber bulkActionSubscriber = (Subscriber)MDSUtils.localInstanceOfObject(bulkActionEc(), localSubscriber());
        TechNote techNote = new TechNote();
        bulkActionEc().insertObject(techNote);
        techNote.setDate(new NSTimestamp());
        techNote.setCreationDate(new NSTimestamp());
        techNote.setClientTech(bulkActionTech);
        // The note's hidden flag is taken from the preference's noteVisibleDefault.
        techNote.setHidden(localPreference().noteVisibleDefault());

        // The tech note is saved on its own before the bulk action
        // that refers to it is created.
        MDSDatabaseUtils.saveChangesToDatabase(bulkActionEc());

        TicketBulkAction newBulkAction = new TicketBulkAction();
        bulkActionEc().insertObject(newBulkAction);
        // Quick tickets are marked with 1; ordinary bulk actions leave the flag unset.
        if(quickTicket()) {
            newBulkAction.setIsQuickTicket(new Integer(1));
        }

        newBulkAction.setSubscriber(bulkActionSubscriber);
        newBulkAction.setBulkActionCreator(bulkActionTech);
        newBulkAction.setTechNote(techNote);
        // isNew drives two things: applyChangesToTickets marks the action for one-time use, and
        // saveBulkAction inserts it into the display group.
        newBulkAction.setIsNew(true);

        return newBulkAction;
    }
}
