package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyQuestion;
import com.webobjects.foundation.NSArray;

/**
 * The answers to one question of a survey report: the chart's labels (the answer options) and, at
 * the same indexes, the number of responses giving each. Text questions have neither.
 */
public class SurveyReportQuestionData {

	public SurveyQuestion surveyQuestion;
	public SurveyReportDescriptor surveyReportDescriptor;
	public NSArray labels;
	public NSArray values;
}
