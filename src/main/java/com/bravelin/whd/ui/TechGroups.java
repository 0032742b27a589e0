/*
 * Lists a subscriber's tech groups and switches between that list and a detail view for one group.
 * While the list is visible, rendering fills the display group from techGroupArray() only when it
 * is empty, so a result narrowed by filterGroups survives. hideDetail empties the display group,
 * which forces a reload on the next render. New groups go into an editing context owned by this
 * component, and groupTksNotViewableByCurrentTech decides for each group whether the current tech
 * may see its tickets.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class TechGroups extends ListComponent {
    public TechGroups(WOContext context) {
        super(context);
    }

    public com.bravelin.whd.TechGroup aTechGroup;
    public com.bravelin.whd.ProblemType aProblemType;
    public com.bravelin.whd.Tech aTechnician;
    public com.bravelin.whd.TechGroup aTechGroupToEdit;
    public com.bravelin.whd.TechGroupLevel aTechGroupLevel;

    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            //  if the groups have been filtered by the filterGroups action method, don't reset
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                listDG().setObjectArray(this.techGroupArray());
            }

            // The panel is built once per component instance and reused on later renders.
            if (listPanel == null) {
                listPanel = new ListPanel("TechGroups", this.currentTech(), this.listDG(), (Session)session());
            }
        }

        super.appendToResponse(res, context);
    }

    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        // Created on first use and registered with the session's lock manager, so a new group and
        // its edits stay apart from other contexts until saved.
        if (_ecCache == null) {
            _ecCache = new MDSConflictResolvingEditingContext("techGroupsEc");
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);

        }
        return _ecCache;
    }

    public WOComponent newGroup() {
        aTechGroupToEdit = new com.bravelin.whd.TechGroup();
        ec().insertObject(aTechGroupToEdit);
        aTechGroupToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aTechGroupToEdit);
        // Selecting the unsaved group and hiding the list makes the detail view open on it.
        this.setListVisible(false);
        return null;
    }

    public WOComponent filterGroups() {
        listDG().qualifyDisplayGroup();
        return null;
    }

    public WOComponent editGroup() {
        listDG().setSelectedObject(aTechGroup);
        this.setListVisible(false);
        return null;
    }

    public WOComponent hideDetail() {
        this.setListVisible(true);
        listDG().setObjectArray(null);
        return null;
    }

    /**
     * True only when the tech's tickets are limited by tech group and aTechGroup is not among the
     * groups the tech belongs to or manages. A tech with no such groups sees no group's tickets,
     * and without the limit nothing is hidden.
     */
    public boolean groupTksNotViewableByCurrentTech(){
        NSArray techGroups = currentTech().memberAndManagedTechGroups();
        if (currentTech().limitTicketByTechGroupBoolean()) {
            if (MDSUtils.isEmptyOrNullArray(techGroups)) return true;
            else return !techGroups.containsObject(aTechGroup);
        } else return false;
    }
}
