package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

/**
 * The tax taken by one tax rate provider, on one invoice line or summed over several.<br>
 * Two providers are the same tax when they are the same record, or when one is a ticket's copy
 * (TicketTaxRate) of the other or both are copies of the same TaxRate; the array utilities below
 * match values on that.
 */
public class InvoiceTaxValue {

	public TaxRateProvider taxRateProvider;
	public BigDecimal amount;

	public InvoiceTaxValue(TaxRateProvider taxRateProvider, BigDecimal amount) {
		this.taxRateProvider = taxRateProvider;
		this.amount = amount;
	}

	/** Shows the rate rather than the name, which a ticket's copy can only give through its source. */
	public String toString() {
		return taxRateProvider.rate() + ": " + amount;
	}

	/**
	 * One zero value for each provider, in the providers' order.
	 */
	public static NSArray emptyInvoiceTaxValuesForTaxRateProviders(NSArray providers) {
		return invoiceTaxValuesFilteredToRateProviders(NSArray.EmptyArray, providers);
	}

	/**
	 * One value for each of the providers, in their order: the sum of the given values whose
	 * provider is the same tax, or zero. Values of other taxes are left out.
	 */
	public static NSArray invoiceTaxValuesFilteredToRateProviders(NSArray taxValues, NSArray providers) {
		NSMutableArray result = new NSMutableArray();
		Enumeration providerEnum = providers.objectEnumerator();
		while (providerEnum.hasMoreElements()) {
			TaxRateProvider aProvider = (TaxRateProvider)providerEnum.nextElement();
			BigDecimal sum = BigDecimal.ZERO;
			Enumeration valueEnum = taxValues.objectEnumerator();
			while (valueEnum.hasMoreElements()) {
				InvoiceTaxValue aValue = (InvoiceTaxValue)valueEnum.nextElement();
				if (_isSameTax(aValue.taxRateProvider, aProvider)) sum = sum.add(aValue.amount);
			}
			result.addObject(new InvoiceTaxValue(aProvider, sum));
		}
		return result;
	}

	/**
	 * The values of the first array, each increased by the second array's values of the same tax,
	 * followed by the second array's values of taxes the first does not have. Neither array nor
	 * its values are changed.
	 */
	public static NSArray addInvoiceTaxValuesWithIdenticalTaxProviders(NSArray taxValues, NSArray otherTaxValues) {
		NSMutableArray result = new NSMutableArray();
		Enumeration valueEnum = taxValues.objectEnumerator();
		while (valueEnum.hasMoreElements()) {
			InvoiceTaxValue aValue = (InvoiceTaxValue)valueEnum.nextElement();
			result.addObject(new InvoiceTaxValue(aValue.taxRateProvider, aValue.amount));
		}
		Enumeration otherEnum = otherTaxValues.objectEnumerator();
		while (otherEnum.hasMoreElements()) {
			InvoiceTaxValue otherValue = (InvoiceTaxValue)otherEnum.nextElement();
			InvoiceTaxValue sameTaxValue = null;
			for (int index = 0; index < result.count() && sameTaxValue == null; index++) {
				InvoiceTaxValue aValue = (InvoiceTaxValue)result.objectAtIndex(index);
				if (_isSameTax(aValue.taxRateProvider, otherValue.taxRateProvider)) sameTaxValue = aValue;
			}
			if (sameTaxValue != null) sameTaxValue.amount = sameTaxValue.amount.add(otherValue.amount);
			else result.addObject(new InvoiceTaxValue(otherValue.taxRateProvider, otherValue.amount));
		}
		return result;
	}

	private static boolean _isSameTax(TaxRateProvider aProvider, TaxRateProvider otherProvider) {
		TaxRateProvider aSource = _sourceProvider(aProvider);
		TaxRateProvider otherSource = _sourceProvider(otherProvider);
		return aSource == otherSource || MDSUtils.eoEqualsEo((EOEnterpriseObject)aSource, (EOEnterpriseObject)otherSource);
	}

	/** A ticket's copy stands for its source TaxRate; any other provider stands for itself. */
	private static TaxRateProvider _sourceProvider(TaxRateProvider aProvider) {
		if (aProvider instanceof TicketTaxRate && ((TicketTaxRate)aProvider).taxRateSource() != null) {
			return ((TicketTaxRate)aProvider).taxRateSource();
		}
		return aProvider;
	}
}
