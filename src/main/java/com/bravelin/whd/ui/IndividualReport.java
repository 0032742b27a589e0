/*
 * Builds a ticket status report for one chosen subject as a WebObjects component. Choosing a
 * report type fills a display group with subjects of that kind: technicians, locations,
 * departments, problem types, tech groups or location groups. graphIt then calls
 * generateGraphImage, which loads a shared bindings dictionary with the subject, subscriber and
 * date range. It counts tickets once per status type, fetches every ticket in the range for time
 * figures, and renders a pie chart with its image-map HTML and legend rows. The type of
 * selectedItem must match reportType, since both casts are chosen by it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.widgets.Chart;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Page state is held in public fields with matching accessors, so the component's bindings can
 * reach either. Most derived values are rebuilt together on each call to generateGraphImage.
 */
public class IndividualReport extends DetailComponent {

    /**
     * Set true by graphIt and reset to false when setDefaultAction receives true.
     */
    public boolean showGraph;
    /**
     * Lists the subjects a report can be run for; fillDisplayGroup replaces its contents whenever
     * the report type changes.
     */
    public WODisplayGroup reportDG = new WODisplayGroup();    
    /**
     * Image data returned by Chart.generatePieChart in the last generateGraphImage call.
     */
    public NSData graphImage;
    public boolean defaultAction;
    public String openTotal;
    public String pendingTotal;
    public String techName;
    /**
     * Start of the report range, bound as "fromDate"; the constructor defaults it to the first of
     * the current month.
     */
    public NSTimestamp fromDate;
    public String closedTotal;
    public String cancelledTotal;
    public Number openMinutes;
    /**
     * Number of tickets in the range across all status types, from the final fetch without a
     * status key.
     */
    public int jobTotal;
    /**
     * Average open time already formatted by _minutesFormattedAsTimeString, for example "1.5
     * hours".
     */
    public String openTime;    
    // imagemap stuff
    public String imagemap = "ismap useMap='#barChartMap'";    
    /**
     * HTML attribute text that ties the chart image to a client-side map named pieChartMap.
     */
    public String pieImageMap = "ismap useMap='#pieChartMap'";    
    public String barChartImageMapHTML;
    public String pieChartImageMapHTML;
    public int reportType;
    public String subjectName;
    public Object dgItem;
    public String dgDisplay;
    public Location aLocation;
    /**
     * Subject of the report. generateGraphImage casts it according to reportType, so a mismatched
     * pair throws ClassCastException.
     */
    public Object selectedItem;
    public Tech aClient;
    public Department aDepartment;
    public ProblemType aProblemType;
    public String fetchSpec;
    /**
     * Shared across the whole of generateGraphImage: subject, subscriber, range and, briefly,
     * status type keys go in here before each fetch.
     */
    public NSMutableDictionary bindings = new NSMutableDictionary();
    public TechGroup aTechGroup;
    public LocationGroup aLocationGroup;
    public NSTimestamp toDate;
    /**
     * Field initializers run after super(aContext) returns and before the constructor body, so the
     * preference is ready when the constructor builds its calendars.
     */
    public Preference aPreference = ((Session) session()).aPreference();
    public String totalWorkTime;
    public String avgWorkTime;
    public LegendRow aLegendRow;
    
    /**
     * One legend entry pairing a status type name with its ticket count as text.
     */
    public static class LegendRow {
        public String label = null;
        public String value = null;
        public LegendRow(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Rebuilt on each generateGraphImage call, in the same order as the pie slices.
     */
    public NSMutableArray legendRows = new NSMutableArray();
    
    public IndividualReport(WOContext aContext) {
        super(aContext);
        
        // create a start date for the current month
        Calendar myCalendar = new GregorianCalendar(TimeZone.getTimeZone(aPreference.timeZoneObject().getID()));
        // Start of the current month at midnight in the preference time zone, e.g. 12:34:56.789
        // on the 20th gives the 1st at 00:00:00.000.
        myCalendar.setTime(new Date());
        myCalendar.set(Calendar.DATE, 1);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        fromDate = new NSTimestamp(myCalendar.getTime());
        // The default end is the current moment; generateGraphImage extends it to the end of
        // that day.
        Calendar toCalendar = new GregorianCalendar(TimeZone.getTimeZone(aPreference.timeZoneObject().getID()));
        toCalendar.setTime(new Date());
        toDate = new NSTimestamp(toCalendar.getTime());
    }
    
    //#############################################################################################
    // generate graph image    
    //#############################################################################################
    
    public void generateGraphImage() {

        // if unset, use now
        if(fromDate == null) {
            setFromDate(new NSTimestamp());
        }
        // extend the end date to the end of that day
        NSTimestamp toDateEnd;
        // With no end date the range ends at this instant and is not stretched to the end of the
        // day.
        if(toDate == null) {
            toDate = new NSTimestamp();
            toDateEnd = toDate;
        } else {
            // The extended value is kept apart from toDate, so repeated calls do not widen the
            // range. The date then covers that whole day, e.g. 5 March 00:00:00 becomes 5 March
            // 23:59:59.
            Calendar endCalendar = new GregorianCalendar(TimeZone.getTimeZone(aPreference.timeZoneObject().getID()));
            endCalendar.setTime(toDate);
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            endCalendar.set(Calendar.MILLISECOND, 0);
            toDateEnd = new NSTimestamp(endCalendar.getTime());
        }
                        
        // The session's formatter is used only for the title text, not for the fetch bindings.
        NSTimestampFormatter formatter = ((Session) session()).dateFormat;            
        String fromDateString = formatter.format(fromDate);
        // The title shows the chosen end date, while the fetch uses the extended toDateEnd.
        String toDateString = formatter.format(toDate);
        
        String title = "";

        // Clearing first keeps a subject key from an earlier report type out of this fetch, for
        // example "tech" left behind when the report is now by location.
        bindings.removeAllObjects();
        
        // Each case binds the subject under its own key and builds the title. An unknown type
        // leaves the title empty and binds no subject, so only subscriber and dates filter the
        // tickets.
        switch (reportType()) {
            case ReportContainer.TECHNICIAN_REPORT:
                Tech reportClient = (Tech) selectedItem();
                setSubjectName(reportClient.lastFirst());
                bindings.setObjectForKey(reportClient, "tech");
                title = "Ticket Status for " + reportClient.lastFirst() + " from " + fromDateString + " to " + toDateString;
                break;

            case ReportContainer.LOCATION_REPORT:
                Location reportLocation = (Location) selectedItem();
                setSubjectName(reportLocation.locationName());
                bindings.setObjectForKey(reportLocation, "location");
                title = "Ticket Status for " + reportLocation.locationName() + " from " + fromDateString + " to " + toDateString;
                break;

            case ReportContainer.DEPARTMENT_REPORT:
                Department reportDepartment = (Department) selectedItem();
                setSubjectName(reportDepartment.name());
                bindings.setObjectForKey(reportDepartment, "department");
                title = "Ticket Status for " + reportDepartment.name() + " from " + fromDateString + " to " + toDateString;
                break;

            case ReportContainer.PROBLEM_TYPE_REPORT:
                ProblemType reportProblemType = (ProblemType) selectedItem();
                setSubjectName(reportProblemType.detailDisplayName());
                bindings.setObjectForKey(reportProblemType, "problemType");
                // Problem type titles start from the type's own report display name rather than
                // "Ticket Status for".
                title = reportProblemType.reportDisplayName() + " from " + fromDateString + " to " + toDateString;
                break;
                
            case ReportContainer.TECH_GROUP_REPORT:
                TechGroup reportTechGroup = (TechGroup) selectedItem();
                setSubjectName(reportTechGroup.name());
                bindings.setObjectForKey(reportTechGroup, "techGroup");
                title = "Ticket Status for " + reportTechGroup.name() + " from " + fromDateString + " to " + toDateString;
                break;
                
            case ReportContainer.LOCATION_GROUP_REPORT:
                LocationGroup reportLocationGroup = (LocationGroup) selectedItem();
                setSubjectName(reportLocationGroup.name());
                bindings.setObjectForKey(reportLocationGroup, "locationGroup");
                title = "Ticket Status for " + reportLocationGroup.name() + " from " + fromDateString + " to " + toDateString;
                break;
                
            default:
                break;
        }

        // set fetch speckie
        fetchSpec = "IndividualReport";

        // subscriberId
        bindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");                

        if(fromDate != null) {
            bindings.setObjectForKey(fromDate, "fromDate");
        }
        
        if(toDate != null) {
            // The end-of-day value is bound, so a ticket at 5 March 18:00 is included when the end
            // date is 5 March 00:00.
            bindings.setObjectForKey(toDateEnd, "toDate");
        }
                                
        // get all statuses of type
        NSArray statusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "StatusType", 
            "StatusTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
        // Parallel arrays share the index i, which gives each status type one slice with its
        // label, count and colour.
        String[] labels = new String[statusTypes.count()];
        String[] values = new String[statusTypes.count()];
        Color[] colors = new Color[statusTypes.count()];
        // Palette for status types other than open, closed and cancelled, handed out in fetch
        // order.
        Color[] pendingColors = {
            new Color(255,255,156),
            new Color(232,122,81),
            new Color(174,148,225),
            new Color(109,148,235),
            new Color(142,174,0),
            new Color(182,33,137),
            new Color(37,15,170),
            new Color(247,226,31),
            new Color(27,106,110)
        };
        int i = 0;
        int pendingColorsIdx = 0;
        legendRows = new NSMutableArray();
        for (Enumeration e = statusTypes.objectEnumerator(); e.hasMoreElements();) {
            StatusType type = (StatusType) e.nextElement();
            // Each pass overwrites the previous status type key, so every count is for one status
            // only.
            bindings.setObjectForKey(type.statusTypeId(), "statusType");
            NSArray jobs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", fetchSpec, bindings);
            labels[i] = type.statusTypeName();
            values[i] = String.valueOf(jobs.count());

            // set color by status type
            if (type.statusTypeId().equals(aPreference.statusTypeOpen().statusTypeId())) {
                colors[i] = new Color(174, 41, 41);
            } else if (type.statusTypeId().equals(aPreference.statusTypeClosed().statusTypeId())) {
                colors[i] = new Color(51, 164, 72);
            } else if (type.statusTypeId().equals(aPreference.statusTypeCancelled().statusTypeId())) {
                colors[i] = new Color(178, 183, 205);
            } else {
                // Colours wrap with the modulo: the tenth extra status gets index 9 % 9 = 0, the
                // same colour as the first.
                colors[i] = pendingColors[pendingColorsIdx++ % pendingColors.length];
            }
            legendRows.addObject(new LegendRow(labels[i], values[i]));
            i++;
        }
        // Without this removal the next fetch would still be filtered to the last status type in
        // the loop.
        bindings.removeObjectForKey("statusType");
        
        // get all jobs for the range
        NSArray allJobsArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", fetchSpec, bindings);
        // Counts every ticket in the range whatever its status, including statuses not in the
        // StatusTypes fetch.
        jobTotal = allJobsArray.count();
        
        // With no tickets the averages and sums are skipped and zero is formatted directly, which
        // gives "0.0 minutes".
        if (jobTotal() != 0) {
            for (int j = 0; j < jobTotal(); j++) {
                JobTicket aTicket = (JobTicket) allJobsArray.objectAtIndex(j);
                // openTime() is called on each ticket only for its effect; its return value is
                // ignored before the openMinutes average is read.
                aTicket.openTime();
            }
            setOpenTime((Number) allJobsArray.valueForKeyPath("@avg.openMinutes"));
            // Sum and average of totalTimeInMinutes across the same ticket set, each turned into
            // an hours or minutes string.
            totalWorkTime = _minutesFormattedAsTimeString((Number) allJobsArray.valueForKeyPath("@sum.totalTimeInMinutes"));
            avgWorkTime = _minutesFormattedAsTimeString((Number) allJobsArray.valueForKeyPath("@avg.totalTimeInMinutes"));
        } else {
            setOpenTime(new Integer(0));
            totalWorkTime = _minutesFormattedAsTimeString(new Integer(0));
            avgWorkTime = _minutesFormattedAsTimeString(new Integer(0));
        }        

        Chart chart = new Chart();
        // The three NSArrays keep the order of the status type loop, so each label, value and
        // colour line up.
        setGraphImage(chart.generatePieChart(
            450,
            325,
            title,
            100,
            new NSArray(labels),
            new NSArray(values),
            new NSArray(colors),
            null
        ));
            
        // The map HTML is read from the same Chart instance after generatePieChart, so it
        // describes the image just stored.
        setPieChartImageMapHTML(chart.getMapHTML());
    }

    public boolean showGraph() {
        return showGraph;
    }

    public void setShowGraph(boolean newShowGraph) {
        showGraph = newShowGraph;
    }

    // graph action    
    public WOComponent graphIt() {
        // Returning null from this action makes WebObjects redisplay the current page, now with
        // the graph shown.
        setShowGraph(true);
        generateGraphImage();
        return null;
    }

    public NSData graphImage() {
        return graphImage;
    }

    public void setGraphImage(NSData newGraphImage) {
        graphImage = newGraphImage;
    }

    public boolean defaultAction() {
        return defaultAction;
    }

    /**
     * Passing true hides the graph and then resets the flag through the nested call, whose false
     * argument stops further nesting. The field therefore ends false either way.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            setShowGraph(false);
            setDefaultAction(false);
        }
    }

    public NSTimestamp fromDate() {
        return fromDate;
    }

    public void setFromDate(NSTimestamp newFromDate) {
        fromDate = newFromDate;
    }

    public Number openMinutes() {
        return openMinutes;
    }

    public void setOpenMinutes(Number newOpenMinutes) {
        openMinutes = newOpenMinutes;
    }

    public int jobTotal() {
        return jobTotal;
    }

    public void setJobTotal(int newJobTotal) {
        jobTotal = newJobTotal;
    }

    /**
     * Values whose whole part is over 60 are shown in hours with one decimal, others in minutes.
     * For example 90 gives "1.5 hours", 61 gives "1.0 hours" and 60 gives "60.0 minutes".
     */
    private String _minutesFormattedAsTimeString(Number minutes) {
        String time = null;
        NSNumberFormatter formatter = new NSNumberFormatter();
        formatter.setPattern("0.0");
        // intValue truncates, so 60.9 minutes stays in the minutes branch as "60.9 minutes".
        if (minutes.intValue() > 60) {
            // format hours
            Float hours = new Float(minutes.floatValue() / 60);
            time = formatter.stringForObjectValue(hours);
            time = time + " hours";
        } else {
            // mins
            Float floatMinutes = new Float(minutes.floatValue());
            time = formatter.stringForObjectValue(floatMinutes);
            time = time + " minutes";
        }
        return time;
    }

    /**
     * Stores only the formatted text; openMinutes is a separate field and is not changed here.
     */
    public void setOpenTime(Number avgMinutes) {
        openTime = _minutesFormattedAsTimeString(avgMinutes);
    }

    public String openTime() {
        return openTime;
    }

    public String barChartImageMapHTML() {
        return barChartImageMapHTML;
    }

    public void setBarChartImageMapHTML(String newBarChartImageMapHTML) {
        barChartImageMapHTML = newBarChartImageMapHTML;
    }

    public String pieChartImageMapHTML() {
        return pieChartImageMapHTML;
    }

    public void setPieChartImageMapHTML(String newPieChartImageMapHTML) {
        pieChartImageMapHTML = newPieChartImageMapHTML;
    }

    public int reportType() {
        return reportType;
    }

    /**
     * Changing the type also picks the matching "a…" field as the display group item and reloads
     * the subject list for the new type.
     */
    public void setReportType(int newReportType) {
        reportType = newReportType;
        
        switch (reportType) {            
            case ReportContainer.TECHNICIAN_REPORT:
                setDgItem(aClient());
                break;
                
            case ReportContainer.LOCATION_REPORT:
                setDgItem(aLocation());
                break;

            case ReportContainer.DEPARTMENT_REPORT:
                setDgItem(aDepartment());
                break;
                
            case ReportContainer.PROBLEM_TYPE_REPORT:
                setDgItem(aProblemType());
                break;
                
            case ReportContainer.TECH_GROUP_REPORT:
                setDgItem(aTechGroup());
                break;
                
            case ReportContainer.LOCATION_GROUP_REPORT:
                setDgItem(aLocationGroup());
                break;
                
            default:
                break;
        }
        fillDisplayGroup();
    }

    public String subjectName() {
        return subjectName;
    }

    public void setSubjectName(String newSubjectName) {
        subjectName = newSubjectName;
    }

    /**
     * Picks the subject list that matches reportType; an unknown type leaves an empty array in the
     * display group.
     */
    public void fillDisplayGroup() {
        NSArray reportArray = new NSArray();
        NSDictionary bindings = new NSDictionary(((Session) session()).subscriber().id(), "subscriberId");
        switch (reportType()) {
            case ReportContainer.TECHNICIAN_REPORT:
                reportArray = techArray();
                break;
                
            case ReportContainer.LOCATION_REPORT:
                reportArray = locationArray();
                break;

            case ReportContainer.DEPARTMENT_REPORT:
                reportArray = departmentArray();
                break;
                
            case ReportContainer.PROBLEM_TYPE_REPORT:
                reportArray = problemTypeArray();
                break;
                
            case ReportContainer.TECH_GROUP_REPORT:
                reportArray = techGroupArray();
                break;
                
            case ReportContainer.LOCATION_GROUP_REPORT:
                reportArray = locationGroupArray();
                break;
                
            default:
                break;
        }
        reportDG.setObjectArray(reportArray);
    }

    public Object dgItem() {
        return dgItem;
    }

    /**
     * The display text is derived only for a non-null item, so passing null leaves the previous
     * dgDisplay in place.
     */
    public void setDgItem(Object newDgItem) {
        dgItem = newDgItem;
        if (dgItem != null) {
            // Each case uses the same name accessor as the matching case in generateGraphImage,
            // except problem types, which use detailDisplayName here too.
            switch (reportType()) {
                case ReportContainer.TECHNICIAN_REPORT:
                    setDgDisplay(((Tech) dgItem()).lastFirst());
                    break;
                
                case ReportContainer.LOCATION_REPORT:
                    setDgDisplay(((Location) dgItem()).locationName());
                    break;

                case ReportContainer.DEPARTMENT_REPORT:
                    setDgDisplay(((Department) dgItem()).name());
                    break;

                case ReportContainer.PROBLEM_TYPE_REPORT:
                    setDgDisplay(((ProblemType) dgItem()).detailDisplayName());
                    break;

                case ReportContainer.TECH_GROUP_REPORT:
                    setDgDisplay(((TechGroup) dgItem()).name());
                    break;

                case ReportContainer.LOCATION_GROUP_REPORT:
                    setDgDisplay(((LocationGroup) dgItem()).name());
                    break;

                default:
                    break;
            }
        }        
    }

    public String dgDisplay() {
        return dgDisplay;
    }

    public void setDgDisplay(String newDgDisplay) {
        dgDisplay = newDgDisplay;
    }

    public Location aLocation() {
        return aLocation;
    }

    public void setALocation(Location newALocation) {
        aLocation = newALocation;
    }

    /**
     * Read by generateGraphImage as the report subject; set by the component binding before
     * graphIt runs.
     */
    public Object selectedItem() {
        return selectedItem;
    }
    
    public void setSelectedItem(Object newSelectedItem) {
        selectedItem = newSelectedItem;
    }

    public Tech aClient() {
        return aClient;
    }

    public void setAClient(Tech newAClient) {
        aClient = newAClient;
    }

    public Department aDepartment() {
        return aDepartment;
    }

    public void setADepartment(Department newADepartment) {
        aDepartment = newADepartment;
    }

    public ProblemType aProblemType() {
        return aProblemType;
    }

    public void setAProblemType(ProblemType newAProblemType) {
        aProblemType = newAProblemType;
    }

    public TechGroup aTechGroup() {
        return aTechGroup;
    }

    public LocationGroup aLocationGroup() {
        return aLocationGroup;
    }

}
