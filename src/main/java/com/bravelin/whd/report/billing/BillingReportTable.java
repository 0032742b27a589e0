/*
 * Renders the billing report table for a TicketReport and CategoryResultsContainer that it reads
 * from its ticketReport and categoryResultsRootContainer bindings. Each render first clears the
 * cached report, container, generator and minutes formatter, so they are read again from the
 * bindings on first use. The BillingReportGenerator built from the two bindings supplies the row
 * items, the DOA part summaries and the tax rates that set the column count. Actions hand the same
 * generator output to tab-separated spreadsheet pages, or open a popup that lists the tickets
 * behind the current row item.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMinutesFormatter;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.Tech;
import com.bravelin.whd.report.ticket.CategoryItem;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.TicketReport;
import com.bravelin.whd.report.ticket.TicketReportListPopup;
import com.bravelin.whd.report.ticket.TicketReportTableCell;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSNumberFormatter;

import org.apache.log4j.Logger;

public class BillingReportTable extends MDSPlugInComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(BillingReportTable.class);
	private static final String _TICKET_REPORT_KEY = "ticketReport";
	private static final String _RESULTS_CONTAINER_KEY = "categoryResultsRootContainer";
	private static String TECH_ATTRIBUTE_PATH = "clientTech.lastFirst";
	public EOEditingContext ec = session().defaultEditingContext();
	public boolean showGraph;
	public String openTotal;
	public String pendingTotal;
	public String techName;
	public String closedTotal;
	public String cancelledTotal;
	public Number openMinutes;
	public int jobTotal;
	public String openTime;
	public String subjectName;
	public Object selectedItem;
	public Preference aPreference = ((Session)session()).aPreference();
	public JobTicket aJobTicket;
	public String title;
	public int columnCount;
	public NSArray closedTickets;
	public NSArray techNotes;
	private BillingReportGenerator _reportGenerator;
	private TicketReport _ticketReport;
	private CategoryResultsContainer _categoryResultsRootContainer;
	public NSArray jobTickets = null;
	public MDSUtils.BrowserInfo  browserInfo;
	public TaxRateProvider aTaxRate;
	public InvoiceTaxValue anInvoiceTaxValue;
	private MDSMinutesFormatter _minutesFormatter;
	public BillingReportGenerator.BillingReportItem aBillingReportItem;
	public BillingReportGenerator.PartSummaryItem aPartSummaryItem;
	private BillingReportGenerator _generator;
	
	
	

	// ===========================================================================
	// Lifecycle
	// ===========================================================================




	public BillingReportTable(WOContext context)
	{
		super(context);
	}


	/**
	 * Returning false stops the framework from copying values to and from the bindings; the lazy
	 * accessors below read them with valueForBinding instead.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}


	// ===========================================================================
	// APPEND TO RESPONSE
	// ===========================================================================



	public void appendToResponse(WOResponse response, WOContext context) {
		// These caches are reset at the start of every render so that each page uses the current
		// binding values; without this a generator built for an earlier request could be reused.
		_generator = null;
		_categoryResultsRootContainer = null;
		_ticketReport = null;
		_minutesFormatter = null;




		// Ten fixed columns plus one per current tax rate, so two tax rates give 12. This is the
		// first call to generator() in the render, and it must come before super.appendToResponse
		// because the template reads columnCount.
		columnCount = 10 + generator().currentTaxRates().count();
		super.appendToResponse(response, context);
	}


	// ===========================================================================
	// TakeValuesFromRequest
	// ===========================================================================
	public void takeValuesFromRequest(WORequest request, WOContext context) {

		//		 Determine what we're browsing with

		browserInfo = MDSUtils.browserInfo(request);
		// Browser details are recorded from the request before the superclass takes the submitted
		// form values.
		super.takeValuesFromRequest(request, context);

	}


	// ===========================================================================
	// TICKET REPORT
	// The TicketReport instance passed through the ticketReport binding.
	// ===========================================================================
	public TicketReport ticketReport()
	{
		// Cached until the next appendToResponse clears it; if the binding yields null, it is
		// looked up again on every call.
		if (_ticketReport == null)
		{
			_ticketReport = (TicketReport)valueForBinding(_TICKET_REPORT_KEY);
		}
		return _ticketReport;
	}


	// ==========================================================================
	// CATEGORY RESULTS ROOT CONTAINER
	// ===========================================================================
	public CategoryResultsContainer categoryResultsRootContainer()
	{
		if (_categoryResultsRootContainer == null)
		{
			_categoryResultsRootContainer = (CategoryResultsContainer)
			valueForBinding(_RESULTS_CONTAINER_KEY);
		}
		return _categoryResultsRootContainer;
	}


	// ===========================================================================
	// MINUTES FORMATTER
	// ===========================================================================
	public MDSMinutesFormatter minutesFormatter()
	{
		// The formatter is built from the number of minutes in a work day of the subscriber's
		// default business zone, so it needs the ticketReport binding to be set.
		if (_minutesFormatter ==null) {
			_minutesFormatter =
				new MDSMinutesFormatter(ticketReport().report().subscriber().preference().defaultBusinessZone().minutesInWorkDay());
		}
		return _minutesFormatter;
	}


	// ===========================================================================
	// IS PRINT VIEW
	// ===========================================================================
	public boolean isPrintView()
	{
		NSDictionary dictionary = context().response().userInfo();
		// Only a Boolean.TRUE under isPrintView counts. A missing userInfo dictionary, a missing
		// key or any other value gives false.
		return dictionary != null && Boolean.TRUE.equals(dictionary.objectForKey("isPrintView"));
	}



	// ===========================================================================
	// BILLING REPORT ITEMS
	// ===========================================================================
	public NSArray billingReportItems()
	{
		return generator().billingReportItems();
	}


	public NSArray doaPartSummaryItems()
	{
		return generator().doaPartSummaryItems();
	}



	public String groupHeading(){
		// An empty heading is shown when the report has no major category.
		return ticketReport().majorCategory() == null ? "" : ticketReport().majorCategory().name();
	}



	// ===========================================================================
	// GENERATOR
	// ===========================================================================
	public BillingReportGenerator generator()
	{
		if (_generator == null)
		{
			// Built once per render from both bindings, so the table, the spreadsheet pages and
			// the popup all work from the same generator.
			_generator = new BillingReportGenerator(ticketReport(), categoryResultsRootContainer());
		}
		return _generator;
	}

	public void setOpenTime(Number minutes) {

		// The "0.0" pattern gives one decimal place in both branches.
		NSNumberFormatter hourFormatter = new NSNumberFormatter();
		hourFormatter.setPattern("0.0");


		// Only values over 60 are shown in hours: 90 minutes gives "1.5 hours", while exactly 60
		// gives "60.0 minutes".
		if (minutes.intValue()>60 ) {

			// display hours
			openTime = hourFormatter.stringForObjectValue(new Float((minutes.floatValue()/60)))+" hours";
		} else {
			// display minutes

			openTime = hourFormatter.stringForObjectValue(new Float(minutes.floatValue()))+" minutes";
		}

	}

	public String openTime() {
		return this.openTime;
	}

	/**
	 * The spreadsheet page gets this component's own generator, items, heading and title, so its
	 * rows match the table on screen.
	 */
	public WOComponent makeSpreadsheet() {

		_logger.debug("BillingReportTable.makeSpreadsheet()");
		BillingReportPlugInTSV nextPage = (BillingReportPlugInTSV)pageWithName("BillingReportPlugInTSV");
		nextPage.generator = generator();
		nextPage.billingReportItems = billingReportItems();
		nextPage.groupHeadingString = groupHeading();
		nextPage.title = title;
		return nextPage;

	}

	/**
	 * Passes only the DOA part summaries and the title to the DOA parts spreadsheet page.
	 */
	public WOComponent makeDoaPartsSpreadsheet() {
		DOAPartsSummaryPlugInTSV nextPage = (DOAPartsSummaryPlugInTSV)pageWithName("DOAPartsSummaryPlugInTSV");
		nextPage.doaPartSummaryItems = doaPartSummaryItems();
		nextPage.title = title;
		return nextPage;
	}

	/**
	 * Returning null keeps the current page, which is then drawn again with the graph turned on.
	 */
	public WOComponent createReport() {
		showGraph = true;
		return null;

	}



	// ===========================================================================
	// showContributing Tickets
	// ===========================================================================

	private class BillingTicketDisplayUpdater
	implements TicketReportListPopup.TicketDisplayUpdater
	{
		/**
		 * The row item whose contributing tickets this updater shows.
		 */
		BillingReportGenerator.BillingReportItem _aBillingReportItem;
		public BillingTicketDisplayUpdater(BillingReportGenerator.BillingReportItem aBillingReportItem) {
			super();
			_aBillingReportItem = aBillingReportItem;
		}


		/**
		 * Replaces the popup's ticket list with the row item's contributing tickets, then
		 * qualifies and batches the list again. The batch index is saved before this and restored
		 * afterwards, so the user stays on the batch they were viewing. Returning null keeps the
		 * popup page.
		 */
		public WOComponent updateTicketDisplay(TicketReportListPopup nextPage)
		{
			TicketReport report = nextPage.ticketReport;
			int batchIndex = nextPage.ticketDG.currentBatchIndex();
			nextPage.ticketDG.setObjectArray(_aBillingReportItem.contributingTickets.allObjects());
			nextPage.ticketDG.qualifyDisplayGroup();
			nextPage.updateBatching();
			nextPage.ticketDG.setCurrentBatchIndex(batchIndex);
			return null;
		}
	}



	public WOComponent showContributingTickets()
	{
		TicketReportListPopup nextPage =
			(TicketReportListPopup)pageWithName("TicketReportListPopup");
		_logger.debug(
				"BillingReportTable.showContributingTickets(): nextPage "
				+ " is " + (nextPage == null ? "null" : (nextPage.getClass().getName()
						+ " [" + nextPage.getClass().getClassLoader() + "]")  ));
		_logger.debug(
				"  This class loader = " + getClass().getClassLoader());



		// The cell's CategoryItem pairs the report's major category with the grouping of the
		// current aBillingReportItem, so the popup is labelled for that row.
		TicketReportTableCell aCell = TicketReportTableCell.createCell(
				null, null,
				new CategoryItem(
						ticketReport().report(),
						ticketReport().majorCategory(),
						null,
						aBillingReportItem.grouping,
						null,
						null),
						null);
		// The updater passed here gives the popup the row item's contributing tickets as its
		// ticket list.
		nextPage.init(
				ticketReport(),
				aCell,
				(Tech)ticketReport().currentUser(),
				new BillingTicketDisplayUpdater(aBillingReportItem));
		return nextPage;
	}


}
