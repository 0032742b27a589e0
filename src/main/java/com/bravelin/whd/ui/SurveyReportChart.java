/*
 * Builds per-question chart data for a survey report and decides, for each question, whether the
 * page shows a bar chart, a pie chart or text responses. surveyReportQuestionDataObjects walks the
 * descriptor's survey questions in order. For each non-text question it counts matching
 * SurveyResponse rows per answer option with a count fetch in ec(), while text questions get empty
 * label and value arrays. The repetitions set aSurveyReportQuestionData and aLabel, and the
 * chart-choice methods and valueForLabel read those item variables, so they only work inside the
 * repetition. Bindings are pulled lazily and cached, and appendToResponse clears the
 * editing-context and descriptor caches for each render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.FetchCounting;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SurveyReportChart extends WOComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(SurveyReportChart.class);
	
	/**
	 * Non-final flag; while it is true, saveAction saves only the component's own editing context
	 * and skips the walk up through parent editing contexts.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	/**
	 * Single-selection questions with more than this many options are drawn as bar charts instead:
	 * 9 options gives a bar chart, 8 gives a pie.
	 */
	private static final int _MAX_LABELS_FOR_PIE_CHART = 8;
	
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _SURVEY_REPORT_DESCRIPTOR_KEY = "surveyReportDescriptor";
	
    public SurveyReportChart (WOContext context) {
        super(context);
    }
    
    /**
     * Returning false turns off automatic push and pull of bindings, so every binding is read on
     * demand through valueForBinding in the accessors below.
     */
    public boolean synchronizesVariablesWithBindings() {return false ;}
    
    /**
     * Clearing these caches makes each render re-read the ec and descriptor bindings, so a parent
     * that swaps them between requests is picked up; the dialog-message cache is not cleared and
     * lasts for the component's life.
     */
    public void appendToResponse (com.webobjects.appserver.WOResponse aResponse, WOContext aContext) {
        _ecCache = null;
        _surveyReportDescriptor = null;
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
				_logger.debug("SurveyReportChart: No '"
					    + _EC_KEY
					    + "' binding provided; using session-default editing context.");
			    // Without an ec binding, counts, saves and reverts all go to the session's default
			    // editing context.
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

	private SurveyReportDescriptor _surveyReportDescriptor;
	/**
	 * Unlike the other accessors there is no fallback, because the report cannot be built without
	 * a descriptor, so a missing binding throws on first use.
	 */
	public SurveyReportDescriptor surveyReportDescriptor () {
		if (_surveyReportDescriptor == null) {
			_surveyReportDescriptor = (SurveyReportDescriptor)valueForBinding(_SURVEY_REPORT_DESCRIPTOR_KEY);
			if (_surveyReportDescriptor == null) { // N.B.: it's a fatal error for null here
				throw new RuntimeException("INTERNAL ERROR: Null or no object for '"
										   + _SURVEY_REPORT_DESCRIPTOR_KEY + "' binding.");       
			}
		}
		return _surveyReportDescriptor;
	}
    
	// Item variables set by the repetitions.
	public SurveyReportQuestionData aSurveyReportQuestionData;
	public String aLabel;
	
	public Number valueForLabel () {
		// Finds aLabel's position in labels by object identity, not equality, and returns the
		// count at the same position in values; this relies on labels and values being filled in
		// step, and aLabel must be the very instance held in labels.
		return (Number)aSurveyReportQuestionData.values.objectAtIndex(aSurveyReportQuestionData.labels.indexOfIdenticalObject(aLabel));
	}
	
	/**
	 * Rebuilds the list on every call, one entry per question in the survey's ordered question
	 * array, running one count fetch per answer option of each non-text question; with no survey
	 * on the descriptor it returns an empty array.
	 */
	public NSArray surveyReportQuestionDataObjects () {
		NSMutableArray surveyDataObjects = new NSMutableArray();
		Survey survey = surveyReportDescriptor().survey;
		if (survey != null) {
			Enumeration objEnum = survey.createOrderedSurveyQuestionsArray().objectEnumerator();
			while (objEnum.hasMoreElements()) {
				SurveyQuestion aSurveyQuestion = (SurveyQuestion)objEnum.nextElement();
				if (AnswerTypeSelector.TEXT.equals(aSurveyQuestion.answerType())) {
					surveyDataObjects.addObject(_surveyReportQuestionDataForTextQuestion(aSurveyQuestion, surveyReportDescriptor()));
				}
				else {
					surveyDataObjects.addObject(_surveyReportQuestionDataForNonTextQuestion(aSurveyQuestion, surveyReportDescriptor()));
				}
			}
			
		}
		return surveyDataObjects;
	}
	
	// State included when containing repetition is being constructed
	public boolean useBarChart () {
		// Checkbox questions always get a bar chart, as do radio or popup questions with more than
		// the pie limit of options; usePieChart covers the remaining single-selection questions,
		// so at most one of the two is true and text questions get neither.
		return AnswerTypeSelector.CHECKBOX.equals(aSurveyReportQuestionData.surveyQuestion.answerType())
			|| _isPieChartWithTooManyLabels();
	}
	
	// State included when containing repetition is being constructed
	public boolean usePieChart () {
		return _isSingleSelectionQuestion() && ! _isPieChartWithTooManyLabels();
	}
	
	// State included when containing repetition is being constructed
	public boolean questionContainsTextResponses () {
		// True for text questions and for choice questions that also ask for an explanation, since
		// either kind can carry written answers to show.
		return AnswerTypeSelector.TEXT.equals(aSurveyReportQuestionData.surveyQuestion.answerType())
			|| aSurveyReportQuestionData.surveyQuestion.needsAnswerExplanation();
	}
	
	//
	//   Internal
	//
	
	private boolean _isSingleSelectionQuestion () {
		return AnswerTypeSelector.RADIO_BUTTON.equals(aSurveyReportQuestionData.surveyQuestion.answerType())
			|| AnswerTypeSelector.POPUP.equals(aSurveyReportQuestionData.surveyQuestion.answerType());
	}
	
	private boolean _isPieChartWithTooManyLabels () {
		// A count above the limit, e.g. 9 labels against 8, means too many slices; the
		// single-selection check keeps checkbox questions out, since they use a bar chart anyway.
		boolean hasTooManySlices = (aSurveyReportQuestionData.labels.count() > _MAX_LABELS_FOR_PIE_CHART);
		return hasTooManySlices && _isSingleSelectionQuestion();
	}
	
    /**
     * On any failure the error is logged and the editing context reverted, dropping unsaved edits;
     * a failure inside revert is only logged. Either way the outcome text goes to the dialog
     * message and null keeps the user on the current page.
     */
    public WOComponent saveAction () {
		String msg = "";
		try {
			ec().saveChanges();
			if (! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = ec();
				EOObjectStore parentObjectStore;
				// Walks up nested editing contexts, saving each parent in turn until the parent
				// store is no longer an editing context, so child changes reach the root store.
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
			_logger.error("SurveyReportChart: " + msg, e);      	
			try {
				ec().revert();
			}
			catch (Exception e2) {
				_logger.error("SurveyReportChart: An error occurred while attempting to revert editing context after save failure: "
						+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		dialogMessageObject().displayInfoMessage(msg);
		return null;
	}

	public WOComponent cancelAction () {
		// Discards all uncommitted changes in ec(), which is the session default context when no
		// ec binding is given.
		ec().revert();
		return null;
	}
	
	private SurveyReportQuestionData _surveyReportQuestionDataForTextQuestion (SurveyQuestion question, SurveyReportDescriptor descriptor) {
		SurveyReportQuestionData data = new SurveyReportQuestionData();
		data.surveyReportDescriptor = descriptor;
		data.surveyQuestion = question;
		// Both fields share one empty array, so the chart methods see zero labels for text
		// questions.
		data.labels = data.values = new NSArray(); // empty - text questions have no chart data
		return data;
	}
	
	// One label per answer option, each with the count of matching survey responses.
	private SurveyReportQuestionData _surveyReportQuestionDataForNonTextQuestion (SurveyQuestion question, SurveyReportDescriptor descriptor) {
		SurveyReportQuestionData data = new SurveyReportQuestionData();
		data.surveyReportDescriptor = descriptor;
		data.surveyQuestion = question;
		data.labels = new NSMutableArray();
		data.values = new NSMutableArray();
		// optionIdx is the zero-based position of the option in answerOptionsArray and is the
		// value matched against the stored selection or checkbox response, so option order must
		// agree with those stored indexes.
		int optionIdx = 0;
		Enumeration optionEnum = question.answerOptionsArray().objectEnumerator();
		while (optionEnum.hasMoreElements()) {
			String option = (String)optionEnum.nextElement();
			((NSMutableArray)data.labels).addObject(option);
			NSMutableArray andQuals = new NSMutableArray();
			// Every count ANDs the descriptor's report filter with the question match and the
			// option match.
			andQuals.addObject(descriptor.fetchQualifier);
			andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("surveyQuestionResponses.surveyQuestion = %@",
																		new NSArray(question)));
			if (AnswerTypeSelector.CHECKBOX.equals(question.answerType())) {
				// The like pattern finds the index between semicolons anywhere in the stored text:
				// option 2 gives '*;2;*', which matches ';0;2;' but not ';12;'.
				andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("surveyQuestionResponses.checkBoxResponse like %@",
					new NSArray("*;" + optionIdx + ";*")));
			}
			else {
				andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("surveyQuestionResponses.selection = %@",
					new NSArray(new Integer(optionIdx))));
			}
			EOFetchSpecification fetchSpec = new EOFetchSpecification("SurveyResponse",
				new EOAndQualifier(andQuals), null);
			// Counts rows instead of fetching them, and the Integer is appended right after the
			// label so values stays index-aligned with labels.
			int count = FetchCounting.objectCountWithFetchSpecification(ec(), fetchSpec);
			((NSMutableArray)data.values).addObject(new Integer(count));
			++optionIdx;
		}
		return data;
	}
	
	public TextResponsesPopup openTextResponsesPopup () {
		// Hands the current repetition item to the popup page, so this action has to be triggered
		// from within the question repetition.
		TextResponsesPopup nextPage = (TextResponsesPopup)pageWithName("TextResponsesPopup");
		nextPage.init(aSurveyReportQuestionData);
		return nextPage;
	}
	
}
