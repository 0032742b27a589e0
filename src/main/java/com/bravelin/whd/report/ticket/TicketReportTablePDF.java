/*
 * A PDF variant of the HTML table component that inherits its bindings and row logic but returns
 * explicit colors, widths and border styles instead of CSS class names. Totals rows and the last
 * group and repeat titles get the shaded color, and other rows alternate by their position in the
 * group.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class TicketReportTablePDF extends TicketReportTableHtml {
    
	private static Logger _logger = LoggerUtils.getLogger(TicketReportTablePDF.class);

	private static final String _SHADED_COLOR = "#d0e0fd";
	private static final String _UNSHADED_COLOR = "#fff";
    
public TicketReportTablePDF(WOContext context) {
    super(context);
}

/*================= Display Flow Control ================*/


public String tableWidth() {

	// Counts the data columns plus one title column for each category level present.
	int numCols = ticketReportTable().colsTotal();
    if ( ticketReportTable().catAccessor().hasRepeats() ) numCols++;
    if ( ticketReportTable().catAccessor().hasGroups() ) numCols++;
    if ( ticketReportTable().catAccessor().hasMajors() ) numCols++;

	// Clamp the column count to between 2 and 6; six columns take the full width.
	numCols = Math.max(2, Math.min(numCols, 6) );
	
	// Worked examples: 4 columns give 100*4/6 = 66 with integer division, so "66%"; 1 column is
	// clamped to 2, giving "33%"; 9 columns are clamped to 6, giving "100%".
	return (100*numCols/6) + "%";
}



 

public String backgroundColorForGroupTitle() {
    
    String result;
    
    result = _UNSHADED_COLOR;
    
    // The last group title holds the totals, so it is shaded.
    if (ticketReportTable().groupIdx(rowIdx) == ticketReportTable().catAccessor().groupTitles().count()-1)
        result = _SHADED_COLOR;
    
    return result;
    
}


public String backgroundColorForRepeatTitle() {
    
    String result;
    
    result = _UNSHADED_COLOR;
    
    if (ticketReportTable().repeatIdx(rowIdx) == ticketReportTable().catAccessor().repeatTitles().count()-1)
        result = _SHADED_COLOR;
    
    return result;
    
}


public String backgroundColorForMajorTitle() {
    
    String result;
    
    if ( isTotalMajor() ) {
        result = _SHADED_COLOR;
    } else {
        result = backgroundColorForRow();
    }
    
    return result;
    
}


public String backgroundColorForRow() {
    
    String color;
    
    color = (( (ticketReportTable().rowInGroup(rowIdx) % 2) == 1 ) ? _SHADED_COLOR : _UNSHADED_COLOR);
    
    // A totals row is always shaded, overriding the alternation above.
    if ( isTotalMajor() ) { color = _SHADED_COLOR; }

    return color;
}


public String borderStyleForRow() {
 
    // Four-value CSS border-style: top none, right solid, bottom none, left solid; totals rows get
    // a solid border on every side.
    String style = "none solid none solid";
    
    if ( isTotalMajor() ) { style = "solid"; }
    
    return style; 
}

}
