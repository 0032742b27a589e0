/*
 * Accumulates ticket metrics for one report cell: the count, summed open, first-response and work
 * minutes, and the per-ticket averages. computeStatisticsForObjects fills the fields from an array
 * of tickets. add merges another instance, so totals can be built from contributing cells, and it
 * recomputes the averages from the merged sums. valueForMetric maps a metric constant to a field,
 * and the formatting methods render every metric except the count through a minutes formatter.
 * Which metrics are checked for emptiness depends on whether the report is a chart.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMinutesFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class TicketStatistics implements CategoryResultsStatistics {

    private static Logger logger = LoggerUtils.getLogger(TicketStatistics.class);
    
    private TicketReport _ticketReport;
    private NumberFormat _minuteFormat;
    private CategoryItem _catItem;

    private int _dateAttribute;
    
    private NSArray _metricsUsedByTicketReport;
    
    /**
     * The count and sums start as Integer and the averages as Float; _add keeps the result a Float
     * if either operand is one.
     */
    public Number count;
    public Number openTime;
    public Number avgOpenTime;
    public Number firstResponseTime;
    public Number avgFirstResponseTime;
    public Number workTime;
    public Number avgWorkTime;
    
public TicketStatistics(TicketReport inReport) {
    this(inReport,null);
}

public TicketStatistics(TicketReport inReport,CategoryItem catItem) {
    
    _ticketReport = inReport;
    _catItem = catItem;
    
    count = new Integer(0);
    openTime = new Integer(0);
    avgOpenTime = new Float(0);
    firstResponseTime = new Integer(0);
    avgFirstResponseTime = new Float(0);
    workTime = new Integer(0);
    avgWorkTime = new Float(0);
    
    // The formatter is told how many minutes the current user's work calendar has in a working day
    // today, and that figure governs how minute totals are displayed.
    _minuteFormat = new MDSMinutesFormatter( _ticketReport.currentUser().timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp()).minutesInWorkDay() );

    // Metrics checked by isContainerValueZero():
    if ( !_ticketReport.isChart() ) {
    	// A table report is empty only when all of its table metrics are zero.
    	_metricsUsedByTicketReport = _ticketReport.tableMetrics();
    } else {
        // A chart uses only its chart metric.
        _metricsUsedByTicketReport = new NSArray( _ticketReport.chartMetric() );
    }
    
}

	/**
	 * Returns true when every metric used by the report has a zero value.
	 */
	public boolean isContainerValueZero() {

		boolean isEmpty = true;

		// Containers have a value when any of the report metrics have non-zero values.
		for (Iterator metricsIter = _metricsUsedByTicketReport.iterator(); metricsIter.hasNext(); ) {
			
			// Each element must be an Integer, or the cast throws.
			int metric = ( (Integer) metricsIter.next() ).intValue();
			// The comparison is done as a float so that a fractional average such as 0.5 counts as
			// non-zero.
			if ( valueForMetric(metric).floatValue() != 0.0 ) {
				isEmpty = false;
				break;
			}
			
		}

		return isEmpty;
	}

/*================= Methods from CategoryResultsStatistics inteface ===================*/

public void add(CategoryResultsStatistics inStats) {

    // The argument must be a TicketStatistics, or the cast throws.
    TicketStatistics stats = (TicketStatistics) inStats;
    
    // Sometimes one or both of these are null (if never set by 'computeStatistics')
    count = _add(this.count, stats.count);
    
    openTime = _add(this.openTime, stats.openTime);
    
    // The average is recomputed from the merged sums rather than by averaging averages. For
    // example, 2 tickets with 60 minutes plus 3 tickets with 40 minutes give openTime 100, count 5
    // and average 20.0; a merged count of 0 gives 0.
    avgOpenTime = new Float(count.intValue() == 0 ? 0 : (float)openTime.intValue() / (float)count.intValue());
    
    firstResponseTime = _add(this.firstResponseTime, stats.firstResponseTime);
	avgFirstResponseTime = new Float(count.intValue() == 0 ? 0 : (float)firstResponseTime.intValue() / (float)count.intValue());

    workTime = _add(this.workTime, stats.workTime);
    avgWorkTime = new Float(count.intValue() == 0 ? 0 : (float)workTime.intValue() / (float)count.intValue()); 
}


	/**
	 * Returns the value of the report's chart metric.
	 */
	public Number valueForChart() {
		return valueForMetric( _ticketReport.chartMetric().intValue() );
	}
	

	/**
	 * Returns number value for passed TicketStatistics Report metric.
	 */
	public Number valueForMetric(int metric) {

		Number metricValue = null;
		
		switch (metric) {
			case TicketReport.METRIC_COUNT:
				metricValue = count;
				break;
				
			case TicketReport.METRIC_FIRST_RESPONSE_TIME:
				metricValue = firstResponseTime;
				break;
				
			case TicketReport.METRIC_AVG_FIRST_RESPONSE_TIME:
				metricValue = avgFirstResponseTime;
				break;
				
			case TicketReport.METRIC_OPEN_TIME:
				metricValue = openTime;
				break;
				
			case TicketReport.METRIC_AVG_OPEN_TIME:
				metricValue = avgOpenTime;
				break;
				
			case TicketReport.METRIC_WORK_TIME:
				metricValue = workTime;
				break;
				
			case TicketReport.METRIC_AVG_WORK_TIME:
				metricValue = avgWorkTime;
				break;
				
			default:
				// Any metric constant outside the seven cases throws instead of returning null.
				throw new RuntimeException("INTERNAL ERROR: Unrecognized chart metric '" + _ticketReport.chartMetric() + "'.");
		}

		return metricValue;
	}
	
	
	/**
	 * Returns string version value for passed TicketStatistics Report metric.
	 */
	public String formattedValueForMetric(int metric) {

		String metricString = "";
		// Only the count has no formatter, so it is rendered with toString, for example "7"; a
		// null field yields an empty string.
		Number metricValue = valueForMetric(metric);
		NumberFormat valueFormat = valueFormatForMetric(metric);

		if (metricValue != null) {
			metricString = valueFormat == null ? metricValue.toString() : valueFormat.format(metricValue);	
		}
		
		return (metricString);
	}

	

    public String valueLabelForChart() {

		int metric = _ticketReport.chartMetric().intValue();
    	String metricLabel = TicketReport.metricLabel(metric);
    
		// Every metric except the count is a time in minutes.
        if ( metric != TicketReport.METRIC_COUNT ) {
			// The suffix matches the minutes formatter used for every metric other than the count.
			metricLabel += " (Hrs:Mins)";
		}

		return metricLabel;
    }
    
    
/*============ Protected Methods ===========*/



public void computeStatisticsForObjects(NSArray objects) {
	
    // A null array leaves all fields as they were.
    if (objects == null)
        return;
        
    // An empty array gives a count of 0, and each average is then guarded to 0 instead of dividing
    // by zero.
    int objectCount = objects.count();
        
    /*** Calculate count ***/
        
    count = new Integer(objectCount);
        
    /*** Calculate openTime ***/
        
    openTime = new Integer( ((Number)objects.valueForKeyPath("@sum.openMinutes")).intValue() );
    // The sum comes from the openMinutes key path over all tickets; intValue truncates any
    // fractional total.
    avgOpenTime = new Float(objectCount == 0 ? 0 : (float)openTime.intValue() / (float)objectCount);

    
    logger.debug("TicketStatistics.computeStatisticsForObjects(): objects.count = "+objectCount);

        
    /*** Calculate workTime ***/
        

    if (_ticketReport.attributeForDates().intValue() == TicketReport.DATE_UPDATED) {
                    
        // Collect all techNotes of objects into one array.
        NSMutableArray techNotes = new NSMutableArray();
        // When dates are by update, work time counts only tech notes dated within the report
        // range, so the notes of every ticket are gathered first and then filtered.
        for (Enumeration objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            techNotes.addObjectsFromArray( ((JobTicket) objEnum.nextElement()).technotes() );
        } // end for objEnum

        logger.debug("    techNotes.count = " + techNotes.count());

		// Filter technotes with any date outside of report date range.
		NSArray techNotesWithinDateRange = EOQualifier.filteredArrayWithQualifier(techNotes,
			MDSUtils.dateRangeQualifier("date", _ticketReport.report().startDate(), _ticketReport.report().endDate())
		);

        logger.debug("    techNotesWithinDateRange.count = " + techNotesWithinDateRange.count());

        // This keeps whatever Number the sum returns rather than forcing an Integer; the average
        // below reads it through intValue.
        workTime = (Number) techNotesWithinDateRange.valueForKeyPath("@sum.billingMinutes");

        logger.debug("    workTime = " + workTime);

    } else {
        // Otherwise, each ticket's jobTimeFromTechNotes is summed regardless of the dates on its
        // notes.
        workTime = new Integer( ((Number)objects.valueForKeyPath("@sum.jobTimeFromTechNotes")).intValue() );
    }
    
    // The average is per ticket, not per tech note, even when only notes within the range are
    // counted.
    avgWorkTime = new Float(objectCount == 0 ? 0 : (float)workTime.intValue() / (float)objectCount);      


        

    /*** Calculate firstResponseTime ***/
        
    firstResponseTime = new Integer( ((Number)objects.valueForKeyPath("@sum.firstResponseTime")).intValue() );
    avgFirstResponseTime = new Float(objectCount == 0 ? 0 : (float)firstResponseTime.intValue() / (float)objectCount);
    
}













/**
 * Treats null as 0 and returns a Float if either operand is a Float: Integer 3 plus Float 1.5
 * gives Float 4.5, while Integer 3 plus Integer 4 gives Integer 7.
 */
private static Number _add(Number num1,Number num2) {
    
    Number result;
    
    if (num1 == null) num1 = new Integer(0);
    if (num2 == null) num2 = new Integer(0);
    
   	if ( (num1 instanceof Float) || (num2 instanceof Float) ) {
   		result = new Float( num1.floatValue() + num2.floatValue() );
   	} else {
    	result = new Integer( num1.intValue() + num2.intValue() );
   	}
    
    return result;
    
}




	/**
	 * Returns NumberFormat object to format passed metric in TicketStatistics object; null for the count metric.
	 */
	public NumberFormat valueFormatForMetric(int metric) {

		NumberFormat valueFormat = null;
		
		// Returning null for the count lets formattedValueForMetric fall back to toString.
		if (metric != TicketReport.METRIC_COUNT) {
			valueFormat = _minuteFormat;
		}

		return valueFormat;
	}


	/**
	 * Returns a formatter used to display a chart.
	 */
	public NumberFormat valueFormatForChart() {
		return valueFormatForMetric( _ticketReport.chartMetric().intValue() );
	}
	

public String toString() {
    // Only the count and open time are included.
    return "Count: "+count+" Open Time: "+openTime;
}

}//~TicketStatistics
