/*
 * Shows the help text for one dictionaryKey from the session's translation dictionary and, in edit
 * mode, lets the user change it. Edits go into a raw text buffer. The buffer is loaded lazily, can
 * gain {key} placeholders, and is then either written back and saved to the help-messages file or
 * discarded. Each action returns null, so the same page is shown again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class MDSHelpWindow extends WOComponent {
    
    public String dictionaryKey;
    public String labelName;
    public String helpText;
    public boolean editMode=false;
    private String _rawHelpText;
    public String selectedKey;
    public String  aKey;
    private TranslationDictionary _translationDictionary;
    
    public MDSHelpWindow(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        //Make sure the current translation dictionary is set before the component gets appended (i.e. re-read
        //it from the session.)
        _translationDictionary=null;
        super.appendToResponse(aResponse, aContext);
    }
    
    public TranslationDictionary translationDictionary() {
        if(_translationDictionary==null) {
            _translationDictionary = (TranslationDictionary)session().valueForKey("translationDictionary");
        }
        return _translationDictionary;
    }
    
    public String rawHelpText() {
        if(_rawHelpText == null) {
            // Loaded only while the buffer is empty, so edits held in _rawHelpText survive
            // redisplays until save or cancel clears it.
            _rawHelpText = translationDictionary().rawHelpTextForKey(dictionaryKey);
        }
        return _rawHelpText;
    }
    
    public void setRawHelpText(String value) {
        _rawHelpText = value;
    }
    
    public String helpText() {
        return translationDictionary().helpTextForKeyWithSubstitutions(dictionaryKey);
    }
    
    public WOComponent editHelpMessage() {
        editMode= true;
        return null;
    }
    
    public WOComponent insertSelectedKey() {
        String oldValue = rawHelpText();
        // Example: text "Hello" with key name becomes "Hello", a new line, then {name}; clearing
        // selectedKey means the next insert needs a new choice.
        _rawHelpText = oldValue + "\n{" + selectedKey + '}';
        selectedKey = null;
        return null;
    }
    


    public WOComponent saveHelpMessages() {
        translationDictionary().setRawHelpTextForKey(_rawHelpText,dictionaryKey);
        translationDictionary().saveHelpMessages(AppProperties.helpMessagesFilePath());
        editMode= false;
        // Clearing the buffer makes the next rawHelpText call load the saved text from the
        // dictionary again.
        _rawHelpText = null;
        return null;
    }
    
    public WOComponent cancel() {
        editMode= false;
        _rawHelpText = null;
        return null;
    }
    
    
    public String helpTextForAKey() {
        return translationDictionary().helpTextForKeyWithSubstitutions(aKey);
    }
    
    

}
