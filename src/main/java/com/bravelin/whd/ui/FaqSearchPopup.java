package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class FaqSearchPopup extends WOComponent {

	/** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(FaqSearchPopup.class);
    
    /** If set to true, it causes this component to only save changes to the editing context provided in the bindings (i.e. "ec"). 
     * If set to false, it causes parent editing contexts to be saved up through the tree as well. */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	public FaqSearchPopup(WOContext context) {
        super(context);
    }
    
    // Accessors /////////////////////
	/**
	 * Sets the fields for the instance of the component.
	 * @param formName
	 * @param textElementName
	 */
	public void init(String formName, String textElementName) {
		this._formName = formName;
		this._textElementName=textElementName;
	}

    ///////////////////////////////////////////////////////////


    /** returns false to disable automatic synchronization of bindings */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    /**
	 * This method clears out the editing context cache.
	 */
	@Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The cache is cleared before each render, so the "ec" binding is read again on the next
		// request rather than reusing a context from an earlier one.
		_ecCache = null;
		super.appendToResponse(aResponse, aContext);
	}

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }


    ////////////////////////////////////////////
    // Objects ////////////////////////////////

    /** caches the value returned by ec() */
    private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if (_ecCache == null) {
			// If no "ec" binding is given, the session's default editing context is used and then
			// cached until the next render.
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("FaqSearchPopup: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
		}
		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache = null;
	private String _formName;
	private String _textElementName;
    public DialogMessage dialogMessageObject() {
         // Unlike _ecCache, this cache is never cleared, so the first message object is kept for
         // the component's lifetime. Without a binding, messages go to a private DialogMessage.
         if (_dialogMessageObjectCache == null) {
             _dialogMessageObjectCache =
                (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
             if (_dialogMessageObjectCache == null) {
                 _dialogMessageObjectCache = new DialogMessage();
             }
         }
         return _dialogMessageObjectCache;
    }
	public String formName() {
		return _formName;
	}
	
	public String textElementName() {
		return _textElementName;
	}
	

    /**
     * The bound context is always saved first. Parent contexts are saved only when
     * _SAVE_CHANGES_TO_CURRENT_EC_ONLY is false. A message is always shown, and returning null
     * keeps the current page.
     */
    public WOComponent saveAction() {
        String msg = "";
        try {
            ec().saveChanges();
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                //walk up through the tree saving editing contexts if necessary.
                EOEditingContext thisEc = ec();
                EOObjectStore parentObjectStore;
                // The walk stops at the first parent store that is not an EOEditingContext, so the
                // root object store is never saved directly.
                while ((parentObjectStore = thisEc.parentObjectStore()) instanceof EOEditingContext) {
                    thisEc = (EOEditingContext)parentObjectStore;
                    thisEc.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + 
                    MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("FaqSearchPopup: " + msg, e);
            // On failure, only ec() is reverted, not any parent already saved. A revert failure is
            // logged separately so the save error message is still shown.
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("FaqSearchPopup: An error occurred while attempting to revert " +
                        "editing context after save failure: " + 
                        MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }


    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }

}
