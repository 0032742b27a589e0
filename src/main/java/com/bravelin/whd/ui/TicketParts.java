/*
 * Parts and billing panel for one job ticket: it searches parts, adds and removes parts on the
 * ticket, adjusts part location counts and builds invoice output. The ticket is read from the
 * aJobTicket binding on every access. On the first render, checkFirstView seeds the part search
 * from the ticket's model or its single asset, then sets billingFirstView to false. Counts are
 * pushed to part locations only in save and removePart, with previousCount holding the count
 * already applied.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.BillingTerm;
import com.bravelin.whd.InvoiceData;
import com.bravelin.whd.InvoiceLineItem;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.TechNote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

public class TicketParts extends ListComponent {

	public JobTicketPart aJobPart;
	public BillingRate aBillingRate;
	public BillingTerm aBillingTerm;
	public TechNote aTechNote;
	public PartLocationPart aPartLocationPart;
	public Part aPart;
	public Manufacturer aManufacturer;
	public Model aModel;
	public String partNumber, partDescription;
    public Manufacturer selectedManufacturer;
    public Model selectedModel;
    
    public InvoiceData invoiceData;
    public InvoiceTaxValue anInvoiceTaxValue;
    public InvoiceLineItem anInvoiceLineItem;
    public TaxRateProvider aTaxRateProvider;
	
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	private static final String _BILLING_FIRST_VIEW_KEY = "billingFirstView";
	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _CANCEL_ACTION_KEY = "cancelAction";
	private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";
	
	public TicketParts(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	/**
	 * invoiceData is rebuilt from the ticket on every render, after checkFirstView so that any
	 * first-view cost update comes first.
	 */
	public void appendToResponse(WOResponse r, WOContext c) {
		checkFirstView();
		invoiceData = InvoiceData.createInvoiceDataForTicket(aJobTicket());
		setListVisible( false );//the list is never shown here
		super.appendToResponse(r, c);
	}
	
	ListPanel _listPanel = null;
	public ListPanel listPanel() {
		if( _listPanel == null ) {
			_listPanel = new ListPanel("TicketParts", currentTech(), listDG(), (Session)session());
		}
		return _listPanel;
	}
	
	public JobTicket aJobTicket() {
		return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
	}
	
	public void checkFirstView() {
		// Any binding value other than Boolean.FALSE, null included, counts as a first view; the
		// setValueForBinding at the end writes FALSE back so later renders skip this block.
		if( ! Boolean.FALSE.equals( valueForBinding(_BILLING_FIRST_VIEW_KEY) ) ) {
			//go ahead and update the costs.
			aJobTicket().updateJobCost();
			// The search scope comes from the ticket's own model first, then from the model of its
			// asset when it has exactly one asset; otherwise the search fields are cleared and the
			// result list is emptied.
			if( aJobTicket().model() != null ) {
				selectedManufacturer = aJobTicket().model().manufacturer();
				selectedModel = aJobTicket().model();
				search();
			} else if( aJobTicket().assets() != null && aJobTicket().assets().count() == 1 ) {
				Asset ticketAsset = (Asset) aJobTicket().assets().objectAtIndex(0);
				selectedManufacturer = ticketAsset.model().manufacturer();
				selectedModel = ticketAsset.model();
				search();
			} else {
				resetPartSearchParmeters();
				listDG().setObjectArray( new NSArray() );
			}
			//start with the preferred PDF type
			aJobTicket().selectedPDFType = ((Session)session()).aPreference().defaultTicketPdfType();
			setValueForBinding( Boolean.FALSE, _BILLING_FIRST_VIEW_KEY );
		}
	}
	
	public boolean editMode() {
		return ((Boolean) valueForBinding(_EDIT_MODE_KEY)).booleanValue();
	}
	
	public void resetPartSearchParmeters() {
		partDescription = null;
		partNumber = null;
		selectedModel = null;
		selectedManufacturer = null;
	}
	
	public WOComponent save() {
		aJobTicket().updateJobCost();
		//Now we need to update the number of items this part is in use on.  We do this
		//by comparing the previousCount field with the itemCount field.  The difference
		//is the amount to be added/subtracted from the current count of that item.
		Enumeration enumerator = aJobTicket().parts().objectEnumerator();
		while( enumerator.hasMoreElements() ) {
			JobTicketPart aJobTicketPart = (JobTicketPart) enumerator.nextElement();
			// Example: previousCount 2 and itemCount 5 give updateCount(3); previousCount then
			// becomes 5, so saving again applies no further change.
			if( ! aJobTicketPart.itemCount().equals(aJobTicketPart.previousCount()) ) {
				//if we are here, the count has changed, and we must update the count field
				//for the original part.
				aJobTicketPart.partLocationPart().updateCount(
						aJobTicketPart.itemCount().intValue() - 
						aJobTicketPart.previousCount().intValue() );
				//Since we saved with the above count, our previous Count is now updated
				//so we update the field here (without saving since we are about to anyway...
				aJobTicketPart.setPreviousCount(aJobTicketPart.itemCount());
			}
		}
		// Runs the saveAction() action through the parent; returning null keeps the current page.
		performParentAction( saveAction() );	
		return null;
	}
	
	public WOComponent saveAndNew() {
		save();
		// Only when no error message is showing after save does it clear the detail selection and
		// return the refreshTicketInfo page; otherwise it stays on this page.
		if( ! dialogMessageObject().isShowingErrorMessage() ) {
			//update the binding for the ticket info
			detailItemDG().setSelectedObject( null );
			dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
			return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
		} else {
			return null;
		}
		
	}
	
	public WOComponent saveAndReturnToList() {
		save();
		// On success it leaves through cancel(), which reverts the editing context and returns the
		// cancelAction page.
		return dialogMessageObject().isShowingErrorMessage() ? null : cancel();
	}
	
	/**
	 * Adds the part from aPartLocationPart to the ticket as a new JobTicketPart, copying its costs
	 * and tax flag as they are now; nothing is saved here.
	 */
	public WOComponent selectPart() {
		JobTicketPart aJobTicketPart = new JobTicketPart();	
		ec().insertObject(aJobTicketPart);
		aJobTicketPart.addObjectToBothSidesOfRelationshipWithKey(aJobTicket(), "jobTicket");
		aJobTicketPart.setPart( aPartLocationPart.part() );
		aJobTicketPart.setAddDate(new NSTimestamp());
		aJobTicketPart.setOurCost(aPartLocationPart.part().ourCost());
		aJobTicketPart.setCustomerCost(aPartLocationPart.part().customerCost());
		aJobTicketPart.setIsTaxFree(aPartLocationPart.part().isTaxFree());
		aJobTicketPart.setTech( ((Session) session()).currentTech() );
		aJobTicketPart.setPartLocationPart(aPartLocationPart);
		//Default at one unit
		aJobTicketPart.setItemCount(new Integer(1));
		// With previousCount 0 and itemCount 1, the next save calls updateCount(1) for this part,
		// because no count has been applied yet.
		aJobTicketPart.setPreviousCount(new Integer(0));
		return null;
	}
	
	public WOComponent removePart() {
		//first update the count
		aJobPart.partLocationPart().updateCount(-aJobPart.previousCount().intValue());
		// now delete it
		ec().deleteObject(aJobPart);
		// Unlike save, removal commits at once; a failure is shown as an error message rather than
		// thrown.
		try {
			ec().saveChanges();
		} catch(Exception ex) {
    		dialogMessageObject().displayErrorMessage("Problem removing the part: "+ex);
		}
		return null;
	}
	
	/**
	 * Wraps the single ticket in a new display group for the Invoice page; the file name joins the
	 * PDF type label and the ticket id, so label Invoice and id 42 give Invoice_42.
	 */
	public WOComponent invoicePDF() {
		Invoice nextPage = (Invoice) pageWithName("Invoice");
		WODisplayGroup singleTicketDG = new WODisplayGroup();
		singleTicketDG.insertObjectAtIndex( aJobTicket(), 0 );
		nextPage.setTicketDG( singleTicketDG );
		nextPage.setFileName(
				aJobTicket().selectedPDFTypeLabel()
				+"_"+aJobTicket().jobTicketId().toString());
		return nextPage;
	}
	
	public WOComponent cancel() {
		ec().revert();
		return (WOComponent) valueForBinding(_CANCEL_ACTION_KEY);
	}
	
	/**
	 * Builds an AND of the session's subscriber, not deleted (deleted is 0 or nil) and each
	 * non-null search field, then fetches distinct, unsorted Part objects without sub-entities.
	 */
	public WOComponent search() {
		_logger.debug("TicketParts.search()...");
		qualifierArray = new NSMutableArray();
		addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject( notDeletedQual );
		if( partNumber != null ) {
			addEqualsOrLikeQualifierToArray("number", partNumber);
		}
		if( partDescription != null ) {
			addEqualsOrLikeQualifierToArray("partDescription", partDescription);
		}
		if( selectedManufacturer != null ) {
			addEqualsQualifierToArray("manufacturer", selectedManufacturer);
		}
		if( selectedModel != null ) {
			addEqualsQualifierToArray("model", selectedModel);
		}
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		EOFetchSpecification partsFetchSpec = new EOFetchSpecification("Part", fetchQualifier, null, true, false, null);
		NSArray fetchResults = ec().objectsWithFetchSpecification(partsFetchSpec);
		listDG().setObjectArray(fetchResults);
		updateBatching();
		return null;
	}
	
	public void updateBatching() {
		listDG().setNumberOfObjectsPerBatch(50);
	}
	
	public WOComponent updateTaxRates() {
		aJobTicket().updateTaxRates();
		return null;
	}
	
	/**
	 * Groups as (reassigned flag set and the client tech is the current tech) or (no client tech
	 * and the current tech is in the ticket's tech group level), because && binds tighter than ||.
	 */
	public boolean showReassignedFlag() {
		return aJobTicket().reassignedFlagSet() &&
					aJobTicket().clientTech() != null &&
					aJobTicket().clientTech().equals(currentTech()) ||
				aJobTicket().clientTech() == null &&
					aJobTicket().techGroupLevel() != null &&
					aJobTicket().techGroupLevel().techs().containsObject(currentTech());
	}
	
	public boolean isUpdatedOrReassigned() {
		return aJobTicket().isUpdatedFlagSet() || showReassignedFlag();
	}
	
}
