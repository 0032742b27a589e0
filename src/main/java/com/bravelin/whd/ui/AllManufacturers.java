/*
 * A list/detail page for Manufacturer records, backed by its own editing context that is
 * registered with the session's lock manager. In list mode each render fetches the list only when
 * the display group is empty, and creates the ListPanel once. The edit and new actions select a
 * manufacturer and switch to detail mode. hideDetail and filterManufacturers reload the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

public class AllManufacturers extends ListComponent {
    public Manufacturer aManufacturerToEdit;
    public Manufacturer aManufacturer;

    public AllManufacturers(WOContext context) {
        super(context);
    }

    private EOEditingContext _ec = null;
    /**
     * Created lazily on first use; the cast requires a session that implements
     * MultiECLockManager.Session.
     */
    public EOEditingContext ec() {
        if (_ec == null) {
            _ec = new MDSConflictResolvingEditingContext("manufacturerEc");
            ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ec);
        }
        return _ec;
    }

    public void appendToResponse(WOResponse res, WOContext context) {
        if (listVisible()) {
            // Fetching only when empty keeps ordinary renders from refetching; hideDetail and
            // refreshList rebuild the list unconditionally.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                buildList("Manufacturer", "Manufacturers", 25);
            }
            if (listPanel == null) {
                listPanel = new ListPanel("Manufacturers", currentTech(), listDG(), (Session)session());
            }
        }
        super.appendToResponse(res, context);
    }

    public WOComponent editManufacturer() {
        setListVisible(false);
        // Selects the row variable aManufacturer, meaning the manufacturer whose link was clicked
        // in the list.
        listDG.setSelectedObject(aManufacturer);
        return null;
    }

    public WOComponent newManufacturer() {
        aManufacturerToEdit = new Manufacturer();
        // The new record is inserted into this component's editing context and tied to the
        // inherited subscriber before it is selected for detail mode.
        ec().insertObject(aManufacturerToEdit);
        aManufacturerToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aManufacturerToEdit);
        setListVisible(false);
        return null;
    }

    public WOComponent hideDetail() {
        setListVisible(true);
        buildList("Manufacturer", "Manufacturers", 25);
        return null;
    }

    public void refreshList() {
        buildList("Manufacturer", "Manufacturers", 25);
    }

    public WOComponent filterManufacturers() {
        // The list is rebuilt first so that qualifyDisplayGroup filters current rows.
        refreshList();
        listDG().qualifyDisplayGroup();
        return null;
    }
}
