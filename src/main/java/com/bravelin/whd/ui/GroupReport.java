/*
 * Builds a ticket report grouped by technician, location, department, problem type, tech group or
 * location group, over a date range, as a bar chart, a per-item table and a pooled average.
 * setReportType picks the group and fills the entity, fetch spec and sort names plus the current
 * table row's display strings. makeReport sets the legend and total flags for the chosen subtype
 * and then runs generateGraphImage. generateGraphImage fetches JobTicket rows per group item
 * through one shared bindings dictionary and writes each item's figure into its openTotal. It then
 * fills the chart image, the image map, the display group, jobTotal and openTime. The current-item
 * fields, bindings and title are component state that each run overwrites, so reportType and the
 * selected subtype must be set before makeReport.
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
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.widgets.Chart;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimestamp;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The item lists (techArray() and the others), ec() and the component plumbing are inherited,
 * since none of them are declared in this class.
 */
public class GroupReport extends DetailComponent {

// constants for report subtypes
    public static final int OPEN_JOBS_SUBTYPE		=	1;
    /**
     * Each constant equals the value carried by one ReportSubtype in reportSubtypes;
     * reportSubType() returns that value, and every switch on the subtype in this class compares
     * it against these four.
     */
    public static final int CLOSED_JOBS_SUBTYPE		=	2;
    public static final int AVG_OPEN_TIME_SUBTYPE	=	3;
    public static final int AVG_JOB_TIME_SUBTYPE	=	4;

// main
    public NSMutableArray itemsArray = new NSMutableArray();
    /**
     * Sum of every listed item's openTotal after a run, cut to an int by setJobTotal; for the
     * average subtypes this adds per-item averages, and makeReport clears showTotalJobs for those
     * subtypes.
     */
    public int jobTotal;
    /**
     * Pooled average over every ticket fetched in the last run, held as text such as "1.5 hours"
     * and built by setOpenTime.
     */
    public String openTime;
    public boolean jobsGraph;
    /**
     * Set true by makeReport before a run and set false again by setDefaultAction(true).
     */
    public boolean showGraph;
    /**
     * True only for the open and closed count subtypes, as decided in makeReport.
     */
    public boolean showTotalJobs;
    /**
     * Map markup read from the Chart right after generateBarChart, so it describes the image most
     * recently stored in graphImage.
     */
    public String barChartImageMapHTML;
    public String pieChartImageMapHTML;
    /**
     * Ready-made img attributes naming the client-side maps "#barChartMap" and "#pieChartMap"; by
     * HTML usemap rules each name has to match the name of the map in the markup it is paired
     * with.
     */
    public String imagemap = "ismap useMap='#barChartMap'";
    public String pieImageMap = "ismap useMap='#pieChartMap'";
    public Location aLocation;
    public String title;
    public NSMutableArray openJobsArray;
    /**
     * entityName, fetchSpecName and sortOrderName are always set together by setReportType and
     * stay unchanged for a report type it does not match.
     */
    public String entityName;
    public int reportType;
    public String fetchSpecName;
    public String sortOrderName;
    public String qual;
    /**
     * After each run it holds the items of that run in reportArray order, and jobTotal is summed
     * over its displayedObjects.
     */
    public WODisplayGroup reportDG = new WODisplayGroup();
    /**
     * Current row of the table; setDgItem derives itemDisplay and openTotalDisplay from it using
     * reportType.
     */
    public Object dgItem;
    public String itemDisplay;
    public String openTotalDisplay;
    public boolean openPendingGraph;
    public boolean jobTimeGraph;
    public NSData graphImage;
    /**
     * Setting this true only hides the graph; setDefaultAction turns the flag back to false
     * straight away.
     */
    public boolean defaultAction;

// objects
    public Tech aClient;
    public Department aDepartment;
    public ProblemType aProblemType;
    /**
     * One dictionary is reused for every fetch of a run: it is cleared at the start, the date and
     * subscriber keys are set once, and the per-item key is overwritten on each pass, so each
     * fetch sees only the current item.
     */
    public NSMutableDictionary bindings = new NSMutableDictionary();
    public TechGroup aTechGroup;
    public LocationGroup aLocationGroup;

// date fetch
    public NSTimestamp fromDate;
    /**
     * toDate is the picked end day; generateGraphImage binds an end-of-day copy under "toDate" and
     * leaves this field unchanged.
     */
    public NSTimestamp toDate;

// session preferences
    public Preference aPreference = ((Session)session()).aPreference();


    /**
     * Field initializers, aPreference included, run before this body, which is why the
     * preference's time zone can be read here; the default range is the month so far, e.g. on the
     * 17th at 14:30 it runs from 00:00 on the 1st to 14:30 on the 17th.
     */
    public GroupReport(WOContext context) {
        super(context);

        // Start of the current month in the preference's time zone: the day is set to 1 and the
        // hour, minute, second and millisecond to 0.
        Calendar myCalendar = new GregorianCalendar(TimeZone.getTimeZone(this.aPreference.timeZoneObject().getID()));
        myCalendar.setTime(new Date());
        myCalendar.set(Calendar.DATE,1);
        myCalendar.set(Calendar.HOUR_OF_DAY,0);
        myCalendar.set(Calendar.MINUTE,0);
        myCalendar.set(Calendar.SECOND,0);
        myCalendar.set(Calendar.MILLISECOND,0);
        this.fromDate = new NSTimestamp(myCalendar.getTime());

        // Only the current instant is taken, so the calendar's zone has no effect on toDate
        // itself.
        Calendar toCalendar = new GregorianCalendar(TimeZone.getTimeZone(this.aPreference.timeZoneObject().getID()));
        toCalendar.setTime(new Date());
        this.toDate = new NSTimestamp(toCalendar.getTime());

    } // end constructor


    /**
     * Label and value pair shown in the subtype picker; value must be one of the subtype constants
     * for the switches in this class to match it.
     */
    public static class ReportSubtype {
        public String label;
        public int value;

        ReportSubtype(String label, int value) {
            this.label = label;
            this.value = value;
        } // end constructor
    } // end static class

    /**
     * The order fixes the picker order, and index 0 ("Open Tickets") is the default selection.
     */
    public NSArray reportSubtypes = new NSArray(new ReportSubtype[]{
                new ReportSubtype("Open Tickets",OPEN_JOBS_SUBTYPE),
                new ReportSubtype("Closed Tickets",CLOSED_JOBS_SUBTYPE),
                new ReportSubtype("Average Open Time",AVG_OPEN_TIME_SUBTYPE),
                new ReportSubtype("Average Work Time",AVG_JOB_TIME_SUBTYPE)});

    public ReportSubtype aReportSubtype;
    /**
     * This initializer reads reportSubtypes, so it only works because that field is declared above
     * it; instance initializers run in textual order.
     */
    public ReportSubtype selectedReportSubtype = (ReportSubtype)this.reportSubtypes.objectAtIndex(0);
    /**
     * Set by makeReport to "Average Work Time" for the work-time subtype and to "Average Open
     * Time" for all others.
     */
    public String legendTimeTitle;


    /**
     * Throws a NullPointerException if selectedReportSubtype has been set to null.
     */
    public int reportSubType() { return this.selectedReportSubtype.value; }


    /**
     * Runs the whole report for the current reportType and subtype: for each item it adds the
     * item's key to bindings, fetches its tickets and stores one figure as text in the values
     * array and in the item's openTotal. It then draws the chart from labels and values and
     * computes jobTotal and the pooled openTime over all fetched tickets.
     */
    public void generateGraphImage() {
        
// JobTicket fetches
        NSMutableArray allJobs;
        NSArray reportArray;
        NSArray openJobs;
        NSArray closedJobs;
        NSArray entityJobs;
        
        // Clearing both here keeps items and binding keys from a previous run out of this one,
        // including a per-item key left by a different report type.
        this.itemsArray.removeAllObjects();

        this.bindings.removeAllObjects();

        // With no start date the range starts now.
        if (this.fromDate == null) this.fromDate = new NSTimestamp();

        NSTimestamp toDateEnd;
        // Without a picked end day the range ends at the current instant rather than at the end of
        // a day.
        if (this.toDate == null) {
            this.toDate = new NSTimestamp();
            toDateEnd = this.toDate;
        } else {
            // Moves the end bound to the last second of its day, so a toDate at midnight on the
            // 5th becomes 23:59:59 on the 5th. The field itself is left as it is, so repeated runs
            // do not widen the range.
            Calendar endCalendar = new GregorianCalendar(TimeZone.getTimeZone(this.aPreference.timeZoneObject().getID()));
            endCalendar.setTime(this.toDate);
            endCalendar.set(Calendar.HOUR_OF_DAY,23);
            endCalendar.set(Calendar.MINUTE,59);
            endCalendar.set(Calendar.SECOND,59);
            endCalendar.set(Calendar.MILLISECOND,0);
            toDateEnd = new NSTimestamp(endCalendar.getTime());
        }

        if (this.fromDate != null) {
            this.bindings.setObjectForKey(this.fromDate, "fromDate");
        }

        // The fetch specs see the end-of-day copy under "toDate", not the field.
        if (this.toDate != null) {
            this.bindings.setObjectForKey(toDateEnd, "toDate");
        }

        // Every fetch of the run is limited by the session subscriber's id.
        this.bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");

        allJobs = new NSMutableArray();

        reportArray = new NSArray();
        
        // For a report type matched by no case reportArray stays empty, the loop below does not
        // run and the chart is drawn with no bars.
        switch (this.reportType()) {
            case ReportContainer.TECHNICIAN_REPORT:
                reportArray = this.techArray();
                break;
            case ReportContainer.LOCATION_REPORT:
                reportArray = this.locationArray();
                break;
            case ReportContainer.DEPARTMENT_REPORT:
                reportArray = this.departmentArray();
                break;
            case ReportContainer.PROBLEM_TYPE_REPORT:
                reportArray = this.problemTypeArray();
                break;
            case ReportContainer.TECH_GROUP_REPORT:
                reportArray = this.techGroupArray();
                break;
            case ReportContainer.LOCATION_GROUP_REPORT:
                reportArray = this.locationGroupArray();
                break;
        }
            
        // labels and values are parallel: index i holds the name and the figure of reportArray's
        // item i.
        int itemCount = reportArray.count();

        String[] labels = new String[itemCount];
        String[] values = new String[itemCount];

        for (int i=0; i < itemCount; i++) {
            // Stores the item in its type's current-item field, which the subtype switch below
            // reads, adds it to the table list, takes its chart label and binds it under its
            // type's key.
            switch (this.reportType()) {
                case ReportContainer.TECHNICIAN_REPORT:
                    this.aClient = (Tech)reportArray.objectAtIndex(i);
                    this.itemsArray.addObject(this.aClient);
                    labels[i] = this.aClient.lastName();
                    this.bindings.setObjectForKey(this.aClient, "tech");
                    break;
                case ReportContainer.LOCATION_REPORT:
                    this.aLocation = (Location)reportArray.objectAtIndex(i);
                    this.itemsArray.addObject(this.aLocation);
                    labels[i] = this.aLocation.locationName();
                    this.bindings.setObjectForKey(this.aLocation, "location");
                    break;
                case ReportContainer.DEPARTMENT_REPORT:
                    this.aDepartment = (Department)reportArray.objectAtIndex(i);
                    this.itemsArray.addObject(this.aDepartment);
                    labels[i] = this.aDepartment.name();
                    this.bindings.setObjectForKey(this.aDepartment, "department");
                    break;
                case ReportContainer.PROBLEM_TYPE_REPORT:
                    this.aProblemType = (ProblemType)reportArray.objectAtIndex(i);
                    this.itemsArray.addObject(this.aProblemType);
                    labels[i] = this.aProblemType.reportDisplayName();
                    this.bindings.setObjectForKey(this.aProblemType, "problemType");
                    break;
                case ReportContainer.TECH_GROUP_REPORT:
                    this.aTechGroup = (TechGroup)reportArray.objectAtIndex(i);
                    this.itemsArray.addObject(this.aTechGroup);
                    labels[i] = this.aTechGroup.name();
                    this.bindings.setObjectForKey(this.aTechGroup, "techGroup");
                    break;
                case ReportContainer.LOCATION_GROUP_REPORT:
                    this.aLocationGroup = (LocationGroup)reportArray.objectAtIndex(i);
                    this.itemsArray.addObject(this.aLocationGroup);
                    labels[i] = this.aLocationGroup.name();
                    this.bindings.setObjectForKey(this.aLocationGroup, "locationGroup");
                    break;
            }

            // Every subtype stores its figure as text in values[i] and in the item's openTotal and
            // sets the title; the title text is the same on every pass, so it does not depend on
            // which item comes last.
            switch (this.reportSubType()) {
// total open jobs
                case OPEN_JOBS_SUBTYPE:
                    // The openJobs fetch spec receives the preference's closed and cancelled
                    // status types as well as the date, subscriber and item bindings.
                    this.bindings.setObjectForKey(this.aPreference.statusTypeClosed(), "statusTypeClosed");
                    this.bindings.setObjectForKey(this.aPreference.statusTypeCancelled(), "statusTypeCancelled");
                    openJobs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec(), "JobTicket", "openJobs", this.bindings);
                    allJobs.addObjectsFromArray(openJobs);
                    // The count goes into the chart and the table as text, e.g. 4 matching tickets
                    // give "4".
                    String openTotal = new Integer(openJobs.count()).toString();
                    values[i] = openTotal;
                    switch (this.reportType()) {
                        case ReportContainer.TECHNICIAN_REPORT:
                            this.aClient.setOpenTotal(openTotal);
                            this.title = "Open Tickets by Technician";
                            break;
                        case ReportContainer.LOCATION_REPORT:
                            this.aLocation.setOpenTotal(openTotal);
                            this.title = "Open Tickets by Location";
                            break;
                        case ReportContainer.DEPARTMENT_REPORT:
                            this.aDepartment.setOpenTotal(openTotal);
                            this.title = "Open Tickets by Department";
                            break;
                        case ReportContainer.PROBLEM_TYPE_REPORT:
                            this.aProblemType.setOpenTotal(openTotal);
                            this.title = "Open Tickets by Problem Type";
                            break;
                        case ReportContainer.TECH_GROUP_REPORT:
                            this.aTechGroup.setOpenTotal(openTotal);
                            this.title = "Open Tickets by Tech Group";
                            break;
                        case ReportContainer.LOCATION_GROUP_REPORT:
                            this.aLocationGroup.setOpenTotal(openTotal);
                            this.title = "Open Tickets by Location Group";
                            break;
                    }
                    break;
                case CLOSED_JOBS_SUBTYPE:
// total closed jobs
                    this.bindings.setObjectForKey(this.aPreference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
                    closedJobs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec(), "JobTicket", "closedJobs", this.bindings);
                    allJobs.addObjectsFromArray(closedJobs);
                    // As with every subtype, the figure goes into the item's openTotal, which the
                    // table row and the jobTotal sum read.
                    String closedTotal = new Integer(closedJobs.count()).toString();
                    values[i] = closedTotal;
                    switch (this.reportType()) {
                        case ReportContainer.TECHNICIAN_REPORT:
                            this.aClient.setOpenTotal(closedTotal);
                            this.title = "Closed Tickets by Technician";
                            break;
                        case ReportContainer.LOCATION_REPORT:
                            this.aLocation.setOpenTotal(closedTotal);
                            this.title = "Closed Tickets by Location";
                            break;
                        case ReportContainer.DEPARTMENT_REPORT:
                            this.aDepartment.setOpenTotal(closedTotal);
                            this.title = "Closed Tickets by Department";
                            break;
                        case ReportContainer.PROBLEM_TYPE_REPORT:
                            this.aProblemType.setOpenTotal(closedTotal);
                            this.title = "Closed Tickets by Problem Type";
                            break;
                        case ReportContainer.TECH_GROUP_REPORT:
                            this.aTechGroup.setOpenTotal(closedTotal);
                            this.title = "Closed Tickets by Tech Group";
                            break;
                        case ReportContainer.LOCATION_GROUP_REPORT:
                            this.aLocationGroup.setOpenTotal(closedTotal);
                            this.title = "Closed Tickets by Location Group";
                            break;
                    }
                    break;
                case AVG_OPEN_TIME_SUBTYPE:
// average time open for jobs
                    entityJobs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec(), "JobTicket", "entityJobs", this.bindings);
                    allJobs.addObjectsFromArray(entityJobs);
                    // With no tickets for the item the average is skipped and "0" is reported
                    // instead.
                    if (entityJobs.count() != 0) {
                        for (int j=0; j<entityJobs.count(); j++) {
                            JobTicket aTicket = (JobTicket)entityJobs.objectAtIndex(j);

                            // openTime() is invoked on every ticket before the openMinutes average
                            // below is read.
                            aTicket.openTime();
                        } // end for loop

                        // The minutes are averaged and shown as hours to one decimal, e.g. tickets
                        // open 90 and 150 minutes average 120 minutes, giving 2.0 hours and the
                        // text "2.0".
                        Number avgMinutes = (Number)entityJobs.valueForKeyPath("@avg.openMinutes");
                        Float avgHours = new Float(avgMinutes.floatValue() / 60.0f);
                        NSNumberFormatter formatter = new NSNumberFormatter();
                        formatter.setPattern("0.0");
                        String hours = formatter.stringForObjectValue(avgHours);
                        values[i] = hours;
                        switch (this.reportType()) {
                            case ReportContainer.TECHNICIAN_REPORT:
                                this.aClient.setOpenTotal(hours);
                                this.title = "Average Open Time (hours) by Technician";
                                break;
                            case ReportContainer.LOCATION_REPORT:
                                this.aLocation.setOpenTotal(hours);
                                this.title = "Average Open Time (hours) by Location";
                                break;
                            case ReportContainer.DEPARTMENT_REPORT:
                                this.aDepartment.setOpenTotal(hours);
                                this.title = "Average Open Time (hours) by Department";
                                break;
                            case ReportContainer.PROBLEM_TYPE_REPORT:
                                this.aProblemType.setOpenTotal(hours);
                                this.title = "Average Open Time (hours) by Problem Type";
                                break;
                            case ReportContainer.TECH_GROUP_REPORT:
                                this.aTechGroup.setOpenTotal(hours);
                                this.title = "Average Open Time (hours) by Tech Group";
                                break;
                            case ReportContainer.LOCATION_GROUP_REPORT:
                                this.aLocationGroup.setOpenTotal(hours);
                                this.title = "Average Open Time (hours) by Location Group";
                                break;
                        }
                    } else {
                        values[i] = "0";
                        switch (this.reportType()) {
                            case ReportContainer.TECHNICIAN_REPORT:
                                this.aClient.setOpenTotal("0");
                                this.title = "Average Open Time (hours) by Technician";
                                break;
                            case ReportContainer.LOCATION_REPORT:
                                this.aLocation.setOpenTotal("0");
                                this.title = "Average Open Time (hours) by Location";
                                break;
                            case ReportContainer.DEPARTMENT_REPORT:
                                this.aDepartment.setOpenTotal("0");
                                this.title = "Average Open Time (hours) by Department";
                                break;
                            case ReportContainer.PROBLEM_TYPE_REPORT:
                                this.aProblemType.setOpenTotal("0");
                                this.title = "Average Open Time (hours) by Problem Type";
                                break;
                            case ReportContainer.TECH_GROUP_REPORT:
                                this.aTechGroup.setOpenTotal("0");
                                this.title = "Average Open Time (hours) by Tech Group";
                                break;
                            case ReportContainer.LOCATION_GROUP_REPORT:
                                this.aLocationGroup.setOpenTotal("0");
                                this.title = "Average Open Time (hours) by Location Group";
                                break;
                        }
                    }
                    break;
                case AVG_JOB_TIME_SUBTYPE:
// average job time for jobs
                    this.bindings.setObjectForKey(this.aPreference.statusTypeClosed().statusTypeId(), "closedStatusTypeId");
                    // Fetches through the "jobTime" spec with the closed status id bound, adding
                    // this item's tickets to allJobs for the pooled average.
                    closedJobs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec(), "JobTicket", "jobTime", this.bindings);
                    allJobs.addObjectsFromArray(closedJobs);
                    if (closedJobs.count() != 0) {
                        for (int j=0; j<closedJobs.count(); j++) {
                            JobTicket aTicket = (JobTicket)closedJobs.objectAtIndex(j);
                        } // end for loop

                        // Work time stays in whole minutes, e.g. tickets of 40 and 50 minutes give
                        // "45", while the pooled openTime below is shown in hours.
                        NSNumberFormatter formatter = new NSNumberFormatter();
                        formatter.setPattern("0");
                        Number jobTime = (Number)closedJobs.valueForKeyPath("@avg.jobTime");
                        values[i] = formatter.stringForObjectValue(jobTime);
                        switch (this.reportType()) {
                            case ReportContainer.TECHNICIAN_REPORT:
                                this.aClient.setOpenTotal(formatter.stringForObjectValue(jobTime));
                                this.title = "Average Work Time (minutes) by Technician";
                                break;
                            case ReportContainer.LOCATION_REPORT:
                                this.aLocation.setOpenTotal(formatter.stringForObjectValue(jobTime));
                                this.title = "Average Work Time (minutes) by Location";
                                break;
                            case ReportContainer.DEPARTMENT_REPORT:
                                this.aDepartment.setOpenTotal(formatter.stringForObjectValue(jobTime));
                                this.title = "Average Work Time (minutes) by Department";
                                break;
                            case ReportContainer.PROBLEM_TYPE_REPORT:
                                this.aProblemType.setOpenTotal(formatter.stringForObjectValue(jobTime));
                                this.title = "Average Work Time (minutes) by Problem Type";
                                break;
                            case ReportContainer.TECH_GROUP_REPORT:
                                this.aTechGroup.setOpenTotal(formatter.stringForObjectValue(jobTime));
                                this.title = "Average Work Time (minutes) by Tech Group";
                                break;
                            case ReportContainer.LOCATION_GROUP_REPORT:
                                this.aLocationGroup.setOpenTotal(formatter.stringForObjectValue(jobTime));
                                this.title = "Average Work Time (minutes) by Location Group";
                                break;
                        }
                    } else {
                        // An item with no tickets shows "0" in both the chart and the table.
                        values[i] = "0";
                        switch (this.reportType()) {
                            case ReportContainer.TECHNICIAN_REPORT:
                                this.aClient.setOpenTotal("0");
                                this.title = "Average Work Time (minutes) by Technician";
                                break;
                            case ReportContainer.LOCATION_REPORT:
                                this.aLocation.setOpenTotal("0");
                                this.title = "Average Work Time (minutes) by Location";
                                break;
                            case ReportContainer.DEPARTMENT_REPORT:
                                this.aDepartment.setOpenTotal("0");
                                this.title = "Average Work Time (minutes) by Department";
                                break;
                            case ReportContainer.PROBLEM_TYPE_REPORT:
                                this.aProblemType.setOpenTotal("0");
                                this.title = "Average Work Time (minutes) by Problem Type";
                                break;
                            case ReportContainer.TECH_GROUP_REPORT:
                                this.aTechGroup.setOpenTotal("0");
                                this.title = "Average Work Time (minutes) by Tech Group";
                                break;
                            case ReportContainer.LOCATION_GROUP_REPORT:
                                this.aLocationGroup.setOpenTotal("0");
                                this.title = "Average Work Time (minutes) by Location Group";
                                break;
                        }
                    }
                    break;
            }
        } // end for loop

        // The bar chart is 500 wide and uses the title from the loop; if reportArray was empty,
        // title keeps whatever value it had before this run.
        Chart chart = new Chart();
        this.setGraphImage(chart.generateBarChart(500,0,this.title,new NSArray(labels),new NSArray(values),new Color(23,120,217),new Color(107,176,246)));
        // The image and its map come from the same Chart object, so the map's regions match the
        // bars just drawn.
        this.setBarChartImageMapHTML(chart.getMapHTML());

        // The display group gets the same items, in the same order, as the chart bars.
        this.reportDG.setObjectArray(this.itemsArray);

        // Sums openTotal over the listed items, e.g. open totals "3", "5" and "0" give a jobTotal
        // of 8.
        this.setJobTotal((Number)this.reportDG.displayedObjects().valueForKeyPath("@sum.openTotal"));

        // allJobs gathers every ticket fetched for every item; it is not de-duplicated, so a
        // ticket fetched for two items is counted twice in the averages below.
        for (int i=0; i<allJobs.count(); i++) {
            JobTicket aTicket = (JobTicket)allJobs.objectAtIndex(i);
            // openTime() is invoked on every gathered ticket before the openMinutes or jobTime
            // average is read.
            aTicket.openTime();
        }

        // This is a pooled average over all tickets, not an average of the per-item figures: one
        // item with a 60-minute ticket and one with 120 and 180 give 120 minutes ("2.0 hours"),
        // not 90.
        switch (this.reportSubType()) {
            case AVG_JOB_TIME_SUBTYPE:
                if (allJobs.count() != 0) {
                    // Job time is averaged in minutes and turned into hours by setOpenTime, e.g.
                    // 90 minutes become "1.5 hours".
                    this.setOpenTime((Number)allJobs.valueForKeyPath("@avg.jobTime"));
                } else {
                    // An empty allJobs gives "0.0 hours".
                    this.setOpenTime(new Integer(0));
                }
                break;
            default:
                if (allJobs.count() != 0) {
                    this.setOpenTime((Number)allJobs.valueForKeyPath("@avg.openMinutes"));
                } else {
                    this.setOpenTime(new Integer(0));
                }
                break;
        }

    } // end public void generateGraphImage


    public com.webobjects.foundation.NSData graphImage() { return this.graphImage; }

    public void setGraphImage(com.webobjects.foundation.NSData newGraphImage) { this.graphImage = newGraphImage; }


    public boolean defaultAction() { return this.defaultAction; }

    /**
     * Only a true value does anything: the graph is hidden and the nested call with false just
     * stores false, so the flag never stays true.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        this.defaultAction = newDefaultAction;
        if (this.defaultAction) {
            this.setShowGraph(false);
            this.setDefaultAction(false);
        }
    } // end void setDefaultAction


    public int jobTotal() { return this.jobTotal; }

    /**
     * intValue drops any fraction, e.g. a sum of 7.9 becomes 7, and a null argument throws a
     * NullPointerException.
     */
    public void setJobTotal(Number newJobTotal) {
        this.jobTotal = newJobTotal.intValue();
    } // end void setJobTotal


    /**
     * Takes minutes and stores hours to one decimal with " hours" appended, e.g. 90 gives "1.5
     * hours".
     */
    public void setOpenTime(Number avgMinutes) {
        String time = null;
        NSNumberFormatter formatter = new NSNumberFormatter();
        formatter.setPattern("0.0");
        Float hours = new Float(avgMinutes.floatValue() / (float)60);
        time = formatter.stringForObjectValue(hours);
        time = time + " hours";
        this.openTime = time;
    } // end void setOpenTime


    public String openTime() {
        return this.openTime;
    } // end public String openTime


    public boolean jobsGraph() { return this.jobsGraph; }

    public void setJobsGraph(boolean newJobsGraph) { this.jobsGraph = newJobsGraph; }


    public boolean showGraph() { return this.showGraph; }

    public void setShowGraph(boolean newShowGraph) { this.showGraph = newShowGraph; }


    public String barChartImageMapHTML() { return this.barChartImageMapHTML; }

    public void setBarChartImageMapHTML(String newBarChartImageMapHTML) { this.barChartImageMapHTML = newBarChartImageMapHTML; }


    public String pieChartImageMapHTML() { return this.pieChartImageMapHTML; }

    public void setPieChartImageMapHTML(String newPieChartImageMapHTML) { this.pieChartImageMapHTML = newPieChartImageMapHTML; }


    /**
     * Action for the report button: it sets the legend title and the total-jobs flag from the
     * subtype, shows the graph and runs generateGraphImage, so the fields the page reads are all
     * filled before it is drawn again.
     */
    public com.webobjects.appserver.WOComponent makeReport() {

        switch (this.reportSubType()) {
            case AVG_JOB_TIME_SUBTYPE:
                this.legendTimeTitle = "Average Work Time";
                break;
            default:
                this.legendTimeTitle = "Average Open Time";
                break;
        }

        // Totals are only shown for the two count subtypes, where summing the per-item figures
        // gives a ticket count.
        switch (this.reportSubType()) {
            case OPEN_JOBS_SUBTYPE:
            case CLOSED_JOBS_SUBTYPE:
                this.showTotalJobs = true;
                break;
            default:
                this.showTotalJobs = false;
                break;
        }
        
        this.setShowGraph(true);

        this.generateGraphImage();

        // Returning null from a WebObjects action keeps the current page, which then shows the new
        // report.
        return null;
    } // end public WOComponent makeReport


    public Location aLocation() { return this.aLocation; }

    public void setALocation(Location newALocation) { this.aLocation = newALocation; }


    public String entityName() { return this.entityName; }

    public void setEntityName(String newEntityName) { this.entityName = newEntityName; }


    public int reportType() { return this.reportType; }

    /**
     * Sets the report type and, for each known type, the entity name, fetch spec name and sort
     * key; an unknown type changes only reportType.
     */
    public void setReportType(int newReportType) {
        this.reportType = newReportType;

        switch (this.reportType) {
            case ReportContainer.TECHNICIAN_REPORT:
                this.setEntityName("Tech");
                this.setFetchSpecName("Technicians");
                this.setSortOrderName("lastName");
                // dgItem is taken from the current-item field of the new type, which is null until
                // a run has filled it; setDgItem leaves the display strings alone for null.
                this.setDgItem(this.aClient());
                break;
            case ReportContainer.LOCATION_REPORT:
                this.setEntityName("Location");
                this.setFetchSpecName("Locations");
                this.setSortOrderName("locationName");
                this.setDgItem(this.aLocation());
                break;
            case ReportContainer.DEPARTMENT_REPORT:
                this.setEntityName("Department");
                this.setFetchSpecName("Departments");
                this.setSortOrderName("name");
                this.setDgItem(this.aDepartment());
                break;
            case ReportContainer.PROBLEM_TYPE_REPORT:
                this.setEntityName("ProblemType");
                this.setFetchSpecName("ProblemTypes");
                this.setSortOrderName("problemTypeName");
                this.setDgItem(this.aProblemType());
                break;
            case ReportContainer.TECH_GROUP_REPORT:
                this.setEntityName("TechGroup");
                this.setFetchSpecName("TechGroups");
                this.setSortOrderName("name");
                this.setDgItem(this.aTechGroup());
                break;
            case ReportContainer.LOCATION_GROUP_REPORT:
                this.setEntityName("LocationGroup");
                this.setFetchSpecName("LocationGroups");
                this.setSortOrderName("name");
                this.setDgItem(this.aLocationGroup());
                break;
        }
        
    } // end public void setReportType


    public String fetchSpecName() { return this.fetchSpecName; }

    public void setFetchSpecName(String newFetchSpecName) { this.fetchSpecName = newFetchSpecName; }


    public String sortOrderName() { return this.sortOrderName; }

    public void setSortOrderName(String newSortOrderName) { this.sortOrderName = newSortOrderName; }


    public String qual() { return this.qual; }

    public void setQual(String newQual) { this.qual = newQual; }


    public Object dgItem() { return this.dgItem; }

    /**
     * Reads reportType to choose the cast, so reportType must already be set to the type of the
     * new item, as setReportType does before calling this; a mismatch throws a ClassCastException.
     */
    public void setDgItem(Object newDgItem) {
        this.dgItem = newDgItem;

        if (this.dgItem != null) {
            switch (this.reportType()) {
                case ReportContainer.TECHNICIAN_REPORT:
                    // The table shows the tech as lastFirst(), while the chart labels use
                    // lastName() only.
                    this.setItemDisplay(((Tech)this.dgItem()).lastFirst());
                    this.setOpenTotalDisplay(((Tech)this.dgItem()).openTotal());
                    break;
                case ReportContainer.LOCATION_REPORT:
                    this.setItemDisplay(((Location)this.dgItem()).locationName());
                    this.setOpenTotalDisplay(((Location)this.dgItem()).openTotal());
                    break;
                case ReportContainer.DEPARTMENT_REPORT:
                    this.setItemDisplay(((Department)this.dgItem()).name());
                    this.setOpenTotalDisplay(((Department)this.dgItem()).openTotal());
                    break;
                case ReportContainer.PROBLEM_TYPE_REPORT:
                    // Problem types use detailDisplayName() in the table, while the chart uses
                    // reportDisplayName().
                    this.setItemDisplay(((ProblemType)this.dgItem()).detailDisplayName());
                    this.setOpenTotalDisplay(((ProblemType)this.dgItem()).openTotal());
                    break;
                case ReportContainer.TECH_GROUP_REPORT:
                    this.setItemDisplay(((TechGroup)this.dgItem()).name());
                    this.setOpenTotalDisplay(((TechGroup)this.dgItem()).openTotal());
                    break;
                case ReportContainer.LOCATION_GROUP_REPORT:
                    this.setItemDisplay(((LocationGroup)this.dgItem()).name());
                    this.setOpenTotalDisplay(((LocationGroup)this.dgItem()).openTotal());
                    break;
            }
        }

    } // end public void setDgItem


    public String itemDisplay() { return this.itemDisplay; }

    public void setItemDisplay(String newItemDisplay) { this.itemDisplay = newItemDisplay; }


    public String openTotalDisplay() { return this.openTotalDisplay; }

    public void setOpenTotalDisplay(String newOpenTotalDisplay) { this.openTotalDisplay = newOpenTotalDisplay; }


    public boolean openPendingGraph() { return this.openPendingGraph; }

    public void setOpenPendingGraph(boolean newOpenPendingGraph) { this.openPendingGraph = newOpenPendingGraph; }


    public boolean jobTimeGraph() { return this.jobTimeGraph; }

    public void setJobTimeGraph(boolean newJobTimeGraph) { this.jobTimeGraph = newJobTimeGraph; }


    public Tech aClient() { return this.aClient; }

    public void setAClient(Tech newAClient) { this.aClient = newAClient; }


    public Department aDepartment() { return this.aDepartment; }

    public void setADepartment(Department newADepartment) { this.aDepartment = newADepartment; }


    public ProblemType aProblemType() { return this.aProblemType; }

    public void setAProblemType(ProblemType newAProblemType) { this.aProblemType = newAProblemType; }


    /**
     * aTechGroup and aLocationGroup have getters here but no setters; generateGraphImage assigns
     * both fields directly.
     */
    public TechGroup aTechGroup() { return this.aTechGroup; }


    public LocationGroup aLocationGroup() { return this.aLocationGroup; }


} // end public class GroupReport
