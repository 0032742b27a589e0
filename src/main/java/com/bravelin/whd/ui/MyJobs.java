/*
 * Lists the job tickets of the current technician, optionally narrowed by problem type and status.
 * The constructor shows the list and builds it once through updateTicketDisplay. That method ANDs
 * qualifiers for problem type, status, subscriber, not-deleted and technician, then fetches with a
 * preference-based limit, newest update first. It also restores the batch the user was viewing.
 * hideDetail returns from a ticket's detail to the list, removing tickets that are new or whose
 * status hides them from the home list; the refresh rate is stored on the technician and saved
 * right away.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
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

import org.apache.log4j.Logger;

public class MyJobs extends TicketSearch {

    protected static Logger _logger = LoggerUtils.getLogger( MyJobs.class );
    /**
     * The field initializer runs before the constructor body, so the technician is taken from the
     * session when the page is created; it drives the technician qualifier and the refresh rate.
     */
    public Tech currentTech = (( Session ) session()).currentTech();
    public String host;
    public Number id;
    public Number calendarType;
    public Number subscriberId;
    public NSTimestamp currentDate;

  
    public MyJobs( WOContext context ) {
        super( context );

        setListVisible( true );
        showBulkActionComponent = false;
        listPanel = new ListPanel( "MyJobs", currentTech(), ticketDG, ( Session ) session() );
        updateTicketDisplay();
    }

    
    public void appendToResponse( WOResponse response, WOContext context ) {
        super.appendToResponse( response, context );
        // The flag is reset after rendering, so a message shows on only one response.
        showMessage = false;
    }


    public WOComponent updateTicketDisplay() {
        _logger.debug( "MyJobs.updateTicketDisplay()..." );
        fetchLimitReached = false;
        // The batch index is saved here and restored at the end, so the user stays on the same
        // page of results after the refetch.
        int currentBatchIndex = ticketDG.currentBatchIndex();
        ticketDG.setNumberOfObjectsPerBatch( 0 );
        qualifierArray = new NSMutableArray();

        if( selectedProblemType != null ) {
            // A leaf type matches by equality; a type with children matches itself or any child
            // through an OR qualifier.
            if( selectedProblemType.isLeafChild() ) {
                addEqualsQualifierToArray("problemtype", selectedProblemType);
            }
            else {
                qualifierArray.addObject( selectedProblemType.orQualifierForProblemTypeAndChildren( "problemtype" ) );
            }
        }

        // When no status is chosen, a ticket matches if its status is any of the list filter
        // status types.
        if( selectedStatusType == null ) {
            addOrQualifierUsingArrayAndAttribute(listFilterStatusTypes(), "statustype");
        }
        else {
            addEqualsQualifierToArray("statustype", selectedStatusType);
        }

        addEqualsQualifierToArray("subscriber", (( Session ) session()).subscriber() );
        
        // A deleted value of 0 and a null deleted value both count as not deleted.
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);

        addEqualsQualifierToArray("clientTech", currentTech);

        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

        // The arguments are the entity, the combined qualifier, no sort orderings yet (they are
        // set below), distinct rows on, and no fetch of sub-entities.
        ticketFetchSpec = new EOFetchSpecification( "JobTicket", fetchQualifier, null, true, false, null );
        // this is purposely set to true so that fresh data is always used
        ticketFetchSpec.setRefreshesRefetchedObjects( true );

        // Technician notes and client notes are fetched together with the tickets instead of one
        // ticket at a time.
        ticketFetchSpec.setPrefetchingRelationshipKeyPaths( new NSArray( new String[] { "technotes", "clientnotes" } ) );

        EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey( "lastUpdated", EOSortOrdering.CompareDescending );
        NSArray orderings = new NSArray( ticketOrder );
        ticketFetchSpec.setSortOrderings( orderings );
        // The limit comes from the session preference; null leaves the fetch unlimited.
        Number fetchLimit = (( Session ) session()).aPreference().maxFetchResults();
        if( fetchLimit != null ) {
            ticketFetchSpec.setFetchLimit( fetchLimit.intValue() );
        }

        NSArray fetchResults = ec().objectsWithFetchSpecification( ticketFetchSpec );

        // check to see if we hit the limit.
        if( fetchLimit != null && fetchResults != null && fetchLimit.intValue() == fetchResults.count() ) {
            fetchLimitReached = true;
        }
        ticketDG.setObjectArray( fetchResults );

        ticketDG.qualifyDisplayGroup();
        updateBatching();

        ticketDG.setCurrentBatchIndex( currentBatchIndex );

        return null;
    }


    public void setRefreshRate( Number value ) {
        _logger.debug( "Setting refresh rate to " + value );
        // The new rate is saved at once through the session's default editing context.
        currentTech.setMyTicketsRefreshRate( value );
        session().defaultEditingContext().saveChanges();
    }


    public Integer refreshRate() {
        // Without a technician the rate falls back to the disabled constant.
        if( currentTech == null ) {
            return Tech.PAGE_REFRESH_DISABLED;
        }
        return currentTech.myTicketsRefreshRate();
    }


    public WOComponent hideDetail() {
        cancelDatabaseRefresh = true;
        setListVisible( true );
        showBulkActionComponent = false;

        // If the ticket has been marked hidden from home list view, delete it from display group.
        // We do this here so that it is not displayed in the home list when the user returns to that page.
        if( ticketDG.selectedObject() != null )
        {
            // delete the ticket if it is new or hidden from the home list
            if( ( ( JobTicket ) ticketDG.selectedObject() ).isNew() )
                ticketDG.deleteSelection();
            else
                if( ( ( JobTicket ) ticketDG.selectedObject() ).statustype() != null && ( (JobTicket) ticketDG.selectedObject() ).statustype().isHiddenFromHomeListView() )
                    ticketDG.deleteSelection();
        }
        // The group is requalified so the displayed objects reflect the removal.
        ticketDG.qualifyDisplayGroup();

        return null;
    }
}
