package com.bravelin.whd;

import java.math.BigDecimal;

/**
 * A tax rate and what it applies to: a TaxRate of the subscriber or a ticket's own copy of one.
 * The applyTo flags are 1 when the tax applies.
 */
public interface TaxRateProvider {

	public String name();

	public BigDecimal rate();

	public Number applyToLabor();

	public Number applyToParts();

	public Number applyToShipping();

	public TaxRateHandler handler();
}
