/*
 * Note a technician adds to a job ticket, also exposed through TicketNote. Insertion stamps date
 * and creationDate with the current time and marks the note new and needing a save;
 * validateForSave clears only the new flag. Billing runs from billingMinutes and billingRate into
 * the stored noteCost through calculateNoteCost, and tax and costPlusTax then build on that cost
 * with the ticket's preference and labor tax rate. The four FAQ text methods render noteText
 * through a formatter built from the ticket's preference.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.FaqLinkFormatter;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;

public class TechNote extends MDSGenericRecord implements TicketNote {

	/**
	 * Public flag set true on insertion; nothing in this class clears it, so callers reset it with
	 * setNeedsSave.
	 */
	public boolean needsSave;

	private boolean _isNew=false;

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDate(new NSTimestamp());
		setCreationDate(new NSTimestamp());
		setNeedsSave(true);
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		_isNew = false;
	}

	public boolean isNew(){
		return _isNew;
	}

	public void setIsNew(boolean newIsNew)
	{
		_isNew=newIsNew;
	}

	public Number techNoteId() {
		return (Number) storedValueForKey("techNoteId");
	}

	public void setTechNoteId(Number value) {
		takeStoredValueForKey(value, "techNoteId");
	}

	/** The note's number, as TicketNote shows it. */
	public Number id() {
		return techNoteId();
	}

	public Number technicianId() {
		return (Number) storedValueForKey("technicianId");
	}

	public void setTechnicianId(Number value) {
		takeStoredValueForKey(value, "technicianId");
	}

  public String faqFormattedNoteTextForHtmlWithJavascript()
  {
    // The four FAQ methods differ only in the formatter mode, and each needs a jobticket with a
    // preference.
    FaqLinkFormatter formatter = new FaqLinkFormatter(this.jobticket().preference(),FaqLinkFormatter.JAVASCRIPT);
    return formatter.format(this.noteText());
  }
  
  public String faqFormattedNoteTextForHtml()
  {
    FaqLinkFormatter formatter = new FaqLinkFormatter(this.jobticket().preference(),FaqLinkFormatter.HTML);
    return formatter.format(this.noteText());
  }
  
  public String faqFormattedNoteTextForPlainText()
  {
    FaqLinkFormatter formatter = new FaqLinkFormatter(this.jobticket().preference(),FaqLinkFormatter.PLAIN_TEXT);
    return formatter.format(this.noteText());
  }
  
  public String faqFormattedNoteTextWithoutLinks()
  {
    FaqLinkFormatter formatter = new FaqLinkFormatter(this.jobticket().preference(),FaqLinkFormatter.NO_LINKS);
    return formatter.format(this.noteText());
  }

	public String noteText() {
		return (String) storedValueForKey("noteText");
	}

	public void setNoteText(String value) {
		takeStoredValueForKey(value, "noteText");
	}

	public Number jobTicketId() {
		return (Number) storedValueForKey("jobTicketId");
	}

	public void setJobTicketId(Number value) {
		takeStoredValueForKey(value, "jobTicketId");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}

	public Number hidden() {
		// A stored null reads as 0, which means visible.
		return (Number) storedValueForKey("hidden")==null?new Integer(0):(Number) storedValueForKey("hidden");
	}

	public void setHidden(Number value) {
		takeStoredValueForKey(value, "hidden");
	}

	public Tech clientTech() {
		return (Tech) storedValueForKey("clientTech");
	}

	public void setClientTech(Tech value) {
		takeStoredValueForKey(value, "clientTech");
	}

	public JobTicket jobticket() {
		return (JobTicket) storedValueForKey("jobticket");
	}

	public void setJobticket(JobTicket value) {
		takeStoredValueForKey(value, "jobticket");
	}

	public String hiddenSymbol()
	{
		// Only 1 counts as hidden; any other value gets the new-ticket flag icon.
		return hidden().intValue()==1 ? "/helpdesk/invisible.gif":"/helpdesk/new_ticket_flag.gif";
	}

	/** 1 marks the note that solved the ticket. */
	public Number isSolution()
	{
		return (Number)storedValueForKey("isSolution");
	}

	/** 1 when the tech set the note's date by hand. */
	public void setDateOverride(Number value)
	{
		takeStoredValueForKey(value, "dateOverride");
	}

	public boolean isHidden()
	{

		return hidden().intValue()==1;
	}

	public Number billingMinutes()
	{
		return (Number)storedValueForKey("billingMinutes")==null?new Integer(0):(Number)storedValueForKey("billingMinutes");

	}
	public void setBillingMinutes(Number value)
	{
		takeStoredValueForKey(value, "billingMinutes");
	}

	public Double billingHours()
	{
		// For example, 90 minutes gives 1.5 hours, and null minutes give 0.0.
		return new Double(billingMinutes().doubleValue()/60.0D);
	}

	public BillingRate billingRate()
	{
		return (BillingRate)storedValueForKey("billingRate");
	}

	public void setBillingRate(BillingRate value)
	{
		takeStoredValueForKey(value, "billingRate");
	}

	public BigDecimal noteCost()
	{
		// A stored null reads as zero.
		return (BigDecimal)storedValueForKey("noteCost")==null?new BigDecimal(0.0):(BigDecimal)storedValueForKey("noteCost");
	}

	public void setNoteCost(BigDecimal value)
	{
		takeStoredValueForKey(value, "noteCost");
	}

	public void calculateNoteCost()
	{
		BigDecimal noteCost;
		if(this.billingRate() != null)
		{
			// Worked in float: 90 minutes at rate 40 gives 90 / 60 * 40 = 60.0, which is stored as
			// 60.00 after rounding half up to two places. With no rate, noteCost keeps whatever
			// value it had.
			float cost = this.billingMinutes().floatValue() / 60 * this.billingRate().rateValue().floatValue();
			noteCost = new BigDecimal(cost);
			this.setNoteCost(noteCost.setScale(2, BigDecimal.ROUND_HALF_UP));
		}

	}

	/** Recomputes the note's cost from its minutes and rate (see calculateNoteCost()). */
	public void updateNoteCost()
	{
		calculateNoteCost();
	}

	public BigDecimal costPlusTax()
	{
		// Uses the stored noteCost, so calculateNoteCost must already have run for the current
		// minutes and rate.
		return this.noteCost().add(this.tax());
	}

	public BigDecimal tax()
	{
		if(this.billingRate() == null) return new BigDecimal(0.0);
		// A travel rate is untaxed unless the ticket preference's applyTravelTax is 1; every other
		// note that has a rate is taxed.
		if(this.billingRate().isTravel().intValue() == 1 && 
				(
						this.billingRate().isTravel().intValue() != 1  
						||  
						this.jobticket().preference().applyTravelTax().intValue() != 1) 
				) return new BigDecimal(0.0);
		
		// The tax rate is a percent: a 60.00 cost at 8.25 gives 495.0000 / 100 = 4.9500, since
		// divide keeps the product's scale and rounds half up.
		return this.noteCost().multiply(this.jobticket().__laborTaxRate()).divide(new BigDecimal(100.0),BigDecimal.ROUND_HALF_UP);
	}

	public String creator()
	{
		String creator = "";
		Tech aTech = this.clientTech();
		// With no tech attached, the result is an empty string.
		if(aTech!=null)
		{
			creator = aTech.lastFirst();
		}
		return creator;
	}

	public NSTimestamp creationDate()
	{
		return (NSTimestamp)storedValueForKey("creationDate");
	}

	public void setCreationDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "creationDate");
	}

	public Object creatorObject() {
		return this.clientTech();
	}

	public boolean isTechNote()
	{
		return true;
	}

	public boolean needsSave()
	{
		return this.needsSave;
	}

	public void setNeedsSave(boolean newNeedsSave)
	{
		this.needsSave=newNeedsSave;
	}
}
