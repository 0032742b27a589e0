/*
 * Supplies a composite report's components: chartComponent builds a CompositeReportComponent and
 * foComponent builds a CompositeReportPDF, both for this engine's report. CompositeReportComponent
 * calls methods with these two names through NSSelector.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.report.AbstractReportEngine;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class CompositeReportEngine
    extends AbstractReportEngine
{
    //  Static
    
    private static final Logger _logger = LoggerUtils.getLogger(CompositeReportEngine.class);

    public WOComponent chartComponent(WOContext aContext)
    {
        return new CompositeReportComponent(report(), aContext);
    }

    public WOComponent foComponent(WOContext aContext)
    {
        return new CompositeReportPDF(report(), aContext);
    }
}
