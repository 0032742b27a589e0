/*
 * Chooses the recipient label shown for a job ticket, read from the "aJobTicket" binding: "Tech"
 * when the ticket has a client tech, otherwise the e-mail preference string of the group behind
 * its tech group level.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import org.apache.log4j.Logger;

public class TechEmailRecipientIndicator extends WOComponent {
	
	protected static Logger _logger =
	  LoggerUtils.getLogger(TechEmailRecipientIndicator.class);
	
	private static final String _JOB_TICKET_KEY = "aJobTicket"; // binding key
	
	/**
	 * Constructor
	 */
	public TechEmailRecipientIndicator(WOContext context) {
		super(context);
	}
	public boolean synchronizesVariablesWithBindings() { return false; }
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
  	super.takeValuesFromRequest(aRequest, aContext);
	}
	public String techRecipientIndicator() {
		// A client tech takes priority over any group level. A ticket with neither also shows
		// "Tech".
		if (_aJobTicket().clientTech() != null) {
			return "Tech";
		} else if (_techGroupLevel() != null) {
		  return _techGroup().__emailPrefString();
		}
		return "Tech";
	}
	private JobTicket _aJobTicket() {
		return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
	}
	private TechGroupLevel _techGroupLevel() {
		// Both branches give the ticket's techGroupLevel(), so this returns that value, null
		// included.
		return _aJobTicket().techGroupLevel() != null ?
					 _aJobTicket().techGroupLevel() :
					 null;
	}
	private TechGroup _techGroup() {
		// Assumes a level exists; techRecipientIndicator() calls this only after checking that.
		return _techGroupLevel().techGroup();
	}
}
