/*
 * WebObjects page component for editing a manufacturer, with a basics tab and a models tab.
 * goBasics and goModels each call the inherited resetTabs, set their own tab flag and swap the two
 * visibility flags, and both return null so the same page is redrawn. nextItem and previousItem
 * step the inherited display group detailItemDG and rebind aManufacturer to its new selection.
 * Setting listDetail to true switches the page back to the basics tab.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.Manufacturer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ManufacturerEditor extends DetailComponent {

	// Keys
	public Manufacturer aManufacturer;
	public boolean defaultAction;
    // Variables
	public String callBack;
	public boolean basicsVisible;
	public boolean modelsVisible;
	public String hideEditor;
	public boolean showEditor;
	public boolean listDetail;
	public boolean setup;
	public DialogMessage dialogMessage;


	/**
	 * Constructor for a ManufacturerEditor component
	 *
	 * @param context The context of the component
	 */
        
	public ManufacturerEditor(WOContext context) {
		super(context);
		// The component opens on the basics tab, so basicsVisible is true and modelsVisible is
		// false before any binding is pushed in.
		goBasics();
	}

	public Manufacturer aManufacturer() {
		return aManufacturer;
	}
	public void setAManufacturer(Manufacturer newAManufacturer) {
		aManufacturer = newAManufacturer;
	}

	public WOComponent goModels() {
		resetTabs();
		tab2 = true;
		setModelsVisible(true);
		setBasicsVisible(false);
		// Unlike goBasics, this also hides the editor and sets setup to true; goBasics leaves both
		// of these flags unchanged.
		setShowEditor(false);
		setShowMessage(false);
		setSetup(true);		
		return null;
	}

	public String callBack() {
		return callBack;
	}
	public void setCallBack(String newCallBack) {
		callBack = newCallBack;
	}

	public WOComponent goBasics() {
		resetTabs();
		tab1 = true;
		setBasicsVisible(true);
		setModelsVisible(false);
		setShowMessage(false);
		return null;
	}

	public boolean basicsVisible() {
		return basicsVisible;
	}

	public void setBasicsVisible(boolean newBasicsVisible) {
		basicsVisible = newBasicsVisible;
	}

	public boolean modelsVisible() {
		return modelsVisible;
	}

	public void setModelsVisible(boolean newModelsVisible) {
		modelsVisible = newModelsVisible;
	}

	public String hideEditor() {
		return hideEditor;
	}
	public void setHideEditor(String newHideEditor) {
		hideEditor = newHideEditor;
	}

	public boolean showEditor() {
		return showEditor;
	}
	public void setShowEditor(boolean newShowEditor) {
		showEditor = newShowEditor;
	}
	
	public boolean listDetail() {
		return listDetail;
	}
	public void setListDetail(boolean newListDetail) {
		listDetail = newListDetail;
		// A true value acts as a one-shot trigger: it opens basics, then calls this setter again
		// with false, which stores false and ends, so listDetail() always reads false afterwards.
		if(listDetail) {
		    goBasics();
		    setListDetail(false);
		}
	}
	
	public boolean setup() {
		return setup;
	}
	public void setSetup(boolean newSetup) {
		setup = newSetup;
	}
	/**
	 * Moves to the next item in a list
	 *
	 *
	 * @return A null WOComponent object to stay on the same page
	 */
	public WOComponent nextItem() {
		detailItemDG.selectNext();
                // The cast requires that the display group holds Manufacturer objects.
                setAManufacturer((Manufacturer)detailItemDG.selectedObject());
                showMessage = false;
		return null;
	}

	
	/**
	 * Moves to the previous item in a list
	 *
	 *
	 * @return A null WOComponent object to stay on the same page
	 */
	public WOComponent previousItem() {
		detailItemDG.selectPrevious();
                setAManufacturer((Manufacturer)detailItemDG.selectedObject());
		showMessage = false;
		return null;
	}
}
