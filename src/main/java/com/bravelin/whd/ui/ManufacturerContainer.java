package com.bravelin.whd.ui;

import com.bravelin.whd.Manufacturer;
import com.webobjects.appserver.WOContext;

/**
 * Base of the panels that edit the manufacturer selected in the detail display group and its
 * models.
 */
public class ManufacturerContainer extends DetailComponent {

	public ManufacturerContainer(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public Manufacturer aManufacturer() {
		return (Manufacturer)detailItemDG().selectedObject();
	}
}
