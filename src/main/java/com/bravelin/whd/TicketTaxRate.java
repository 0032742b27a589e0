package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * A class modeling a TicketTaxRate, that is, a 
 * specific tax rate and what it applies to 
 * for the purpose of calculating the taxes on a specific ticket.<br>
 *
 */
public class TicketTaxRate extends MDSGenericRecord implements TaxRateProvider {
	
	private static transient Logger _logger = 
		LoggerUtils.getLogger(TicketTaxRate.class);

	/**
	 * Created lazily by handler() and kept for the life of this instance, so every caller shares
	 * one TaxRateHandler.
	 */
	private TaxRateHandler _handler;

	public TaxRateHandler handler() {

		if( _handler == null) {

			_handler = new TaxRateHandler(this);
		}

		return _handler;
	}

	
	/**
	 * Generates a new, unsaved array of 
	 * TicketTaxRate objects for the 
	 * supplied array of tax rates.<br><br>
	 * 
	 * The resulting TicketTaxRates must be saved.
	 * 
	 * @param ec
	 * @param taxRates
	 * @return the array of generated TicketTaxRate objects.
	 * 
	 */
	public static NSArray ticketTaxRatesFromTaxRates(
			EOEditingContext ec,
			NSArray taxRates) {

		// An empty taxRates array yields an empty result and inserts nothing into ec.
		NSMutableArray ticketTaxRates = new NSMutableArray();
		// The subscriber comes from the first tax rate only and is localized once, so every
		// generated TicketTaxRate gets that same subscriber whatever the later rates point to.
		Subscriber localSubscriber = null;
		Enumeration objEnum = taxRates.objectEnumerator();
		while( objEnum.hasMoreElements()) {

			TaxRate		aTaxRate 	= (TaxRate)objEnum.nextElement();	
			if( localSubscriber == null) {

				localSubscriber = (Subscriber)MDSUtils.localInstanceOfObject(ec, aTaxRate.subscriber());
			}
			TicketTaxRate 			newTicketTaxRate 	= 
				(TicketTaxRate)EOUtilities.createAndInsertInstance(ec, "TicketTaxRate");
			newTicketTaxRate.setSubscriber(localSubscriber);
			// Rate and apply flags are copied at this moment, so the ticket keeps them even if the
			// source TaxRate changes later; taxRateSource keeps the link back.
			newTicketTaxRate.setRate(aTaxRate.rate());
			newTicketTaxRate.setApplyToLabor(aTaxRate.applyToLabor());
			newTicketTaxRate.setApplyToParts(aTaxRate.applyToParts());
			newTicketTaxRate.setApplyToShipping(aTaxRate.applyToShipping());
			// The source is localized into ec so that the relationship points at an object in the
			// same editing context as the new record.
			newTicketTaxRate.setTaxRateSource((TaxRate)MDSUtils.localInstanceOfObject(ec, aTaxRate));

			ticketTaxRates.addObject( newTicketTaxRate);
		}

		return ticketTaxRates;
	}

	
	/**
	 * Returns the name of this TicketTaxRate, which is 
	 * actually inherited from the source TaxRate.
	 */
	public String name() {

		// No name is stored here; with no taxRateSource this throws NullPointerException.
		return taxRateSource().name();
	}

	
	/**
	 * @return a BigDecimal representing a fraction 
	 * in hundredths representing the percentage tax on a given subtotal,
	 *  say, 0.07 for a 7% tax.
	 */
	public BigDecimal rate() {

		return (BigDecimal)storedValueForKey("rate");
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

    public Number subscriberId() {
    
      return (Number) storedValueForKey("subscriberId");
    }
    
    public void setSubscriberId(Number value) {
    
      takeStoredValueForKey(value, "subscriberId");
    }

    public Number taxRateSourceId() {
    
      return (Number) storedValueForKey("taxRateSourceId");
    }
    
    public void setTaxRateSourceId(Number value) {
    
      takeStoredValueForKey(value, "taxRateSourceId");
    }

    public Subscriber subscriber() {
    
      return (Subscriber) storedValueForKey("subscriber");
    }
    
    public void setSubscriber(Subscriber value) {
    
      takeStoredValueForKey(value, "subscriber");
    }

    public JobTicket jobTicket() {
    
      return (JobTicket) storedValueForKey("jobTicket");
    }
    
    public void setJobTicket(JobTicket value) {
    
      takeStoredValueForKey(value, "jobTicket");
    }

    public TaxRate taxRateSource() {
    
      return (TaxRate) storedValueForKey("taxRateSource");
    }
    
    public void setTaxRateSource(TaxRate value) {
    
      takeStoredValueForKey(value, "taxRateSource");
    }

}
