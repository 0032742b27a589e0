package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Displays a full survey (a stack of survey questions).
 * 
 * <p>
 * Binding surveyResponse (SurveyResponse, required).
 * <p>
 * Binding viewOnly (Boolean, optional).  When set, the SurveyAnswers 
 * are read-only.
 * <p>
 * Binding clientInterface (Boolean, optional, default 'false'). If being viewed 
 * in the client interface. 
 * <p>
 * Binding submitAction (WOComponent, optional, page returned by submitSurvey()).
 * <p>
 * Binding cancelAction (WOComponent, optional, page returned by cancelSurvey()).
 * <p>
 * Binding doneViewingAction (WOComponent, optional, page returned by doneViewingSurvey()).
 * <p>
 * Binding ec is the editing context to use (defaults to Session's defaultEditingContext).
 * <p>
 * Binding inPopup (Boolean, optional, defaults to false).
 * <p>  
 * Binding dialogMessageObject (DialogMessage, optional, if a dialog.wo 
 * comp is used elswhere on the page). 
 * <p> 
 * Binding hideButtons (Boolean, optional).
 */

public class SurveyComponent extends WOComponent {
	
  protected static Logger _logger = LoggerUtils.getLogger(SurveyComponent.class);
  private final static String _EC_KEY = "ec";
  private final static String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  
  
	public SurveyResponse surveyResponse; // required binding
	public Boolean viewOnly;
  public boolean inPopup = false;
  
  public SurveyQuestionResponse aSurveyQuestionResponse; // repetition
  public int surveyQuestionNumber;  // repetition
  public int selectedQuestionNumber;
  public Boolean hideButtons;
  public Boolean clientInterface;

  private NSDictionary _translationDict;
  public NSDictionary translationDict() {
    if (_translationDict == null) {
      // This value is never cleared in appendToResponse, so it is kept for the life of this
      // component instance.
      _translationDict = ((Session) session()).translationDict();
    }
    return _translationDict;
  }

  public SurveyComponent(WOContext context) {
    super(context);
  }
  
  
  /**
   * Overriden from superclass.  
   * @return <b>false</b>
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  /**
    Overridden from superclass to 'clear' our instance varibles between
    requests of the same component and to read the bindings.
  */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    
    // Clear cached values, if needed:
    _ec = null;
    _surveyQuestionResponses = null;
    
    
    // Capture any changes to the bindings:
    if (valueForBinding("surveyResponse") != null) {
      surveyResponse = (SurveyResponse) valueForBinding("surveyResponse");
    }
    viewOnly = (Boolean) valueForBinding("viewOnly");
    // When inPopup is unbound it is reset to false, so a value from an earlier render does not
    // carry over.
    if (valueForBinding("inPopup") != null) {
      inPopup = ((Boolean) valueForBinding("inPopup")).booleanValue();
    }
    else {
      inPopup = false;
    }
    hideButtons = (Boolean) valueForBinding("hideButtons");
    clientInterface = (Boolean) valueForBinding("clientInterface");
    
    super.appendToResponse(aResponse, aContext);
    
  }
  
  
  DialogMessage _dialogMessageObjectCache = null;
  public DialogMessage dialogMessageObject() {
    if (_dialogMessageObjectCache == null) {
      // Get the displayed-messages object from the binding, if provided:
      _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      if (_dialogMessageObjectCache == null) {
        // When no DialogMessage is bound, a private one is created and kept from then on.
        _dialogMessageObjectCache = new DialogMessage(); // default
      }
    }
    return _dialogMessageObjectCache;
  }
	

  /**
   * Caches our defined editing context.
   */
  private EOEditingContext _ec = null;
  public EOEditingContext ec() {
    if (_ec == null) {
      _ec = (EOEditingContext) valueForBinding(_EC_KEY);
      // If ec not provided, use default:
      if (_ec == null) {
        _logger.debug("SurveyComponent: No 'ec' binding provided; using session-default editing context.");
        _ec = session().defaultEditingContext();
      }
    }
    return _ec;
  }
  
  
  private NSArray _surveyQuestionResponses;
  public NSArray surveyQuestionResponses() {
    if (_surveyQuestionResponses == null) {
      if (surveyResponse != null) {
        // The question responses are generated once and cached. The cache is cleared on each
        // render and after submit, cancel and done, so the next access regenerates them.
        _surveyQuestionResponses = surveyResponse.generateSurveyQuestionResponses();
      }
      else {
        // Nothing is cached on this path, so the error is logged on every call and callers receive
        // null.
        _logger.error("Recieved null SurveyResponse object for binding in SurveyComponent.");
      }
    }
    return _surveyQuestionResponses;
  }


  
  /**
   * Returns the message for the first required question without a response, in list order, with
   * that question's displayOrder put into variable 1. E.g. displayOrder 3 produces "3". Returns
   * null when every required question is answered or there are no responses.
   */
  private String _errorMessageForUnansweredRequiredQuestion() {
    String errorMsg = null;
    NSArray surveyQuestionResponses = surveyQuestionResponses();
    if (surveyQuestionResponses != null) {
      Enumeration questionResponsesEnum = surveyQuestionResponses.objectEnumerator();
      SurveyQuestionResponse aQuestionResponse;
      SurveyQuestion aQuestion;
      while (questionResponsesEnum.hasMoreElements()) {
        aQuestionResponse = (SurveyQuestionResponse) questionResponsesEnum.nextElement();
        aQuestion = aQuestionResponse.surveyQuestion();
        if (aQuestion.requiresResponseBoolean()) {
          if (!aQuestionResponse.hasResponse()) {
            String msg = (String) translationDict().objectForKey("survey.msg.answerQuestion");
            int replacement = aQuestion.displayOrder().intValue();
            String replacementString = "" + replacement;
            errorMsg = LocalizationUtils.replaceVar(msg, 1, replacementString);
            break;
          }
        }
      }
    }
    return errorMsg;
  }
  
  
  public WOComponent submitSurvey() {
    
    String errorMsg = _errorMessageForUnansweredRequiredQuestion();
    // An unanswered required question leaves the response unstamped and redisplays the current
    // page.
    if (errorMsg != null) {
      dialogMessageObject().displayErrorMessage(errorMsg);
      return null;
    }

    
    // Stamp the response with the submission date:
    surveyResponse.setResponseDate(new NSTimestamp());
    
    WOComponent result = (WOComponent) valueForBinding("submitAction");
    
    _surveyQuestionResponses = null;

    return result;
  }
  
  public boolean showCancelButton() {
  	// The cancel button shows only when hideButtons is explicitly bound to false and a
  	// cancelAction binding exists; a null hideButtons hides it.
  	return new Boolean(false).equals(hideButtons) && hasBinding("cancelAction");
  }
  
	public WOComponent cancelSurvey() {
    WOComponent result = (WOComponent) valueForBinding("cancelAction");
    
    _surveyQuestionResponses = null;
    
		return result;
  }
  
  
  public WOComponent doneViewingSurvey() {
    WOComponent result = (WOComponent) valueForBinding("doneViewingAction");
    
    _surveyQuestionResponses = null;
    
    return result;
  }
  
  public String confirmCancelMessage() {
  	return (String) ((Session) session()).translationDict().objectForKey("survey.msg.confirmCancelSurvey");
  }

  public String jsConfirmSubmit() {
    String msg = (String) ((Session) session()).translationDict().objectForKey("survey.msg.confirmSubmitSurvey");
    if (msg != null) {
      msg = msg.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
    }
    return "return confirm('" + msg +"')";
  }
  
  
  /**
   * Whether any of the survey's questions requires a response.
   */
  public boolean atLeastOneRequiredField() {
  	// Stops at the first required question; the result is false when the list is null or empty.
  	boolean atLeastOneRequiredField = false;
    NSArray questionResponses = surveyQuestionResponses();
    if (questionResponses != null) {
      Enumeration questionsEnum = questionResponses.objectEnumerator();
      while (questionsEnum.hasMoreElements()) {
      	SurveyQuestion aSurveyQuestion = ((SurveyQuestionResponse) questionsEnum.nextElement()).surveyQuestion();
      	if (aSurveyQuestion.requiresResponseBoolean()) {
      		atLeastOneRequiredField = true;
      		break;
      	}
      }
    }
  	return atLeastOneRequiredField;
  }
  
}
