/*
 * Contract between the Reports pages and a plugin report engine. The caller sets the descriptor,
 * initialises the engine with a report and an adaptor channel, and then requests chart or FO
 * components. Engines can also hide themselves for a preference and create sample reports for a
 * subscriber.
 */
package com.bravelin.whd.report;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Interface every ReportEngine must implement to work properly
 * in the Reports component.
 */

public interface ReportEngine {
	public void setDescriptor(ReportDescriptor descriptor);
	public void init(Report report, EOAdaptorChannel channel);
	public WOComponent chartComponent(WOContext wocontext);
	public boolean isVisibleForPreference(Preference aPreference);
	public void createSampleReportsInReportGroupForSubscriber(ReportDescriptor descriptor, EOEditingContext ec, ReportGroup reportGroup, Subscriber subscriber);
	/**
	 * Implementations may return null when they offer no FO output, as AbstractReportEngine does.
	 */
	public WOComponent foComponent(WOContext aContext);
}
