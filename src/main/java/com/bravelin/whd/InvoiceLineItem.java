package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Enumeration;

/**
 * One priced line of an invoice (labor, travel, a part or shipping), or the sum of several.<br>
 * amount is the price of the quantity in cents; discount comes off the amount before tax; taxes
 * holds one InvoiceTaxValue for each of the ticket's tax rate providers, zero where the tax does
 * not apply; total is the amount less the discount plus the taxes. effectiveAfterTaxDiscount is
 * how much the discount lowers the total, that is the discount plus the tax it saves.
 */
public class InvoiceLineItem {

	public static final int LABOR = 1;
	public static final int TRAVEL = 2;
	public static final int PART = 3;
	public static final int SHIPPING = 4;

	/** LABOR, TRAVEL, PART or SHIPPING; 0 for an empty item. */
	public int lineType;
	public String itemNumber;
	public String description;
	public BigDecimal quantity;
	public BigDecimal unitPrice;
	public BigDecimal amount;
	public BigDecimal discount;
	public NSArray taxes;
	public BigDecimal total;
	public BigDecimal effectiveAfterTaxDiscount;

	private InvoiceLineItem() {
	}

	/**
	 * Prices a line of the given amount. Each of the providers taxes the discounted amount when
	 * taxable is true and its handler applies it to the line type.
	 */
	public InvoiceLineItem(int lineType, String itemNumber, String description, BigDecimal quantity, BigDecimal unitPrice,
			BigDecimal amount, BigDecimal discount, NSArray taxRateProviders, boolean taxable) {
		this.lineType = lineType;
		this.itemNumber = itemNumber;
		this.description = description;
		this.quantity = quantity;
		this.unitPrice = unitPrice;
		this.amount = amount.setScale(2, RoundingMode.HALF_UP);
		this.discount = discount;
		BigDecimal undiscountedTotal = this.amount;
		total = this.amount.subtract(discount);
		NSMutableArray taxValues = new NSMutableArray();
		Enumeration providerEnum = taxRateProviders.objectEnumerator();
		while (providerEnum.hasMoreElements()) {
			TaxRateProvider aProvider = (TaxRateProvider)providerEnum.nextElement();
			BigDecimal tax = BigDecimal.ZERO.setScale(2);
			if (taxable && aProvider.handler().appliesToLineType(lineType)) {
				tax = aProvider.handler().taxForAmount(this.amount.subtract(discount));
				undiscountedTotal = undiscountedTotal.add(aProvider.handler().taxForAmount(this.amount));
			}
			taxValues.addObject(new InvoiceTaxValue(aProvider, tax));
			total = total.add(tax);
		}
		taxes = taxValues;
		effectiveAfterTaxDiscount = undiscountedTotal.subtract(total);
	}

	/**
	 * An item with zero amounts and no taxes, the starting point of a sum.
	 */
	public static InvoiceLineItem createEmptyLineItem() {
		InvoiceLineItem item = new InvoiceLineItem();
		item.quantity = BigDecimal.ZERO;
		item.amount = BigDecimal.ZERO;
		item.discount = BigDecimal.ZERO;
		item.total = BigDecimal.ZERO;
		item.effectiveAfterTaxDiscount = BigDecimal.ZERO;
		item.taxes = NSArray.EmptyArray;
		return item;
	}

	/**
	 * A new item holding the sum of the receiver and the other item; neither is changed. The sum
	 * keeps the receiver's line type, or the other's when the receiver is empty.
	 */
	public InvoiceLineItem add(InvoiceLineItem other) {
		InvoiceLineItem sum = createEmptyLineItem();
		sum.lineType = (lineType == 0) ? other.lineType : lineType;
		sum.quantity = quantity.add(other.quantity);
		sum.amount = amount.add(other.amount);
		sum.discount = discount.add(other.discount);
		sum.total = total.add(other.total);
		sum.effectiveAfterTaxDiscount = effectiveAfterTaxDiscount.add(other.effectiveAfterTaxDiscount);
		sum.taxes = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(taxes, other.taxes);
		return sum;
	}

	public String toString() {
		return "type: " + lineType + " amount: " + amount + " discount: " + discount + " taxes: " + taxes + " total: " + total;
	}
}
