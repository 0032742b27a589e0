/*
 * Base report engine that keeps the plugin's descriptor, the report being shown and the adaptor
 * channel, which subclasses read through the accessors. A loader calls setDescriptor first, then
 * init with the report and channel, then asks for components. Only chartComponent is left for
 * subclasses to supply. The other hooks default to no FO component, visibility for every
 * preference, and no sample reports. Subclasses can use createAndInsertReportWithName to build
 * sample reports tied to this engine's report type.
 */
package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOAdaptorChannel;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public abstract class AbstractReportEngine implements ReportEngine {
	private Logger _logger = LoggerUtils.getLogger(AbstractReportEngine.class);

	private ReportDescriptor _descriptor;
	private Report _report;
	private EOAdaptorChannel _channel;

	public AbstractReportEngine() {
	}

	public void setDescriptor(ReportDescriptor descriptor) {
		_descriptor = descriptor;
	}

	public ReportDescriptor descriptor() {
		return _descriptor;
	}

	public Report report() {
		return _report;
	}

	/**
	 * The descriptor must already be set, because its names are read for the debug message before
	 * the report and channel are stored.
	 */
	public void init(Report report, EOAdaptorChannel channel) {
		_logger.debug("Initializing report type " + descriptor().reportName + " ("+ descriptor().engineName + ")");
		_report = report;
		_channel = channel;
	}

	public abstract WOComponent chartComponent(WOContext context);

	public WOComponent foComponent(WOContext context) {
		return null;
	}

	public boolean isVisibleForPreference(Preference aPreference) {
		return true;
	}

	public void createSampleReportsInReportGroupForSubscriber(
			ReportDescriptor descriptor, EOEditingContext ec,
			ReportGroup reportGroup, Subscriber subscriber) {
	}

	/**
	 * Inserts a new Report into ec without saving it, so the caller's save persists it. The report
	 * type comes from this engine's descriptor, so setDescriptor must have run first.
	 */
	protected Report createAndInsertReportWithName(EOEditingContext ec, String name, Subscriber subscriber) {
		Report aReport = (Report) EOUtilities.createAndInsertInstance(ec, "Report");
		// The subscriber is moved into ec so the new relationship does not cross editing contexts.
		// The subscriber id is then copied from that local copy.
		Subscriber localSubscriber = (Subscriber)MDSUtils.localInstanceOfObject(ec, subscriber);
		aReport.setSubscriber(localSubscriber);
		aReport.setSubscriberId(localSubscriber.id());
		aReport.setName(name);
		aReport.setReportTypeId(descriptor().reportId);
		return aReport;
	}
}
