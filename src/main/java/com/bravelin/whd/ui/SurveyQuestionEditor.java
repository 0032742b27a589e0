/*
 * Edits one survey question for a parent component and returns save, cancel and delete to that
 * parent through action bindings. It reads the question, its number and the total question count
 * from bindings only when first asked, and keeps each until appendToResponse clears them at the
 * start of rendering. During rendering the number is copied into selectedSurveyQuestionNumber,
 * which the page can change. saveQuestion writes that value back to the parent's number binding
 * before calling the parent's save action.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestion;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class SurveyQuestionEditor extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestionEditor.class);

    private static final String _SURVEY_QUESTION_KEY = "surveyQuestion";
    private static final String _SURVEY_QUESTION_NUMBER_KEY = "surveyQuestionNumber";
    private static final String _SURVEY_QUESTION_COUNT_KEY = "surveyQuestionCount";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _SAVE_ACTION_KEY = "saveAction";
    private static final String _DELETE_ACTION_KEY = "deleteAction";

	public Integer anAnswerType;
	public NSArray answerTypeList = SurveyQuestion.answerTypeList;
	public NSArray answerTypeDisplayStrings = SurveyQuestion.answerTypeDisplayStrings;
	/**
	 * Holds the position the user picks. It is reset from the binding on every render, so a choice
	 * that is not saved does not carry over.
	 */
	public Number selectedSurveyQuestionNumber;
    private NSMutableArray _displayOrders;
    
    private SurveyQuestion _surveyQuestion = null;
    private Number _surveyQuestionCount = null;
    private Number _surveyQuestionNumber = null;

    public SurveyQuestionEditor(WOContext context)
    {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings()
    {
    	// We don't use WO variable bindings in this component.
    	return false;
    }

    /**
     * Resets all cached state once per request-response loop, then
     * reloads the selected question number from its binding.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
    	// These caches last only one render pass, so values the parent changes between requests
    	// are read again rather than kept.
    	_surveyQuestion = null;;
    	_surveyQuestionCount = null;;
    	_surveyQuestionNumber = null;
    	
		_displayOrders = null;;
		// Reading the number here makes a null surveyQuestionNumber binding fail with
		// IllegalArgumentException as soon as rendering starts.
		selectedSurveyQuestionNumber = surveyQuestionNumber();
		
    	super.appendToResponse(aResponse, aContext);
    }

    public WOComponent saveQuestion()
    {
    	_logger.debug("SurveyQuestionEditor.save(): calling parent save action.");
    	// The parent must receive the new position before its save action runs, or the save would
    	// still see the old number.
    	setValueForBinding(selectedSurveyQuestionNumber, _SURVEY_QUESTION_NUMBER_KEY);
        // Whatever the parent's action returns becomes the next page, and null keeps the current
        // one.
        return (WOComponent)valueForBinding(_SAVE_ACTION_KEY);
    }

    public WOComponent cancelQuestionEdit()
    {
    	_logger.debug("SurveyQuestionEditor.cancel(): calling parent cancel action.");
        return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
    }

    public WOComponent deleteQuestion()
    {
    	_logger.debug("SurveyQuestionEditor.delete(): calling parent delete action.");
        return (WOComponent)valueForBinding(_DELETE_ACTION_KEY);
    }

	public String answerDisplayString()
	{
		return SurveyQuestion.displayStringForAnswerType(anAnswerType);
	}

	public NSMutableArray displayOrders()
	{
		if (_displayOrders == null)
		{
	    	_displayOrders = new NSMutableArray();
	    	// A count of 3 gives the list 1, 2, 3, and a count of zero gives an empty list.
	    	for (int i=0; i<surveyQuestionCount().intValue(); i++)
	    	{
	    		_displayOrders.addObject(new Integer(i+1));
	    	}
		}

		return _displayOrders;
	}

	public SurveyQuestion surveyQuestion()
	{
		if (_surveyQuestion == null)
		{
			_surveyQuestion = (SurveyQuestion)valueForBinding(_SURVEY_QUESTION_KEY);
		}
		return _surveyQuestion;
	}

	public Number surveyQuestionCount()
	{
		if (_surveyQuestionCount == null)
		{
			_surveyQuestionCount = (Number)valueForBinding(_SURVEY_QUESTION_COUNT_KEY);
			if (_surveyQuestionCount == null)
			{
				// A missing count binding is treated as a setup error rather than defaulting to
				// zero choices.
				throw new IllegalArgumentException("Binding for '" + _SURVEY_QUESTION_COUNT_KEY + "' must not be null.");
			}
		}
		return _surveyQuestionCount;
	}

	public Number surveyQuestionNumber()
	{
		if (_surveyQuestionNumber == null)
		{
			_surveyQuestionNumber = (Number)valueForBinding(_SURVEY_QUESTION_NUMBER_KEY);
			if (_surveyQuestionNumber == null)
			{
				throw new IllegalArgumentException("Binding for '" + _SURVEY_QUESTION_NUMBER_KEY + "' must not be null.");
			}
		}
		
		// This logs on every call, including calls that return the cached value.
		_logger.debug("SurveyQuestionEditor.surveyQuestionNumber = " + _surveyQuestionNumber);
		return _surveyQuestionNumber;
	}

}
