package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

/**
 * A tax rate of a subscriber and what it applies to. Tickets keep their own TicketTaxRate copies;
 * locations choose the rates that apply to their tickets, and the rates marked isDefault apply to
 * tickets without a location.
 */
public class TaxRate extends MDSGenericRecord implements TaxRateProvider {

	/** Kept in memory only: true from insertion until the first validateForSave. */
	private boolean _isNew = false;

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	private TaxRateHandler _handler;

	public TaxRateHandler handler() {
		if (_handler == null) {
			_handler = new TaxRateHandler(this);
		}
		return _handler;
	}

	/** The subscriber's tax rates that are not deleted, through the "TaxRates" fetch. */
	public static NSArray fetchTaxRatesForSubscriberId(EOEditingContext ec, Number subscriberId) {
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TaxRate", "TaxRates",
				new NSDictionary(subscriberId, "subscriberId"));
	}

	/** The subscriber's tax rates marked isDefault, for tickets that have no location. */
	public static NSArray defaultTaxRatesForSubscriberId(EOEditingContext ec, Number subscriberId) {
		NSMutableArray defaultRates = new NSMutableArray();
		Enumeration objEnum = fetchTaxRatesForSubscriberId(ec, subscriberId).objectEnumerator();
		while (objEnum.hasMoreElements()) {
			TaxRate aTaxRate = (TaxRate) objEnum.nextElement();
			if (Integer.valueOf(1).equals(aTaxRate.isDefault())) {
				defaultRates.addObject(aTaxRate);
			}
		}
		return defaultRates;
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	/** The rate as a fraction, e.g. 0.07 for a 7% tax. */
	public BigDecimal rate() {
		return (BigDecimal) storedValueForKey("rate");
	}

	public void setRate(BigDecimal value) {
		takeStoredValueForKey(value, "rate");
	}

	public Number applyToLabor() {
		return (Number) storedValueForKey("applyToLabor");
	}

	public void setApplyToLabor(Number value) {
		takeStoredValueForKey(value, "applyToLabor");
	}

	public Number applyToParts() {
		return (Number) storedValueForKey("applyToParts");
	}

	public void setApplyToParts(Number value) {
		takeStoredValueForKey(value, "applyToParts");
	}

	public Number applyToShipping() {
		return (Number) storedValueForKey("applyToShipping");
	}

	public void setApplyToShipping(Number value) {
		takeStoredValueForKey(value, "applyToShipping");
	}

	public Number isDefault() {
		return (Number) storedValueForKey("isDefault");
	}

	public void setIsDefault(Number value) {
		takeStoredValueForKey(value, "isDefault");
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
