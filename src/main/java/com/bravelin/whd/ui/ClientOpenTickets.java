package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * ClientOpenTickets provides access to the list of Tickets a Client has open.
 *
 */
public class ClientOpenTickets extends ListComponent {

    /** Logging classes for this application */
    protected static Logger _logger = LoggerUtils.getLogger(ClientOpenTickets.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    //***** Define binding keys / declare instance variables.
    public JobTicket aOpenTicket;
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _RESET_OPEN_TICKETS_KEY = "resetOpenTickets";
    private static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";

    /**
     * Standard WOComponent constructor.
     */
    public ClientOpenTickets(WOContext context) {
        super(context);
    }

    //***** Provide the ListPanel for this component.
    private ListPanel _listPanel = null;
    public ListPanel listPanel() {
        if (_listPanel == null) {
            // The panel is built once and keeps the currentTech and listDG held at that time.
            _listPanel = new ListPanel("ClientOpenTickets", currentTech, listDG(), (Session)session());
        }
        return _listPanel;
    }

    //***** Handle component synchronizesVariablesWithBindings override.
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    //***** Override to reset the open tickets before rendering.
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {

        // If we need to reset the open tickets array, do it here.
        checkResetOpenTickets();

        // Normal WOComponent response processing:
        // (Nothing should be done after calling super).
        super.appendToResponse(aResponse, aContext);
    }

    //***** Override to allow normal request processing.
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // Allow normal processing to happen:
        super.takeValuesFromRequest(aRequest, aContext);
    }

    //***** Override to not show the list.
    public boolean listVisible() {
        // Always false, so the list is never shown.
        return false;
    }

    //***** The detail item DisplayGroup comes from the binding.
    public WODisplayGroup detailItemDG() {
        return (WODisplayGroup)valueForBinding(_DETAIL_ITEM_DG_KEY);
    }

    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    //***** Handle setting the ListDisplayGroup to a unique set of that client's open tickets:
    public void checkResetOpenTickets() {
        Boolean _resetOpenTickets = (Boolean)valueForBinding(_RESET_OPEN_TICKETS_KEY);
        // The binding must hold a Boolean; null throws. Resetting it to FALSE below makes the
        // fetch run once per request.
        if (_resetOpenTickets.booleanValue()) {
            // Bind the "Open Tickets" listDG (the underlying DisplayGroup) to list tickets in this client's open tickets array.
            listDG.setObjectArray(openTicketArray());

            // Show five open tickets per batch.
            listDG.setNumberOfObjectsPerBatch(5);

            // Turn off the resetOpenTickets on our binding:
            setValueForBinding(Boolean.FALSE, _RESET_OPEN_TICKETS_KEY);
        }
    }

    public NSArray openTicketArray() {

        NSArray openTicketArray;

        // With no client reporter, nothing is fetched and an empty list is shown.
        if (aJobTicket().clientReporter() != null) {
            // Create a qualifierArray.
            qualifierArray = new NSMutableArray();

            // Set qualifier for open (active) tickets only.
            addOrQualifierUsingArrayAndAttribute(activeStatusTypes(), "statustype");

            // Set client qualifier.
            addEqualsQualifierToArray("clientReporter", aJobTicket().clientReporter());

            // Set 'Problem Type' qualifiers.
            if (currentTech().limitTicketByTechGroupBoolean()) {
                addOrQualifierUsingArrayAndAttribute(currentTech.problemTypes(), "problemtype");
            }

            // Limit visibility to this 'Tech's locations.
            if (this.currentTech().limitTicketViewBoolean() && this.currentTech().locations().count() > 0) {
                addOrQualifierUsingArrayAndAttribute(this.currentTech.locations(), "location");
            }
            // Limit visibility to this 'Tech's departments.
            if (this.currentTech().limitByDeptGroupBoolean() && this.currentTech().departments().count() > 0) {
                addOrQualifierUsingArrayAndAttribute(this.currentTech().departments(), "department");
            }

            // Limit notdeleted
            EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
            qualifierArray.addObject(notDeletedQual);

            // now turn them all into an 'And'
            EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

            // Create a fetch spec from this and return its results:
            EOFetchSpecification ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
            // The spec above asks for distinct rows without sub-entities; refreshing makes objects
            // already in ec take the fetched values.
            ticketFetchSpec.setRefreshesRefetchedObjects(true);

            // All qualifiers collected above are ANDed, so every applied restriction must hold.
            openTicketArray = ec().objectsWithFetchSpecification(ticketFetchSpec);
        } else {
            openTicketArray = new NSArray();  // Empty array instead of 'null'!
        }

        return openTicketArray;
    }

    /**
     * Unsaved edits in ec are dropped before the detail editor switches to another ticket.
     */
    public WOComponent selectTicket() {
        // Discard any unsaved changes in 'ec'.
        ec().revert();

        // This will actually change the ticket we're viewing in the detailEditor.
        detailItemDG().setSelectedObject(aOpenTicket);

        // Use the refreshTicketInfo action provided in the binding.
        return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }
}
