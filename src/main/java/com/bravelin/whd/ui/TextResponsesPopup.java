/*
 * Shows the answers to one survey question in a paged list inside a popup. init takes the question
 * data and collects, from each survey response, the answer to the question's display order. It
 * then builds a list panel over a cached display group of those answers. The editing context and
 * dialog message come from bindings when given, otherwise from the session default or a new
 * DialogMessage, and both are cached. The editing-context cache is cleared on every render.
 * Actions change the page size, save changes or revert them.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TextResponsesPopup extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(TextResponsesPopup.class);

	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	
	// ======================== start static constants section ========================
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true; // if true, changes saved to current editing context but not to parent ec's.
	// ======================== end static constants section ========================
	
	// ======================== start bindings section ========================
	private static final String _EC_KEY = "ec";
	
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	
	// ======================== end bindings section ========================
	

	// ======================== start "pure" instance variables ========================
	public TextResponsesPopup(WOContext context, SurveyReportQuestionData questionData)
	{
		// Delegates to the one-argument constructor so superclass setup is done before init reads
		// the session and editing context.
		this(context);
		
		init(questionData);
		
		return;
	}
	
	public void init(SurveyReportQuestionData questionData) 
	{
		surveyReportQuestionData = questionData;
		
		surveyQuestionString = surveyReportQuestionData.surveyQuestion.question();
		
		// Answers are matched by the question's display order, which is passed as the question
		// number; the result is null when there are no survey responses.
		_surveyQuestionResponses = _getResponsesToSpecificQuestionNumber(surveyReportQuestionData.surveyReportDescriptor.surveyResponses, surveyReportQuestionData.surveyQuestion.displayOrder());
		
		// Building the list panel calls surveyQuestionResponsesDG(), which creates and caches the
		// group from _surveyQuestionResponses, so the answers must be set on the line above first.
		listPanel = new ListPanel("TextResponseList", currentTech(), surveyQuestionResponsesDG(), (Session)session());
		
		return;
	}

	public TextResponsesPopup(WOContext context) 
	{
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() 
	{
		// False turns off automatic binding sync; ec() and dialogMessageObject() read their
		// bindings explicitly instead.
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse,WOContext aContext)
	{
		// Reset per-request cache flags.
		_ecCache = null;
		
		super.appendToResponse(aResponse,aContext);
		
		return;
	}
	
	
	public void takeValuesFromRequest(WORequest aRequest,WOContext aContext)
	{
		super.takeValuesFromRequest(aRequest,aContext);
		
		return;
	}
	
	public NSArray maxDisplayValues = new NSArray(new Number[]{new Integer(25), new Integer(50), new Integer(100)});
	/**
	 * Defaults to index 1 of maxDisplayValues, which is 50 rows per batch.
	 */
	public Number maxDisplay = (Number)maxDisplayValues.objectAtIndex(1);
	// ======================== end "pure" instance variables ========================

	// ======================== begin ec section ========================
	private EOEditingContext _ecCache = null;
	
	public EOEditingContext ec()
	{
		if (_ecCache == null)
		{
			// The ec binding wins, and the session's default context is used only when the binding
			// gives null; the result stays cached until the next appendToResponse clears it.
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if (_ecCache == null)
			{
				TextResponsesPopup._logger.debug("TextResponsesPopup: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = this.session().defaultEditingContext();
			}
		}
		
		return _ecCache;
	}
	// ======================== end ec section ========================
	
	// ======================== begin dialogMessageObject section ========================
	DialogMessage _dialogMessageObjectCache = null;
	
	public DialogMessage dialogMessageObject()
	{
		if (_dialogMessageObjectCache == null)
		{
			// This cache is never cleared, so a bound object is read once and a newly created
			// DialogMessage lives as long as the component.
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null)
			{
				_dialogMessageObjectCache = new DialogMessage();
			}
		}

		return _dialogMessageObjectCache;
	}
	// ======================== end dialogMessageObject section ========================
	
	// ======================== start misc instance vars ========================

	public String surveyQuestionString;
	public SurveyQuestionResponse aSurveyQuestionResponse;
	public ListPanel listPanel;
	public SurveyReportQuestionData surveyReportQuestionData;
	// ======================== end misc instance vars ========================
	
	// ======================== start _surveyQuestionResponsesDG section ========================
	private NSArray _surveyQuestionResponses = null;
	private WODisplayGroup _surveyQuestionResponsesDG = null;
	
	public WODisplayGroup surveyQuestionResponsesDG()
	{
		if (_surveyQuestionResponsesDG == null)
		{
			TextResponsesPopup._logger.debug("Updating _surveyQuestionResponsesDG...");
			_surveyQuestionResponsesDG = new WODisplayGroup();
			
			if (_surveyQuestionResponses != null)
			{
				// Left without objects when init found no responses, because the helper then
				// returns null.
				_surveyQuestionResponsesDG.setObjectArray(_surveyQuestionResponses);
			}

			// A null maxDisplay gives 0 per batch, which WODisplayGroup treats as showing every
			// row in one batch.
			int objectsPerBatch = (this.maxDisplay == null) ? 0 : this.maxDisplay.intValue();
			_surveyQuestionResponsesDG.setNumberOfObjectsPerBatch(objectsPerBatch);			
		}
		
		return _surveyQuestionResponsesDG;
	}
	// ======================== end _surveyQuestionResponsesDG section ========================

	// ======================== start convenience methods section ========================
	public Tech currentTech()
	{
		// Maps the session's technician into this component's editing context, so the list panel
		// gets an object from the same context.
		return (Tech)EOUtilities.localInstanceOfObject(ec(), ((Session)session()).currentTech());
	}
	// ======================== end convenience methods section ========================

	// ======================== begin actions section ========================	
	public WOComponent update()
	{
		int objectsPerBatch = (maxDisplay == null) ? 0 : maxDisplay.intValue();	
		// Applies the new page-size choice to the existing group through the field, so the group
		// must already have been built by init or a render.
		this._surveyQuestionResponsesDG.setNumberOfObjectsPerBatch(objectsPerBatch);
		
		return null;
	}
	
	
	public WOComponent saveAction()
	{
		String msg = "";
		
		try
		{
			ec().saveChanges();
			
			// With the flag true, as set above, only this component's context is saved; otherwise
			// each parent editing context up the chain is saved in turn until the parent store is
			// no longer an editing context.
			if (_SAVE_CHANGES_TO_CURRENT_EC_ONLY == false)
			{
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				while((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext)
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
			TextResponsesPopup._logger.error("TextResponsesPopup: " + msg, e);			
			
			try
			{
				// On failure the context is reverted to drop the unsaved changes; a failing revert
				// is only logged, so the message still reaches the user.
				ec().revert();
			}
			catch (Exception e2)
			{
				TextResponsesPopup._logger.error("TextResponsesPopup: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		

		// Both success and failure text go out as an info message.
		this.dialogMessageObject().displayInfoMessage(msg);			
		
		return null;
	}
	
	public WOComponent cancelAction()
	{
		// Discards all unsaved changes in whichever context ec() returns, bound or session
		// default.
		ec().revert();
		
		return null;
	}
	// ======================== end actions section ========================
	
	// ======================== begin "pure" methods section ========================
	private NSArray _getResponsesToSpecificQuestionNumber(NSArray surveyResponses, Number questionNumber)
	{
		// Returns null rather than an empty array here, which leaves the display group with no
		// object array.
		if (surveyResponses == null || surveyResponses.count() == 0)
		{
			return null;
		}
		
		NSMutableArray surveyQuestionResponses = new NSMutableArray();
		
		Enumeration responsesEnum = surveyResponses.objectEnumerator();
		while (responsesEnum.hasMoreElements())
		{
			SurveyResponse aResponse = (SurveyResponse)responsesEnum.nextElement();

			// Each survey response adds at most one answer, and responses with no answer to this
			// number are logged and skipped, so 10 responses with 2 skips give 8 rows.
			SurveyQuestionResponse responseToQuestion = aResponse.responseToQuestionNumber(questionNumber);
			
			if (responseToQuestion != null)
			{
				surveyQuestionResponses.addObject(responseToQuestion);
			}
			else
			{
				TextResponsesPopup._logger.warn("Could not find response to question " + questionNumber + " while retrieving list of text responses");
			}
		}
		
		return surveyQuestionResponses;
	}
	// ======================== end "pure" methods section ========================
	
}
