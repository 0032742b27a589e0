/*
 * Renders one survey question, either for taking or viewing a survey through a bound
 * SurveyQuestionResponse, or in creator mode, where it wraps the bound question in a new response
 * object. Since variable synchronization is off, appendToResponse reads every binding by hand
 * before rendering. The fields it sets drive answerTypeComponentName(), which picks the answer
 * subcomponent, and displayOrders(), which offers positions 1 to the question count. Edit and
 * delete forward to the parent component by method name. setSurveyQuestionNumber writes the chosen
 * position and the question back to the parent's bindings.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyQuestionResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Displays a survey question.
 */

public class SurveyQuestionDisplayer extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(SurveyQuestionDisplayer.class);
    
    public SurveyQuestion aSurveyQuestion;
    public SurveyQuestionResponse surveyQuestionResponse;
    public int surveyQuestionNumber;
    public int surveyQuestionCount;
    public boolean surveyCreatorMode;
    public Boolean viewOnly;
    private NSMutableArray _displayOrders;
    /**
     * Read from the binding on each call; a missing binding counts as not disabled.
     */
    public Boolean disabled() {
        Boolean disabled = (Boolean)valueForBinding("disabled");
        if (disabled == null) {
            disabled = new Boolean(false);
        }
        return disabled;
    }
    
    public SurveyQuestionDisplayer(WOContext context) {
        super(context);
    }

    /**
     * Returning false means values reach the parent only through the explicit setValueForBinding
     * calls in setSurveyQuestionNumber.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // bindings
        Integer surveyQuestionNumberObj = (Integer)valueForBinding("surveyQuestionNumber");
        // The binding is zero-based and the field one-based: a bound 4 displays as 5, and a
        // missing binding displays as 1.
        surveyQuestionNumber = (surveyQuestionNumberObj == null) ? 1 : surveyQuestionNumberObj.intValue() + 1;
        Integer surveyQuestionCountInt = (Integer)valueForBinding("surveyQuestionCount");
        // Goes through the setter so that a changed count discards the cached display orders.
        setSurveyQuestionCount((surveyQuestionCountInt == null) ? 0 : surveyQuestionCountInt.intValue());
        viewOnly = (Boolean)valueForBinding("viewOnly");
        // viewOnly takes precedence over surveyCreatorMode
        if (viewOnly != null && viewOnly.booleanValue()) {
            surveyCreatorMode = false;
        } else {
            Boolean surveyCreatorModeBool = (Boolean)valueForBinding("surveyCreatorMode");
            surveyCreatorMode = (surveyCreatorModeBool == null) ? false : surveyCreatorModeBool.booleanValue();
        }
        surveyQuestionResponse = (SurveyQuestionResponse)valueForBinding("surveyQuestionResponse");
        if (surveyQuestionResponse != null) { // take survey / view survey
            aSurveyQuestion = surveyQuestionResponse.surveyQuestion();
        } else if (surveyCreatorMode) { // create survey
            aSurveyQuestion = (SurveyQuestion)valueForBinding("aSurveyQuestion");
            // The response built here only carries the question for rendering; it is not inserted
            // into any editing context.
            surveyQuestionResponse = new SurveyQuestionResponse();
            surveyQuestionResponse.setSurveyQuestion(aSurveyQuestion);
        } else if (surveyQuestionResponse != null) {
            aSurveyQuestion = surveyQuestionResponse.surveyQuestion();
        } else {
            // With neither a response nor creator mode, aSurveyQuestion keeps whatever value an
            // earlier render left in it.
            _logger.error("The binding for surveyQuestionResponse was not set.");
        }
        // super
        super.appendToResponse(aResponse, aContext);
    }
    
    public void setSurveyQuestionCount(int newCount) {
        // Only a real change clears the cache, so re-rendering with the same count reuses the
        // list.
        if (surveyQuestionCount != newCount) {
            _displayOrders = null;
            surveyQuestionCount = newCount;
        }
    }

    public void setSurveyQuestionNumber(int newNumber) {
        // Reverses the offset applied in appendToResponse: choosing 3 stores 2, and the parent
        // receives that zero-based position together with the question.
        surveyQuestionNumber = newNumber - 1;
        setValueForBinding(new Integer(surveyQuestionNumber), "selectedQuestionNumber");
        setValueForBinding(aSurveyQuestion, "aSurveyQuestion");
    }
    
    public NSMutableArray displayOrders() {
        if (_displayOrders == null) {
            _displayOrders = new NSMutableArray();
            // A count of 4 yields [1, 2, 3, 4]; a count of 0 or less yields an empty list.
            for (int i = 0; i<surveyQuestionCount; i++) {
                _displayOrders.addObject(new Integer(i+1));
            }
        }
        return _displayOrders;
    }

    //// Actions \\\\
    //  SurveyQuestionCreator delete/edit
    
    // NOTE: Parent must have these exact method names!
    public void editSurveyQuestion() {        
        performParentAction("editSurveyQuestion");
    }

    // NOTE: Parent must have these exact method names!
    public void deleteSurveyQuestion() {        
        performParentAction("deleteSurveyQuestion");
    }
    
    public String answerTypeComponentName() {
        String answerTypeComponentName = null;
        // Any answer type not listed below leaves the name null.
        switch (aSurveyQuestion.answerType().intValue()) {
            case SurveyQuestion.TEXT_INT:
                answerTypeComponentName = "SurveyAnswerText";
                break;
            case SurveyQuestion.CHECKBOX_INT:
                answerTypeComponentName = "SurveyAnswerCheckBox";
                break;
            case SurveyQuestion.RADIO_BUTTON_INT:
                answerTypeComponentName = "SurveyAnswerRadioButton";
                break;
            case SurveyQuestion.POPUP_INT:
                answerTypeComponentName = "SurveyAnswerPopup";
                break;
            // Scale questions reuse the radio-button answer component.
            case SurveyQuestion.SCALE_INT:
                answerTypeComponentName = "SurveyAnswerRadioButton";
                break;
        }
        return answerTypeComponentName;
    }
    
}
