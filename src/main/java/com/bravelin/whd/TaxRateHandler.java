package com.bravelin.whd;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The tax logic of one TaxRateProvider: which kinds of invoice lines it applies to, and the tax
 * it takes on an amount.
 */
public class TaxRateHandler {

	private TaxRateProvider _provider;

	public TaxRateHandler(TaxRateProvider provider) {
		_provider = provider;
	}

	/**
	 * True when the tax applies to at least one of labor, parts or shipping.
	 */
	public boolean hasApplyToSelections() {
		return _isSet(_provider.applyToLabor()) || _isSet(_provider.applyToParts()) || _isSet(_provider.applyToShipping());
	}

	/**
	 * Labor and travel lines follow applyToLabor, part lines applyToParts and the shipping line
	 * applyToShipping.
	 */
	public boolean appliesToLineType(int lineType) {
		switch (lineType) {
			case InvoiceLineItem.LABOR:
			case InvoiceLineItem.TRAVEL:
				return _isSet(_provider.applyToLabor());
			case InvoiceLineItem.PART:
				return _isSet(_provider.applyToParts());
			case InvoiceLineItem.SHIPPING:
				return _isSet(_provider.applyToShipping());
			default:
				return false;
		}
	}

	/**
	 * The tax on the amount, rounded half up to cents. The rate is a fraction, so 100.00 at 0.07
	 * gives 7.00; a provider without a rate takes no tax.
	 */
	public BigDecimal taxForAmount(BigDecimal amount) {
		if (_provider.rate() == null) return BigDecimal.ZERO.setScale(2);
		return amount.multiply(_provider.rate()).setScale(2, RoundingMode.HALF_UP);
	}

	private static boolean _isSet(Number flag) {
		return flag != null && flag.intValue() == 1;
	}
}
