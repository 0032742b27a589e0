/*
 * Renders a survey link for either a bound survey response or a bound ticket, handing the client,
 * survey URL, HTML flag and translations to a SurveyInvitationFormatter. Bindings are read lazily
 * into fields that appendToResponse clears before each render, because the component is stateless
 * and does not sync bindings. A bound survey response takes priority: its primary key goes into a
 * reply URL, otherwise the ticket id goes into a survey URL.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.util.SurveyInvitationFormatter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class RemoteSurveyLink extends WOComponent {
	protected static Logger _logger =
	    LoggerUtils.getLogger(RemoteSurveyLink.class);
  private static final String _TICKET_KEY = "ticket";
  private static final String _SURVEY_RESPONSE_KEY = "surveyResponse";
  private static final String _LABEL_KEY = "label";
  private static final String _IS_HTML_KEY =  "isHtml";
  private static final String _IS_TECH_VIEW_KEY = "isTechView";
    
    public RemoteSurveyLink(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public boolean isStateless() {
		return true;
	}
	
	public void reset() {
		_ticketCache = null;
	}

	public void appendToResponse(WOResponse aResponse,WOContext aContext) {
		// Clearing the caches before rendering stops a shared instance from showing the previous
		// ticket, response or translations.
		_ticketCache = null;
		_surveyResponseCache = null;
		_translationDict = null;
		super.appendToResponse(aResponse,aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest,WOContext aContext) {
		super.takeValuesFromRequest(aRequest,aContext);
	}
	
	/**
	 * Holds the bound ticket for one render; reset clears only this cache.
	 */
	private JobTicket _ticketCache = null;
	public JobTicket ticket() {
		if (_ticketCache == null) {
			_ticketCache = (JobTicket)valueForBinding(_TICKET_KEY);
		}
		return _ticketCache;
	}
	
	private SurveyResponse _surveyResponseCache = null;
	public SurveyResponse surveyResponse() {
		if (_surveyResponseCache == null) {
			_surveyResponseCache = (SurveyResponse)valueForBinding(_SURVEY_RESPONSE_KEY);
		}
		return _surveyResponseCache;
	}
	
	/**
	 * Falls back to the Take Survey label when no label is bound; likewise HTML output defaults to
	 * on and the tech view to off.
	 */
	public String label() {
		String label = (String)valueForBinding(_LABEL_KEY);
		if (label == null) {
			label = "Take Survey";
		}
		return label;
	}
	
	public Boolean isHtml() {
		Boolean isHtml = (Boolean)valueForBinding(_IS_HTML_KEY);
		if (isHtml == null) {
			isHtml = new Boolean(true);
		}
		return isHtml;
	}
	
	public Boolean isTechView() {
		Boolean isTechView = (Boolean)valueForBinding(_IS_TECH_VIEW_KEY);
		if (isTechView == null) {
			isTechView = new Boolean(false);
		}
		return isTechView;
	}
	

	/**
	 * A bound survey response wins over the ticket, so one of the two bindings must be set.
	 */
	public Survey survey() {
		Survey survey;
		if (surveyResponse() != null) {
			survey = surveyResponse().survey();
		} else {
			survey = ticket().survey();
		}
		return survey;
	}


	private NSDictionary _translationDict;
	/**
	 * Prefers the ticket's reporting client, then the response's client; with no client it uses
	 * the translations for a null locale.
	 */
	public NSDictionary translationDict() {
		if (_translationDict == null) {
			Client client;
			if (ticket() != null) {
				client = ticket().clientReporter();
			} else {
				client = surveyResponse().client();
			}
			if (client != null) {
				_translationDict = client.translationDictionaryFromLastLogin();
			} else {
				_translationDict = LocalizationUtils.translationDictionaryForLocale(null)
										.dictWithSubstitutions();
			}
		}
		return _translationDict;
	}

	/**
	 * Chooses the response or ticket path with the same priority as survey(); both paths pass
	 * false as the last argument.
	 */
	public SurveyInvitationFormatter surveyInvitationFormatter() {
		SurveyInvitationFormatter surveyInvitationFormatter;
		if (surveyResponse() != null) {
			surveyInvitationFormatter = new SurveyInvitationFormatter(surveyResponse().client(),
											_surveyUrlForSurveyResponse(),
											isHtml(), translationDict(),
											false);
		} else {
			surveyInvitationFormatter = new SurveyInvitationFormatter(ticket().clientReporter(),
											_surveyUrlForTicket(),
											isHtml(), translationDict(),
											false);
		}
		return surveyInvitationFormatter;
	}
	
    
    /**
     * Encodes the ticket id with the preference's license name into an ActionKey, sent as the
     * action query value to the survey direct action; techView=y is added only for tech views.
     */
    private String _surveyUrlForTicket() {
    	Preference preference = ticket().preference();
		
    	ActionKey surveyAction = new ActionKey();
    	surveyAction.setAction(
    			ticket().jobTicketId().intValue(),
    			preference.licenseName());
    	NSMutableDictionary queryDict = new NSMutableDictionary(surveyAction.toString(), "action");
    	if (isTechView()) {
    		queryDict.setObjectForKey("y", "techView");
    	}
		String url = preference.directActionUrlForAction("SurveyActions/survey",
					queryDict);
		return url;
    	
    }

    private String _surveyUrlForSurveyResponse() {
    	// The preference comes from the response's client, so the response must have a client.
    	Preference aPreference = surveyResponse().client().preference();
		
    	ActionKey surveyAction = new ActionKey();
    	_logger.debug("survey response ec = "+surveyResponse().editingContext());
    	// The response's primary key, not a ticket id, is encoded here, and the link targets the
    	// reply action instead.
    	Integer primaryKeyForSurveyResponse = MDSDatabaseUtils.primaryKeyForObject(surveyResponse());
    	surveyAction.setAction(
    			primaryKeyForSurveyResponse.intValue(),
    			aPreference.licenseName());
    	NSMutableDictionary queryDict = new NSMutableDictionary(surveyAction.toString(), "action");
    	if (isTechView()) {
    		queryDict.setObjectForKey("y", "techView");
    	}
		String url = aPreference.directActionUrlForAction("SurveyActions/reply",
					queryDict);
		return url;
    	
    }
    
}
