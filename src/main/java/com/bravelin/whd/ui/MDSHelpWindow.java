/*
 * A popup page that shows one help message from the session's TranslationDictionary and lets it be
 * edited. In display mode, helpText() returns the text with substitutions applied. editHelpMessage
 * switches to edit mode, where the raw text is edited and keys can be added with
 * insertSelectedKey. saveHelpMessages writes the raw text back and saves the file; cancel discards
 * the edit. Each action returns null, so the same page is drawn again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class MDSHelpWindow extends WOComponent {
	private static Logger _logger = LoggerUtils.getLogger(MDSHelpWindow.class);	

	public String dictionaryKey;
	public String labelName;
	public String helpText;
	/**
	 * Callers set this; MDSHelpLink and MDSDivHelpLink open the window with it false.
	 */
	public boolean editMode = false;

	private String _rawHelpText;
	public String selectedKey;
	public String aKey;

	
	private TranslationDictionary _translationDictionary;

	/**
	 * Bindings are not synchronized automatically.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public MDSHelpWindow(WOContext context) {
		super(context);
	}

	/**
	 * @return a warning if dictionaryKey does not start with "helpMsg.", otherwise null
	 */
	public String warningMessage() {
		String msg = null;
		// A null key also produces the warning.
		if (dictionaryKey == null || ! dictionaryKey.startsWith("helpMsg.")) {
			msg = "WARNING! dictionaryKey does not begin with 'helpMsg.' Changes will NOT be saved!";
		}
		return msg;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The dictionary is read from the session again on each render; _rawHelpText is not reset
		// here, so unsaved edits last across renders.
		_translationDictionary = null;
		_logger.debug("MDSHelpWindow.appendToResponse(): dictionaryKey = " + dictionaryKey +  
				" helpText = " + helpText + 
				" editMode = " + editMode);

		super.appendToResponse(aResponse, aContext);
	}
	
	public TranslationDictionary translationDictionary() {
		if (_translationDictionary == null) {
			_translationDictionary = (TranslationDictionary) session().valueForKey("translationDictionary");
		}
		return _translationDictionary;
	}
	
	public String rawHelpText() {
		if (_rawHelpText == null) {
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
		editMode = true;
		return null;
	}

	public WOComponent insertSelectedKey() {
		String oldValue = rawHelpText();
		// For example, with selectedKey "user.name" the line "\n{user.name}" is appended to the
		// current raw text.
		_rawHelpText = oldValue + "\n{" + selectedKey + '}';
		selectedKey = null;
		return null;
	}

	public WOComponent saveHelpMessages() {
		// The raw text is stored before the save, so the saved file includes the edit.
		translationDictionary().setRawHelpTextForKey(_rawHelpText,dictionaryKey);
		translationDictionary().saveHelpMessages(AppProperties.helpMessagesFilePath());
		editMode = false;
		// Clearing the field makes the next rawHelpText() read the saved text from the dictionary
		// again.
		_rawHelpText = null;
		return null;
	}

	public WOComponent cancel() {
		editMode = false;
		_rawHelpText = null;
		return null;
	}
	
	public String helpTextForAKey() {
		// Returns the substituted text for the key in aKey, HTML-escaped first and then
		// whitespace-escaped.
		return MDSUtils.escapeWhitespaceForHTML(MDSUtils.escapeHTML(translationDictionary().helpTextForKeyWithSubstitutions(aKey)));
	}


}
