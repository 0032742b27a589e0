package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BillingTerm;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class TermsPref extends DetailComponent
{

	protected static Logger _logger = LoggerUtils.getLogger(TermsPref.class);

	public BillingTerm aBillingTermToEdit;
	public BillingTerm aBillingTerm;
	public Number aDisplayOrder;
	public Number displayOrderBeforeEditing;
	public boolean showEditor;

	/**
	 * Standard Constructor
	 * @param context
	 */
	public TermsPref(WOContext context)
	{
		super(context);
	}

	/**
	 * AppendToResponse
	 */
	public void appendToResponse(WOResponse response, WOContext context)
	{
		// Built only when empty. Changes made elsewhere show up after save or delete, which
		// rebuild the list.
		if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()))
		{
			buildList("BillingTerm", "BillingTerms", 10);
		}

		super.appendToResponse(response, context);
	}

	/**
	 * synchronizesVariablesWithBindings
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

	/**
	 * displayOrders:
	 * 
	 * @return NSArray of Integers from 1 to the number of display orders
	 */
	public NSArray displayOrders() 
	{
		int count = this.billingTermArray().count();
		
		// We need to add one to the count to highlight the 
		// 'new' BillingTerm display order
		if (isNew()) count++;

			// For example, 4 existing terms while adding a new one gives 1 to 5, so the new term's
			// order 5 can be chosen.
			NSMutableArray displayOrders = new NSMutableArray();
			for (int i = 0; i < count; i++)
			{
				displayOrders.addObject(new Integer(i + 1));
			}
			
		return displayOrders;
	}

	/**
	 * setABillingTermToEdit
	 * @param value
	 */
	public void setABillingTermToEdit(BillingTerm value)
	{
		this.aBillingTermToEdit = value;
	}

	/**
	 * edit:
	 * @return null to stay on page
	 */
	public WOComponent edit() 
	{
		// Keep a record of the display order before the editing takes place.
		displayOrderBeforeEditing = aBillingTerm.displayOrder();
		// Edits the listed object itself. Changes stay in the editing context until save or
		// cancel.
		this.aBillingTermToEdit = this.aBillingTerm;
		this.setShowEditor(true);
		this.setIsNew(false);

		return null;
	}

	/**
	 * newBillingTerm:
	 * @return null to stay on page
	 */
	public WOComponent newBillingTerm() 
	{
		this.aBillingTermToEdit = new BillingTerm();
		// Inserted at once, so any later saveChanges on this editing context saves it, and cancel
		// must revert to drop it.
		ec().insertObject(this.aBillingTermToEdit);
		this.aBillingTermToEdit.setSubscriber(subscriber());

		//New BillingTerms are assigned a new display order int one higher than the maximum
		int maxDisplayOrder = billingTermArray().count();
		// Uses the count of terms, not their largest display order. With 3 terms, the new one gets
		// 4.
		this.aBillingTermToEdit.setDisplayOrder(new Integer(maxDisplayOrder + 1));
		
		// Keep a record of the display order before the editing takes place.
		displayOrderBeforeEditing = aBillingTermToEdit.displayOrder();
		
		showEditor = true;
		this.setIsNew(true);

		return null;
	}

	/**
	 * save:
	 * @return null to stay on page
	 */
	public WOComponent save() 
	{
		if (aBillingTermToEdit.name() == null)
		{
			this.dialogMessageObject().displayErrorMessage("You must give the Billing Term a name.");
			return null;
		}

		NSMutableDictionary stBindings = new NSMutableDictionary();
		stBindings.setObjectForKey(((Session)session()).subscriber().id(),"subscriberId");
		stBindings.setObjectForKey(aBillingTermToEdit.name(), "name");
		
		try
		{
			// When no term has this name, the lookup throws EOObjectNotAvailableException, which
			// the catch below treats as the name being free.
			BillingTerm term = (BillingTerm) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(),"BillingTerm", "BillingTermWithName", stBindings);
			if (!MDSUtils.eoEqualsEo(term, aBillingTermToEdit))
			{
				dialogMessageObject().displayErrorMessage("Another Billing Term already has this name.");
				// The revert discards every unsaved change in the editing context, including a
				// term just inserted by newBillingTerm.
				ec().revert();
				return null;
			}
		}
		catch (EOObjectNotAvailableException e)
		{
			// This is OK; we're trying to find another Billing Term with this name, and there shouldn't be one.
		}

		try
		{
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			TermsPref._logger.error("Problem saving the Billing Term: " + ex, ex);
			this.dialogMessageObject().displayErrorMessage("Problem saving the Billing Term: " + ex);
			return null;
		}

		dialogMessageObject().displayInfoMessage("The Billing Term was saved successfully.");
		setShowEditor(false);
		
		/*
		 * the _billingTermArray needs to be nulled in the session so all new data is available
		 * throughout the software.
		 */
		((Session)session())._billingTermArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);
		
		// Rebuilt so the saved name and display order appear in the list.
		buildList("BillingTerm", "BillingTerms", 10);

		return null;
	}
	
	/**
	 * saveAndNew:
	 * This function saves the existing BillingTerm and opens another new one
	 * @return null to stay on page
	 */
	public WOComponent saveAndNew() 
	{
		/*
		 * try to save the existing BillingTerm
		 */
		save();
		/*
		 * if an error was issued when saving the BillingTerm, we stay on this one,
		 * if, by some chance, the save was succesful, we open a new one
		 */
		if (!dialogMessageObject().isShowingErrorMessage()) 
		{
				// save() returns null whether it succeeds or fails, so the dialog's error state is
				// the only sign of success here. The info text is appended so save's success
				// message stays visible.
				newBillingTerm();
				dialogMessageObject().appendInfoMessage("<br>Editing new Billing Term.");
		} // end if there is no error
		return null;	
	}


	/**
	 * delete:
	 * @return null to stay on page
	 */
	public WOComponent delete() 
	{
		try
		{
			// The row is kept and only flagged with 1.
			aBillingTermToEdit.setDeleted(new Integer(1));
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			TermsPref._logger.error("Problem deleting the Billing Term: " + ex, ex);
			this.dialogMessageObject().displayErrorMessage("Problem deleting the Billing Term: " + ex);
			return null;
		}

		dialogMessageObject().displayInfoMessage("The Billing Term was deleted successfully.");
		setShowEditor(false);
		
		/*
		 * the _billingTermArray needs to be nulled in the session so all new data is available
		 * throughout the software.
		 */
		((Session)session())._billingTermArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(),false);
		
		buildList("BillingTerm", "BillingTerms", 10);

		return null;
	}

	/**
	 * cancel:
	 * revert the EC to prepare for next use. Hides the editor.
	 * @return
	 */
	public WOComponent cancel() 
	{
		// Discards a term inserted by newBillingTerm as well as edits to an existing one.
		ec().revert();

		showEditor = false;
		return null;
	}

	/**
	 * @param showEditor the showEditor to set
	 */
	public void setShowEditor(boolean showEditor)
	{
		this.showEditor = showEditor;
	}
	
}// end class
