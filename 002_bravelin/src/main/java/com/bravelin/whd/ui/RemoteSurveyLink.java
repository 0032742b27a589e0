/*
 * A stateless component that renders a survey link for the JobTicket in its "ticket" binding. It
 * reads every binding on demand instead of synchronizing fields, and it supplies defaults when
 * label, isHtml or isTechView are unbound. The ticket is cached for one use. Both reset and
 * appendToResponse clear that cache, so a shared instance never keeps a ticket from an earlier
 * use.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class RemoteSurveyLink extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(RemoteSurveyLink.class);

	private JobTicket _ticketCache = null;
    private static final String _TICKET_KEY = "ticket";
    private static final String _LABEL_KEY = "label";
    private static final String _IS_HTML_KEY = "isHtml";
    private static final String _IS_TECH_VIEW_KEY = "isTechView";

    public RemoteSurveyLink(WOContext context) {
        super(context);
    }


    /**
     * Bindings are pulled through valueForBinding when needed; no values are pushed into fields.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    public boolean isStateless() { return true; }

    /**
     * Stateless instances are reused, so the cached ticket has to be dropped between uses.
     */
    public void reset() { _ticketCache = null; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clears the cache before rendering so that ticket() reads this use's binding again.
        _ticketCache = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}


    public JobTicket ticket() {
        if (_ticketCache == null) {
            _ticketCache = (JobTicket) valueForBinding(_TICKET_KEY);
        }
        return _ticketCache;
    }

    public String label() {
        String label = (String) valueForBinding(_LABEL_KEY);
        if (label == null) { label = "Take Survey"; }
        return label;
    }

    public Boolean isHtml() {
        Boolean isHtml = (Boolean) valueForBinding(_IS_HTML_KEY);
        if (isHtml == null) isHtml = new Boolean(true);
        return isHtml;
    }

    public Boolean isTechView() {
        Boolean isTechView = (Boolean) valueForBinding(_IS_TECH_VIEW_KEY);
        if (isTechView == null) isTechView = new Boolean(false);
        return isTechView;
    }


	/**
	 * Encodes the ticket ID and license name as an ActionKey, passes its string as the "action"
	 * query value, adds techView=y for the tech view, and asks the ticket's Preference for the
	 * SurveyActions/survey direct-action URL. A ticket must be bound, because ticket() is
	 * dereferenced directly.
	 */
	public String surveyUrlForTicket() {
        Preference preference = ticket().preference();
        ActionKey surveyAction = new ActionKey();
        surveyAction.setAction(ticket().jobTicketId().intValue(),preference.licenseName());
        NSMutableDictionary queryDict = new NSMutableDictionary(surveyAction.toString(), "action");
        if (isTechView()) queryDict.setObjectForKey("y", "techView");
        String url = preference.directActionUrlForAction("SurveyActions/survey", queryDict);
        return url;
    }

}
