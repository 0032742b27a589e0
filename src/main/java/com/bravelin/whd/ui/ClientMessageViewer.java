package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class ClientMessageViewer extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(ClientMessageViewer.class);

	/**
	 * When true, saveAction saves only ec() and not its parent editing contexts.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	/* 
	 *  Names of the bindings used by this subcomponent.
	 */

	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

	public ClientMessageViewer(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/*
	 *  Clears the cached editing context so it is
	 *  re-read from the bindings.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache each render lets a changed 'ec' binding take effect.
		_ecCache = null;
		super.appendToResponse(aResponse,aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public Message aMessage;

	/* * * * * * * * * * * * * *
	 * 
	 * Editing context methods
	 * 
	 * * * * * * * * * * * * * */

	private EOEditingContext _ecCache = null;

	/**
	 * Returns the editing context to handle changes made via this
	 * component. If the method has not yet been invoked
	 * for a given instance, the method will attempt to retrieve the
	 * editing context from a key-value pair passed in the instance's
	 * bindings dictionary. If no EC is specified, the method defaults to
	 * the session's default editing context.
	 * 
	 * @see #_EC_KEY
	 * @return the editing context
	 */
	public EOEditingContext ec()
	{
		if (_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("ClientMessageViewer: No '" + 
						_EC_KEY + 
				"' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache = null;

	public DialogMessage dialogMessageObject()
	{
		if (_dialogMessageObjectCache == null) {
			// Without a binding, a private DialogMessage is used, so its messages are not shared
			// with an enclosing component.
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return _dialogMessageObjectCache;
	}

	/**
	 * Saves changes made to ec(), and to its parental ECs unless
	 * _SAVE_CHANGES_TO_CURRENT_EC_ONLY is set.
	 * @return null
	 */
	public WOComponent saveAction()
	{
		String msg = "";
		try {
			ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ( (parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext ) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		} 
		catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("ClientMessageViewer: " + msg, e);
			// Revert has its own try so that a failure here is only logged and the save error is
			// still displayed.
			try {
				ec().revert();
			} catch (Exception e2) {
				_logger.error("ClientMessageViewer: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		// Success and failure are both shown as an info message.
		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction()
	{
		ec().revert();
		return null;
	}

	public WOComponent hideMessages() {
		((Session)session()).setClientMessagesViewed(true);
		return null;
	}

}
