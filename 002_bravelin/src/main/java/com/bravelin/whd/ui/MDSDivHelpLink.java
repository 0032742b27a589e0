/*
 * Wraps content with a help link. Each render resets the cached help text and reads the required,
 * dictionaryKey and alternateLabel bindings. helpText then resolves the text once per render.
 * showInPopup passes that text and a one-line label to a new MDSHelpWindow page, with the label
 * taken from alternateLabel or the wrapped content.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

public class MDSDivHelpLink extends MDSContentWrappingComponent {
    
    public String dictionaryKey;
    public String alternateLabel;
    private String _helpText;
    private String _eltId;
    private Boolean _required;
    
    public MDSDivHelpLink(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _helpText = null;
        _eltId = context().elementID();
        _required = (Boolean)valueForBinding("required");
        // A missing required binding counts as false, so required() returns a non-null value once
        // a render has run.
        if(_required == null) {
            _required = new Boolean(false);
        }
        dictionaryKey = (String)valueForBinding("dictionaryKey");
        alternateLabel = (String)valueForBinding("alternateLabel");
        
        super.appendToResponse(aResponse, aContext);
    }
    
    public Boolean required() {
        return _required;
    }
    
    public String helpText() {
        if(_helpText==null) {
            // With a dictionaryKey the text comes only from the session's translationDict, and a
            // missing entry does not fall back to the message binding.
            if(dictionaryKey !=null) {
                NSMutableDictionary translationDict = (NSMutableDictionary)session().valueForKey("translationDict");
                if(translationDict!=null) {
                    _helpText=(String)translationDict.objectForKey(dictionaryKey);
                }
            }
            else {
                _helpText = (String)valueForBinding("message");
            }

            if(_helpText==null) {
                // The empty string marks the text as resolved, so the lookup is not repeated until
                // the next render resets the field.
                _helpText= "";
            }
        }
        return _helpText;
    }

    public WOComponent showInPopup() {
        MDSHelpWindow nextPage = (MDSHelpWindow)pageWithName("MDSHelpWindow");
        nextPage.dictionaryKey=dictionaryKey;
        nextPage.helpText=helpText();
        nextPage.editMode=false;
        if(labelName() != null) {
            nextPage.labelName = unbrokenLabelText();
        }
        return nextPage;
    }

    /**
     * Retrieves the text that will be used as the label for the item covered by the help link.
     * If the alternateLabel wasn't used to set the label,
     * componentContentString is called 
     */
    public String labelName() {
        String labelName;
        if(alternateLabel!= null) {
            labelName = alternateLabel;
        }
        else {
            try {
                labelName = componentContentString();
            } catch (ContentNotUsableStringException e) {
                // Content that cannot be used as a string gives an empty label instead of an
                // error.
                labelName = "";
            }
        }
        return labelName;
    }
    
    public String divId() {
        // Element ID 0.2 gives MDSDivHelpLink0_2.
        return "MDSDivHelpLink" + _eltId.replace('.', '_');
    }

    /**
     * Returns the label text with all &lt;br&gt; tags replaced by spaces and all
     * line breaks removed, followed by a &lt;br&gt; if the text is not empty.
     */
    public String unbrokenLabelText() {
        // Matching ignores case, so "Due<BR>date\r\n" becomes "Due date" before the trailing <br>
        // is added.
        String text = labelName().replaceAll("(?s)(?i)<br>"," ").replaceAll("(?s)(?i)\n","").replaceAll("(?s)(?i)\r","");
        if(!MDSUtils.isEmptyOrNullString(text)) {
            text+= "<br>";
        }
        return text;
    }

}
