/*
 * Button that opens the FAQ search popup. It passes the popup the form name and text element name
 * read from its bindings, so the popup knows which field of which form it targets.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class FAQSelectorButton extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(FAQSelectorButton.class);
	
	private static final String _FORM_NAME_KEY = "formName";
	private static final String _TEXT_ELEMENT_NAME_KEY = "textElementName";

    public FAQSelectorButton(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	/**
	 * Binding values are read on every call and not stored, because automatic binding
	 * synchronization is off.
	 */
	public String formName() {
		return (String) valueForBinding(_FORM_NAME_KEY);
	}
	public String textElementName() {
		return (String) valueForBinding(_TEXT_ELEMENT_NAME_KEY);
	}
	
	public WOComponent showFaqPopupWindow () {
		FaqSearchPopup nextPage = (FaqSearchPopup)pageWithName("FaqSearchPopup");
		nextPage.init(formName(), textElementName());
	    return nextPage;
	}
}
