package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Location;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRate;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketTaxRate;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Preference page for the subscriber's tax rates: editing them and pushing them onto existing
 * tickets.
 */
public class TaxesPref extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TaxesPref.class);
    public TaxRate aTaxRateToEdit;
    public TaxRate aTaxRate;
    public Number aDisplayOrder;
    public Number displayOrderBeforeEditing;
    public boolean showEditor;
    
    
    public TaxesPref (WOContext context){
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse response, WOContext context){
        // The list is built only when the display group is empty, so an empty result is fetched
        // again on each render.
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) buildList("TaxRate", "TaxRates", 10);
        super.appendToResponse(response, context);
    }

	public NSArray displayOrders(){
		// Offers the positions 1 to count, plus one more for a new rate. For example, 3 rates
		// while adding a new one gives 1, 2, 3, 4.
		int count = ((Session)session()).taxRateArray().count();
		if (isNew()) count ++;
		NSMutableArray displayOrders = new NSMutableArray();
		for (int i=0;i < count;i++) displayOrders.addObject(new Integer(i+1));
		return displayOrders;
	}

	public void setATaxRateToEdit(TaxRate newATaxRateToEdit){
		this.aTaxRateToEdit = newATaxRateToEdit;
	}
	
	public WOComponent edit(){
		displayOrderBeforeEditing = aTaxRate.displayOrder(); //track this in case we need to revert
		aTaxRateToEdit = aTaxRate;
		showEditor = true;
		return null;
	}

	public WOComponent newTaxRate(){
		aTaxRateToEdit = new TaxRate();
		ec().insertObject(aTaxRateToEdit);
		aTaxRateToEdit.setSubscriber(subscriber());
		// A new rate goes last. With 3 existing rates it gets display order 4.
		int maxDisplayOrder = this.taxRateArray().count();
		aTaxRateToEdit.setDisplayOrder(new Integer(maxDisplayOrder + 1));
		displayOrderBeforeEditing = aTaxRateToEdit.displayOrder(); //track this in case we need to revert
		showEditor = true;
		return null;
	}
	
	public boolean isNew(){
		return aTaxRateToEdit.isNew();
	}

	public WOComponent savePrefs(){
	    try{
	        ec().saveChanges();
	    } catch (Exception ex){
	        dialogMessageObject().displayErrorMessage("Problem saving the preferences: " + ex);
	        return null;
	    }
	    dialogMessageObject().displayInfoMessage("Preferences saved successfully");
	    return null;
	}

    public WOComponent save(){
		_logger.debug("aTaxRateToEdit = " + aTaxRateToEdit);
		// Name, rate and at least one application must all be present before the duplicate-name
		// check runs.
		if (aTaxRateToEdit.name() == null){
			dialogMessageObject().displayErrorMessage("You must give the tax a name.");
			return null;
		}
		if (aTaxRateToEdit.rate() == null){
			dialogMessageObject().displayErrorMessage("You must provide a tax rate.");
			return null;
		}
		if (!aTaxRateToEdit.handler().hasApplyToSelections()){
			dialogMessageObject().displayErrorMessage("You must select at least one application of the tax (labor, parts, or shipping).");
			return null;
		}
				
        //check to make sure another tax with this name doesn't already exist
        NSMutableDictionary stBindings = new NSMutableDictionary();
        // Looks up a tax with the same name for this subscriber. A match is only allowed when it
        // is the rate being edited.
        stBindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
        stBindings.setObjectForKey(aTaxRateToEdit.name(), "name");
		try {
			TaxRate rate = (TaxRate) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "TaxRate", "TaxRates", stBindings);
		    //If another tax rate has this same name it must be this object
			if (!MDSUtils.eoEqualsEo(rate, aTaxRateToEdit)){
				dialogMessageObject().displayErrorMessage("Another tax already has this name.");
				// Reverting drops every unsaved change in this editing context, including a newly
				// inserted rate.
				ec().revert();
				return null;
			}
		} catch (EOObjectNotAvailableException e) {
			//no other tax has this name, so continue with saving.
		}

		try {
	        ec().saveChanges();
	    } catch (Exception ex){
	    	_logger.error("Problem saving the Tax Rate: " + ex, ex);
	        dialogMessageObject().displayErrorMessage("Problem saving the tax: " + ex);
	        return null;
	    }
	    dialogMessageObject().displayInfoMessage("The Tax Rate was saved successfully.");
		setShowEditor(false);
		((Session)session())._taxRateArray = null; //remove this so it will be rebuilt next time the array is needed
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
		buildList("TaxRate", "TaxRates", 10);
		return null;
	}

    public WOComponent saveAndNew(){
        // A new rate is started only when save() left no error showing.
        this.save();
        if (!(dialogMessageObject().isShowingErrorMessage())){
        	newTaxRate();
            dialogMessageObject().appendInfoMessage("<br>Editing new tax.");
        } 
        return null;
    }

	public WOComponent delete(){
	    try{
	    	// The tax is only flagged as deleted (deleted = 1). The session cache and list are
	    	// refreshed the same way as after a save.
	    	aTaxRateToEdit.setDeleted(new Integer(1));
	        ec().saveChanges();
	    } catch (Exception ex){
	    	_logger.error("Problem deleting the tax: " + ex, ex);
	        dialogMessageObject().displayErrorMessage("Problem deleting the tax: " + ex);
	        return null;
	    }
	    dialogMessageObject().displayInfoMessage("The tax was deleted successfully.");
		setShowEditor(false);
		((Session)session())._taxRateArray = null; //remove this so it will be rebuilt next time the array is needed
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
		buildList("TaxRate", "TaxRates", 10);
		return null;
	}

    public WOComponent cancel(){
    	// Discards every unsaved change in this editing context, including a rate inserted by
    	// newTaxRate().
    	ec().revert(); 
		showEditor=false;
		return null;
	}

	public void setShowEditor(boolean newShowEditor){
		this.showEditor = newShowEditor;
	}
	
	/**
	 * Sets the tax rates of a single ticket: the tax rates of its location if it has one,
	 * otherwise the subscriber's default tax rates.
	 * @param aJobTicket
	 */
	public void updateTicketTaxRates(JobTicket aJobTicket){
		NSArray taxRates=new NSArray();
		// A ticket's location rates take priority; only tickets without a location get the
		// subscriber's default rates.
		if (!(aJobTicket.location() == null)){
			Location aLocation = (Location) MDSUtils.localInstanceOfObject(ec(), aJobTicket.location());
			taxRates = aLocation.taxRates();
			_logger.debug("aLocation.taxRates: " + taxRates);
		} else taxRates = TaxRate.defaultTaxRatesForSubscriberId(ec(), this.subscriber().id());
		//even though the ticket may have some, set them again to ensure they are saved if needed
		_logger.debug("Initializing tax rates for ticket " + aJobTicket.jobTicketId() + " with " + taxRates.count() + " rates.");
		// The ticket's rates are replaced before its job cost is recalculated, so the cost uses
		// the new rates.
		aJobTicket.setTicketTaxRates(TicketTaxRate.ticketTaxRatesFromTaxRates(ec(), taxRates));
		aJobTicket.updateJobCost();
	}
	
	/**
	 * This method is used to update all the tickets to reflect the latest tax rates.
	 */
	public WOComponent updateAllTicketsWithCurrentRates(){
		//Mark all the existing TicketTaxRates for removal on save, to make sure none are left over that no longer exist.
		NSArray oldTicketTaxRates = ec().objectsWithFetchSpecification(new EOFetchSpecification("TicketTaxRate", 
				EOQualifier.qualifierWithQualifierFormat("subscriberId = %@", new NSArray(subscriber().id())), null));
		Enumeration oldEnum = oldTicketTaxRates.objectEnumerator();
		while (oldEnum.hasMoreElements()) ec().deleteObject((TicketTaxRate)oldEnum.nextElement());
		
		//Next update the tech notes (handles most of the tickets), using a fetch so they are refreshed and up-to-date:
		_logger.info("Updating tickets with billing time to reflect current tax rates...");
		// Only tech notes with billing minutes for this subscriber are fetched. Refetching makes
		// cached objects take the database values.
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("(billingMinutes > 0) and (jobticket.subscriberId = %@)",
				new NSArray(subscriber().id()));
		EOFetchSpecification fetchSpec = new EOFetchSpecification("TechNote", qual, null);
		fetchSpec.setRefreshesRefetchedObjects(true);
		NSArray techNotesWithBilling = ec().objectsWithFetchSpecification(fetchSpec);
		int stopCount = techNotesWithBilling.count();
		int currentCount=0;
		Enumeration objEnum = techNotesWithBilling.objectEnumerator();
		while (objEnum.hasMoreElements()){
			TechNote aTechNote = (TechNote)objEnum.nextElement();
			aTechNote.updateNoteCost(); //updates all the existing rates, and the JobTicket.JobCost too
			// A ticket with several billed notes is updated once for each note.
			if (!(aTechNote.jobticket() == null)){
				updateTicketTaxRates(aTechNote.jobticket());
				currentCount++;
			}
			// Progress is logged whenever the updated count is a multiple of 500, including 0.
			if ((currentCount % 500) == 0) _logger.info("Updating " + currentCount + " of " + stopCount + " tech notes with billing..."); 
		}

		//Next update any tickets that have parts and no tech notes with billing time
		qual = EOQualifier.qualifierWithQualifierFormat("(jobTicket.subscriberId = %@)", 
				new NSArray(subscriber().id()));
		fetchSpec = new EOFetchSpecification("JobTicketPart", qual, null);
		fetchSpec.setRefreshesRefetchedObjects(true);
		NSArray jobTicketParts = ec().objectsWithFetchSpecification(fetchSpec);
		_logger.info("Updating tickets with parts to reflect current tax rates...");
		stopCount=jobTicketParts.count();
		currentCount=0;
		objEnum = jobTicketParts.objectEnumerator();
		while (objEnum.hasMoreElements()){
			JobTicketPart aTicketPart = (JobTicketPart)objEnum.nextElement();
			// Tickets with billed tech notes were already updated above, so only tickets without
			// any are handled here.
			if ((!(aTicketPart.jobTicket() == null)) && (aTicketPart.jobTicket().techNotesWithBillingTime().count() == 0)){
				updateTicketTaxRates(aTicketPart.jobTicket());
				currentCount++;
			}
			if ((currentCount % 500) == 0) _logger.info("Updating " + currentCount + " of " + stopCount + " tickets with parts..."); 
		}
		//Now just save the update work
		try {
			ec().saveChanges();
		} catch (Exception ex){
			_logger.error("Problem updating the tickets with the current tax rates: " + ex, ex);
			dialogMessageObject().displayErrorMessage("Problem updating the tickets: " + ex);
			ec().revert();
			return null;
		}
		//And abolutely make sure that all changes will show up, by invalidating everything
		MDSDatabaseUtils.invalidateAllObjects();
		// The changes are saved and every object invalidated before returning, so cached copies
		// reload from the database.
		return null;
	}

}
