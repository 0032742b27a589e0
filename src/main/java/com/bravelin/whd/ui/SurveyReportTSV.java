package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOContext;

/**
 * Tab-separated export of the survey responses of a survey report, one row per response.
 */
public class SurveyReportTSV extends TSVComponent {

	public SurveyReportDescriptor surveyReportDescriptor;
	public SurveyResponse aSurveyResponse;
	public SurveyQuestionResponse aSurveyQuestionResponse;

	public SurveyReportTSV(WOContext context) {
		super(context);
		setFilename("WHD_Survey.tsv");
	}

	public void init(SurveyReportDescriptor descriptor) {
		surveyReportDescriptor = descriptor;
	}
}
