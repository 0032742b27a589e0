/*
 * A list/detail page for Location records that works in its own editing context, registered with
 * the session's lock manager. It starts in list mode. Each render in list mode loads the list if
 * the display group is empty, creates the ListPanel once, and recomputes the table column span.
 * editLocation and newLocation select a location and switch to detail mode. hideDetail switches
 * back and reloads, and filterLocations reloads and then applies the display group's qualifier.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class AllLocations extends ListComponent {
    public Location aLocationToEdit;
    public Location aLocation;
    /**
     * Table column span that the template uses; it is recomputed on each list-mode render.
     */
    public int colspan;

    public AllLocations(WOContext context) {
        super(context);
        setListVisible(true);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            // The list is fetched only when the display group is empty, so ordinary renders reuse
            // it. hideDetail and filterLocations force a reload.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                refreshList();
            }
            if (listPanel == null) {
                listPanel = new ListPanel("Locations", currentTech(), listDG(), (Session)session());
            }
            // Starts at 4 columns and adds one for rooms, one for service time, and one per
            // location custom field. For example, rooms on, service time off and two custom fields
            // gives 4+1+0+2 = 7.
            colspan = 4;
            if (((Session)session()).useRooms()) {
                colspan++;
            }
            if (((Session)session()).aPreference().serviceTimeEnabledBoolean()) {
                colspan++;
            }
            colspan = colspan + CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(((Session)session()).aPreference(), CustomField.LOCATION_TYPE).count();
        }
        super.appendToResponse(res, context);
    }

    private EOEditingContext _ecCache = null;
    /**
     * Created once per component and registered with the session's lock manager. The cast requires
     * the session to implement MultiECLockManager.Session.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = new MDSConflictResolvingEditingContext("allLocationsEc");
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
        }
        return _ecCache;
    }

    public WOComponent editLocation() {
        listDG().setSelectedObject(aLocation);
        setListVisible(false);
        return null;
    }

    public WOComponent newLocation() {
        // The new Location lives only in this component's editing context until that context is
        // saved.
        aLocationToEdit = new Location();
        ec().insertObject(aLocationToEdit);
        aLocationToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aLocationToEdit);
        setListVisible(false);
        return null;
    }

    public WOComponent hideDetail() {
        setListVisible(true);
        refreshList();
        return null;
    }

    public WOComponent filterLocations() {
        refreshList();
        // The list is refreshed before qualifying, so the filter applies to freshly fetched rows.
        listDG().qualifyDisplayGroup();
        return null;
    }

    public void refreshList() {
        buildList("Location", "Locations", 25);
    }

    public String locationNameLabel() {
        // Prefixes the translated "lbl.location" text; a translation of "Site" yields "Site Name".
        return ((Session)session()).translationDict().objectForKey("lbl.location") + " Name";
    }

    public String locationGroupLabel() {
        return ((Session)session()).translationDict().objectForKey("lbl.location") + " Group";
    }

    public String roomCountLabel() {
        return ((Session)session()).translationDict().objectForKey("lbl.room") + " Count";
    }

    public Client aClient;
}
