/*
 * Searches a subscriber's purchase orders and shows them in listDG, switching to a detail view to
 * edit or create an order. searchForPO builds an AND of qualifiers from the subscriber, the
 * not-deleted rule and whichever form fields are filled in. It fetches through this component's
 * own editing context, then filters the results again for custom fields before batching them 25
 * per page. appendToResponse creates the list panel when the list is visible and sets colspan to
 * seven plus one per PO custom field. The listed results can also be exported as a TSV
 * spreadsheet.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.bravelin.whd.importer.POImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

public class PurchaseOrderEditor extends ListComponent
{
	public PurchaseOrder aPurchaseOrder;
	public Vendor aVendor;

	
	public NSTimestamp searchDate;
	public String searchDateString;

	public String orderOperator = null;
	public String invoiceOperator = null;
	public PurchaseOrder aPurchaseOrderToEdit;

	public boolean purchaseOrderDefaultAction;

	public String originatorLastName, deliverToLastName;
	public NSTimestamp orderDate;
	public NSTimestamp invoiceDate;
	public String purchaseOrderNumber;
	public Vendor vendor;
	public int colspan;
	public NSArray customSearchFields;
	public EOQualifier customFieldsQualifier;
	public boolean fetchLimitReached = false;
	public Boolean clearSearchFields = null;

    public PurchaseOrderEditor(WOContext context) {
        super(context);
    }

	public void appendToResponse(WOResponse res, WOContext context) {
		// The list panel is created once, lazily, the first time the list is visible.
		if (listVisible() && listPanel == null)
			listPanel = new ListPanel("PurchaseOrders", currentTech(), listDG(), (Session)session());

		colspan = 7;
		NSArray poCustomFields = CustomFieldUtils.sortedCustomFieldDefsForPreferenceAndType(aPreference, CustomField.PO_TYPE);
		// Seven fixed columns plus one per PO custom field; with three custom fields, colspan is
		// 10.
		colspan += poCustomFields.count();

		super.appendToResponse(res, context);
	}

	public MDSUtils.BrowserInfo browserInfo;

	public void takeValuesFromRequest(WORequest req, WOContext c) {
		// Browser details are captured before the superclass applies the form values.
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest(req, c);
	}

	private EOEditingContext _ec = null;

	public EOEditingContext ec() {
		// Created on first use and registered with the session's lock manager, so later calls
		// reuse the same context for the life of the component.
		if (_ec == null) {
			_ec = new MDSConflictResolvingEditingContext("purchaseOrderEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
		}
		return _ec;
	}

	public WOComponent makeSpreadsheet() {
		WOComponent nextPage = null;
		// Exports every object in listDG, not just the current batch, in the preference's exporter
		// charset; on failure the error is shown and the page stays.
		TsvExporter exporter = new POImporter(aPreference, ((Session)session()).currentTech()).exporter();
		try {
			nextPage = exporter.performExport(listDG.allObjects(), context(), aPreference.exporterCharset());
		} catch (ExporterException e) {
			_logger.error("Error while exporting purchase order data as TSV: " + e);
			nextPage= null;
			dialogMessageObject().displayErrorMessage("Error while exporting purchase order data as TSV: " + e.getMessage());
		}
		return nextPage;
	}


	public WOComponent searchForPO() {
		fetchLimitReached = false;

		qualifierArray = new NSMutableArray();
		// Every search is scoped to the session's subscriber.
		addEqualsQualifierToArray("subscriberId", ((Session)session()).subscriber().id());

		// The deleted flag may be null, so match both 0 and nil.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);


		// the rest of the qualifiers are based on form fields
		if (orderDate != null)
			qualifierArray.addObject(dateQualifier("orderDate", orderOperator, orderDate));
		if (invoiceDate != null)
			qualifierArray.addObject(dateQualifier("invoiceDate", invoiceOperator, invoiceDate));
		if (originatorLastName != null)
			addEqualsOrLikeQualifierToArray("originatorclient.lastName", originatorLastName);
		if (deliverToLastName != null)
			addEqualsOrLikeQualifierToArray("delivertoclient.lastName", deliverToLastName);
	    if (purchaseOrderNumber != null)
			addEqualsOrLikeQualifierToArray("purchaseOrderNumber", purchaseOrderNumber);
		if (vendor != null)
			addEqualsQualifierToArray("vendor", vendor);
		if (customFieldsQualifier != null) {
			qualifierArray.addObject(customFieldsQualifier);
		}

        EOQualifier fetchQualifier = new EOAndQualifier(qualifierArray);

		EOFetchSpecification fetchSpec = new EOFetchSpecification("PurchaseOrder", fetchQualifier,null,false,false,null);
		fetchSpec.setRefreshesRefetchedObjects(true);//make sure values are updated.
		fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[]{"originatorclient","delivertoclient"}));
		EOSortOrdering ordering = EOSortOrdering.sortOrderingWithKey("purchaseOrderNumber", EOSortOrdering.CompareCaseInsensitiveDescending);
		fetchSpec.setSortOrderings(new NSArray(ordering));
		// Limit results to the configured maximum
		Number fetchLimit = aPreference.maxFetchResults();
		if (fetchLimit != null) {
			fetchSpec.setFetchLimit(fetchLimit.intValue());
		}

		NSArray fetchResults = ec().objectsWithFetchSpecification(fetchSpec);

		// The limit counts as reached when the fetch returns exactly the limit: a limit of 500
		// with 500 rows sets the flag even if no more rows exist. The check comes before the
		// custom-field filter, so it reflects the raw fetch.
		if (fetchLimit != null && (fetchResults != null && fetchLimit.intValue() == fetchResults.count())) {
			fetchLimitReached = true;
		}

		fetchResults = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(fetchResults, fetchQualifier);

		listDG.setObjectArray(fetchResults);
		// After qualifying, the qualifier is set to null and the display is refreshed, so no
		// display-group qualifier remains for later updates.
		listDG.qualifyDisplayGroup();
		listDG.setQualifier(null);//wipe it
		listDG.updateDisplayedObjects();
		updateBatching();
		return null;
	}

	/**
	 * Turns an operator string such as ">" into its selector after trimming it. A null operator,
	 * or one that yields no selector, raises IllegalArgumentException, so a date entered without
	 * an operator fails the search.
	 */
	private EOQualifier dateQualifier(String key, String operator, NSTimestamp date) {
		NSSelector selector = (operator == null) ? null : EOQualifier.operatorSelectorForString(operator.trim());
		if (selector == null)
			throw new IllegalArgumentException("Unknown comparison operator: " + operator);
		return new EOKeyValueQualifier(key, selector, date);
	}

	public WOComponent editThisPurchaseOrder() {
		setListVisible(false);
		listDG().setSelectedObject(aPurchaseOrder);
		return null;
	}

	public WOComponent clearForm() {
		// Resets the query match, the name and date criteria and their operators, and sets
		// clearSearchFields to Boolean.TRUE for whatever reads it.
		listDG().queryMatch().removeAllObjects();
		deliverToLastName = null;
		originatorLastName = null;
		orderDate = null;
		invoiceDate = null;

		orderOperator = null;
		invoiceOperator = null;

		clearSearchFields = Boolean.TRUE;
		return null;
	}

	public void updateBatching() {
		// Sets the page size to 25 per batch after every search.
		listDG().setNumberOfObjectsPerBatch(25);
	}


	public WOComponent newPO() {
        // The new order is inserted into this component's editing context and selected, and then
        // the detail view replaces the list.
        aPurchaseOrderToEdit = new PurchaseOrder();
        ec().insertObject(aPurchaseOrderToEdit);
        aPurchaseOrderToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aPurchaseOrderToEdit);
		setListVisible(false);
        return null;
    }

	public WOComponent hideDetail() {
		// An unsaved new order is deleted from the display group when the detail view is hidden,
		// so abandoning it leaves no empty row.
		if (((PurchaseOrder)listDG().selectedObject()).isNew())
			listDG().deleteSelection();
		setListVisible(true);
		return null;
	}
}
