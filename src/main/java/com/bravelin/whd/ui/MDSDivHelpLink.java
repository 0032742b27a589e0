/*
 * Renders a help link around wrapped content. The help text comes from the session's translation
 * dictionary by key, or from a "message" binding. The label comes from the alternateLabel binding,
 * or else from the wrapped content with a trailing colon removed. appendToResponse reads the
 * bindings and records the element ID once per render, and helpText is cached until the next
 * render. showInPopup builds an MDSHelpWindow page that carries the key, the text and a one-line
 * label.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class MDSDivHelpLink extends MDSContentWrappingComponent {
	
    public String dictionaryKey;
    public String alternateLabel;
    
    private String _helpText;
	private String _eltId;
	private Boolean _required;

	
	private static Logger _logger = LoggerUtils.getLogger(MDSContentWrappingComponent.class);
	
    public MDSDivHelpLink(WOContext context) {
        super(context);
    }
    
	/**
	 * Bindings are not synchronized automatically; they are read manually
	 * in appendToResponse.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * Because our bindings are not synchronized, we need to move value fetching here
	 * instead of in getters.
	 * 
	 */ 
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		_helpText = null;
		
		// divId builds on this value, so it works only after appendToResponse has run in the
		// current render.
		_eltId = context().elementID();
		
		_required = (Boolean) valueForBinding("required");
		if (_required == null) {
			// A missing "required" binding counts as false.
			_required = new Boolean(false);
		}
		dictionaryKey = (String) valueForBinding("dictionaryKey");
		alternateLabel = (String) valueForBinding("alternateLabel");
		
		super.appendToResponse(aResponse, aContext);
	}

	
	public Boolean required() {
		return _required;
	}
    
    public String helpText() {
    	if (_helpText == null) {
	        // A dictionary key takes precedence; the "message" binding is read only when no key is
	        // bound.
	        if (dictionaryKey != null) {
	            NSMutableDictionary translationDict = (NSMutableDictionary) session().valueForKey("translationDict");
	            if (translationDict != null) {
	                _helpText = (String ) translationDict.objectForKey(dictionaryKey);
	            }
	        } else {
	            _helpText = (String) valueForBinding("message");
	        }
	        // A failed lookup or a missing session dictionary turns into "", and that value is
	        // cached, so the lookup is not repeated within the render.
	        if (_helpText == null) {
	        	_helpText="";
	        }
    	}
        return _helpText;
    }
    

    public WOComponent showInPopup() {
        MDSHelpWindow nextPage = (MDSHelpWindow) pageWithName("MDSHelpWindow");
        nextPage.dictionaryKey = dictionaryKey;
        nextPage.helpText = helpText();
        nextPage.editMode = false;
        // The popup label is set only when a label exists, and it is always the single-line form
        // from unbrokenLabelText.
        if (labelName() != null) {
            nextPage.labelName = unbrokenLabelText();
        }
        
        return nextPage;
    }
    
    public String labelName() {
    	String labelName;
    	if (alternateLabel != null) {
            labelName = alternateLabel;
        } else {
        	try {
        		labelName = componentContentString();
        		if ( ! MDSUtils.isEmptyOrNullString(labelName)) {
        			// trim and drop a trailing colon
        			labelName = labelName.trim();
        			// A trailing colon is dropped only when something remains, so "Name:" becomes
        			// "Name" while a lone ":" stays as it is.
        			if (labelName.length() > 1 && labelName.charAt(labelName.length() - 1) == ':') {
        				labelName = labelName.substring(0, labelName.length() - 1);
        			}
        		}
        	} catch (ContentNotUsableStringException e) {
        		labelName = "";
        	}
        }
    	return labelName;
    }
    
    /**
     * return an id unique to the element location, derived from the element id
     */
    public String divId() {
    	// For example, element ID "0.3.1" gives "MDSDivHelpLink0_3_1"; the dots are replaced.
    	return "MDSDivHelpLink" + _eltId.replace('.', '_');

    }

    public String unbrokenLabelText() {
    	// turn <br> into spaces and drop line breaks; other tags are left as they are
    	String str = labelName().replaceAll("(?s)(?i)<br>", " ").replaceAll("(?s)(?i)\n","").replaceAll("(?s)(?i)\r","");
    	if ( ! MDSUtils.isEmptyOrNullString(str)) {
    		// A break tag is added only to a non-empty label, so an empty label stays empty.
    		str = str + "<br>";
    	}
    	return str;
    }
}
