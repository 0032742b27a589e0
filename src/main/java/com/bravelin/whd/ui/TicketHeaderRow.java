package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * A row used in multiple places near the top of the ticket listing.
 */

public class TicketHeaderRow extends WOComponent {

	/** Used to log errors and information */
	protected static Logger _logger=LoggerUtils.getLogger(TicketHeaderRow.class);

	/** Method name from parent to execute when cancel button is clicked */
	public String parentCancelMethodName;

	/** Method name from parent to execute when toggle controls mode button is clicked */
	public String toggleModeMethodName;

	/** Method name from parent to execute when print view button is clicked */
	public String printViewMethodName;

	/** Method name from parent to execute when hot button is clicked */
	public String makeItHotMethodName;

	/**
	 * Method name from parent to execute when "Prev Ticket" button is clicked
	 */
	public String parentPreviousMethodName;

	/**
	 * Method name from parent to execute when "Next Ticket" button is clicked
	 */
	public String parentNextMethodName;

	/** Method name from parent to execute when cool button is clicked */
	public String makeItCoolMethodName;

	/** The job ticket we are viewing, if any */
	public JobTicket aJobTicket;

	/**
	 * Recomputed on every render. True only when the reassigned flag is set and the ticket belongs
	 * to the current tech, either directly or, when no tech is assigned, through a tech group
	 * level whose techs include the current tech.
	 */
	public boolean showReassignedFlag;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            the context for the associated page
	 */
	public TicketHeaderRow(WOContext context) {
		super(context);
	}

	/**
	 * Do not synchronize variables
	 * 
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() {
		// With false, WebObjects does not push or pull bindings automatically. appendToResponse
		// reads each binding into its field by hand.
		return false;
	}

	/**
	 * Pre-response processing, reset caches, etc
	 * 
	 * @param aResponse
	 *            response
	 * @param aContext
	 *            current request context
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Bindings are copied into fields once per render. The action methods below use whatever
		// these fields held at the last render.
		parentCancelMethodName = (String) valueForBinding("parentCancelMethodName");
		toggleModeMethodName = (String) valueForBinding("toggleModeMethodName");
		printViewMethodName = (String) valueForBinding("printViewMethodName");
		makeItHotMethodName = (String) valueForBinding("makeItHotMethodName");
		makeItCoolMethodName = (String) valueForBinding("makeItCoolMethodName");
		parentPreviousMethodName = (String) valueForBinding("parentPreviousMethodName");
		parentNextMethodName = (String) valueForBinding("parentNextMethodName");
		aJobTicket = (JobTicket) valueForBinding("aJobTicket");
		// The aJobTicket binding must yield a non-null ticket here. The group check applies only
		// when no tech is assigned directly.
		showReassignedFlag = aJobTicket.reassignedFlagSet()
				&& ((aJobTicket.clientTech() != null && MDSUtils.eoEqualsEo(aJobTicket.clientTech(), ((Session) session()).currentTech())) 
				|| (aJobTicket.clientTech() == null && aJobTicket.techGroupLevel() != null && MDSUtils.eoArrayContainsEo(aJobTicket.techGroupLevel().techs(), ((Session) session()).currentTech())));

		// The fields must be filled before super renders the template, because the template reads
		// them.
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Action for parent cancel
	 * 
	 * @return null
	 */
	public WOComponent parentCancel() {
		// Returning null from these actions keeps the current page after the parent method named
		// by the binding has run.
		performParentAction(parentCancelMethodName);
		return null;
	}

	/**
	 * Action for toggling controls mode
	 * 
	 * @return null
	 */
	public WOComponent toggleMode() {
		performParentAction(toggleModeMethodName);
		return null;
	}

	/**
	 * Action for printing view
	 * 
	 * @return the print view page
	 */
	public PrintView printView() {
		PrintView nextPage = (PrintView) pageWithName("PrintView");
		// Uses the ticket captured at the last render, not a fresh read of the binding.
		nextPage.init(aJobTicket.preference(), new EmbeddableResourcesManager("/helpdesk", "helpdesk", false), null, null);
		nextPage.setAJobTicket(aJobTicket);
		return nextPage;
	}

	/**
	 * Action for make it hot
	 * 
	 * @return null
	 */
	public WOComponent makeItHot() {
		performParentAction(makeItHotMethodName);
		return null;
	}

	/**
	 * Action for making it cool
	 * 
	 * @return null
	 */
	public WOComponent makeItCool() {
		performParentAction(makeItCoolMethodName);
		return null;
	}

	/**
	 * Action for loading previous ticket in list
	 * 
	 * @return null
	 */
	public WOComponent parentPrevious() {
		performParentAction(parentPreviousMethodName);
		return null;
	}

	/**
	 * Action for loading next ticket in list
	 * 
	 * @return null
	 */
	public WOComponent parentNext() {
		performParentAction(parentNextMethodName);
		return null;
	}

	/**
	 * Action for showing customer survey
	 * 
	 * @return the popup survey page
	 */

	public WOComponent showSurvey() {

		SurveyPopupPage nextPage = (SurveyPopupPage) pageWithName("SurveyPopupPage");
		nextPage.initIsTechView(new Boolean(true));
		nextPage.initTicket(aJobTicket);
		return nextPage;
	}

	/**
	 * Gets the job ticket, for bindings validation purposes
	 * 
	 * @return the job ticket
	 */
	public JobTicket jobTicket() {
		// Reads the binding directly instead of the field, so it works even before
		// appendToResponse has run.
		return (JobTicket) valueForBinding("aJobTicket");
	}
}
