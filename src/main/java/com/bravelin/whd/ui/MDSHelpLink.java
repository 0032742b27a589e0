/*
 * Renders a help link whose text is looked up by dictionaryKey in the Session's translationDict,
 * and which opens an MDSHelpWindow popup. appendToResponse refreshes dictionaryKey and
 * alternateLabel from the bindings and clears the cached text. The help text is fetched when it is
 * first used.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSHelpLink extends MDSContentWrappingComponent {
	
	private static Logger _logger = LoggerUtils.getLogger(MDSHelpLink.class); 

	public String dictionaryKey;
	public String alternateLabel;
	
	private String _helpText;
	
	/**
	 * Bindings are not synchronized automatically; they are read manually
	 * in appendToResponse.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public MDSHelpLink(WOContext context) {
		super(context);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		_helpText = null;
		
		dictionaryKey = (String) valueForBinding("dictionaryKey");		
		alternateLabel = (String) valueForBinding("alternateLabel");		
		super.appendToResponse(aResponse, aContext);
	}

	public String helpText() {
		if (_helpText == null) {
			// Only a non-null lookup result stays cached; a null result leads to a new lookup on
			// each call within the render.
			_helpText = (String) ((Session) session()).translationDict().objectForKey(dictionaryKey);
		}
		return _helpText;
	}

	public WOComponent showInPopup() {
		MDSHelpWindow nextPage = (MDSHelpWindow)pageWithName("MDSHelpWindow");
		nextPage.dictionaryKey = dictionaryKey;
		nextPage.helpText = helpText();
		nextPage.editMode = false;
		_logger.debug("MDSHelpLink.showInPopup(): setting MDSHelpWindow bindings" +
				" dictionaryKey = " + nextPage.dictionaryKey +  
				" helpText = " + nextPage.helpText + 
				" editMode = " + nextPage.editMode);
		String labelName;
		if (alternateLabel != null) {
			labelName = alternateLabel;
		} else {
            try {
            	labelName = componentContentString();
			} catch (ContentNotUsableStringException e) {
				// Content that cannot be used as a string gives an empty label.
				labelName = "";
			}
		}
		if (labelName != null) {
			// <br> tags, matched in any case, become spaces so the label reads as one line. Unlike
			// MDSDivHelpLink, a trailing colon and line breaks are kept.
			nextPage.labelName = labelName.replaceAll("(?i)<br>"," ");
		}
		return nextPage;
	}
}
