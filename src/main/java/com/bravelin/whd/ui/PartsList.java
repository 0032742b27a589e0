/*
 * Switches between the part list and a part's detail view. edit and newPart select a part in the
 * bound listDG, hide the list and set the hideTabs binding; hideDetail reverses this and drops a
 * never-saved part. Each render first consumes the searchInitiated flag set by the search panel,
 * then sets hideTabs to the opposite of list visibility. makeSpreadsheet exports the listed parts
 * as TSV.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskExporter;
import com.bravelin.whd.importer.PartImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class PartsList extends ListComponent {
	
	public Part aPart;
    public PartLocationPart aPartLocationPart;
	public Part aPartToEdit;
	public MDSUtils.BrowserInfo browserInfo;
	
    public boolean searchInitiated;
    
	private static final String _LIST_DG_KEY = "listDG";
	private static final String _SEARCH_INITIATED_KEY = "searchInitiated";
    private static final String _HIDE_TABS_KEY = "hideTabs";
	
	public PartsList(WOContext context) {
        super(context);
		setListVisible(true);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // check binding
        checkForSearch();
        // hideTabs always ends a render as the inverse of listVisible, so the tabs show only
        // alongside the list.
        if(listVisible()) 
            setValueForBinding(false, _HIDE_TABS_KEY);
        else
            setValueForBinding(true, _HIDE_TABS_KEY);

		super.appendToResponse(aResponse, aContext);
    }
    
	public void takeValuesFromRequest(WORequest req, WOContext c) {
		// Captured from each request before form values are applied, so it reflects the current
		// browser.
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest(req, c);
	}


	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
    ListPanel _listPanel = null;
    /**
     * Built on first use with the display group current at that time, then kept for the life of
     * this component.
     */
    public ListPanel listPanel() {
        if(_listPanel == null)
            _listPanel = new ListPanel("PartsList", currentTech(), listDG(), (Session)session());
        return _listPanel;
    }
        
    public WODisplayGroup listDG() {
        return (WODisplayGroup)valueForBinding(_LIST_DG_KEY);
    }

    public void checkForSearch() {
				// Expects the binding to hold a Boolean; a null value would throw when unboxed.
				searchInitiated = ((Boolean)valueForBinding(_SEARCH_INITIATED_KEY)).booleanValue();
				if(searchInitiated) {
						setListVisible(true);
						// The binding is reset to false so that a single search forces the list
						// visible only once.
						setValueForBinding(false, _SEARCH_INITIATED_KEY);
				}				
		}

	public WOComponent newPart() {
		// Unsaved edits in the editing context are discarded before the new part is inserted.
		ec().revert();
        aPartToEdit = new Part();
        ec().insertObject(aPartToEdit);
        aPartToEdit.setSubscriber(subscriber);
		listDG().insertObjectAtIndex(aPartToEdit, 0);
        listDG().setSelectedObject(aPartToEdit);
        setValueForBinding(true, _HIDE_TABS_KEY);
        setListVisible(false);
		return null;
	}

    public WOComponent edit() {
		listDG().setSelectedObject(aPart);
        setValueForBinding(true, _HIDE_TABS_KEY);
        setListVisible(false);
        return null;
	}
	
    public WOComponent hideDetail()  {
        // A part that was never saved is removed from the list when leaving the detail view, so an
        // abandoned new entry does not remain as a row.
        if((listDG().selectedObject() != null) && ((Part)listDG().selectedObject()).isNew())
            listDG().deleteSelection();
        setListVisible(true);
        setValueForBinding(false, _HIDE_TABS_KEY);
        return null;
    }

    // exports the listed parts as a TSV spreadsheet
    public WOComponent makeSpreadsheet() {
		WOComponent nextPage = null;
		// The part importer supplies the TSV exporter, configured with the preference and the
		// current tech.
		HelpDeskExporter partExporter = new PartImporter(aPreference, ((Session)session()).currentTech());
		TsvExporter exporter = partExporter.exporter();
		try {
				nextPage = exporter.performExport(MDSUtils.allObjectsSorted(listDG()), context(), aPreference.exporterCharset());
			}
		  catch (ExporterException e) {
				_logger.error("Error while exporting client data as TSV: " + e);
				// On failure no page is returned, so the current page re-renders showing the
				// error.
				nextPage = null;
				dialogMessageObject().displayErrorMessage("Error while exporting parts data as TSV: " + e.getMessage());
		}
		return nextPage;
	}

}
