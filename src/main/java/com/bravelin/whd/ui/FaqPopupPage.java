/*
 * Popup view of one FAQ, built through its public constructor with the FAQ and a translation
 * dictionary. The editing context and dialog message come from bindings when given. Otherwise it
 * falls back to the session's default context and a new DialogMessage. The context cache is
 * cleared on each render, but the dialog message cache is kept. Save and cancel act on that
 * context and report through the dialog message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class FaqPopupPage extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(FaqPopupPage.class);

	// When false, saveAction also saves every parent editing context
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    public FaqPopupPage(WOContext context, FAQ faq, NSDictionary translationDict) {
		// Delegates to the one-argument constructor, then stores the FAQ and dictionary that faq()
		// and translationDict() return.
		this(context);
		_faq = faq;
		_translationDict = translationDict;
    }
	
    private FaqPopupPage(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		// Reset so that ec() looks up the binding again
		_ecCache = null;
	
		super.appendToResponse(aResponse, aContext);
	}
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	private EOEditingContext _ecCache = null; // Instance field for caching
	public EOEditingContext ec() {
		if (_ecCache == null) {
			// The binding is tried first and the session default is the fallback. The result stays
			// cached until the next render clears it.
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("FaqPopupPage: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}
    
    DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
	    if (_dialogMessageObjectCache == null) {
		    // Unlike ec(), this cache is never reset, so the first object found is kept for the
		    // component's life.
		    _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
	        if (_dialogMessageObjectCache == null) {
		        _dialogMessageObjectCache = new DialogMessage();
	        }
	    }
	    return _dialogMessageObjectCache;
    }
    
    public FAQAttachment faqAttachment;

    ///////////////////////////////////////
    // Accessors
    ///////////////////////////////////////
	public String faqHeading () {
		// For example, an FAQ with faqId 42 gives "FAQ 42", and with no FAQ the heading is just
		// "FAQ".
		String heading = "FAQ";
		if (faq() != null) {
			heading += (" " + faq().faqId());
		}
		return heading;
	}
	
	public Preference preference () {
	    Preference preference = null;
	    // Returns null if either the FAQ or its subscriber is missing, which makes charset() fall
	    // back to its default.
	    if (faq() != null && faq().subscriber() != null) {
	        preference = faq().subscriber().preference();
	    }
	    return preference;
	}

	private FAQ _faq = null;
	private NSDictionary _translationDict;
	public FAQ faq() {
	    return _faq;
	}
	public NSDictionary translationDict() {
		return _translationDict;
	}
	public String charset() {
		// "UTF-8" is used only when there is no preference. If the preference's charset is itself
		// null, null is returned.
		String charset = "UTF-8"; // Default value
		if (preference() != null) {
		   charset = preference().charset();
		}
		return charset;
	}
	
	///////////////////////////////////////
	// Component Actions
	///////////////////////////////////////
	
	public WOComponent saveAction () {
		String msg = "";
		try {
			// The current context is always saved first. With the flag set to false, the loop then
			// saves each parent that is itself an editing context and stops at the first parent
			// store that is not.
			ec().saveChanges();
			// Save changes up the editingContext hierarchy
			if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = ((EOEditingContext)parentObjectStore);
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
        } catch (Exception e) {
		    // On any failure the message replaces the success text and the current context is
		    // reverted, discarding all of its unsaved changes. A failing revert is only logged,
		    // and the message is shown as info either way.
		    msg = ("An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e));
			_logger.error("FaqPopupPage: " + msg, e);
			try {
			    ec().revert();
			} catch (Exception e2) {
				_logger.error("FaqPopupPage: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		dialogMessageObject().displayInfoMessage(msg);
        
		return null;
	}
	
	public WOComponent cancelAction () {
	    // Reverting discards every unsaved change in the context, which may be the one shared
	    // through the "ec" binding.
	    ec().revert();
		return null;
	}
}
