/*
 * Renders an image whose help text shows in a hover popup or opens in a help window. Before each
 * render it captures the current element id, which makes a unique div id. It also rereads the
 * dictionaryKey binding, which selects the help text from the session's translation dictionary.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

public class MDSActiveImage extends WOComponent {

	public MDSActiveImage(WOContext context) {
        super(context);
    }

        
    /** Bindings are read manually through valueForBinding. */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /** Since we do not cache, ensure that lookups are done for each new page rendered */
    public void appendToResponse(WOResponse aResponse,WOContext aContext) {
    	_helpText = null;
    	// The element id must be taken here, before super renders the children, so that divId()
    	// names this instance. For example, "0.5.2" gives "MDSActiveImage0_5_2".
    	_eltId = context().elementID();
    	dictionaryKey = (String) valueForBinding("dictionaryKey");

        super.appendToResponse(aResponse,aContext);
	}
	
	
    public boolean isHrefUsedInsteadOfAction() {
    	return ((String) valueForBinding("href") != null);
    }


	
	public String dictionaryKey;

	private String _helpText;
	
	private String _eltId;
	

	public String helpText() {
		if (_helpText == null) {
			// A missing key leaves _helpText null, so the lookup is retried on the next call. A
			// missing dictionary yields an empty string.
			NSMutableDictionary translationDict = (NSMutableDictionary)session().valueForKey("translationDict");
			if ( translationDict != null )
				_helpText = (String)translationDict.objectForKey(dictionaryKey);
			else
				_helpText = "";
		}
		return _helpText;
	}
	
	
    
    public WOComponent showInPopup() {
    	MDSHelpWindow nextPage = (MDSHelpWindow) pageWithName("MDSHelpWindow");
   		nextPage.dictionaryKey = dictionaryKey;
   		nextPage.helpText = helpText();
   		nextPage.editMode = false;

        return nextPage;
    }
    
    
    
    public String divId() {
    	return "MDSActiveImage" + _eltId.replace('.','_');
    }
    

    
    public String onMouseOverString() {
    	return "return !showPopup('" + divId() + "', event);";
    }

    
    public String onMouseOutString() {
    	return "hideCurrentPopup(); return false;";
    }


	
	public String sharedJavaScriptHasBeenWrittenFlag = "__MDSActiveImage_sharedJavaScript__";

}
