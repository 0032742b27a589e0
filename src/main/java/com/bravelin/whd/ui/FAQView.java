/*
 * List page for FAQs with search filters, inline new and edit forms, and spreadsheet export.
 * filterFAQs rebuilds the list display group and narrows it in stages. The stages run in order:
 * private-FAQ visibility for non-admins, then the selected location, model and department, then
 * expiry and approval query values, then problem type and text search. newFAQ and editFAQ select
 * an FAQ and hide the list, and hideDetail shows the list again and drops an unsaved new FAQ. All
 * work goes through one editing context that the component creates on first use.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.importer.FaqImporter;
import com.bravelin.whd.importer.HelpDeskExporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class FAQView extends ListComponent {
	protected static Logger _logger = LoggerUtils.getLogger(FAQView.class);
	
	public FAQ aFAQ;
	public FAQ aFAQToEdit;
	public ProblemType aProblemType;
	public String searchText;
	public FAQAttachment aFAQAttachment;
	public NSMutableArray maxDisplay = new NSMutableArray();
	public Location aLocation, selectedLocation;
	public Model aModel, selectedModel;
	public MDSUtils.BrowserInfo browserInfo;
	public Department aDepartment, selectedDepartment;
	public Integer isExpired;
	public String approved;
	public NSMutableArray approvalOptions = new NSMutableArray();
	
    public FAQView(WOContext context) {
        super(context);
		
		setListVisible(true);
		
		// These strings must match the literal "Yes" tested in filterFAQs. Any other approved
		// value, "No" included, filters on 0.
		approvalOptions.addObjects(new String[]{"Yes","No"});
    }
	
	
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
	
	
	///////////////////////////////////////////
    ///////   ListComponent Overrides   ///////
	///////////////////////////////////////////
	
	public void appendToResponse (WOResponse r, WOContext c) {
        // Create the list panel on first use
        if (listPanel == null) {
            // The panel is created on the first render and then kept for the life of the
            // component.
            listPanel = new ListPanel("FAQView", currentTech(), listDG(), (Session) session());                
        }
		super.appendToResponse(r, c);
	}
	
	private EOEditingContext _ecCache = null; // Instance field for caching
	/**
	 * Creates a private conflict-resolving editing context on first use and registers it with the
	 * session's lock manager. Every later call on this component shares that one context.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = new MDSConflictResolvingEditingContext("faqViewEc");
			((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
		}
		return _ecCache;
	}
	
	public void takeValuesFromRequest (WORequest req, WOContext c) {
		// Browser details are refreshed from each incoming request before form values are applied.
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest (req, c);
	}
	
	public Boolean popupView () {
		return (Boolean)valueForBinding("popupView");
	}

	/////////////////////////////////////////
	////////////      Actions      //////////
	/////////////////////////////////////////
	
	public WOComponent newFAQ (){
		// The new FAQ is inserted and selected, then the list is hidden so the detail form shows
		// it. hideDetail later removes it from the group if it was never saved.
		aFAQToEdit = new FAQ();
		ec().insertObject(aFAQToEdit);
		aFAQToEdit.setSubscriber(subscriber);
		aFAQToEdit.setTechCreator(currentTech());
		listDG().setSelectedObject(aFAQToEdit);
        setListVisible(false);
		return null;
	}

	public WOComponent editFAQ () {
		listDG().setSelectedObject(aFAQ);
		setListVisible(false); 
		return null;
	}
	
	public WOComponent filterFAQs () {
		// Start from a freshly built list
		buildList("FAQ","FAQs",0);
		
		if (!(currentTech().isAdmin())) { // non-admins only see private FAQs shared with one of their tech groups
			NSMutableArray filteredFaqs = new NSMutableArray();
			FAQ aFAQ;
			Enumeration enumerator = listDG().allObjects().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				aFAQ = (FAQ)enumerator.nextElement();
				NSArray faqTechGroups = aFAQ.techGroups(); 

				// An FAQ marked private but with no tech groups stays visible to everyone. A tech
				// with no groups sees only the non-private FAQs.
				if (!(new Integer(1).equals(aFAQ.isPrivate())) || (faqTechGroups == null) || (faqTechGroups.count() == 0)) {
					filteredFaqs.addObject(aFAQ);
				} else { // FAQ is private
					NSArray currentTechGroups = currentTech().techGroups();
					if (currentTechGroups != null && currentTechGroups.count() != 0) {
						Enumeration techGroups = currentTechGroups.objectEnumerator();
						while (techGroups.hasMoreElements()) {
							TechGroup aTechGroup = (TechGroup)techGroups.nextElement();
							if (MDSUtils.eoArrayContainsEo(faqTechGroups, aTechGroup)) {
								filteredFaqs.addObject(aFAQ);
								// Stopping at the first shared group keeps an FAQ from being added
								// once per matching group.
								break; 
							}
						}
					}
				}
			}
			listDG().setObjectArray(filteredFaqs); 
		} //end check for non-admin
		
		if (selectedLocation != null) {
			NSMutableArray filteredFaqs = new NSMutableArray();
			FAQ aFAQ;
			// The location, model and department filters each walk that object's faqs and keep
			// those still in displayedObjects, so the filters intersect. The result follows the
			// order of the selected object's faqs, not the earlier list order.
			Enumeration enumerator = selectedLocation.faqs().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				aFAQ = (FAQ)enumerator.nextElement();
				if (MDSUtils.eoArrayContainsEo(listDG().displayedObjects(), aFAQ)) {
					filteredFaqs.addObject(aFAQ);
				}
			}
			listDG().setObjectArray(filteredFaqs);
		}
		
		if (selectedModel != null) {
			NSMutableArray filteredFaqs = new NSMutableArray();
			FAQ aFAQ;
			Enumeration enumerator = selectedModel.faqs().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				aFAQ = (FAQ)enumerator.nextElement();
				if (MDSUtils.eoArrayContainsEo(listDG().displayedObjects(), aFAQ)) {
					filteredFaqs.addObject(aFAQ);
				}
			}
			listDG().setObjectArray(filteredFaqs);
		}
		
		if (selectedDepartment != null) {
			NSMutableArray filteredFaqs = new NSMutableArray();
			FAQ aFAQ;
			Enumeration enumerator = selectedDepartment.faqs().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				aFAQ = (FAQ)enumerator.nextElement();
				if (MDSUtils.eoArrayContainsEo(listDG().displayedObjects(), aFAQ)) {
					filteredFaqs.addObject(aFAQ);
				}
			}
			listDG().setObjectArray(filteredFaqs);
		}
		
		// An isExpired of Integer 1 adds an expirationDate-before-now condition. Removing the keys
		// otherwise clears conditions an earlier run left in the group's query dictionaries.
		if (new Integer(1).equals(isExpired)) {
			listDG().queryMatch().setObjectForKey(new NSTimestamp(), "expirationDate");
			listDG().queryOperator().setObjectForKey("<", "expirationDate");
		} else {
			listDG().queryMatch().removeObjectForKey("expirationDate");
			listDG().queryOperator().removeObjectForKey("expirationDate");
		}
		// A null approved value drops the approval condition, so approved and unapproved FAQs both
		// pass.
		if (approved != null) {
			if(approved.equals("Yes")) {
				listDG().queryMatch().setObjectForKey(new Integer(1), "approved");
			} else {
				listDG().queryMatch().setObjectForKey(new Integer(0), "approved");
			}
		} else {
			listDG().queryMatch().removeObjectForKey("approved");
		}
		
		// Applies the expiry and approval query values to the objects left by the earlier filters.
		listDG().qualifyDisplayGroup();
		
		if (aProblemType != null) { //with problem type restriction needs additional filtering
			// A separate display group with an OR qualifier over the type and its children does
			// the matching, so listDG keeps no problem-type qualifier.
			WODisplayGroup problemTypeResults = new WODisplayGroup();
			problemTypeResults.setObjectArray(listDG().displayedObjects());
			problemTypeResults.setQualifier(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
			problemTypeResults.updateDisplayedObjects();
			listDG().setObjectArray(problemTypeResults.displayedObjects());
		}
		if (searchText != null) {
			WODisplayGroup questionResults = new WODisplayGroup();
			questionResults.setObjectArray(listDG().displayedObjects());
			questionResults.queryOperator().setObjectForKey("contains", "question"); 
			questionResults.queryMatch().setObjectForKey(searchText, "question");
			questionResults.qualifyDisplayGroup();
			
			WODisplayGroup answerResults = new WODisplayGroup();
			// The answer search skips FAQs already matched on the question, so an FAQ matching
			// both appears only once.
			NSMutableArray answerSearch = new NSMutableArray(listDG().displayedObjects());
			answerSearch.removeObjectsInArray(questionResults.displayedObjects());
			answerResults.setObjectArray(answerSearch);
			answerResults.queryOperator().setObjectForKey("contains", "answer"); 
			answerResults.queryMatch().setObjectForKey(searchText, "answer");
			answerResults.qualifyDisplayGroup();
			// question matches first, followed by the remaining answer matches
			NSMutableArray combinedSearch = new NSMutableArray(questionResults.displayedObjects());
			combinedSearch.addObjectsFromArray(answerResults.displayedObjects());
			
			listDG().setObjectArray(combinedSearch);
		}
		
		// The batch size comes from the tech's ticketRowPref. makeSpreadsheet restores the same
		// value after exporting.
		updateBatching();

		return null;
	}
	
	
	public WOComponent hideDetail () {
		setListVisible(true);
		// Only an unsaved new FAQ is removed from the group. An existing FAQ stays selected, and
		// any edits stay in the editing context.
		if ((listDG().selectedObject() != null) && (((FAQ)listDG().selectedObject()).isNew())) {
			listDG().deleteSelection();
		}
		return null;
	}
    
	//setup at time of filtering the FAQs
	public void updateBatching () {
		listDG().setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
	}

	public WOComponent makeSpreadsheet () {
        WOComponent nextPage = null;
		
		// FaqImporter is used through its HelpDeskExporter type to supply the TSV exporter.
		HelpDeskExporter faqExporter = new FaqImporter(aPreference, ((Session)session()).currentTech());
		TsvExporter exporter = faqExporter.exporter();
		
        // Remove batching
		listDG().setNumberOfObjectsPerBatch(0);
		// With a batch size of 0, displayedObjects holds every filtered FAQ, not just the current
		// batch, so the export covers the whole list.
		listDG().updateDisplayedObjects();
		
        try{ 
            nextPage = exporter.performExport(listDG().displayedObjects(), context(), aPreference.exporterCharset());
        }
        catch(ExporterException e){
            _logger.error("Error while exporting client data as TSV: " + e);
            // A null result keeps the user on this page with the error shown. The restore below
            // runs after the catch, so batching is restored after a success or an
            // ExporterException.
            nextPage = null;
            dialogMessageObject().displayErrorMessage("Error while exporting FAQ data as TSV: " + e.getMessage());
        }
		
		// Restore batching
		listDG().setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
		listDG().updateDisplayedObjects();		
		
		return nextPage;
	}
}
