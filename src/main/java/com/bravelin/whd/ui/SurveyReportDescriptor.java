/*
 * Holds a report's title, survey, fetch bindings and qualifier, and the survey responses fetched,
 * with no behavior of its own.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Survey;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

public class SurveyReportDescriptor
{
	public String title;
	public Survey survey;
	public NSDictionary fetchBindings;
	public EOQualifier fetchQualifier;
	public NSArray surveyResponses;
}
