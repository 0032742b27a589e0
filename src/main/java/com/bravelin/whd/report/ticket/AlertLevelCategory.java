/*
 * Builds the Alert Level report category as four fixed items, levels 0 to 3. Each item matches
 * tickets whose alertLevel equals that number, and level 0 is labelled 'No Alert'.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;

/**
 * Implementation of alert levels.
 */

public class AlertLevelCategory extends AbstractCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	
	///////////////////////////////////////
	//////////  Initialization ////////////
	///////////////////////////////////////
	
	public AlertLevelCategory() {
	}

	public AlertLevelCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}
	
	/**
	 * The human-readable name for this categories type. 
	 */
	public String name() {
		return "Alert Level";
	}

	/**
	 * Unique identifier for category.
	 */
	public int categoryId() {
		return 109;
	}

	public int sqlFetchPriority() {
		return 0;
	}
	

	
	
	/**
	 * Throws when no report is set; the items come from fixed values, not a fetch.
	 */
	protected NSArray createCategoryItems() {
		Report report = this.report();
		if (report == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category "+ this);
		}
		NSMutableArray alertLevels = new NSMutableArray(); 
		CategoryItem catItem;

		Integer level; 
		String levelName;

		// Add the levels 0 (no alert) to 3.
		EOQualifier qual;
		// Here 'No Alert' is level 0, matched by 'alertLevel = 0' rather than a nil check, and its
		// object is the Integer 0, not null. For example, cL = 3 gives the label 'Level 3', the
		// qualifier 'alertLevel = 3' and the id '109_3'.
		for (int cL = 0; cL <= 3; cL++) {
			level = new Integer(cL);
			levelName = (cL == 0 ? "No Alert" : "Level "+ cL);
			qual = EOQualifier.qualifierWithQualifierFormat(
					"alertLevel = "+ level, null
			);
			catItem = new CategoryItem(
							report, this, 
							level, 
							levelName, 
							qual, 
							this.categoryId()+"_"+ level
			);
			alertLevels.addObject(catItem);
		} // loop on cL
		
		return alertLevels;

	}
}
