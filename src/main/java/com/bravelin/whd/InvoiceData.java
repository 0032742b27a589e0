package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

/**
 * The priced invoice of one ticket: a line for each note with billing time, one for each part and
 * one for shipping when there is any; the sum of those lines with the tax per rate; and the grand
 * total, which is that sum less the ticket's discount.
 */
public class InvoiceData {

	private JobTicket _ticket;
	private NSArray _taxRateProviders;
	private NSArray _lineItems;
	private InvoiceLineItem _totalLineItem;

	private InvoiceData(JobTicket ticket) {
		InvoiceLineItemFactory lineItemFactory = new InvoiceLineItemFactory(ticket);
		NSMutableArray lineItems = new NSMutableArray();
		_ticket = ticket;
		_taxRateProviders = lineItemFactory.taxRateProviders();
		Enumeration noteEnum = ticket.techNotesWithBillingTime().objectEnumerator();
		while (noteEnum.hasMoreElements()) lineItems.addObject(lineItemFactory.createLaborLineItem((TechNote)noteEnum.nextElement()));
		if (ticket.parts() != null) {
			Enumeration partEnum = ticket.parts().objectEnumerator();
			while (partEnum.hasMoreElements()) lineItems.addObject(lineItemFactory.createPartLineItem((JobTicketPart)partEnum.nextElement()));
		}
		if (ticket.shipping().signum() != 0) lineItems.addObject(lineItemFactory.createShippingLineItem());
		_lineItems = lineItems;
		_totalLineItem = InvoiceLineItem.createEmptyLineItem();
		_totalLineItem.taxes = InvoiceTaxValue.emptyInvoiceTaxValuesForTaxRateProviders(_taxRateProviders);
		Enumeration itemEnum = _lineItems.objectEnumerator();
		while (itemEnum.hasMoreElements()) _totalLineItem = _totalLineItem.add((InvoiceLineItem)itemEnum.nextElement());
	}

	public static InvoiceData createInvoiceDataForTicket(JobTicket ticket) {
		return new InvoiceData(ticket);
	}

	/** The ticket's tax rates, one tax column each. */
	public NSArray taxRateProviders() {
		return _taxRateProviders;
	}

	/** The InvoiceLineItems of the notes, the parts and the shipping, in that order. */
	public NSArray lineItems() {
		return _lineItems;
	}

	/** The sum of all lines: amounts, discounts, tax per rate (taxes) and totals with tax. */
	public InvoiceLineItem totalLineItem() {
		return _totalLineItem;
	}

	/** The InvoiceTaxValues of the whole invoice, one per tax rate. */
	public NSArray taxTotals() {
		return _totalLineItem.taxes;
	}

	/** The lines' amounts less their discounts, before tax. */
	public BigDecimal subtotal() {
		return _totalLineItem.amount.subtract(_totalLineItem.discount);
	}

	public BigDecimal taxTotal() {
		return _totalLineItem.total.subtract(subtotal());
	}

	/** The lines' totals with tax, less the ticket's discount. */
	public BigDecimal grandTotal() {
		return _totalLineItem.total.subtract(_ticket.discount());
	}

	public boolean hasItemDiscounts() {
		Enumeration itemEnum = _lineItems.objectEnumerator();
		while (itemEnum.hasMoreElements()) {
			if (((InvoiceLineItem)itemEnum.nextElement()).discount.signum() != 0) return true;
		}
		return false;
	}
}
