package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Report;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 Container for PDF reports.  Renders its body as FO and replaces the response content with the generated PDF,
 named after the bound report.
 */

public class PdfReportContainer extends WOComponent {
	
	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger(PdfReportContainer.class);
	
	private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
	private static final String _BODY_COMPONENT_KEY = "bodyComponent";
	private static final String _REPORT_KEY = "report";

	
	public PdfReportContainer(WOContext context) {
        super(context);
    }

	/** option to not sync with bindings.  If set to true, will restore variables to the 
		value at the beginning of the current update cycle when those variables are changed.
		setting to false allows the value to stay the latest value set. */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A missing isFirstView binding counts as a first view. The flag is cleared before
		// _onFirstView runs so later renders do not repeat it, and it is written only when the
		// binding can be set.
		if(_isFirstView()) {
			if(canSetValueForBinding(_IS_FIRST_VIEW_KEY))
				setValueForBinding(false, _IS_FIRST_VIEW_KEY);
			_onFirstView();
		}
		// clear cache
		_bodyComponent = null;
		_report = null;
		
		// The body rendered by super must be XSL-FO. It is then replaced with the generated PDF.
		super.appendToResponse(aResponse, aContext);
		FOComponent.initializeFop(AppProperties.fontsFolder());
		// The report binding must be non-null here, because its name is used for the PDF.
		FOComponent.setResponseWithPDF(aResponse, FOComponent.pdfFromFopString(aResponse.contentString()), report().name());
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	private Report _report = null;
	public Report report() {
		if(_report == null)
			_report = (Report)valueForBinding(_REPORT_KEY);
		return _report;
	}
	public void setReport(Report value) {
			_report = value;
		}
	
	private WOComponent _bodyComponent = null;
	public WOComponent bodyComponent() {
		if(_bodyComponent == null)
			_bodyComponent = (WOComponent)valueForBinding(_BODY_COMPONENT_KEY);
		return _bodyComponent;
	}
	public void setBodyComponent(WOComponent value) {
			_bodyComponent = value;
		}

	private boolean _isFirstView() {
		return ! Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}
	
	private void _onFirstView() {
	}
	
}
