package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.SurveyPopupPage;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class SurveyActions extends WODirectAction {

	/**
	 * Reference to default log system.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(SurveyActions.class);

	public SurveyActions(WORequest aRequest) {
		super(aRequest);
	}
	
	/**
	 * Responds to a survey request by creating and returning an appropriately
	 * configured {@link com.bravelin.whd.ui.SurveyPopupPage SurveyPopupPage} instance.  
	 */
	public WOActionResults surveyAction() {
		JobTicket ticket = null;
		EOEditingContext ec = this.session().defaultEditingContext();
		try {
			Preference aPreference = _preferenceFromRequest(ec, request());
			// Give the session the subscriber's preference
			((Session)session()).setAPreference(_preferenceFromRequest(ec, request()));
			ActionKey actionKey = _actionKeyFromRequest(aPreference.licenseName(), request());
			_logger.debug("SurveyActions.surveyAction(): Survey requested for ticket " + 
					actionKey.action());
			ticket = _ticketForTicketId(ec, actionKey.action());
		} catch (Exception e) {
			ticket = null;
			_logger.error("Unable to obtain ticket from request:" + e, e);
		}
		
		// "techView" determines whether the client or the tech sees the survey
		// if no value is present, "false" is assumed (client survey)
		boolean isTechView = false;
		String isTechViewStr = (String)request().formValueForKey("techView");
		if ("y".equalsIgnoreCase(isTechViewStr)) {
			isTechView = true;
		}
		
		// Get survey page and pass some parameters to it
		SurveyPopupPage nextPage = (SurveyPopupPage)pageWithName("SurveyPopupPage");
		nextPage.initIsTechView(new Boolean(isTechView));
		nextPage.initEc(ec);
		nextPage.initTicket(ticket);
		return nextPage;
	}

    /**
     * Extracts the encrypted "action" parameter from the request and returns an appropriate ActionKey.
     * 
     * @throws InvalidKeyException
     */
    private ActionKey _actionKeyFromRequest(String licenseName, WORequest request) throws InvalidKeyException {
        String licenseKey;
        ActionKey actionKey;

        // The string beginning with "action=" contains the encrypted action fields
        licenseKey = (String)request.formValueForKey("action");
        if (licenseKey == null) {
        	throw new RuntimeException("Malformed URL; no 'action' parameter provided.");
        }
        
        _logger.debug("Getting action key for data: " +
                request().formValueForKey("action") + " (" + licenseName + ")");
        
        // Extract the action from the URL
        actionKey = new ActionKey(licenseKey, licenseName);
        return actionKey;
        
    }

	/**
	 * Extracts the subscriber id from the request URL to determine the appropriate preference.
	 * 
	 * @return subscriber's {@link com.bravelin.whd.Preference Preference}
	 */
	private Preference _preferenceFromRequest(EOEditingContext ec, WORequest request) {
		String subscriberIdStr;
		Subscriber subscriber;
		
		// The "id" parameter is used to determine the subscriber
		subscriberIdStr = (String)request.formValueForKey("id");
		if (subscriberIdStr == null) {
		    throw new RuntimeException("Malformed URL; no 'id' parameter provided.");
		}

		if (subscriberIdStr != null) {
		    subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(
		            ec, "Subscriber", "id", new Integer(subscriberIdStr));
		} else {
		    throw new RuntimeException("ERROR: Malformed URL; unable to determine appropriate survey.");
		}	
		Preference aPreference = subscriber.preference();
		return aPreference;
	}

	/**
	 * Given an <tt>int</tt> parameter (the integer value of the ticket number) and a reference
	 * to an editing context, this function returns the associated job ticket or
	 * <tt>null</tt> if the ticket cannot be found or if more than one ticket is found.
	 */
	private JobTicket _ticketForTicketId(EOEditingContext ec, int ticketId) 
		throws EOObjectNotAvailableException {
		JobTicket ticket = null;
		// Perform this in a try/catch block so that we don't fail on exceptions 
		// resulting from attempts to divine the ID of a nonexistent ticket.
		try {
			ticket = (JobTicket)EOUtilities.objectMatchingKeyAndValue(
					ec, "JobTicket", "jobTicketId", new Integer(ticketId));
		} catch (EOUtilities.MoreThanOneException e) {
			_logger.error("INTERNAL ERROR: More than one ticket found for ticket ID " +
					ticketId + ": " + e, e);
		} catch (EOObjectNotAvailableException e) {
			_logger.error("INTERNAL ERROR: Could not find ticket for ticket ID " +
				ticketId  + ": " + e, e);
		}
		return ticket;
	}
}
