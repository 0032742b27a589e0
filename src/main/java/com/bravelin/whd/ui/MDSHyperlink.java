/*
 * A link component whose settings are read from the bindings on every accessor call, with nothing
 * cached between calls. The takeValuesFromRequest and appendToResponse overrides only pass through
 * to WOComponent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSHyperlink extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(MDSHyperlink.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _CONFIRM_MESSAGE_KEY = "confirmMessage";
	private static final String _ACTION_KEY = "action";
	private static final String _DO_SUBMIT_KEY = "doSubmit";
	private static final String _TITLE_KEY = "title";
	private static final String _USE_DIV_KEY = "useDiv";

	/**
	 * Bindings are not synchronized automatically; they are read on demand.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public MDSHyperlink(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public String confirmMessage() {
		return  (String) valueForBinding(_CONFIRM_MESSAGE_KEY);
	}
	
	public Boolean doSubmit() {
		Boolean doSubmit = Boolean.FALSE;
		// Only an actual Boolean.TRUE enables submit; a missing binding, or the string "true",
		// gives FALSE.
		if (Boolean.TRUE.equals(valueForBinding(_DO_SUBMIT_KEY))) {
			doSubmit = Boolean.TRUE;
		}
		return doSubmit;
	}
	
	public Boolean useDiv() {
		Boolean useDiv = Boolean.FALSE;
		// As with doSubmit, only Boolean.TRUE counts; any other value gives FALSE.
		if (Boolean.TRUE.equals(valueForBinding(_USE_DIV_KEY))) {
			useDiv = Boolean.TRUE;
		}
		return useDiv;
	}
	
	public WOComponent action() {
		// Reading an action binding evaluates it, so each call runs the parent's action; the
		// result must be a WOComponent or null, otherwise the cast throws ClassCastException.
		return (WOComponent) valueForBinding(_ACTION_KEY);
	}
	
	public String title() {
		return (String) valueForBinding(_TITLE_KEY);
	}

}
