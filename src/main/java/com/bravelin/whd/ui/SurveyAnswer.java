package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.SurveyQuestionResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Displays the answer options for a single survey question response.
 */

public class SurveyAnswer extends WOComponent {
	
  protected static Logger _logger = LoggerUtils.getLogger(SurveyAnswer.class);
  
  
  
	public SurveyQuestionResponse aSurveyQuestionResponse; // binding
	private NSArray _answerOptionsArray;
	private SurveyQuestionResponse _answerOptionsResponse;
  
  
  /**
   * Repetition index over the answer options.
   */
  public Integer answerOptionsArrayIndex;  // repetition
  public String anAnswerOptionString;  // repetition
	
  
  // Dynamic:
  public Boolean viewOnly;
  public Boolean disabled;
  public boolean viewOnlyOrDisabled() {
    // An unbound (null) flag counts as false.
    boolean viewOnlyValue = (viewOnly == null ? false : viewOnly.booleanValue());
    boolean disabledValue = (disabled == null ? false : disabled.booleanValue());
    return viewOnlyValue || disabledValue;
  }

  

  public SurveyAnswer(WOContext context) {
    super(context);
  }
  
  
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
  	super.takeValuesFromRequest(aRequest, aContext);
    
    // The cached options are dropped after form values are taken, so the next render reads the
    // question's current options.
    _answerOptionsArray = null;
  	
  }
	
	
	
	/**
	 * The answer options of the bound response's survey question,
	 * cached for the bound response until the next takeValuesFromRequest().
	 */
  public NSArray answerOptionsArray() {
  	if (_answerOptionsArray == null || _answerOptionsResponse != aSurveyQuestionResponse) {
      // Requires aSurveyQuestionResponse to be bound; a null value throws NullPointerException
      // here.
      _answerOptionsArray = aSurveyQuestionResponse.surveyQuestion().answerOptionsArray();
      _answerOptionsResponse = aSurveyQuestionResponse;
      
  	}
      
    return _answerOptionsArray;
  }

  
  private final String BUTTON_GROUP_NAME = "bgn";
  /*
   * Counter that gives each instance its own radio button group name.
   */
  private static int bgnUniquifier = 0;
  private String _buttonGroupName = null;
  public String buttonGroupName() {
    if (_buttonGroupName == null) {
      // The static counter gives every instance a different group name, e.g. "bgn0" and "bgn1", so
      // radio buttons of separate answers on one page form separate groups. Once assigned, the
      // name stays fixed for this instance.
      _buttonGroupName = BUTTON_GROUP_NAME + bgnUniquifier++;
    }
    return _buttonGroupName;
  }
	
	
}
