/*
 * Renders invoices for job tickets as a PDF through FOComponent, using the fonts folder from
 * AppProperties. The constructor sets the content type, formats the current date in the current
 * user's time zone and writes the billing logo to a temp file whose path is kept in logoPath.
 * Per-ticket values such as invoiceData, the column counts and the address choice are computed
 * from aJobTicket, while isLastTicket compares it with the objects ticketDG displays.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.InvoiceData;
import com.bravelin.whd.InvoiceLineItem;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.TechNote;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**********************************************************
 Bindings
*
*	ticketDG : This is the ticket display group
**************************************************************/

public class Invoice extends FOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(Invoice.class);
	
	public JobTicket aJobTicket;
	public JobTicketPart aJobTicketPart;
	public boolean usePersonalAddress;
	/**
	 * Formatted once at construction, so every ticket in the PDF shows the same date.
	 */
	public String currentDate;
	public TechNote aTechNote;
	public Asset aAsset;
	public WODisplayGroup ticketDG;
	public String logoPath;
	public InvoiceLineItem anInvoiceLineItem;
	public InvoiceTaxValue anInvoiceTaxValue;
	public TaxRateProvider aTaxRateProvider;
	
	private InvoiceData _invoiceData;

	//========================================================
	//				Constructor
	//--------------------------------------------------------
	public Invoice(WOContext context) {
		super(
				context, 
				AppProperties.fontsFolder()
				);
		setContentType("application/pdf");
		// Needs a session with a current user, whose time zone provider's formatter decides the
		// date format.
		currentDate = ((Session)session()).currentUser().timeZoneProvider().dateFormatter().format(new NSTimestamp());
		generateLogoPath();
	}
	
	//========================================================
	//				Ticket DG
	//--------------------------------------------------------
	public WODisplayGroup ticketDG() {
		return ticketDG;
	}
	public void setTicketDG(WODisplayGroup newTicketDG) {
		ticketDG = newTicketDG;
	}

	//========================================================
	//				GENERATE  Logo Path
	//--------------------------------------------------------
	public void generateLogoPath() {
		// This placeholder is used unless a non-empty billing logo is written successfully.
		logoPath = "/helpdesk/invisible.gif";
		if (((Session)session()).aPreference().billingLogo() != null && ((Session)session()).aPreference().billingLogo().imageData().length() > 0) {
			NSData logoImage = ((Session)session()).aPreference().billingLogo().imageData();
			// The file name includes the subscriber id, so each subscriber has its own file in the
			// system temp folder, written again on each construction.
			File aFile = new File(System.getProperty("java.io.tmpdir"),".whd_billing_logo_"+((Session)session()).subscriber().id());
			try{
				FileOutputStream fileOutputStream = new FileOutputStream(aFile.getAbsolutePath());
				try{
					logoImage.writeToStream(fileOutputStream);
				}
				finally{
					// Closing in finally releases the stream even when the write throws.
					fileOutputStream.close();
				}
				// Set only after both the write and the close succeed.
				logoPath = aFile.getAbsolutePath();
			}
			catch (IOException exception){
				// On a write error, the error is logged, and logoPath keeps the placeholder image.
				_logger.error("IO Exception writing file");
			}
		}
	}

	//========================================================
	// INVOICE DATA
	//--------------------------------------------------------
	public InvoiceData invoiceData() {
		// A new InvoiceData is built on each call, so a caller such as lineItemColumnCount builds
		// it more than once.
		return InvoiceData.createInvoiceDataForTicket(aJobTicket);
	}

	//========================================================
	// LINE ITEM COLUMN COUNT
	//--------------------------------------------------------
	public int lineItemColumnCount() {
		// Six base columns, seven with item discounts, plus one for each tax rate provider; e.g.
		// discounts and two providers give 9, and neither gives 6.
		return (invoiceData().hasItemDiscounts() ? 7 : 6) + invoiceData().taxRateProviders().count();
	}

	//========================================================
	// LINE ITEM COLUMNS EXCEPT TOTAL COUNT
	//--------------------------------------------------------
	public int lineItemColumnsExceptTotalCount() {
		// The span of the cells before the total column; e.g. 9 columns give 8.
		return lineItemColumnCount() - 1;
	}

	//========================================================
	//				Use Personal Address?
	//--------------------------------------------------------
	public boolean usePersonalAddress(){
		// Returns false when there is no reporter, when the reporter has no address and a location
		// or department is set, or when there is an address, a location or department is set and
		// invoiceContactPref is 1; in every other case the personal address is used.
		if (aJobTicket.clientReporter() != null){
			//				If they are missing an address, then don't check which contact preference
			if (aJobTicket.clientReporter().address() != null){
			//				If they are picking a location/department then it check which preference
			if ((aJobTicket.location() != null || aJobTicket.department() != null) && (new Integer(1).equals(((Session)session()).aPreference().invoiceContactPref()))){
					return false;
				}
			}
			else if (aJobTicket.location() != null || aJobTicket.department() != null) {
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

	//========================================================
	//				  A Job Ticket Part Setter
	//--------------------------------------------------------
	public void setAJobTicketPart(JobTicketPart newAJobTicketPart) {
		aJobTicketPart = newAJobTicketPart;
	}

	//========================================================
	//				Has Model Only ()
	//--------------------------------------------------------
	public boolean hasModelOnly() {
		// True when a model is set and the assets are null or empty.
		return ((this.aJobTicket.model() != null) && ((this.aJobTicket.assets() == null) || (this.aJobTicket.assets().count() == 0)));
	}

	//========================================================
	//				  Is Displaying Last Ticket
	//--------------------------------------------------------
	public boolean isLastTicket() {
		// Compares with equals against the last object of the batch ticketDG currently displays,
		// not of its whole list.
		return this.ticketDG.displayedObjects().lastObject().equals(aJobTicket);
	}
}
