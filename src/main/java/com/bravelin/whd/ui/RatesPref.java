package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BillingRate;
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

public class RatesPref extends DetailComponent
{
 protected static Logger _logger = LoggerUtils.getLogger(RatesPref.class);

 // ************************************************************
 // Instance Variables
 // ************************************************************

 public BillingRate aBillingRateToEdit;
 public BillingRate aBillingRate;
 public Number aDisplayOrder;
 public Number displayOrderBeforeEditing;
 public boolean showEditor;

 // ************************************************************
 // Constructor
 // ************************************************************

 public RatesPref(WOContext context)
 {
  super(context);
 }

 // ************************************************************
 // No variables are synched with bindings.
 // ************************************************************

 public boolean synchronizesVariablesWithBindings()
 {
  return false;
 }

 // ************************************************************
 // Build the billing rate list if it is not available yet
 // ************************************************************

 public void appendToResponse(WOResponse response, WOContext context)
 {
  // The list is built only when it is empty. Save and delete rebuild it themselves so changes show
  // up.
  if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
   buildList("BillingRate", "BillingRates", 10);
  }
  super.appendToResponse(response, context);
 }

 // ************************************************************
 // The display order choices, 1 to the number of billing rates.
 // ************************************************************

 public NSArray displayOrders()
 {
  // Choices run from 1 to the rate count. A new rate adds one slot, so 3 existing rates plus a new
  // one give 1 to 4.
  int count = billingRateArray().count();
  if (isNew()) {
   count++; // accounting for the adding of the new billing rate.
  }
  NSMutableArray displayOrders = new NSMutableArray();
  for (int i = 0; i  < count; i++) {
   displayOrders.addObject(new Integer(i + 1));
  }
  return displayOrders;
 }

 // ************************************************************
 // Sets the billing rate being edited.
 // ************************************************************

 public void setABillingRateToEdit(BillingRate newABillingRateToEdit)
 {
  aBillingRateToEdit = newABillingRateToEdit;
 }

 // ************************************************************
 // Opens the editor on the selected billing rate.
 // ************************************************************

 public WOComponent edit()
 {
  // Kept so the order in effect before editing is still known after the editor changes it.
  displayOrderBeforeEditing = aBillingRate.displayOrder();
  aBillingRateToEdit = aBillingRate;
  showEditor = true;
  return null;
 }

 // ************************************************************
 // Inserts a new billing rate object into the ec and sets it up
 // for editing and display on the front-end pref page.
 // ************************************************************

 public WOComponent newBillingRate()
 {
  aBillingRateToEdit = new BillingRate();
  ec().insertObject(aBillingRateToEdit);
  aBillingRateToEdit.setSubscriber(subscriber());
  // Sets display order to place this last.
  int maxDisplayOrder = billingRateArray().count();
  aBillingRateToEdit.setDisplayOrder(new Integer(maxDisplayOrder + 1));
  displayOrderBeforeEditing = aBillingRateToEdit.displayOrder();
  showEditor = true;
  return null;
 }

 public boolean isNew()
 {
  // Requires a rate to be in the editor.
  return aBillingRateToEdit.isNew();
 }

 // ************************************************************
 // This saves the changes to the billing rate.
 // ************************************************************

 public WOComponent save()
 {
  // The rate name is required and must be unique
  if (aBillingRateToEdit.rateName() == null) {
   // Only a missing name is rejected here; uniqueness is checked next.
   dialogMessageObject().displayErrorMessage("You must give the Billing Rate a name.");
   return null;
  }
  // Create the fetch specification bindings
  NSMutableDictionary stBindings = new NSMutableDictionary();
  // Add the current subscriber to the bindings
  stBindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
  // Add the rateName to the bindings
  stBindings.setObjectForKey(aBillingRateToEdit.rateName(), "rateName");
  // Fetch
  try {
   // Looks up a rate with this name for the same subscriber. When none exists, the exception below
   // is thrown and the name counts as free.
   BillingRate rate = (BillingRate)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
     ec(), "BillingRate", "BillingRateWithName", stBindings);
   // Found one - does it equal the current rate
   if (!MDSUtils.eoEqualsEo(rate, aBillingRateToEdit)) {
    dialogMessageObject().displayErrorMessage("Another Billing Rate already has this name.");
    ec().revert();
    return null;
   }
  } catch (EOObjectNotAvailableException ex) {
   // couldn't find one ..
  }
  // Save changes
  try {
   // On failure the unsaved changes stay in ec(), so the user can correct them and save again.
   ec().saveChanges();
  } catch (Exception ex) {
   _logger.error("Problem saving the Billing Rate: " + ex, ex);
   dialogMessageObject().displayErrorMessage("Problem saving the Billing Rate: " + ex);
   return null;
  }
  dialogMessageObject().displayInfoMessage("The Billing Rate was saved successfully.");
  setShowEditor(false);
  // Clears the cached billing rates and updates the subscriber's refresh flag
  ((Session)session())._billingRateArray = null;
  RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
  buildList("BillingRate", "BillingRates", 10);
  return null;
 }

 // ************************************************************
 // Saves the current billing rate and starts a new one.
 // ************************************************************

 public WOComponent saveAndNew()
 {
  // save() returns null whether it succeeds or fails, so its outcome is read from the dialog's
  // error state.
  save();
  if (!dialogMessageObject().isShowingErrorMessage()) {
   newBillingRate();
   dialogMessageObject().appendInfoMessage("<br>Editing new Billing Rate.");
  }
  return null;
 }

 // ************************************************************
 // Marks the billing rate as deleted and saves.
 // ************************************************************

 public WOComponent delete()
 {
  try {
   // The rate is only flagged as deleted; the record stays in the database.
   aBillingRateToEdit.setDeleted(new Integer(1));
   ec().saveChanges();
  } catch (Exception ex) {
   // The deleted flag stays set in ec(), still unsaved, until a later save or cancel.
   _logger.error("Problem deleting the Billing Rate: " + ex, ex);
   dialogMessageObject().displayErrorMessage("Problem deleting the Billing Rate: " + ex);
   return null;
  }
  dialogMessageObject().displayInfoMessage("The Billing Rate was deleted successfully.");
  setShowEditor(false);
  // Clears the cached billing rates and updates the subscriber's refresh flag
  ((Session)session())._billingRateArray = null;
  RefreshFlagHandler.updateRefreshFlagForSubscriberId(subscriber().id(), false);
  buildList("BillingRate", "BillingRates", 10);
  return null;
 }

 // ************************************************************
 // This reverses changes in the event someone hits cancel rather
 // than save!
 // ************************************************************

 public WOComponent cancel()
 {
  // Discards every unsaved change in ec(), including a newly inserted rate.
  ec().revert();
  showEditor = false;
  return null;
 }

 public void setShowEditor(boolean newShowEditor)
 {
  showEditor = newShowEditor;
 }

}
