/*
 * Shows one client's tickets, including private ones, as a list of 25 per batch, filtered by the
 * current tech's view limits. The list is loaded only when the ticketsFirstView binding is TRUE,
 * which is checked on every render. After loading, the binding is set back to FALSE, so the
 * tickets are not reloaded until the parent sets it again. editTicket selects the clicked ticket,
 * stores the display group in the session and runs the parent action named by the showTicket
 * binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

public class ClientTickets extends ListComponent {
	// ~ Constructors
	// ====================================================================================================

	public ClientTickets(WOContext context) {
		super(context);
		// The list panel is built with the currentTech value present at construction time and the
		// component's display group.
		listPanel = new ListPanel("ClientTickets", currentTech, listDG(), (Session) session());
	}

	// ~ Bindings
	// =========================================================================================================
	
	private static final String _CLIENT_KEY = "aClient";
	private static final String _TICKETS_FIRST_VIEW_KEY = "ticketsFirstView";	 
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
	private static final String _SHOW_TICKET_KEY = "showTicket";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	
	/**
	 * Bindings are read and written explicitly instead of being synchronized automatically.
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse r, WOContext c) {
		//ticketsFirstView may have been set by binding
		ticketsFirstView();
		super.appendToResponse(r, c);
	}

	// ~ Properties
	// =========================================================================================================
	
	public Client aClient() {
		return (Client) valueForBinding(_CLIENT_KEY);
	}
	
	public JobTicket aJobTicket;

	private Boolean _ticketsFirstView;

	public Boolean ticketsFirstView() {
		_ticketsFirstView = (Boolean) valueForBinding(_TICKETS_FIRST_VIEW_KEY);
		if (Boolean.TRUE.equals(_ticketsFirstView)) {
			getTicketList();
			// Resetting the binding to FALSE makes the load happen once per request from the
			// parent rather than on every render.
			setValueForBinding(Boolean.FALSE, _TICKETS_FIRST_VIEW_KEY);
		}
		return _ticketsFirstView;
	}
	
	// ~ Actions
	// ===============================================================================================================
	
	public WOComponent editTicket() {
		// The session keeps the display group with the clicked ticket selected, and the parent
		// then runs the action whose name comes from the showTicket binding.
		listDG.setSelectedObject(aJobTicket);
		((Session) session()).setListDG(listDG);
		performParentAction(showTicket());
		return null;
	}
	
	public String showTicket() {
		return (String) valueForBinding(_SHOW_TICKET_KEY);
	}

	public void getTicketList() {
		// The view is restricted if either the location limit or the tech group limit equals 1;
		// otherwise every ticket of the client is listed.
		if(new Integer(1).equals(currentTech().limitTicketView()) || new Integer(1).equals(currentTech().limitTicketByTechGroup())) {
			//Restricted view
			NSMutableArray ticketList = new NSMutableArray();
			//Filter by location
			if(new Integer(1).equals(currentTech().limitTicketView())) {
				Enumeration enumerator = aClient().ticketsWithPrivate().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					JobTicket aTicket = (JobTicket) enumerator.nextElement();
					// Tickets with no location are always kept. For example, with locations
					// [North], a North ticket and an unlocated ticket stay, and a South ticket is
					// dropped.
					if (aTicket.location() == null || (aTicket.location() != null && currentTech().locations().containsObject(aTicket.location()))) {
						ticketList.addObject(aTicket);
					}
				}
			}
			else {
				// With only the tech group limit, filtering starts from a mutable copy of all the
				// client's tickets.
				ticketList = aClient().ticketsWithPrivate().mutableClone();
			}
			//Filter by tech group
			if(new Integer(1).equals(currentTech().limitTicketByTechGroup())) {
				NSMutableArray techGroupTickets = new NSMutableArray();
				Enumeration ticketEnum = ticketList.objectEnumerator();
				while(ticketEnum.hasMoreElements()) {
					JobTicket aTicket = (JobTicket) ticketEnum.nextElement();
					// Runs on the output of the location pass, so with both limits a ticket must
					// pass both tests: it needs a tech group and a problem type in the tech's
					// list.
					if(aTicket.techGroup() != null && currentTech().problemTypes().containsObject(aTicket.problemtype())) {
						techGroupTickets.addObject(aTicket);
					}
				}
				ticketList = techGroupTickets;
			}
			listDG().setObjectArray(ticketList);
		}
		else {
			//Unrestricted view
			listDG().setObjectArray(aClient().ticketsWithPrivate());
		}
		listDG().setNumberOfObjectsPerBatch(25);
	}
	
	// ~ Bindings
	// =========================================================================================================
	
	public String cancelAction() {
		return (String) valueForBinding(_CANCEL_ACTION_KEY);
	}
	
	public Boolean searchResultsHandledExternally() {
		return (Boolean) valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}
	
}
