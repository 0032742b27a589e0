package com.bravelin.whd;

import com.webobjects.foundation.NSArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Enumeration;

/**
 * Prices the lines of one ticket's invoice with the ticket's tax rates. A tax-free ticket takes
 * no tax on any line, nor does a part marked tax free; travel is taxed like labor only when the
 * preference's applyTravelTax is 1. The model keeps no discount per line, so lines carry a zero
 * discount and the ticket's discount comes off the invoice total after tax.
 */
public class InvoiceLineItemFactory {

	private static final BigDecimal _SIXTY = new BigDecimal(60);

	private JobTicket _ticket;
	private NSArray _taxRateProviders;

	public InvoiceLineItemFactory(JobTicket ticket) {
		_ticket = ticket;
		_taxRateProviders = (ticket.ticketTaxRates() == null) ? NSArray.EmptyArray : ticket.ticketTaxRates();
	}

	/**
	 * The ticket's tax rates, in the order of the tax values of every line.
	 */
	public NSArray taxRateProviders() {
		return _taxRateProviders;
	}

	/**
	 * A labor line for the note's billing time at its hourly billing rate, or a travel line when
	 * the rate is a travel rate. The amount is taken from the minutes: 20 minutes at 40.00 gives
	 * 13.33 over a quantity of 0.33 hours.
	 */
	public InvoiceLineItem createLaborLineItem(TechNote note) {
		BillingRate rate = note.billingRate();
		BigDecimal minutes = new BigDecimal(note.billingMinutes().toString());
		BigDecimal rateValue = (rate == null) ? BigDecimal.ZERO : rate.rateValue();
		boolean isTravel = rate != null && rate.isTravel().intValue() == 1;
		boolean taxable = !_ticket.isTaxFreeBoolean() && (!isTravel || _ticket.preference().applyTravelTax().intValue() == 1);
		return new InvoiceLineItem(isTravel ? InvoiceLineItem.TRAVEL : InvoiceLineItem.LABOR,
				(rate == null) ? "Labor" : rate.invoiceItemNumber(), note.noteText(),
				minutes.divide(_SIXTY, 2, RoundingMode.HALF_UP), rateValue,
				minutes.multiply(rateValue).divide(_SIXTY, 2, RoundingMode.HALF_UP), BigDecimal.ZERO, _taxRateProviders, taxable);
	}

	/**
	 * A line for a part on the ticket: the billed count (items less the ones dead on arrival) at
	 * the marked-up customer price.
	 */
	public InvoiceLineItem createPartLineItem(JobTicketPart ticketPart) {
		BigDecimal count = new BigDecimal(ticketPart.lineItemCount().intValue());
		Number partTaxFree = (Number)ticketPart.valueForKey("isTaxFree");
		boolean taxable = !_ticket.isTaxFreeBoolean() && (partTaxFree == null || partTaxFree.intValue() != 1);
		return new InvoiceLineItem(InvoiceLineItem.PART, ticketPart.part().number(), ticketPart.part().partDescription(),
				count, ticketPart.customerCostWithMarkup(), count.multiply(ticketPart.customerCostWithMarkup()), BigDecimal.ZERO,
				_taxRateProviders, taxable);
	}

	/**
	 * The sum of the lines of all the ticket's parts.
	 */
	public InvoiceLineItem createPartTotalLineItem() {
		InvoiceLineItem sum = InvoiceLineItem.createEmptyLineItem();
		sum.lineType = InvoiceLineItem.PART;
		sum.taxes = InvoiceTaxValue.emptyInvoiceTaxValuesForTaxRateProviders(_taxRateProviders);
		if (_ticket.parts() != null) {
			Enumeration partEnum = _ticket.parts().objectEnumerator();
			while (partEnum.hasMoreElements()) sum = sum.add(createPartLineItem((JobTicketPart)partEnum.nextElement()));
		}
		return sum;
	}

	/**
	 * A line for the ticket's shipping charge.
	 */
	public InvoiceLineItem createShippingLineItem() {
		return new InvoiceLineItem(InvoiceLineItem.SHIPPING, "Shipping", "Shipping", BigDecimal.ONE, _ticket.shipping(),
				_ticket.shipping(), BigDecimal.ZERO, _taxRateProviders, !_ticket.isTaxFreeBoolean());
	}
}
