/*
 * Shows one survey response at a time from a display group bound by the parent, with next and
 * previous actions that move the group's selection. The label joins the selected response's client
 * name and its response date, formatted with the current technician's business-zone date
 * formatter. Editing-context, display-group and preference bindings are read lazily, cached and
 * cleared at the start of each render. Save and cancel work on ec(), and cancel returns whatever
 * page the parent binds as cancelAction.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

public class SurveyReportDetailComponent extends WOComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(SurveyReportDetailComponent.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _SURVEY_RESPONSES_DG_KEY = "surveyResponseDG";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	private static final String _PREFERENCE_KEY = "preference";
	
    public SurveyReportDetailComponent (WOContext context) {
        super(context);
    }
    
    /**
     * Bindings are pulled on demand through valueForBinding rather than synchronized
     * automatically.
     */
    public boolean synchronizesVariablesWithBindings() {return false ;}
    
    public void appendToResponse (com.webobjects.appserver.WOResponse aResponse, WOContext aContext) {
        _ecCache = null;
		_surveyResponseDG = null;
		_preference = null;
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // Commonly used requisite editing-context binding. Methods in components should
    // modify objects, if necessary, in the EC obtained thru this read-only accessor.
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec () {
	    if (_ecCache == null) {
		    _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
		    if (_ecCache == null) {
				_logger.debug("SurveyReportDetailComponent: No '"
					    + _EC_KEY
					    + "' binding provided; using session-default editing context.");
			    _ecCache = session().defaultEditingContext();
		    }
	    }
	    return _ecCache;
    }
    
    // Falls back to a fresh DialogMessage when no binding is given.
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject () {
	    if (_dialogMessageObjectCache == null) {
		    _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
		    if (_dialogMessageObjectCache == null) {
			    _dialogMessageObjectCache = new DialogMessage();
		    }
	    }
	    return _dialogMessageObjectCache;
    }
    
    private Preference _preference = null;
    /**
     * No fallback here: returns null when the parent binds no preference, and re-reads the binding
     * on each call until a value is found.
     */
    public Preference preference () {
	    if (_preference == null) {
		    _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
	    }
	    return _preference;
    }

	
	private WODisplayGroup _surveyResponseDG = null;
	/**
	 * Package-private; the selection and navigation methods below all depend on this bound display
	 * group.
	 */
	WODisplayGroup surveyResponseDG () {
		if (_surveyResponseDG == null) {
			_surveyResponseDG = (WODisplayGroup)valueForBinding(_SURVEY_RESPONSES_DG_KEY);
		}
		return _surveyResponseDG;
	}
	
	public SurveyResponse selectedSurveyResponse () {
		// Null when the display group has no selection.
		return (SurveyResponse)surveyResponseDG().selectedObject();
	}
	
	public String selectedSurveyResponseLabel () {
		// Expects a selection with a client and a response date; the date text uses the logged-in
		// technician's business zone, so different users may see different formats.
		return selectedSurveyResponse().client().fullName()
			+ " "
			+ ((Session)session()).currentTech().resolvedBusinessZone().dateFormatter().format(selectedSurveyResponse().responseDate());
	}
	
    /**
     * Same flow as the chart component: on error the editing context is reverted, and the result
     * is shown as an info message while the page stays put.
     */
    public WOComponent saveAction () {
		String msg = "";
		try {
			ec().saveChanges();
			if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		}
		catch (Exception e) {
			msg = "An error occurred while attempting to save changes: "
				+ MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SurveyReportDetailComponent: " + msg, e);      	
			try {
				ec().revert();
			}
			catch (Exception e2) {
				_logger.error("SurveyReportDetailComponent: An error occurred while attempting to revert editing context after save failure: "
						+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction () {
		ec().revert();
		// Reverting first drops edits; the cancelAction binding is read as a value, so the parent
		// supplies the page to return to, and null keeps the current page.
		return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
	}
	
	//
	//  Actions
	//
	
	public WOComponent nextItem () {
		// Moves the display group's selection forward, so selectedSurveyResponse and its label
		// show the new item on the next render.
		surveyResponseDG().selectNext();
		return null;
	}

	public WOComponent prevItem () {
		surveyResponseDG().selectPrevious();
		return null;
	}
	
}
