/*
 * Shows the Group Jobs list: the subscriber's tickets that fall within the current tech's group
 * levels, using the ticket search tab's display group and list panel. The constructor shows the
 * list and runs updateTicketDisplay once. That method builds an AND of qualifiers, fetches
 * JobTicket rows with the most recently updated first, and hands them to ticketDG. hideDetail
 * returns from a ticket to the list, and the refresh rate is read from and saved to the current
 * tech.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * The Group Job tab, a subclass of the Ticket Search tab. 
 *
 */
public class GroupJobs extends TicketSearch {
    public String host;
    public Number id;
    public Number calendarType;
    public Number subscriberId;    
    public NSTimestamp currentDate;
    /**
     * Taken from the session once, when the component is built, so every fetch and refresh-rate
     * change in this instance uses this tech.
     */
    public Tech currentTech = ((Session)session()).currentTech();
    public int colspan;

    /**
     * Public constructor
     * @param context The context
     */
    public GroupJobs(WOContext context) {
        super(context);
        setListVisible(true);
        showBulkActionComponent = false;
        listPanel = new ListPanel("GroupJobs", currentTech(), ticketDG, 
                                   (Session)session());
        this.updateTicketDisplay();
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        // Set before the parent renders so the template can use it; it is one more than the
        // selected column count, so 6 columns give 7.
        colspan = columnSelectionsHandler().columnCount().intValue() + 1;
        super.appendToResponse(response, context);
    }

    public WOComponent updateTicketDisplay() {
        _logger.debug("GroupJobs.updateTicketDisplay()...");
        fetchLimitReached = false;        
        // The batch index is saved here and restored at the end so the user stays on the same page
        // after a refetch; the batch size is set to zero before the new objects go in.
        int currentBatchIndex = ticketDG.currentBatchIndex();
        ticketDG.setNumberOfObjectsPerBatch(0);
        
        qualifierArray = new NSMutableArray();
        addEqualsQualifierToArray("subscriber",
                                  ((Session) session()).subscriber());
        // Tickets whose deleted flag is either 0 or unset count as not deleted.
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)",null);
        qualifierArray.addObject(notDeletedQual);
                
        if (selectedProblemType != null) {
            qualifierArray.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
        }
        
        // When the tech has chosen no group status, any of the list filter status types matches;
        // otherwise only that one status type matches.
        if (currentTech.groupTicketsStatusType() == null) {
            addOrQualifierUsingArrayAndAttribute(listFilterStatusTypes(), "statustype");
        } else {
            addEqualsQualifierToArray("statustype",
                    currentTech.groupTicketsStatusType());
        }

        // Limits the results to the tech's group levels, using the WithNoNil variant, unlike the
        // location and department filters.
        addOrQualifierUsingArrayAndAttributeWithNoNil(currentTech.techGroupLevelsForQuery(),
                                 "techGroupLevel");

        // The location and department filters apply only when the tech has at least one of each; a
        // null or empty list adds no restriction.
        if (currentTech.locations() != null &&
                currentTech.locations().count() > 0) {
                    addOrQualifierUsingArrayAndAttribute(currentTech.locations(),
                            "location");
        }
        if (currentTech.departments() != null &&
                currentTech.departments().count() > 0) {
                    addOrQualifierUsingArrayAndAttribute(currentTech.departments(),
                            "department");
        }
        
        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
        ticketFetchSpec = new EOFetchSpecification("JobTicket",
                fetchQualifier, null, true, false, null);
        ticketFetchSpec.setRefreshesRefetchedObjects(true);
        ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {
                                                          "technotes", "clientnotes"}));
        EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey(
                "lastUpdated",
                EOSortOrdering.CompareDescending);

        NSArray orderings = new NSArray(ticketOrder);
        ticketFetchSpec.setSortOrderings(orderings);
        // The fetch limit comes from the session preference; when it is null the fetch has no
        // limit.
        Number fetchLimit = ((Session) session()).aPreference().maxFetchResults();
        if (fetchLimit != null) {
            ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
        }

        NSArray fetchedObjects = ec().objectsWithFetchSpecification(
                        ticketFetchSpec);
        // Hitting the limit exactly counts as reached: with a limit of 500 and 500 rows returned
        // the flag is set, even if exactly 500 tickets matched.
        if (fetchLimit != null && 
            fetchedObjects != null &&
            fetchLimit.intValue() == fetchedObjects.count()) {
            fetchLimitReached = true;
        }
        
        ticketDG.setObjectArray(fetchedObjects);

        _logger.debug("GroupJobs.updateticketDisplay(): Fetched " + 
                      fetchedObjects.count() + " objects.");
        ticketDG.qualifyDisplayGroup();
        updateBatching();
        ticketDG.setCurrentBatchIndex(currentBatchIndex);
        return null;
    }
    
    public void setRefreshRate(Number value) {
        currentTech.setGroupTicketsRefreshRate(value);
        // The new rate is saved at once through the session's default editing context.
        session().defaultEditingContext().saveChanges();
    }
    
    public Integer refreshRate() {
        // Without a tech, the page refresh is reported as disabled.
        if (currentTech == null)
            return Tech.PAGE_REFRESH_DISABLED;
        return currentTech.groupTicketsRefreshRate();
    }
    
    public WOComponent hideDetail() {
        cancelDatabaseRefresh = false;
        setListVisible(true);
        showBulkActionComponent = false;
        // A new, unsaved ticket, or one whose status is hidden from the home list view, is taken
        // out through deleteSelection before the group is requalified, so it no longer shows in
        // the list.
        if (ticketDG.selectedObject() != null) {
            if (((JobTicket) ticketDG.selectedObject()).isNew()) {
                ticketDG.deleteSelection();
            } else if (((JobTicket) ticketDG.selectedObject()).statustype() != null &&
                    ((JobTicket) ticketDG.selectedObject()).statustype().isHiddenFromHomeListView()) {
                ticketDG.deleteSelection();
            }
        }
        ticketDG.qualifyDisplayGroup();
        return null;
    }
}
