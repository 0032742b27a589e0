/*
 * Lets a user add stock counts of parts to storage locations, zero out one location's stock, or
 * export the listed parts as a TSV spreadsheet. The parts come from the display group bound as
 * "listDG", which save, listPanel and makeSpreadsheet all read. The save action walks every listed
 * Part that has a pending count. For each one it writes a PartAdd history record and raises the
 * count on the matching PartLocationPart, creating that record if the lookup fails. All of this is
 * committed with a single saveChanges. Zeroing writes a zero-count, flagged PartAdd for each stock
 * record at the chosen location and sets each stock count to 0.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Location;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskExporter;
import com.bravelin.whd.importer.InventoryImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

public class AddInventory extends ListComponent {
    public Location aLocation;
    /**
     * Refilled from the "PartLocations" fetch on every render, so it reflects the current database
     * state rather than a cached list.
     */
    public NSArray partLocationArray;
    public Part aPart;
    /**
     * Location picked for zeroing; while it is null, removeInventoryForSelectedLocationToZero does
     * nothing and returns null.
     */
    public Location selectedLocationToZero;
    /**
     * Replaced on every request before the superclass copies form values, so it always describes
     * the request being processed.
     */
    public MDSUtils.BrowserInfo browserInfo;
    private static final String _LIST_DG_KEY = "listDG";
    private static final String _SEARCH_INITIATED_KEY = "searchInitiated";

    public AddInventory(WOContext context) {
        super(context);
    }

    /**
     * Returning false means bindings such as "listDG" are read on demand through valueForBinding
     * instead of being pushed into fields.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Fetches the part locations before rendering.
     *
     * @param response
     */
    public void appendToResponse(WOResponse response, WOContext context) {
        // The fetch runs before super.appendToResponse, so the template sees a fresh array during
        // rendering.
        partLocationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Location", "PartLocations", bindings());
        super.appendToResponse(response, context);
    }

    /**
     * Records the browser info of the request.
     *
     * @param req
     */
    public void takeValuesFromRequest(WORequest req, WOContext c) {
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }

    ListPanel _listPanel = null;
    /**
     * Built on first use with the display group bound at that moment, then reused for the life of
     * this component instance.
     */
    public ListPanel listPanel() {
        if (_listPanel == null) {
            _listPanel = new ListPanel("Inventory", currentTech(), listDG(), (Session)session());
        }
        return _listPanel;
    }

    /**
     * Returns the display group passed in through the listDG binding.
     *
     * @return
     */
    public WODisplayGroup listDG() {
        return (WODisplayGroup)valueForBinding(_LIST_DG_KEY);
    }

    /**
     * Returns null so the same page re-renders showing the dialog message. It walks allObjects, so
     * parts outside the visible batch are processed too.
     */
    public WOComponent save() {
        Enumeration enumerator;
        int partCounter = 0;
        Part addPart;
        PartAdd aPartAdd;
        NSMutableDictionary bindings;
        PartLocationPart aPartLocationPart;
        enumerator = listDG().allObjects().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            addPart = (Part)enumerator.nextElement();
            // Only a null or zero pending count skips a part, so a negative count also passes
            // through to PartAdd and addCount.
            if ((addPart.addPartCount != null) && (addPart.addPartCount.intValue() != 0)) {
                // Returns at the first counted part with no location. Objects already inserted for
                // earlier parts in this loop stay in the editing context without being saved.
                if (addPart.addPartLocation == null) {
                    dialogMessageObject().displayErrorMessage("You must define at least one Location to store parts.");
                    return null;
                }
                aPartAdd = new PartAdd();
                ec().insertObject(aPartAdd);
                aPartAdd.addObjectToBothSidesOfRelationshipWithKey(addPart, "part");
                aPartAdd.addObjectToBothSidesOfRelationshipWithKey(addPart.addPartLocation, "location");
                aPartAdd.setCount(addPart.addPartCount);
                aPartAdd.setAddDate(new NSTimestamp());
                aPartAdd.addObjectToBothSidesOfRelationshipWithKey(currentTech(), "tech");
                // These bindings select the stock record for this exact part and location pair.
                bindings = new NSMutableDictionary();
                bindings.setObjectForKey(addPart, "part");
                bindings.setObjectForKey(addPart.addPartLocation, "partLocation");
                // For each PartAdd, there should correspond one PartLocationPart.
                try {
                    // Any exception from this lookup is handled as "no existing record", and a new
                    // record is created with count 0.
                    aPartLocationPart = (PartLocationPart)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "PartLocationPart", "PartLocationPartToUpdate", bindings);
                }
                catch (Exception ex) {
                    aPartLocationPart = new PartLocationPart();
                    ec().insertObject(aPartLocationPart);
                    aPartLocationPart.addObjectToBothSidesOfRelationshipWithKey(addPart, "part");
                    aPartLocationPart.addObjectToBothSidesOfRelationshipWithKey(addPart.addPartLocation, "partLocation");
                    aPartLocationPart.setCount(new Integer(0));
                }
                // Counts only the parts that were actually recorded. Every insert happens in this
                // branch, so a count of zero means nothing was inserted.
                partCounter++;
                // Applied after the catch so that a freshly created record starts from 0 before
                // the pending amount is added.
                aPartLocationPart.addCount(addPart.addPartCount.intValue());
                // Reset so the screen renders correctly the next time.
                addPart.addPartCount = new Integer(0);
            }
        }
        // With no counted parts nothing is saved, and only a warning is shown.
        if (partCounter == 0) {
            dialogMessageObject().displayWarningMessage("No part counts specified.");
        }
        else {
            ec().saveChanges();
            dialogMessageObject().displayInfoMessage("The inventory was added successfully.");
        }
        return null;
    }

    /**
     * Uses the same "PartLocationPartToUpdate" fetch as save, but binds only partLocation, so it
     * returns every part's stock record at that location.
     */
    public WOComponent removeInventoryForSelectedLocationToZero() {
        _logger.debug("AddInventory.removeInventoryForSelectedLocationToZero()");
        if (selectedLocationToZero != null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(selectedLocationToZero, "partLocation");
            NSArray partLocationParts = null;
            try {
                partLocationParts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "PartLocationPart", "PartLocationPartToUpdate", bindings);
            }
            catch (Exception ex) {}
            if (! MDSUtils.isEmptyOrNullArray(partLocationParts)) {
                PartAdd aPartAdd;
                PartLocationPart aPartLocationPart;
                Enumeration partLocationPartEnum = partLocationParts.objectEnumerator();
                while (partLocationPartEnum.hasMoreElements()) {
                    aPartLocationPart = (PartLocationPart)partLocationPartEnum.nextElement();
                    // Each zeroed stock record gets its own audit PartAdd with count 0 and the
                    // zeroed flag set, so the history shows the removal.
                    aPartAdd = new PartAdd();
                    ec().insertObject(aPartAdd);
                    aPartAdd.addObjectToBothSidesOfRelationshipWithKey(aPartLocationPart.part(), "part");
                    aPartAdd.addObjectToBothSidesOfRelationshipWithKey(aPartLocationPart.partLocation(), "location");
                    aPartAdd.setCount(new Integer(0));
                    aPartAdd.setAddDate(new NSTimestamp());
                    aPartAdd.addObjectToBothSidesOfRelationshipWithKey(currentTech(), "tech");
                    aPartAdd.setWasInventoryZeroedBoolean(true);
                    aPartLocationPart.setCount(new Integer(0));
                }
                try {
                    ec().saveChanges();
                    dialogMessageObject().displayInfoMessage("All inventory was successfully removed from location '" + selectedLocationToZero.locationName() + "'.");
                }
                catch (Exception e) {
                    // revert discards every uncommitted change in ec(), including the PartAdds and
                    // count resets made above.
                    ec().revert();
                    dialogMessageObject().displayErrorMessage("Error while attempting to remove parts from location '" + selectedLocationToZero.locationName() + "': " + MDSUtils.beautifiedMessageForThrowable(e));
                }
            }
            else {
                dialogMessageObject().displayWarningMessage("There is currently no inventory at location '" + selectedLocationToZero.locationName() + "'.");
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the exporter's response page on success, or null so the current page re-renders with
     * an error.
     */
    public WOComponent makeSpreadsheet() {
        WOComponent nextPage = null;
        HelpDeskExporter inventoryExporter = new InventoryImporter(aPreference, ((Session)session()).currentTech());
        TsvExporter exporter = inventoryExporter.exporter();
        try {
            NSMutableArray addPartArray = new NSMutableArray();
            PartAdd aPartAdd;
            // Exports in the display group's sorted order rather than its raw fetch order.
            Enumeration enumerator = MDSUtils.allObjectsSorted(listDG()).objectEnumerator();
            while (enumerator.hasMoreElements()) {
                // The wrapper PartAdd is never inserted into the editing context, so building rows
                // here saves nothing.
                aPartAdd = new PartAdd();
                aPartAdd.addObjectToBothSidesOfRelationshipWithKey((Part)enumerator.nextElement(), "part");
                addPartArray.addObject(aPartAdd);
            }
            nextPage = exporter.performExport(addPartArray, context(), aPreference.exporterCharset());
            System.out.println("listDG = " + listDG());
        }
        catch (ExporterException e) {
            _logger.error("Error while exporting client data as TSV: " + e);
            nextPage = null;
            dialogMessageObject().displayErrorMessage("Error while exporting inventory data as TSV: " + e.getMessage());
        }
        return nextPage;
    }
}
