/*
 * A WebObjects component that renders a TicketReportTable as HTML. It reads the table and the
 * report from its bindings on first use and caches them, and it clears those caches at the start
 * of each appendToResponse. The template sets rowIdx, colIdx and aMetric as iteration variables.
 * The display methods turn them into titles, cell lookups, metric strings and CSS class names by
 * asking the table which repeat, group and major index a row falls in. showContributingTickets
 * opens a popup listing the tickets in the current cell.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class TicketReportTableHtml extends MDSPlugInComponent {

    private static Logger _logger = LoggerUtils.getLogger(TicketReportTableHtml.class);
    private static final String _TICKET_REPORT_TABLE_KEY = "ticketReportTable";
    private static final String _TICKET_REPORT_KEY = "ticketReport";
    /**
     * Caches for the bound table, report and metric list; each is filled lazily by its accessor
     * and reset per render.
     */
    private TicketReportTable _ticketReportTable;
    private TicketReport _ticketReport;
    /**
     * Set by the template's repetitions; every row- or cell-based accessor reads them, so they
     * must be set before those accessors are called.
     */
    public int rowIdx, colIdx;	// indices of current row and column
    public Number aMetric;	            // iterated over NSArray of ticket metrics	
    private NSArray _tableMetrics;

    /** Set once the contributing tickets popup has been requested. */
	private boolean _isReportHidingCanceled;
	
public TicketReportTableHtml(WOContext context) {
    super(context);
    
    _isReportHidingCanceled = false;
}

public void appendToResponse(WOResponse r, WOContext c) {
    
    // Clearing the caches makes each render read its bindings again; otherwise a table or report
    // the parent changed after the first render would be ignored.
    _ticketReportTable = null;
    _ticketReport = null;
    _tableMetrics = null;
    
    
    super.appendToResponse(r,c);
    
}


/**
 * Returning false turns off the automatic push and pull of bindings, so values come only from the
 * explicit valueForBinding calls in the accessors.
 */
public boolean synchronizesVariablesWithBindings() {
    return false;
}

/*=============== Flow Control Bindings ===============*/


public TicketReportTable ticketReportTable() {

    // Because null means "not loaded", a binding that resolves to null is read again on every
    // call.
    if (_ticketReportTable == null) {
        _ticketReportTable = (TicketReportTable)valueForBinding(_TICKET_REPORT_TABLE_KEY);
    }
    
    return _ticketReportTable;
    
}

public TicketReport ticketReport() {
    
    if (_ticketReport == null)
        _ticketReport = (TicketReport)valueForBinding(_TICKET_REPORT_KEY);
        
    return _ticketReport;
    
}



/*================= Display Flow Control ================*/

public boolean isFirstRepeat() {
    return ticketReportTable().isFirstRepeat(rowIdx);
}



public boolean isNewRepeat() {
    return ticketReportTable().isNewRepeat(rowIdx);
}


public boolean isNewGroup() {
    return ticketReportTable().isNewGroup(rowIdx);
}


public boolean useHeaderRowsForRepeats() {
    // Header rows are used on the first row, or whenever a repeat spans more than 10 rows; for
    // example, with rowsPerRepeat 4 and rowIdx 8 the result is false.
    return ((rowIdx == 0) || (ticketReportTable().rowsPerRepeat() > 10));
}


public boolean isTotalMajor() {
    // The last major title is the totals row; with 5 major titles, the row is a total when its
    // major index is 4.
    return ticketReportTable().majorIdx(rowIdx) == ticketReportTable().catAccessor().majorTitles().count()-1;
}


/*================ Display Accessors ===================*/

public String repeatTitle() {
    return (String)ticketReportTable().catAccessor().repeatTitles().objectAtIndex(ticketReportTable().repeatIdx(rowIdx));
}

public String groupTitle() {
    return (String)ticketReportTable().catAccessor().groupTitles().objectAtIndex(ticketReportTable().groupIdx(rowIdx));
}


public String majorTitle() {
    return (String)ticketReportTable().catAccessor().majorTitles().objectAtIndex(ticketReportTable().majorIdx(rowIdx));
}


public String minorTitle() {
    // Minor titles are indexed by column directly, whereas row titles go through the table's index
    // mapping for rowIdx.
    return (String)ticketReportTable().catAccessor().minorTitles().objectAtIndex(colIdx);
}


public TicketReportTableCell cell() {
    // The result may be null, which metricValueString and isMetricNonZero both check for.
    return ticketReportTable().cellAtRowAndCol(rowIdx,colIdx);
}



public NSArray tableMetrics() {

    if (_tableMetrics == null) {
        _tableMetrics = ticketReport().tableMetrics();
    }
    
    return _tableMetrics;
    
}


public String metricLabel() {
    return TicketReport.metricShortLabel(aMetric.intValue());
}


public String metricValueString() {

    String str = "";
    TicketStatistics stats;
    TicketReportTableCell cell = cell();

    // A missing cell yields an empty string instead of a formatted value.
    if (cell != null) {
        
        stats = (TicketStatistics)cell.statistics;
        str = stats.formattedValueForMetric(aMetric.intValue());
    }

    return str;
}


public boolean isMetricNonZero() {
    
    // Defaults to 0, so a missing cell reads as zero. intValue truncates, so a Float average of
    // 0.5 becomes 0 and counts as zero here.
    Number val = new Integer(0);
    TicketStatistics stats;
    TicketReportTableCell cell = cell();

    if (cell != null) {

        stats = (TicketStatistics)cell.statistics;
        val = stats.valueForMetric(aMetric.intValue());
    }
    
    return val.intValue() > 0;
    
}


public String classNameForGroupTitle() {
    
    String cssClass;
    
    cssClass = "titleCell";
    
    // The last group title is the group totals, so it gets the totals style.
    if (ticketReportTable().groupIdx(rowIdx) == ticketReportTable().catAccessor().groupTitles().count()-1)
        cssClass = "totalTitleCell";
    
    return cssClass;
    
}


public String classNameForRepeatTitle() {
    
    String cssClass;
    
    cssClass = "titleCell";
    
    if (ticketReportTable().repeatIdx(rowIdx) == ticketReportTable().catAccessor().repeatTitles().count()-1)
        cssClass = "totalTitleCell";
    
    return cssClass;
    
}


public String classNameForMajorTitle() {
    
    String cssClass;
    
    // A totals row gets its own title style; other rows reuse the data-row class.
    if ( isTotalMajor() )
        cssClass = "groupTotalTitleCell";
    else
        cssClass = classNameForRow();
            
        return cssClass;
    
}


public String classNameForRow() {
    
    String cssClass;
    
    // Rows alternate by position within their group, with odd positions shaded. A new group
    // appends a suffix (for example "whiteNewGroup") and takes precedence over the totals-row
    // style.
    cssClass = ((ticketReportTable().rowInGroup(rowIdx) % 2) == 1 ) ? "shaded" : "white";
    
    if ( isNewGroup() )
        cssClass += "NewGroup";
    
    else if ( isTotalMajor() )
        cssClass = "groupTotalDataCell";
    
    return cssClass;
    
}


public boolean hasOneMetricOnly() {
    return (tableMetrics().count() == 1);
}


public boolean isPrintView() {

    NSDictionary userInfo = context().response().userInfo();
    // True only if the response's userInfo holds Boolean.TRUE under "isPrintView"; a missing
    // dictionary, missing key or any other value gives false.
    return ( userInfo != null && Boolean.TRUE.equals(userInfo.objectForKey("isPrintView")) );
}


/*================ Actions ===============*/

	/**
	 * Shows a popup listing the tickets that contribute to the current cell.
	 */
	public WOComponent showContributingTickets() {

		// The flag is set before the popup is built; nothing shown here resets it to false.
		_isReportHidingCanceled = true;
		_logger.info("TicketReportTableHtml.showContributingTickets(): setting _isReportHidingCanceled = true");

		TicketReportListPopup popupComp = (TicketReportListPopup) pageWithName("TicketReportListPopup");
		// The popup receives the cell for the current rowIdx and colIdx, and the report's current
		// user must be a Tech for the cast to succeed.
		popupComp.init( ticketReport(), cell(), (Tech) ticketReport().currentUser(), null );

		return popupComp;
	}


}
