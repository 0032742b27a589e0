/*
 * Lets the edited technician join and leave location groups. Each render rebuilds
 * filteredLocationGroups from locationGroupArray(), keeping only groups whose clients do not
 * include the technician, as local instances in ec(). addGroup opens the editor with an empty
 * selection, save links each selected group to the technician and saves, and deleteGroup unlinks
 * one group. If a save fails, the relationship change is undone in memory and an error is shown.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LocationGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechLocationGroups extends TechEditor {
    protected static Logger _logger = LoggerUtils.getLogger(TechLocationGroups.class);
    public LocationGroup aLocationGroup;
    public LocationGroup aLocationGroupToAdd;
    public boolean showEditor;
    public NSMutableArray filteredLocationGroups;
    public NSMutableArray selectedLocationGroups;

    public TechLocationGroups(WOContext context) {
        super(context);
    }

    private EOEditingContext _ec = null;
    /**
     * Uses the 'ec' binding, falls back to the session's default editing context, and caches the
     * result until appendToResponse clears it.
     */
    public EOEditingContext ec() {
        if (_ec == null) {
            _ec = (EOEditingContext)valueForBinding("ec");
            if (_ec == null) {
                _logger.debug("TechLocationGroups: No 'ec' binding provided; using session-default editing context.");
                _ec = this.session().defaultEditingContext();
            }
        }
        return _ec;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        this.qualifyLocationGroups();  //  filtered to eliminate Groups the Tech is already affiliated with
        // Clearing the cache after filtering makes the next ec() call read the 'ec' binding again.
        _ec = null;
        super.appendToResponse(aResponse, aContext);
    }

    public WOComponent addGroup() {
        selectedLocationGroups = new NSMutableArray();
        showEditor = true;
        return null;
    }

    public WOComponent save() {
        try {
            Enumeration enumerator = selectedLocationGroups.objectEnumerator();

            while (enumerator.hasMoreElements()) {
                LocationGroup aLocationGroup = (LocationGroup)enumerator.nextElement();
                // Each selected group is added on both sides of the locationGroups relationship,
                // and one save then commits the whole batch.
                aTechnician().addObjectToBothSidesOfRelationshipWithKey(aLocationGroup, "locationGroups");
            }
            this.ec().saveChanges();
        } catch (Exception ex) {
            // If the save fails, every selected group is unlinked again so the in-memory objects
            // drop the unsaved links, and the editor stays open.
            Enumeration undo = selectedLocationGroups.objectEnumerator();
            while (undo.hasMoreElements()) {
                aTechnician().removeObjectFromBothSidesOfRelationshipWithKey((LocationGroup)undo.nextElement(), "locationGroups");
            }
            _logger.error("Error inserting Tech Group: " + ex);
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        refreshLocationGroups();
        showEditor = false;
        return null;
    }

    public WOComponent deleteGroup() {
        try {
            aLocationGroup.removeObjectFromBothSidesOfRelationshipWithKey(this.aTechnician(), "clients");
            this.ec().saveChanges();
            // Refreshing the technician after the save reloads its relationships from the saved
            // state.
            this.ec().refreshObject(this.aTechnician());
        } catch (Exception ex) {
            _logger.error("Error deleting Location group: " + ex);
            displayMessage("Error: " + ex, 3, false);
            // On failure the link is restored in memory and the list is not refreshed.
            aLocationGroup.addObjectToBothSidesOfRelationshipWithKey(this.aTechnician(), "clients");
            return null;
        }
        refreshLocationGroups();
        return null;
    }

    public WOComponent cancelAdd() {
        showEditor = false;
        return null;
    }

    public void qualifyLocationGroups() {
        filteredLocationGroups = new NSMutableArray();
        Enumeration enumerator;
        // Example: given groups A, B and C, where the technician is already a client of B, only A
        // and C go into filteredLocationGroups.
        for (enumerator = this.locationGroupArray().objectEnumerator(); enumerator.hasMoreElements(); ) {
            LocationGroup aLocationGroup = (LocationGroup)EOUtilities.localInstanceOfObject(this.ec(), (LocationGroup)enumerator.nextElement());
            if (!aLocationGroup.clients().containsObject(this.aTechnician()))
                filteredLocationGroups.addObject(aLocationGroup);
        }
    }
}
