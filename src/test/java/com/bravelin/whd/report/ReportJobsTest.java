/*
 * Sets up a billing-enabled database with three tickets of the admin tech and one billed note,
 * signs in as admin once for the class, and exercises the reports: the individual, group and
 * billing pages, the report list with its plug-in registry, the ticket, billing and composite
 * plug-in reports, and the survey report. Every test goes through one shared TestHost session.
 * newReport opens ReportList, saves a report through ReportEditor and leaves it as the list's
 * chosen report, so the run, print and PDF actions that follow act on it. Child components are
 * attached to their parents with TestHost.embed, with binding names mapped to parent keys.
 */
package com.bravelin.whd.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.whd.BillingRate;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TestHost;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.ui.AnswerTypeSelector;
import com.bravelin.whd.ui.BillingReport;
import com.bravelin.whd.ui.BillingReportTSV;
import com.bravelin.whd.ui.DOAPartsSummaryTSV;
import com.bravelin.whd.ui.GroupReport;
import com.bravelin.whd.ui.IndividualReport;
import com.bravelin.whd.ui.Main;
import com.bravelin.whd.ui.ReportContainer;
import com.bravelin.whd.ui.SurveyReport;
import com.bravelin.whd.ui.SurveyReportChart;
import com.bravelin.whd.ui.SurveyReportFilterComponent;
import com.bravelin.whd.ui.SurveyReportQuestionData;
import com.bravelin.whd.ui.TextResponsesPopup;
import com.bravelin.whd.Report;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.report.billing.BillingReportComponent;
import com.bravelin.whd.report.billing.BillingReportDetailsTab;
import com.bravelin.whd.report.billing.BillingReportGenerator;
import com.bravelin.whd.report.billing.BillingReportPlugInTSV;
import com.bravelin.whd.report.billing.BillingReportTable;
import com.bravelin.whd.report.billing.BillingReportTechCategory;
import com.bravelin.whd.report.billing.DOAPartsSummaryPlugInTSV;
import com.bravelin.whd.report.composite.CompositeReport;
import com.bravelin.whd.report.composite.CompositeReportComponent;
import com.bravelin.whd.report.composite.CompositeReportDetailsTab;
import com.bravelin.whd.report.ticket.CategoryResultsChart;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.DayOfWeekCategories;
import com.bravelin.whd.report.ticket.StatusTypeCategory;
import com.bravelin.whd.report.ticket.StatusTypeFilter;
import com.bravelin.whd.report.ticket.TicketCategoryResultsBuilder;
import com.bravelin.whd.report.ticket.TicketReport;
import com.bravelin.whd.report.ticket.TicketReportComponent;
import com.bravelin.whd.report.ticket.TicketReportDetailsTab;
import com.bravelin.whd.report.ticket.TicketReportFiltersTab;
import com.bravelin.whd.report.ticket.TicketReportListPopup;
import com.bravelin.whd.report.ticket.TicketReportPDF;
import com.bravelin.whd.report.ticket.TicketReportTable;
import com.bravelin.whd.report.ticket.TicketReportTableCell;
import com.bravelin.widgets.Chart;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reports, signed in as the admin tech, over the tickets the setup saves. */
public class ReportJobsTest {

    /**
     * Shared by every test, so the session and what its pages hold carry over from one test to the
     * next.
     */
    private static TestHost browser;
    /**
     * The admin tech as an object of the session's default editing context, passed to the report
     * classes as the tech they run for.
     */
    private static Tech admin;

    /** Three tickets of the admin tech this month: two open (60 and 30 minutes), one closed (90 minutes billed). */
    @BeforeClass
    public static void startWithTickets() throws Throwable {
        TestHost.startWithNewDatabase("whd_reports");
        EOEditingContext ec = new EOEditingContext();
        Tech tech = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "loginId", "admin");
        Preference preference = tech.subscriber().preference();
        // Billing is turned on and one rate of 60.00 made; the closed ticket's note bills 90
        // minutes at that rate, and the billing tests expect 90.00 from it.
        preference.setBillingEnabled(1);
        BillingRate rate = (BillingRate) EOUtilities.createAndInsertInstance(ec, "BillingRate");
        rate.setRateName("Standard");
        rate.setRateValue(new BigDecimal("60.00"));
        rate.setSubscriberId(preference.subscriberId());
        rate.setIsTravel(0);
        // Job times add up to 60 + 30 + 90 = 180 minutes; tickets 0 and 1 are open, ticket 2 is
        // closed with a close date of now.
        int[] minutes = {60, 30, 90};
        for (int i = 0; i < minutes.length; i++) {
            JobTicket ticket = new JobTicket();
            ec.insertObject(ticket);
            ticket.setSubscriber(tech.subscriber());
            ticket.setPrioritytype(preference.defaultPriority());
            ticket.setSubject("Printer jam " + i);
            ticket.setClientTech(tech);
            ticket.setJobTime(minutes[i]);
            ticket.setStatustype(i < 2 ? preference.statusTypeOpen() : preference.statusTypeClosed());
            if (i == 2) {
                ticket.setCloseDate(new NSTimestamp());
                TechNote note = (TechNote) EOUtilities.createAndInsertInstance(ec, "TechNote");
                note.setNoteText("Replaced the roller");
                note.setDate(new NSTimestamp());
                note.setBillingMinutes(minutes[i]);
                note.setBillingRate(rate);
                note.setClientTech(tech);
                note.updateNoteCost();
                ticket.addObjectToBothSidesOfRelationshipWithKey(note, "technotes");
            }
        }
        ec.saveChanges();
        browser = new TestHost();
        Main main = (Main) browser.page("Main");
        main.loginId = "admin";
        main.password = "admin";
        // authenticate must return a page; the admin object is then taken into the session's
        // editing context, the one the session's pages fetch into.
        assertNotNull(browser.click(main, "authenticate"));
        admin = (Tech) EOUtilities.localInstanceOfObject(browser.context().session().defaultEditingContext(), tech);
    }

    private static void assertImage(NSData image) throws Exception {
        // ImageIO.read returns null when no reader recognises the bytes, so this checks that the
        // data decodes as an image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(image.bytes())));
    }

    private static WOComponent reportTab(String action) {
        // The container's action picks a report page, componentName says which page to fetch from
        // the browser, and the report is switched to the technician report type before the caller
        // acts on it.
        ReportContainer container = (ReportContainer) browser.page("ReportContainer");
        browser.click(container, action);
        WOComponent report = browser.page(container.componentName());
        report.takeValueForKey(ReportContainer.TECHNICIAN_REPORT, "reportType");
        return report;
    }

    @Test
    public void individualChartCountsTheTechsTicketsByStatus() throws Exception {
        IndividualReport report = (IndividualReport) reportTab("goIndividual");
        report.takeValueForKey(admin, "selectedItem");
        browser.click(report, "graphIt");
        // Three tickets in all; the first legend row counts the 2 open ones, and 180 minutes of
        // job time read as 3.0 hours.
        assertEquals(3, report.jobTotal());
        assertEquals("2", ((IndividualReport.LegendRow) report.legendRows.objectAtIndex(0)).value);
        assertEquals("3.0 hours", report.totalWorkTime);
        assertImage(report.graphImage());
    }

    @Test
    public void pieSliceStartsWhereThePreviousEnds() throws Exception {
        Chart chart = new Chart();
        // Values 76 and 24 out of 100 give two slices; getMapHTML holds one image-map area per
        // slice, split below on the COORDS=' that opens each area's coordinates.
        assertImage(chart.generatePieChart(450, 325, "Tickets", 100, new NSArray<>(new String[] {"Open", "Closed"}),
                new NSArray<>(new String[] {"76", "24"}), null, null));
        String[] areas = chart.getMapHTML().split("COORDS='");
        // The open area is cut at its closing quote and its last x,y pair must equal the closed
        // area's numbers at indices 2 and 3, where that slice begins; the closed area isn't cut,
        // as only those two numbers are read.
        String[] open = areas[1].substring(0, areas[1].indexOf('\'')).split(",");
        String[] closed = areas[2].split(",");
        assertEquals(open[open.length - 2] + "," + open[open.length - 1], closed[2] + "," + closed[3]);
    }

    @Test
    public void groupChartShowsOpenTicketsPerTech() throws Exception {
        GroupReport report = (GroupReport) reportTab("goGroup");
        browser.click(report, "makeReport");
        // Only the two open tickets count here.
        assertEquals(2, report.jobTotal());
        assertImage(report.graphImage());
    }

    @Test
    public void billingReportTotalsTheClosedTicket() throws Exception {
        BillingReport report = (BillingReport) reportTab("goBilling");
        browser.click(report, "createReport");
        BillingReport.BillingReportItem item = (BillingReport.BillingReportItem) report.billingReportItems.objectAtIndex(0);
        assertEquals(1, item.jobCount);
        // compareTo ignores scale, so 90 and 90.00 compare equal where equals would not.
        assertEquals(0, new BigDecimal("90.00").compareTo(item.noteItem.laborCost));
        assertEquals(0, new BigDecimal("90.00").compareTo(item.netTotal));
        BillingReportTSV tsv = (BillingReportTSV) browser.click(report, "makeSpreadsheet");
        // The spreadsheet page must get the very items array the report built.
        assertEquals(report.billingReportItems, tsv.billingReportItems);
        assertTrue(tsv.generateResponse().headerForKey("content-disposition").contains("WHD_Billing.tsv"));
        assertTrue(browser.click(report, "makeDoaPartsSpreadsheet") instanceof DOAPartsSummaryTSV);
    }

    /** A new report of the plug-in with that id, named and saved through ReportList's editor. */
    private static ReportList list;

    /**
     * Each call replaces the shared list with a newly opened ReportList; the editor's four
     * bindings map to keys of the same names on it. The report's date range is relative, from 0
     * months back with rounding on. saveAction is clicked whatever the name, and list.aReport is
     * set to the editor's report afterwards either way, so the later actions of a test act on the
     * report made last.
     */
    private static ReportEditor newReport(int reportId, String name) {
        list = (ReportList) browser.page("ReportList");
        browser.click(list, "newAction");
        ReportEditor editor = TestHost.embed((ReportEditor) browser.page("ReportEditor"), list, new NSDictionary<>(
                new String[] {"listDG", "ec", "dialogMessageObject", "saveAction"}, new String[] {"listDG", "ec", "dialogMessageObject", "saveAction"}));
        editor.setSelectedReportDescriptor(ReportRegistry.getDefaultInstance().getDescriptor(reportId));
        editor.report().setName(name);
        editor.report().setIsDateRangeRelativeBoolean(true);
        editor.report().setIsDateRoundingEnabledBoolean(true);
        editor.report().setFromTimePeriod(new MDSTimePeriod(0, MDSTimePeriod.MONTHS));
        browser.click(editor, "saveAction");
        list.aReport = editor.report();
        return editor;
    }

    @Test
    public void reportListSavesRunsPrintsAndMakesAPdf() {
        // The registry must list exactly these three descriptors, in this order, before any report
        // is made.
        assertEquals("(\"Billing Report\": com.bravelin.whd.report.billing.BillingReportEngine, \"Composite Report\": com.bravelin.whd.report.composite.CompositeReportEngine, "
                + "\"Ticket Report\": com.bravelin.whd.report.ticket.TicketReportEngine)", ReportRegistry.getDefaultInstance().getDescriptors().toString());
        newReport(1, "Tickets by status");
        Report saved = (Report) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Report", "name", "Tickets by status");
        // Id 1 was given to newReport, and the run below must give a TicketReportComponent for it.
        assertEquals(1, saved.reportTypeId().intValue());

        // Run, print and PDF all act on list.aReport, which newReport set.
        browser.click(list, "runReportAction");
        assertTrue(list.reportComponentInstance instanceof TicketReportComponent);
        assertNotNull(list.reportComponentInstance.generateResponse());
        ReportPrintView print = (ReportPrintView) browser.click(list, "printReportAction");
        assertEquals("Tickets by status", print.valueForKey("title"));
        WOActionResults pdf = browser.click(list, "actionGeneratePDF");
        // The PDF's file name is the report's name.
        assertTrue(pdf.generateResponse().headerForKey("content-disposition").contains("Tickets by status.pdf"));
    }

    @Test
    public void reportGroupsSaveAGroupWithItsReports() {
        // The report is saved first, so it can be added to the group once the group itself has
        // been saved.
        Report report = newReport(1, "Grouped report").report();
        ReportGroups groups = (ReportGroups) browser.page("ReportGroups");
        browser.click(groups, "newAction");
        ReportGroupEditor editor = TestHost.embed((ReportGroupEditor) browser.page("ReportGroupEditor"), groups, new NSDictionary<>(
                new String[] {"listDG", "ec", "dialogMessageObject", "saveAction"}, new String[] {"listDG", "ec", "dialogMessageObject", "saveAction"}));
        editor.reportGroup().setName("Monthly");
        browser.click(editor, "saveAction");
        ReportGroupReports reports = TestHost.embed((ReportGroupReports) browser.page("ReportGroupReports"), editor,
                new NSDictionary<>(new String[] {"ec", "reportGroup"}, new String[] {"ec", "reportGroup"}));
        browser.click(reports, "addReport");
        // The report is brought into the editor's context first, as selectedReports holds objects
        // of that context.
        reports.selectedReports.addObject(EOUtilities.localInstanceOfObject(reports.ec(), report));
        browser.click(reports, "saveAction");
        Report saved = (Report) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Report", "name", "Grouped report");
        assertEquals("Monthly", saved.reportGroup().name());
    }

    @Test
    public void reportWithoutNameIsNotSaved() {
        // With an empty name the list's dialog must show an error and no report with an empty name
        // may reach the database.
        newReport(1, "");
        assertTrue(list.dialogMessageObject().isShowingErrorMessage());
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(new EOEditingContext(), "Report", "name", "").count());
    }

    @Test
    public void plugInWhoseEngineCannotBeMadeIsLeftOut() throws Exception {
        File folder = Files.createTempDirectory("reports").toFile();
        File plugin = new File(folder, "broken");
        assertTrue(plugin.mkdir());
        // A plug-in folder whose properties name java.lang.Object as the report engine.
        Files.write(new File(plugin, "Report.properties").toPath(),
                "reportId=990\nreportName=Broken Report\nreportEngine=java.lang.Object\nreportTabs=\n".getBytes(StandardCharsets.ISO_8859_1));
        ReportRegistry.getDefaultInstance().loadReports(folder);

        // loadReports must leave the plug-in out rather than fail: id 990 has no descriptor, and
        // the editor still offers only the three names the registry listed before.
        assertNull(ReportRegistry.getDefaultInstance().getDescriptor(990));
        ReportEditor editor = newReport(1, "After a broken plug-in");
        assertEquals(new NSArray<>(new String[] {"Billing Report", "Composite Report", "Ticket Report"}), editor.reportDescriptors().valueForKey("reportName"));
    }

    /**
     * Runs the report saved last as ReportList does. Its component's template, which would show
     * the results, is absent: the results are built as the component builds them for it.
     */
    private static TicketReport runTicketReport() {
        // Running makes the list create the report's component, whose TicketReport carries the
        // saved settings.
        browser.click(list, "runReportAction");
        return ((TicketReportComponent) list.reportComponentInstance).ticketReport();
    }

    @Test
    public void groupingClearedOnASavedReportStaysCleared() {
        ReportEditor editor = newReport(1, "Open tickets grouped by status");
        // The first tab is the details tab; its TicketReport edits the report newReport just
        // saved.
        TicketReportDetailsTab details = (TicketReportDetailsTab) editor.tabComponents().objectAtIndex(0);
        details.ticketReport().setMajorCategory(new StatusTypeCategory());
        details.ticketReport().setGroupingCategory(new StatusTypeCategory());
        browser.click(details, "saveAction");
        EOEditingContext ec = new EOEditingContext();
        // Reopened over the saved report in a new context, the grouping must have been stored;
        // clearing it and saving must store the clearing too, as a reread in a further context
        // shows, while the major category stays.
        TicketReport saved = new TicketReport((Report) EOUtilities.localInstanceOfObject(ec, list.aReport), admin);
        assertNotNull(saved.groupingCategory());
        saved.setGroupingCategory(null);
        ec.saveChanges();
        TicketReport reread = new TicketReport((Report) EOUtilities.localInstanceOfObject(new EOEditingContext(), list.aReport), admin);
        assertNull(reread.groupingCategory());
        assertNotNull(reread.majorCategory());
    }

    @Test
    public void ticketReportCountsByStatusDrillsDownAndCharts() throws Exception {
        ReportEditor editor = newReport(1, "Open tickets by status");
        TicketReportDetailsTab details = (TicketReportDetailsTab) editor.tabComponents().objectAtIndex(0);
        details.ticketReport().setMajorCategory(new StatusTypeCategory());
        details.ticketReport().setChartType(TicketReport.BAR_CHART);
        details.ticketReport().setShowTable(true);
        details.ticketReport().setAttributeForDates(TicketReport.DATE_OPENED);
        browser.click(details, "saveAction");
        TicketReportFiltersTab filters = (TicketReportFiltersTab) editor.tabComponents().objectAtIndex(1);
        browser.click(filters, "addFilterSetting");
        // The provider at index 2 is cast to StatusTypeFilter, and the setting includes only the
        // first item of its category.
        StatusTypeFilter statusFilter = (StatusTypeFilter) filters.filterProviders().objectAtIndex(2);
        filters.selectedFilterSetting.setProvider(statusFilter);
        filters.selectedFilterSetting.setIsInclusiveFilter(true);
        filters.selectedFilterSetting.setSelectedCategoryItems(new NSArray<>(statusFilter.category().categoryItems().objectAtIndex(0)));
        browser.click(filters, "saveAction");
        // One filter setting must survive in the saved report.
        assertEquals(1, new TicketReport((Report) EOUtilities.localInstanceOfObject(new EOEditingContext(), list.aReport), admin).filterSettings().count());

        TicketReport ticketReport = runTicketReport();
        CategoryResultsContainer results = new TicketCategoryResultsBuilder(ticketReport, admin).buildCategoryResults();
        // The cell at row 0, column 0 must be the Open status, counting the 2 open tickets.
        TicketReportTableCell open = new TicketReportTable(ticketReport, results).cellAtRowAndCol(0, 0);
        assertEquals("Open", open.majorCategoryItem.label());
        assertEquals(2, open.statistics.valueForChart().intValue());
        CategoryResultsChart chart = new CategoryResultsChart(list.aReport, results, ticketReport.categories(), false);
        assertImage((NSData) chart.generateImages(false).objectAtIndex(0));
        // generateImages(false) gives a raster image and generateImages(true) SVG text.
        String svg = new String(((NSData) chart.generateImages(true).objectAtIndex(0)).bytes());
        assertTrue(svg.contains("<svg"));

        TicketReportListPopup popup = (TicketReportListPopup) browser.page("TicketReportListPopup");
        // The popup gets the same report and cell and must list that cell's 2 tickets.
        popup.init(ticketReport, open, admin, null);
        assertEquals(2, popup.ticketDG.allObjects().count());
    }

    @Test
    public void ticketReportByWeekdayClosedCountsOnlyTheClosedTicket() {
        ReportEditor editor = newReport(1, "Tickets by weekday closed");
        TicketReportDetailsTab details = (TicketReportDetailsTab) editor.tabComponents().objectAtIndex(0);
        // Rows are the seven weekdays of the close date; only ticket 2 has one, so the column 0
        // cells of all seven rows add up to 1.
        details.ticketReport().setMajorCategory(new DayOfWeekCategories.Closed());
        details.ticketReport().setAttributeForDates(TicketReport.DATE_OPENED);
        browser.click(details, "saveAction");

        TicketReport ticketReport = runTicketReport();
        TicketReportTable table = new TicketReportTable(ticketReport, new TicketCategoryResultsBuilder(ticketReport, admin).buildCategoryResults());
        int closed = 0;
        for (int day = 0; day < 7; day++) {
            closed += table.cellAtRowAndCol(day, 0).statistics.valueForChart().intValue();
        }
        assertEquals(1, closed);
    }

    @Test
    public void reportRenderedAgainChartsItsChangedSettings() throws Exception {
        ReportEditor editor = newReport(1, "Tickets by status, then as a pie");
        TicketReportDetailsTab details = (TicketReportDetailsTab) editor.tabComponents().objectAtIndex(0);
        details.ticketReport().setMajorCategory(new StatusTypeCategory());
        details.ticketReport().setChartType(TicketReport.BAR_CHART);
        browser.click(details, "saveAction");
        browser.click(list, "runReportAction");
        TicketReportComponent component = (TicketReportComponent) list.reportComponentInstance;
        component.generateResponse();
        assertImage((NSData) component.chartImages().objectAtIndex(0));

        // A second TicketReport wraps the component's own Report object, so the pie chart type
        // reaches the next render without a save.
        new TicketReport(component.report(), admin).setChartType(TicketReport.PIE_CHART);
        component.generateResponse();
        // One pie is drawn 300 pixels high; the bar chart of the first render is not.
        NSData pie = (NSData) component.chartImages().objectAtIndex(0);
        assertEquals(300, ImageIO.read(new ByteArrayInputStream(pie.bytes())).getHeight());
    }

    @Test
    public void billingReportPlugInTotalsTheTechsTickets() {
        ReportEditor editor = newReport(2, "Billing by tech");
        BillingReportDetailsTab details = (BillingReportDetailsTab) editor.tabComponents().objectAtIndex(0);
        details.ticketReport().setMajorCategory(new BillingReportTechCategory());
        details.ticketReport().setAttributeForDates(TicketReport.DATE_OPENED);
        browser.click(details, "saveAction");

        browser.click(list, "runReportAction");
        BillingReportComponent report = (BillingReportComponent) list.reportComponentInstance;
        // The table's ticketReport binding maps to ticketReport and its resultsContainer to
        // categoryResultsRootContainer; _initResultsContainer is called before the table's
        // createReport is clicked.
        BillingReportTable table = TestHost.embed((BillingReportTable) browser.page("BillingReportTable"), report, new NSDictionary<>(
                new String[] {"ticketReport", "resultsContainer"}, new String[] {"ticketReport", "categoryResultsRootContainer"}));
        report._initResultsContainer();
        assertNotNull(report.generateResponse());
        browser.click(table, "createReport");
        BillingReportGenerator.BillingReportItem item = (BillingReportGenerator.BillingReportItem) table.billingReportItems().objectAtIndex(0);
        // All three of the tech's tickets count as jobs, but only the closed ticket's note is
        // billed, giving 90.00 net.
        assertEquals(3, item.jobCount);
        assertEquals(0, new BigDecimal("90.00").compareTo(item.netTotal()));
        BillingReportPlugInTSV tsv = (BillingReportPlugInTSV) browser.click(table, "makeSpreadsheet");
        assertEquals(table.billingReportItems(), tsv.billingReportItems);
        assertDownload(tsv, "WHD_Billing.tsv");
        assertDownload((DOAPartsSummaryPlugInTSV) browser.click(table, "makeDoaPartsSpreadsheet"), "WHD_DOAParts.tsv");
    }

    private static void assertDownload(WOComponent spreadsheet, String fileName) {
        WOResponse response = spreadsheet.generateResponse();
        // The file name must appear in quotes in the disposition header, and the content type must
        // begin with the spreadsheet type.
        assertTrue(response.headerForKey("content-disposition").contains("filename=\"" + fileName + "\""));
        assertTrue(response.headerForKey("content-type").startsWith("application/vnd.ms-excel"));
    }

    @Test
    public void compositeReportShowsItsSubReports() {
        // The sub-report is saved first; the composite, plug-in id 3, then gets it as its one
        // sub-report through selectedSubReportDict under REPORT_KEY.
        Report subReport = newReport(1, "Status part").report();
        ReportEditor editor = newReport(3, "All in one");
        CompositeReportDetailsTab details = (CompositeReportDetailsTab) editor.tabComponents().objectAtIndex(0);
        browser.click(details, "newSubReportAction");
        details.selectedSubReportDict.setObjectForKey(subReport, CompositeReport.REPORT_KEY);
        browser.click(details, "saveAction");
        Report saved = (Report) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Report", "name", "All in one");
        assertEquals("Status part", ((Report) new CompositeReport(saved, admin).sortedSubReports().objectAtIndex(0)).name());

        browser.click(list, "runReportAction");
        CompositeReport composite = ((CompositeReportComponent) list.reportComponentInstance).compositeReport();
        assertNotNull(list.reportComponentInstance.generateResponse());
        // The sub-reports' components, as the absent template's render gets them from the composite.
        ReportEngine engine = (ReportEngine) composite.createReportEnginesForReports(composite.sortedSubReports()).objectAtIndex(0);
        // The first engine's chart component must carry the sub-report itself, and its FO
        // component must be the ticket PDF.
        assertEquals(subReport, ((TicketReportComponent) engine.chartComponent(browser.context())).report());
        assertTrue(engine.foComponent(browser.context()) instanceof TicketReportPDF);
    }

    /** A survey of a single-choice and a text question, answered "Good"/"Fast" and "Poor"/"Slow". */
    private static Survey answeredSurvey() {
        EOEditingContext ec = new EOEditingContext();
        Tech tech = (Tech) EOUtilities.localInstanceOfObject(ec, admin);
        Survey survey = (Survey) EOUtilities.createAndInsertInstance(ec, "Survey");
        survey.takeValueForKey("Service survey", "title");
        survey.takeValueForKey(0, "deleted");
        survey.addObjectToBothSidesOfRelationshipWithKey(tech.subscriber(), "subscriber");
        // Both questions get the options Good;Poor and display orders 1 and 2; only the first is a
        // radio-button question.
        SurveyQuestion[] questions = new SurveyQuestion[2];
        for (int i = 0; i < 2; i++) {
            questions[i] = (SurveyQuestion) EOUtilities.createAndInsertInstance(ec, "SurveyQuestion");
            questions[i].takeValueForKey(i == 0 ? "How was it?" : "Why?", "question");
            questions[i].takeValueForKey(i == 0 ? AnswerTypeSelector.RADIO_BUTTON : AnswerTypeSelector.TEXT, "answerType");
            questions[i].takeValueForKey("Good;Poor", "answerOptions");
            questions[i].takeValueForKey(i + 1, "displayOrder");
            questions[i].takeValueForKey(0, "deleted");
            survey.addObjectToBothSidesOfRelationshipWithKey(questions[i], "surveyQuestions");
        }
        String[] texts = {"Fast", "Slow"};
        // Response i selects option i of question 0 and gives texts[i] to question 1, so each
        // option is picked exactly once.
        for (int i = 0; i < 2; i++) {
            SurveyResponse response = (SurveyResponse) EOUtilities.createAndInsertInstance(ec, "SurveyResponse");
            response.takeValueForKey(new NSTimestamp(), "responseDate");
            response.takeValueForKey(0, "deleted");
            response.addObjectToBothSidesOfRelationshipWithKey(tech, "tech");
            survey.addObjectToBothSidesOfRelationshipWithKey(response, "surveyResponses");
            for (int q = 0; q < 2; q++) {
                EOEnterpriseObject answer = EOUtilities.createAndInsertInstance(ec, "SurveyQuestionResponse");
                answer.addObjectToBothSidesOfRelationshipWithKey(questions[q], "surveyQuestion");
                answer.takeValueForKey(q == 0 ? (Object) i : texts[i], q == 0 ? "selection" : "textResponse");
                response.addObjectToBothSidesOfRelationshipWithKey(answer, "surveyQuestionResponses");
            }
        }
        ec.saveChanges();
        return survey;
    }

    @Test
    public void surveyReportCountsAnswersAndListsTexts() {
        Survey survey = answeredSurvey();
        SurveyReport report = (SurveyReport) browser.page("SurveyReport");
        // The filter's bindings map session.aPreference and session.currentTech to the report's
        // preferenceObject and currentTech keys; ec and the descriptor map to keys of the same
        // name.
        SurveyReportFilterComponent filter = TestHost.embed((SurveyReportFilterComponent) browser.page("SurveyReportFilterComponent"), report,
                new NSDictionary<>(new String[] {"ec", "session.aPreference", "session.currentTech", "surveyReportDescriptor"},
                        new String[] {"ec", "preferenceObject", "currentTech", "surveyReportDescriptor"}));
        filter.selectedSurvey = (Survey) EOUtilities.localInstanceOfObject(filter.ec(), survey);
        browser.click(filter, "filterAction");
        // Both responses must pass the filter for the chosen survey.
        assertEquals(2, report.surveyReportDescriptor.surveyResponses.count());

        SurveyReportChart chart = TestHost.embed((SurveyReportChart) browser.page("SurveyReportChart"), report,
                new NSDictionary<>(new String[] {"ec", "surveyReportDescriptor"}, new String[] {"ec", "surveyReportDescriptor"}));
        NSArray questions = chart.surveyReportQuestionDataObjects();
        // Question 0's values must read one count per option, as Good and Poor are each picked
        // once.
        assertEquals("(1, 1)", ((SurveyReportQuestionData) questions.objectAtIndex(0)).values.toString());
        // With the text question selected, the popup must list both text answers.
        chart.aSurveyReportQuestionData = (SurveyReportQuestionData) questions.objectAtIndex(1);
        TextResponsesPopup texts = (TextResponsesPopup) browser.click(chart, "openTextResponsesPopup");
        assertEquals(2, texts.surveyQuestionResponsesDG().allObjects().count());
    }
}
