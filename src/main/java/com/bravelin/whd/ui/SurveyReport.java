package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * A component for viewing and editing SurveyResponse data and 
 * presenting summary results of the viewable Survey(s).
 * 
 */
public class SurveyReport extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(SurveyReport.class);

	/**
	 * For the moment, we implement the functionality for changing the save-changes behavior
	 * to apply changes immediately created in the child EC only or to the entire EC hierarchy,
	 * regardless of how many levels there are.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    private EOEditingContext _ecCache = null;
    /**
     * Unlike the editing context, this cache is never cleared, so the first message object found
     * stays for the component's lifetime.
     */
    DialogMessage _dialogMessageObjectCache = null;

    /** Describes current report */
	public SurveyReportDescriptor surveyReportDescriptor = new SurveyReportDescriptor();

	/** Controls visibility of panel showing details of selected survey response */
	public boolean showingDetailPanel = false;
	
	/** Display group of survey responses */
	public WODisplayGroup surveyResponseDG;
	
	//====================================================================================
	//
    public SurveyReport(WOContext context)
    {
        super(context);
    }
    
	//====================================================================================
	//
    public boolean synchronizesVariablesWithBindings()
    {
    	// We don't use WO variable bindings in this component.
    	return false;
    }

    /**
     * Resets the cached editing context once per request-response loop.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
    	// Cleared so that an 'ec' binding changed by the parent is read again on the next access.
    	_ecCache = null;;

    	super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) 
    {
    	super.takeValuesFromRequest(aRequest, aContext);
    }

	//====================================================================================
	//
    public EOEditingContext ec()
    {
    	if (_ecCache == null)
    	{
    		_ecCache =  (EOEditingContext)valueForBinding(_EC_KEY);
    		if (_ecCache == null)
    		{
    			// If no 'ec' binding is supplied, we'll edit this data in the 
    			// session's default editing context.
    			_logger.debug("SurveyReport: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
    			_ecCache = session().defaultEditingContext();
    		}
    	}
    	return _ecCache;
    }

	//====================================================================================
	//
    public com.bravelin.util.DialogMessage dialogMessageObject()
    {
    	if (_dialogMessageObjectCache == null)
    	{
    		_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
    	
			if (_dialogMessageObjectCache == null)
			{
				// If a 'dialogMessageObject' binding is not supplied, we fall
				// back to a DialogMessage of our own.
				_dialogMessageObjectCache = new DialogMessage();
			}
    	}
    	return _dialogMessageObjectCache;
    }

    public WOComponent saveAction()
    {
		String msg = "";

		try
		{
			// With _SAVE_CHANGES_TO_CURRENT_EC_ONLY true, only this context is saved; a nested
			// context pushes its changes into its parent object store, not further.
			ec().saveChanges();

			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY)
			{
				EOEditingContext ec = ec();

				EOObjectStore parentObjectStore;
				// Climbs the chain, saving each parent context in turn, and stops at the first
				// parent object store that is not an EOEditingContext.
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)
				{
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			
			msg = "Changes have been saved.";
		}
		catch (Exception e)
		{
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SurveyReport: " + msg, e);
			try
			{
				// Regardless of sub-type, we've got a real problem, revert
				// changes in this EC. Failures of the revert itself are
				// logged and swallowed here.
				ec().revert();
			}
			catch (Exception e2)
			{
				_logger.error("SurveyReport: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// Success and failure text alike go out through displayInfoMessage.
		dialogMessageObject().displayInfoMessage(msg);

		// Returning null keeps the same page.
		return null;
    }

    public WOComponent cancelAction()
    {
    	// Discards unsaved changes in this context only; parent contexts are left as they are.
    	ec().revert();
    	return null;
    }


	//====================================================================================
	//
    public WOComponent selectSurveyResponseAction()
    {
    	showingDetailPanel = true;
    	return null;
    }

	//====================================================================================
	//
    public WOComponent closeSurveyResponseDetailAction()
    {
    	showingDetailPanel = false;
    	return null;
    }

}
