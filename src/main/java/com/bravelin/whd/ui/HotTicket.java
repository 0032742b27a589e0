/*
 * Lists the current subscriber's hot tickets and links a ticket to one of them. On the ticket
 * page, it makes the ticket selected in the list a child of the chosen hot ticket; in a bulk
 * action, it makes the hot ticket the bulk action's parent. hotTickets() resets qualifierArray,
 * has the two add helpers append conditions to it, then ANDs them into one fetch in the shared
 * editing context. The first constructor sets the list, dialog and parent-page fields that link(),
 * view() and aJobTicket() use. The second constructor sets only the bulk ticket, which
 * linkToBulkAction() uses.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HotTicket extends WOComponent {
	protected static Logger     _logger             = LoggerUtils.getLogger(HotTicket.class);
	//--------------------- instance variables ------------
	
	public  NSArray              		hotTickets;
	public  JobTicket            		aHotTicket;
	public  Preference           		aPreference = ((Session)session()).aPreference();
	/**
	 * True only when built by the bulk-action constructor; isLinkable() then allows linking
	 * without checking the list's selected ticket.
	 */
	public  boolean						isForTicketBulkAction;
	public 	EOFetchSpecification		ticketFetchSpec;
	/**
	 * Refilled on each hotTickets() call; both add helpers append to whatever array is here, so
	 * they must run after hotTickets() has reset it.
	 */
	public 	NSMutableArray				qualifierArray;
	
	private WODisplayGroup       		_listDG;
	private EOEditingContext     		_ec;
	private DialogMessage        		_dialogMessageObject;
	private TicketBulkAction				_bulkTicket;
	private Ticket								_parentTicketComponent;
	
    private static final String     _JOB_TICKET_KEY        = "aJobTicket";

	
	public HotTicket(WOContext context,WODisplayGroup listDG, EOEditingContext ec,
	       DialogMessage dialogMessageObject, Ticket parentTicketComponent) {
		super(context);
		
		_listDG  = listDG;
		_ec  = ec;
		_dialogMessageObject = dialogMessageObject;
		isForTicketBulkAction = false;
		_parentTicketComponent = parentTicketComponent;
	}

	public HotTicket(WOContext context, EOEditingContext ec,TicketBulkAction bulkTicket) {
		super(context);
		_ec = ec;
		_bulkTicket = bulkTicket;
		isForTicketBulkAction = true;
	}
	
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

public void appendToResponse(WOResponse r, WOContext c) {
       super.appendToResponse(r, c);
  }
	
	public NSArray hotTickets() {
		qualifierArray = new NSMutableArray();

		//subscriber
		addEqualsQualifierToArray("subscriberId",
				((Session)session()).subscriber().id());
		//hot
		addEqualsQualifierToArray("isHot",
				new Integer(1));
		//not deleted
		EOQualifier notDeletedQual =  
			EOQualifier.qualifierWithQualifierFormat
			("(deleted=0) or (deleted=nil)", null);
		// Rows whose deleted column is 0 or not set both count as not deleted.
		qualifierArray.addObject(notDeletedQual);

		//active status types
		addOrQualifierUsingArrayAndAttribute(
				((Session)session()).activeStatusTypes(),
				"statustype");

		//technician restrictions
		if (new Integer(1).equals(currentTech().limitTicketView())) {
			// With the view limit set to 1, a ticket must match one of the tech's locations or
			// have no location; locations A and B give (location = A or location = B or location =
			// nil).
			addOrQualifierUsingArrayAndAttribute(currentTech().locations(),
					"location");
		}
		if (new Integer(1).equals(currentTech().limitTicketByTechGroup())) {
			addOrQualifierUsingArrayAndAttribute(currentTech().problemTypes(),
					"problemtype");
		}

		// Every collected condition must hold: subscriber, hot, not deleted, active status type
		// and any tech limits.
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// Passes no sort orderings yet, distinct rows true and deep fetch false; the sort is set
		// just below.
		ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null,true,false,null);
		// Already-registered tickets are overwritten with fresh row values, so the list shows the
		// current state rather than old snapshots in the context.
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		
		// Highest jobTicketId first, so newer tickets are listed first.
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		
		return ec().objectsWithFetchSpecification(ticketFetchSpec);
	}

	public void addEqualsQualifierToArray(String searchField,
			Object value) {
		EOQualifier qual;
		NSMutableArray args = new NSMutableArray();

		args.addObject(searchField);
		args.addObject(value);
		// Both the key and the value are filled in through %@ placeholders.
		qual = EOQualifier.qualifierWithQualifierFormat ("%@ = %@", args); 

		qualifierArray.addObject(qual);
	}
	
	public void addOrQualifierUsingArrayAndAttribute(NSArray array,
			String attribute) {
		NSMutableArray qualArray = new NSMutableArray();
		EOOrQualifier orQual;
		EOQualifier qual;
		NSArray args;
		Object attributeObject;

		// Adds one equality per element, plus a nil match, all joined by OR. An empty array leaves
		// only "attribute = nil", so only rows with that attribute unset match.
		Enumeration enumerator = array.objectEnumerator();
		while (enumerator
				.hasMoreElements()) {
			// query for items that match each object in the array
			attributeObject = enumerator.nextElement();
			args = new NSArray(attributeObject);
			qual = EOQualifier.qualifierWithQualifierFormat(attribute + " = %@",
					args); 
			qualArray.addObject(qual);
		}

		// query for items that are nil
		qual = EOQualifier.qualifierWithQualifierFormat(attribute + "= nil",
				new NSArray()); 
		qualArray.addObject(qual);
		orQual = new EOOrQualifier(qualArray);
		qualifierArray.addObject(orQual);
	}

	/**
	 * Bindings are not pushed or pulled automatically; this component gets its state through its
	 * constructors.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	// caching aJobTicket is IMPORTANT!
	private JobTicket _aJobTicketLocalInstance = null;	
	private Object _prevSelectedObject = null;
	/**
	 * Converts the list's selection into this context only when the selected object changes by
	 * identity; otherwise it returns the cached copy.
	 */
	public JobTicket aJobTicket() {
		// Only convert when neccessary
		Object selectedObject = _listDG.selectedObject();
		if (selectedObject != _prevSelectedObject) {		
	  	_aJobTicketLocalInstance = (JobTicket)
	  		 EOUtilities.localInstanceOfObject(ec(), (JobTicket)selectedObject);
	  	_prevSelectedObject = selectedObject;
		}
		return _aJobTicketLocalInstance;
	}

	public DialogMessage dialogMessageObject() {
	  return _dialogMessageObject;
	}
	
	/**
	 * Return the editing context of this component.
	 * @return _ec EOEditingContext
	 */
	public EOEditingContext ec() {
	  return _ec;
	}
	
	/**
	 * aHotTicket is the row being rendered or clicked; this returns its instance in this
	 * component's editing context.
	 */
	public JobTicket aHotTicketLocalInstance() {
	        return (JobTicket) MDSUtils.localInstanceOfObject(ec(), aHotTicket);
	    }
	
	public WOComponent linkToBulkAction() {
		
		// Makes the clicked hot ticket the bulk action's parent; returning null redisplays the
		// same page.
		_bulkTicket.setParent(aHotTicketLocalInstance());
		return null;
	}
	
	
	public WOComponent link() {
		JobTicket aHotTicketLocalInstance = aHotTicketLocalInstance();
		// Checks run in this order: linking a ticket to itself, a ticket that is already hot, then
		// an unsaved ticket; each shows an error and stops.
		if (MDSUtils.eoEqualsEo(aJobTicket(), aHotTicketLocalInstance)) {
			dialogMessageObject().displayErrorMessage("You cannot link a ticket to itself.");
			return null;
		}
		if (aJobTicket().isHotBoolean()) {
			dialogMessageObject().displayErrorMessage("This ticket is already hot -- it cannot be linked to another hot ticket.");
			return null;
		}
		if (aJobTicket().isNew()) {
			dialogMessageObject().displayErrorMessage("The ticket cannot be linked until it is saved.");
			return null;
		}

		try {
			aHotTicketLocalInstance.addObjectToBothSidesOfRelationshipWithKey(aJobTicket(), "childTickets");
			ec().saveChanges();
			// Reloads the child from the database after the save so the link just written is
			// visible on it.
			ec().refreshObject(aJobTicket());
		} 
		catch (Exception ex) {
			_logger.error("Caught exception linking to hot ticket " + ex);
			// Undoes the in-memory link after a failed save so the pending change is not left in
			// the context.
			aHotTicketLocalInstance.removeObjectFromBothSidesOfRelationshipWithKey(aJobTicket(), "childTickets");
			dialogMessageObject().displayErrorMessage("The ticket could not be linked to ticket " + aHotTicketLocalInstance.jobTicketId() + ".");
			return null;
		}

		dialogMessageObject().displayInfoMessage("The ticket was successfully linked to ticket " + aHotTicketLocalInstance.jobTicketId() + ".");
		return null;
	}
	
	
	public WOComponent view() {
		_logger.debug("HotTicket.view() ec = " + _ec);
		// Any unsaved edits in the shared context are discarded before the hot ticket is selected
		// and the parent page refreshes its ticket data.
		_ec.revert();
		_listDG.setSelectedObject(aHotTicket);
		_parentTicketComponent.refreshTicketInfo();
		return null;
	}

	
	public boolean isLinkable() {
		// In bulk mode this is always true; otherwise linking needs the selected ticket to be
		// saved already.
		return(isForTicketBulkAction || !aJobTicket().isNew());
	}
	
	public Tech currentTech() {
		return ((Session)session()).currentTech();
	}
}
